/*
 * Sends one GET to the given URL when run. The response body is never read, a 200 is only logged,
 * and any failure, including a malformed URL, is logged and swallowed.
 */
package com.skplanet.tad.controller;

import com.skplanet.tad.common.DebugLog;

import java.net.HttpURLConnection;
import java.net.URL;

public class EventSenderGet implements Runnable {
	
	private String url;
	
	public EventSenderGet(String url) {
		this.url = url;
	}

	@Override
	public void run() {
		try {
			URL eventUrl = new URL(url);

			HttpURLConnection connection = (HttpURLConnection) eventUrl.openConnection();

			connection.setRequestMethod("GET");

			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK ) {
				DebugLog.logDebug("EventSenderGetMethod.run(), Got HTTP_OK.");
			}
			connection.disconnect();

		} catch (Throwable t) {
			DebugLog.logException("EventSenderGetMethod.run()" ,t);
		}
	}
	
}
