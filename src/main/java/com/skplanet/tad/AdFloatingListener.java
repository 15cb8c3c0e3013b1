package com.skplanet.tad;

/**
 * AdFloatingListener is used to notify events that occurred by showing the Ad.
 * @see AdFloating
 */
public interface AdFloatingListener {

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
	 * called when AdFloating expanded closed.
	 */
	public void onAdExpandClosed();

	/**
	 * called when AdFloating resized closed.
	 */
	public void onAdResizeClosed();

	/**
	 * called when AdFloating expanded.
	 */
	public void onAdExpanded();

	/**
	 * called when AdFloating resized.
	 */
	public void onAdResized();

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
    /**
     * Called when the ad is closed
     *
     * @param byClose true if closed by user's touch event, otherwise should be false
     */
	public void onAdClosed(boolean byClose);
	
}
