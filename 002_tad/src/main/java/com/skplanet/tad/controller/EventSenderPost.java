/*
 * Posts one tracking event as JSON when run. run builds the body with buildPayload from the
 * params' rid and products and the event type, and it stops without sending if there are no params
 * or no rid. For event type 0 it records an impression with PolicyManager before sending, so the
 * count is kept even if the POST fails. An empty URL, or one lacking "http", falls back to a
 * built-in tracker chosen by the params' testMode. Every exception is logged and swallowed.
 */
package com.skplanet.tad.controller;

import android.content.Context;
import android.text.TextUtils;

import com.skplanet.tad.common.DebugLog;
import com.skplanet.tad.common.DeviceInfo;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class EventSenderPost implements Runnable {
	
	private String url = "";
	private final Context context;
	private final int eventType;
	private final AdRenderParams data;
	private boolean testMode = false;
	
	public EventSenderPost(Context context, int eventType, AdRenderParams data, String url) {
		this.context = context;
		this.eventType = eventType;
		this.data = data;
		this.url = url;
		
		/** Test Mode */
		if(this.data != null) {
			this.testMode = this.data.testMode;
		}
	}

	@Override
	public void run() {
		try {
			
			String requestBody = buildPayload(data, eventType);
			
			// The early return also covers null data, so the data.clientId read below is reached
			// only when data exists.
			if (requestBody == null || TextUtils.isEmpty(requestBody)) {
				DebugLog.logDebug("EventSenderPostMethod.run(), check the required parameter.");
				return;
			}
			
			/* Apply Cap & Freq. Info */
			if (eventType == 0) {
				PolicyManager.imp(this.context, data.clientId, this.testMode);
			}
			
			if (this.url.equals("") || !(this.url.contains("http")) ) {
				if(this.testMode == true) {
					this.url = "http://dev-tracker.adnetwork.example/logger";	
				} else {
					this.url = "http://tracker.adnetwork.example/logger";
				}
			} 
			
			HttpManager httpManager = new HttpManager(this.url, DeviceInfo.getInstance(context).userAgent);
			int responseCode = httpManager.send(requestBody);
			
			if (responseCode == HttpURLConnection.HTTP_OK) {
				DebugLog.logDebug("EventSenderPostMethod.run(), Got HTTP_OK.");
			}
			httpManager.disconnect();

		} catch (Throwable t) {
			DebugLog.logException("EventSenderPostMethod.run()" ,t);
		}
	}
	
	/**
	 * Returns null when data is null or rid is empty. Otherwise the body has the rid, the event
	 * type as text (e.g. 0 becomes "0") and the products.
	 */
	public static String buildPayload(AdRenderParams data, int eventType) throws JSONException {
		
		if (data == null) {
			return null;
		}
		
		String rid = data.rid;
		String products = data.products;
		
		if (TextUtils.isEmpty(rid)) {
			return null;
		}

		JSONObject jo = new JSONObject();
		jo.put("x_rid", rid);
		jo.put("k_event", "" + eventType);
		// Putting a null value removes the key in org.json, so a null products value leaves
		// x_products out of the body.
		jo.put("x_products", products);

		return jo.toString();
	}
}
