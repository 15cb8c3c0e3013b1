/*
 * Sends one HTTP GET to a given URL when run. The response body is never read; a 200 status is
 * only logged, and any error is logged rather than thrown.
 */
package com.skplanet.tad.controller;

import com.skplanet.tad.common.Logger;

import java.net.HttpURLConnection;
import java.net.URL;

public class GetEventSender implements Runnable {
	private String url;

	public GetEventSender(String url) {
		this.url = url;
	}

	@Override
	public void run() {
		try{
			final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("GET");
			int resCode = conn.getResponseCode();
			if(resCode == 200) {
				Logger.debug("EventSenderGetMethod.run(), Got HTTP_OK.");
			}
			conn.disconnect();

		} catch (Throwable t) {
			Logger.error("EventSenderGetMethod.run()", t);
		}
	}
}
