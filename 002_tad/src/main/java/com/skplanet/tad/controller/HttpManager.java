/*
 * Wraps one HttpURLConnection for a single JSON POST. The constructor opens and configures the
 * connection. send writes the body and returns the status code, readResponse then reads the reply,
 * and disconnect releases the connection. Calls must come in that order, and each exchange needs a
 * new instance because the connection serves one request.
 */
package com.skplanet.tad.controller;

import com.skplanet.tad.common.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpManager {
	
	private URL url;
	private HttpURLConnection connection;
	
	public HttpManager(String url, String userAgent) throws IOException {
		openConnection(url, userAgent);
	}
	
	private void openConnection(String url, String userAgent) throws IOException {
		this.url = new URL(url);
		connection = (HttpURLConnection)this.url.openConnection();
		
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		
		connection.setRequestProperty("Content-Type", "application/json");
		
		connection.setRequestMethod("POST");
		connection.setRequestProperty("User-Agent", userAgent);
		
	}
	
	public int send(String requestString) throws IOException {
		OutputStreamWriter outputStreamWriter = null;
		try {
			// Getting the output stream starts the connection. The writer uses the platform
			// default charset.
			outputStreamWriter = new OutputStreamWriter(connection.getOutputStream());
			outputStreamWriter.write(requestString);
			outputStreamWriter.flush();
		} finally {
			if (outputStreamWriter != null) {
				outputStreamWriter.close();
			}
		}
		DebugLog.logTagged(url.toString(), requestString);
		
		// This waits for the server's status line, so the call blocks until the server answers.
		int responseCode = connection.getResponseCode();
        DebugLog.logDebug("HttpManager.send() responseCode : " + responseCode);
		
		return responseCode;
	}

	public String readResponse() throws IOException {
		
		StringBuilder stringBuilder = new StringBuilder();
		// Callers read only after a 200; for error statuses getInputStream throws IOException.
		BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		
		String line;
		try {
			// readLine drops line breaks, so a multi-line reply is joined, e.g. "{" and "}" become
			// "{}", which does not change the JSON.
			while ((line = br.readLine()) != null) {
				stringBuilder.append(line);
			}
		} finally {
			br.close();
		}
		
		String response = stringBuilder.toString();
		DebugLog.logTagged(url.toString(), response);

		return stringBuilder.toString();
	}

	public void disconnect() {
		connection.disconnect();
	}
	
}
