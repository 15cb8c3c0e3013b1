/*
 * Callbacks for an ad screen being shown, dismissed, or leaving the app.
 */
package com.skplanet.tad.controller;

public interface AdScreenListener {
	void onPresentScreen();
	void onDismissScreen();
	void onLeaveApplication();
}
