/*
 * Wraps one HttpURLConnection set up for a JSON POST. The connection is opened in the constructor,
 * so a malformed URL fails there. A caller then calls send once with the body, reads the reply if
 * the status allows, and may disconnect.
 */
package com.skplanet.tad.controller;

import com.skplanet.tad.common.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpManager {
	private URL url;
	private HttpURLConnection conn;

	public HttpManager(String targetUrl) throws IOException {
		open(targetUrl);
	}

	/**
	 * Configuring output, POST and the JSON content type here means send only has to write the
	 * body.
	 */
	private void open(String targetUrl) throws IOException {
		url = new URL(targetUrl);

		conn = (HttpURLConnection) url.openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestMethod("POST");
	}

	/**
	 * Writing the body and then asking for the response code is what carries out the exchange. The
	 * code is returned unchecked, so callers decide whether read is safe.
	 */
	public int send(String output) throws IOException {
		OutputStreamWriter streamWriter = null;
		try {
			streamWriter = new OutputStreamWriter(conn.getOutputStream());
			streamWriter.write(output);
			streamWriter.flush();
		} finally {
			if (streamWriter != null) {
				streamWriter.close();
			}
		}

		// logging
		Logger.debug(url.toString() + " " + output);

		int responseCode = conn.getResponseCode();

		Logger.debug("HttpManager.send() responseCode : " + responseCode);

		return responseCode;
	}

	/**
	 * Lines are concatenated without their line breaks, which leaves JSON text valid.
	 * HttpURLConnection throws from getInputStream for error statuses, so callers read only after
	 * a 200.
	 */
	public String read() throws IOException {
		BufferedReader reader = null;
		StringBuilder builder = new StringBuilder();
		reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

		try {
			String line = null;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
		} finally {
			reader.close();
		}

		String jsonString = builder.toString();
		// logging
		Logger.debug(url.toString() + " " + jsonString);

		return jsonString;
	}

	public void disconnect() {
		conn.disconnect();
	}
}
