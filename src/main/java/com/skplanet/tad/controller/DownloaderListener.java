/*
 * Receives a download's outcome: an ad with its type, a failure code, or no ad.
 */
package com.skplanet.tad.controller;

import com.skplanet.tad.AdRequest;
import com.skplanet.tad.protocol.AdResponse;

public interface DownloaderListener {
	void onAdReceived(int adType, AdResponse adResponse);
	void onAdFailed(AdRequest.ErrorCode error);
	void onNoAd();
}
