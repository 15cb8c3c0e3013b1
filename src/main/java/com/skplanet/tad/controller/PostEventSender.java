/*
 * Posts an ad event report as JSON to the event server when run. buildEventBody builds the body
 * from EventParams. When the params or the request id are missing there is no body, and nothing is
 * sent or recorded. The server URL comes from DeviceInfo, else from the development or production
 * default. Errors are logged, never thrown.
 */
package com.skplanet.tad.controller;

import android.content.Context;
import android.text.TextUtils;

import com.skplanet.tad.common.DeviceInfo;
import com.skplanet.tad.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PostEventSender implements Runnable {
	private final Context context;
	private final EventParams params;
	private final int eventType;
	/**
	 * Taken from the params, and stays false when they are null.
	 */
	private boolean useDevServer = false;

	public PostEventSender(Context context, int eventType, EventParams eventParams){
		this.context = context;
		this.eventType = eventType;
		this.params = eventParams;

		if(eventParams != null) {
			useDevServer = eventParams.useDevServer;
		}
	}

	@Override
	public void run() {
		try{

			final String jsonString = buildEventBody(params, eventType);
			if(jsonString == null || TextUtils.isEmpty(jsonString)){
				Logger.debug("EventSenderPostMethod.run(), check the required parameter.");
				return;
			}

			// event type 0 is counted as an impression
			if(eventType == 0){
				// Called before the HTTP post, so it runs even when the send later fails.
				PolicyManager.imp(context, params.clientId);
			}

			String eventServerUrl = null;

			// A URL stored in DeviceInfo overrides both built-in endpoints.
			if(!TextUtils.isEmpty(DeviceInfo.getInstance(context).eventServerUrl)){
				eventServerUrl = DeviceInfo.getInstance(context).eventServerUrl;
			} else {
				if(useDevServer){
					eventServerUrl = "http://event-dev.adplatform.example:16000/logger";
				} else {
					eventServerUrl = "http://event.adplatform.example:16000/logger";
				}
			}

			final HttpManager httpClient = new HttpManager(eventServerUrl);

			int responseCode = httpClient.send(jsonString);
			// The response body is never read; the status is only logged.
			if(responseCode == 200) {
				Logger.debug("EventSenderPostMethod.run(), Got HTTP_OK.");
			}
			httpClient.disconnect();
		} catch (Throwable t) {
			Logger.error("EventSenderPostMethod.run()", t);
		}
	}

	/**
	 * Static, so the body can be built without a sender. e.g. request id "r1", event type 1 and
	 * products "p" give {"x_rid":"r1","k_event":"1","x_products":"p"}. A null products leaves
	 * x_products out, since put with a null value removes the key.
	 */
	public static String buildEventBody(EventParams eventParams, int eventType) throws JSONException {
		if(eventParams == null) return null;

		final String requestId = eventParams.requestId;
		final String products = eventParams.products;

		if (TextUtils.isEmpty(requestId)) {
			return null;
		}

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("x_rid", requestId);
		jsonObject.put("k_event", "" + eventType);
		jsonObject.put("x_products", products);

		return jsonObject.toString();
	}
}
