package com.skplanet.tad;

/**
 * AdNativeListener is used to notify events that occurred by loading and showing the native Ad.
 * @see AdNative
 */
public interface AdNativeListener {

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
	 * @param nativeAd the loaded ad, to be bound with AdNative.bind
	 */
	public void onAdLoaded(NativeAd nativeAd);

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

	/**
	 * called when the user clicked the ad.
	 */
	public void onAdClicked();
}
