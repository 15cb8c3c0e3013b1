package com.skplanet.tad;

/**
 * AdInterstitialListener is used to notify events that occurred by showing the interstitial Ad.
 * @see AdInterstitial
 */
public interface AdInterstitialListener {

	/**
	 * called when the load failed.
	 * the AdRequest.ErrorCode paramater represents the cause of failure.
	 * @param errorCode
	 * @see AdRequest.ErrorCode
	 */
	public void onAdFailed(AdRequest.ErrorCode errorCode);

	/**
	 * called when the ad load was started.
	 */
	public void onAdWillLoad();

	/**
	 * called when the ad is loaded.
	 */
	public void onAdLoaded();

	/**
	 * called when the ad is displayed full screen.
	 */
	public void onAdPresentScreen();

	/**
	 * called before the ad is closed.
	 */
	public void onAdDismissScreen();

	/**
	 * called when user left the application related to the ad.
	 */
	public void onAdLeaveApplication();
}
