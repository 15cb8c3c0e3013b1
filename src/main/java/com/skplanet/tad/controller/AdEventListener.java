package com.skplanet.tad.controller;

public interface AdEventListener {
	void onEvent(String slot, String item, String[] products);
	void onMessage(String message);
}
