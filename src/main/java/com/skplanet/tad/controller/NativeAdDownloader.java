/*
 * Downloads a native ad in the background. It refreshes the policy, requests an ad, trims the
 * image list and fetches drawables for images, logo and icon. On the UI thread it then maps the
 * server's ret_code and content type to one listener callback. The chaining setters are read in
 * doInBackground, so they must be called before the task is executed.
 */
package com.skplanet.tad.controller;

import android.content.Context;
import android.text.TextUtils;

import com.skplanet.tad.AdRequest;
import com.skplanet.tad.common.Logger;
import com.skplanet.tad.common.SdkUtils;
import com.skplanet.tad.protocol.AdResponse;
import com.skplanet.tad.protocol.AdResponseNative;

public class NativeAdDownloader extends AdDownloader {
	private boolean skipImages = false;
	private boolean skipIcons = false;
	private boolean requestMultipleImages = false;

	public NativeAdDownloader(Context context, DownloaderListener listener, String clientId, int slot, int nativeEnabled, int nativeLayout, AdRequest adRequest, boolean useDevServer) {
		super(context, listener, clientId, slot, nativeEnabled, nativeLayout, adRequest, useDevServer);
	}

	public final NativeAdDownloader setSkipImages(boolean skipImages) {
		this.skipImages = skipImages;
		return this;
	}

	public final NativeAdDownloader setSkipIcons(boolean skipIcons) {
		this.skipIcons = skipIcons;
		return this;
	}

	public final NativeAdDownloader setRequestMultipleImages(boolean requestMultipleImages) {
		this.requestMultipleImages = requestMultipleImages;
		return this;
	}

	/**
	 * Missing context, listener, client id or slot gives null, and so NETWORK_ERROR. Any exception
	 * from the policy, request or image steps, including unchecked rethrows, also becomes null.
	 */
	protected AdResponse fetchNativeAd(Void... params) {
		Logger.debug("NativeAdDownloader is executed.");

		AdResponse adResponse = null;

		if(context == null || listener == null
				|| TextUtils.isEmpty(clientId)
				|| TextUtils.isEmpty(slot)){
			Logger.debug("NativeAdDownloader error > required parameter is null.");
			return null;
		}

		try {
			updatePolicy(context, clientId);

			adResponse = requestAd(context, clientId);

			AdResponseNative adNative = adResponse.c_data_native;

			// unless multiple images are requested, only the first image is kept and loaded
			if(adNative != null && !requestMultipleImages && adNative.images.length > 1){
				// e.g. three image URLs become a one-element array holding the first.
				adNative.images = new String[] { adNative.images[0] };
			}

			// The logo is loaded whenever images are loaded. skipIcons matters only when
			// skipImages is false. A response without native data loads nothing.
			if(adNative != null && !skipImages){
				for(String imageUrl : adNative.images){
					adNative.drawable_images.add(SdkUtils.getDrawableFromUrl(imageUrl));
				}
				adNative.drawable_logo = SdkUtils.getDrawableFromUrl(adNative.logo);
				if(!skipIcons){
					adNative.drawable_icon = SdkUtils.getDrawableFromUrl(adNative.icon);
				}
			}
		} catch (Exception e){
			Logger.error("NativeAdDownloader.doInBackground()", e);
			adResponse = null;
		}

		return adResponse;
	}

	protected void handleResult(AdResponse result){
		Logger.debug("NativeAdDownloader.onPostExecute() is called");

		// A cancelled task produces no callback at all.
		if(isCancelled()){
			Logger.debug("NativeAdDownloader.onPostExecute(), task is canceled.");
			return;
		}

		if(result == null){
			Logger.debug("NativeAdDownloader.onPostExecute(), result is null ");
			listener.onAdFailed(AdRequest.ErrorCode.NETWORK_ERROR);
			return;
		}

		// ret_code "200" with c_type 5, 6 or 7 calls onAdReceived with that type. For example,
		// ret_code "200" with c_type "6" gives onAdReceived(6, result). Any other c_type gives
		// INTERNAL_ERROR. A non-numeric ret_code or c_type throws NumberFormatException here.
		switch (Integer.parseInt(result.ret_code)) {
			case 200:{
				if(result instanceof AdResponse){
					final int c_type = Integer.parseInt(result.c_type);
					switch(c_type) {
						case 5:
						case 6:
						case 7:
							listener.onAdReceived(c_type, result);
						break;
						default:
							listener.onAdFailed(AdRequest.ErrorCode.INTERNAL_ERROR);
						break;
					}
				} else {
					listener.onAdFailed(AdRequest.ErrorCode.NETWORK_ERROR);
				}
			} break;
			// ret_code "0" is the no-ad case.
			case 0 : listener.onNoAd();
			break;
			// Any other numeric code, including the one built when PolicyManager refuses a
			// request, ends up here.
			default
			: listener.onAdFailed(AdRequest.ErrorCode.INVALID_REQUEST);
		}
	}


	@Override
	protected void onPostExecute(AdResponse result){
		handleResult(result);
	}

	@Override
	protected AdResponse doInBackground(Void... params){
		return fetchNativeAd(params);
	}
}
