/*
 * Callbacks for an ad click, carrying landing URL and preferred browsers, and for an impression.
 */
package com.skplanet.tad.controller;

public interface AdEventListener {
	void onClick(String eventUrl, String landingUrl, String[] preferredBrowsers);
	void onImpression(String eventUrl);
}
