package com.skplanet.tad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.skplanet.tad.common.DeviceInfo;
import com.skplanet.tad.common.Logger;
import com.skplanet.tad.content.AdContent;
import com.skplanet.tad.content.MraidContent;
import com.skplanet.tad.content.VideoContent;
import com.skplanet.tad.controller.DownloaderListener;
import com.skplanet.tad.controller.AdListenerDispatcher;
import com.skplanet.tad.controller.AdScreenListener;
import com.skplanet.tad.controller.DisplayAdDownloader;
import com.skplanet.tad.controller.EventParams;
import com.skplanet.tad.controller.PostEventSender;
import com.skplanet.tad.mraid.controller.MraidController;
import com.skplanet.tad.mraid.view.MraidView;
import com.skplanet.tad.protocol.AdResponse;
import com.skplanet.tad.view.InterstitialDialog;

/**
 * AdInterstitial allows you to show an interstitial ad, a kind of
 * full-screen type ad.
 */
public class AdInterstitial implements AdScreenListener {

	/** The activity that shows the ad. */
	private final Activity activity;

	/** The instance of listener */
	private AdInterstitialListener listener = null;

	/** The client id for identify of advertisement. */
	private String clientId = null;

	/** The slot number to indicate a certain ad type. */
	private int slotNo = 3;

	/** The test mode */
	private boolean testMode = false;

	/** The option to close this ad automatically when there is no interaction. */
	private boolean autoCloseWhenNoInteraction = false;

	/** The option to close this ad automatically when the user leaves the app. */
	private boolean autoCloseAfterLeaveApplication = false;

	private AdContent downloadedAd;
	private DisplayAdDownloader downloader;

	/** The mode if it's destroyed */
	private boolean destroyed = false;

	/** The mode if it's ready to show */
	private boolean ready = false;

	/** The mode showing */
	private boolean showing = false;

	private InterstitialDialog dialog;

	/**
	 * Creates an AdInterstitial for the given activity.
	 * 
	 * @param activity
	 *            an instance of {@link Activity} class
	 */
	public AdInterstitial(final Activity activity) {
		Logger.info("AdInterstitial.AdInterstitial() is called.");
		this.activity = activity;
		Logger.setContext(this.activity);
	}

	/**
	 * Starts AdActivity for fullscreen playback and returns whether it was started. An empty or
	 * null URL, or a missing activity, returns false.
	 */
	private boolean playVideo(final Context context, String videoUrl) {
		if (TextUtils.isEmpty(videoUrl)) {
			return false;
		}

		MraidController.PlayerProperties playerSpec = new MraidController.PlayerProperties();
		playerSpec.setProperties(true, true, true, false,
				"fullscreen", "normal");

		// make the intent object and put the extras.
		Bundle bundle = new Bundle();
		bundle.putInt(AdActivity.LANDING_TYPE, AdActivity.PLAY_VIDEO);
		bundle.putString("player_url",
				videoUrl);
		bundle.putParcelable("player_properties",
				playerSpec);

		// The properties were just set, so whether this branch runs depends on PlayerProperties
		// interpreting those values as fullscreen. Otherwise nothing is played.
		if (playerSpec.isFullScreen()) {
			// play video in the full screen
			try {
				Intent intent = new Intent(activity, AdActivity.class);
				intent.putExtras(bundle);
				activity.startActivity(intent);
				return true;
			} catch (ActivityNotFoundException e) {
				Logger.error("AdInterstitial.playVideo()", e);
			}
		}
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void onPresentScreen() {
		AdListenerDispatcher.notifyAdPresentScreen(listener);
	}

	/** {@inheritDoc} */
	@Override
	public void onDismissScreen() {
		AdListenerDispatcher.notifyAdDismissScreen(listener);
	}

	/** {@inheritDoc} */
	@Override
	public void onLeaveApplication() {
		AdListenerDispatcher.notifyAdLeaveApplication(listener);
	}

	private final DownloaderListener downloaderListener = new DownloaderListener() {
		@Override
		public void onAdFailed(AdRequest.ErrorCode code) {
			if (destroyed) {
				Logger.warn("AdInterstitial.DownloaderListener.onFailed(), the instance is already destroyed.");
				return;
			}
			AdListenerDispatcher.notifyAdFailed(listener, code);
		}

		@Override
		public void onNoAd() {
			if (destroyed) {
				Logger.warn("AdInterstitial.DownloaderListener.onFailed(), the instance is already destroyed.");
				return;
			}
			AdListenerDispatcher.notifyAdFailed(listener, AdRequest.ErrorCode.NO_FILL);
		}

		@Override
		public void onAdReceived(int c_type, AdResponse adResponse) {
			if (destroyed) {
				Logger.warn("AdInterstitial.DownloaderListener.onFailed(), the instance is already destroyed.");
				return;
			}
			// c_type 2 builds web content with no fixed size (-1, -1), and 3 builds a video ad.
			// Any other value is reported as an internal error and leaves ready unchanged.
			switch (c_type) {
			case 2:
				downloadedAd = new MraidContent(adResponse.x_rid,
						adResponse.x_bypass, adResponse.x_products,
						-1, -1,
						adResponse.c_url);
				if (adResponse.k_preferred_browsers != null
						&& adResponse.k_preferred_browsers.length > 0) {
					downloadedAd.preferredBrowsers = adResponse.k_preferred_browsers;
				}
				ready = true;
				AdListenerDispatcher.notifyAdLoaded(listener, null);
				break;
			case 3:
				downloadedAd = new VideoContent(adResponse.x_rid,
						adResponse.x_bypass, adResponse.x_products,
						adResponse.c_url);
				ready = true;
				AdListenerDispatcher.notifyAdLoaded(listener, null);
				break;

			default:

				Logger.warn("[Adinterstitial]Not Defined c_type");

				AdListenerDispatcher.notifyAdFailed(listener, AdRequest.ErrorCode.INTERNAL_ERROR);

				break;
			}

		}
	};

	/**
	 * Return whether this instance is ready to show an interstitial ad.
	 * 
	 * @return true if it is ready, or else false
	 */
	public boolean isReady() {
		Logger.info("AdInterstitial.isReady() is called.");
		return ready;
	}

	/**
	 * Set the listener to receive events and errors providing alternatives.
	 * Note : the previous value, if it exists, will be replaced.
	 * 
	 * @param listener
	 *            the instance of a listener
	 * @return this instance of {@code AdInterstitial}
	 */
	public final AdInterstitial setListener(
			final AdInterstitialListener listener) {
		Logger.info("AdInterstitial.setListener() is called.");
		this.listener = listener;
		return this;
	}

	/**
	 * Set a client ID to show the specific advertisement. Note : the previous
	 * value, if it exists, will be replaced internally.
	 * 
	 * @param clientId
	 *            the string type id
	 * @return this instance of {@code AdInterstitial}
	 */
	public final AdInterstitial setClientId(final String clientId) {
		Logger.info("AdInterstitial.setClientId() is called.");
		this.clientId = clientId;
		return this;
	}

	/**
	 * Set the slot number to indicate an interstitial type.
	 * 
	 * @param slotNo
	 *            the slot number of ad
	 * @return this instance of {@code AdInterstitial}
	 */
	public final AdInterstitial setSlotNo(final int slotNo) {
		Logger.info("AdInterstitial.setSlotNo() is called.");
		this.slotNo = slotNo;
		return this;
	}

	/**
	 * Set whether it is test mode to show an ad.
	 * 
	 * @param testMode
	 *            true is test mode, or else false
	 * @return this instance of {@code AdInterstitial}
	 */
	public final AdInterstitial setTestMode(final boolean testMode) {
		Logger.info("AdInterstitial.setTestMode() is called.");
		this.testMode = testMode;
		return this;
	}

	/**
	 * Set the option to close this ad automatically when the user doesn't
	 * make any interaction with the ad.
	 * 
	 * @param autoCloseWhenNoInteraction
	 *            set the option
	 * @return this instance of {@code AdInterstitial}
	 */
	public final AdInterstitial setAutoCloseWhenNoInteraction(boolean autoCloseWhenNoInteraction) {
		Logger.info("AdInterstitial.setAutoCloseWhenNoInteraction() is called.");
		this.autoCloseWhenNoInteraction = autoCloseWhenNoInteraction;
		return this;
	}

	/**
	 * Set the option to close this ad automatically when the user leaves the
	 * app. The default value is false.
	 * 
	 * @param autoCloseAfterLeaveApplication
	 *            set the option
	 * @return this instance of {@code AdInterstitial}
	 */
	public final AdInterstitial setAutoCloseAfterLeaveApplication(boolean autoCloseAfterLeaveApplication) {
		Logger.info("AdInterstitial.setAutoCloseAfterLeaveApplication() is called.");
		this.autoCloseAfterLeaveApplication = autoCloseAfterLeaveApplication;
		return this;
	}

	/**
	 * Load an ad with default request.
	 */
	public final void loadAd() throws Exception {
		Logger.info("AdInterstitial.loadAd() is called.");
		loadAd(null);
	}

	/**
	 * Load an ad with the specified request.
	 * 
	 * @param adRequest
	 *            the request
	 */
	public final void loadAd(final AdRequest adRequest) throws Exception {
		Logger.info("AdInterstitial.loadAd(adRequest) is called.");

		// Send Statistics
		DeviceInfo.getInstance(activity).validateLoadAd(
				AdInterstitial.class.getCanonicalName(), destroyed,
				slotNo != 3, clientId);

		AdListenerDispatcher.notifyAdWillLoad(listener);

		// Cancels an in-flight download so that only the latest request can mark the ad ready.
		if (downloader != null) {
			downloader.cancel(true);
		}
		downloader = new DisplayAdDownloader(activity, downloaderListener, clientId,
				slotNo, adRequest, testMode);
		downloader.execute();
	}

	/**
	 * Show the loaded ad.
	 * 
	 * @throws Exception
	 *             when internal problems occur
	 */
	public final void showAd() throws Exception {
		Logger.info("AdInterstitial.show() is called.");
		if (destroyed) {
			Logger.warn("AdInterstitial.showAd(), The instance is already destroyed.");
			throw new Exception("The instance is already destroyed.");
		}

		if (showing) {
			Logger.warn("AdInterstitial.showAd(), Ad is already shown.");
			throw new Exception("Ad is already shown.");
		}

		if (!isReady()) {
			Logger.warn("AdInterstitial.showAd(), Nothing is ready to show.");
			throw new Exception("Nothing is ready to show.");
		}

		// ready is cleared before the content check, so even a failed show uses up the loaded ad.
		ready = false;
		if (downloadedAd == null || downloadedAd.getType() == null) {
			Logger.warn("AdInterstitial.showAd(), mDownloadedAd is null, mDownloadedAd.getType() is null");
			Logger.warn("AdInterstitial.showAd(), Nothing is ready to show.");
			throw new Exception("Nothing is ready to show.");
		}

		// Video does not set showing, so another showAd() is blocked only by ready being cleared.
		// The log task starts only if the player activity was launched.
		if (downloadedAd.getType() == AdContent.ContentType.VIDEO) {
			VideoContent videoAd = (VideoContent) downloadedAd;
			boolean isPlay = playVideo(activity, videoAd.videoUrl);
			if (isPlay) {
				EventParams config = EventParams.create(clientId,
						slotNo, downloadedAd.description,
						downloadedAd.preferredBrowsers, downloadedAd.contentId,
						testMode);
				Thread videoLogThread = new Thread(new PostEventSender(
						activity, 0, config));
				videoLogThread.start();
			}
		} else if (downloadedAd.getType() == AdContent.ContentType.MRAID) {
			// showing is set before the dialog is built and is cleared by the dismiss listener,
			// or at once if construction throws.
			showing = true;
			EventParams config = EventParams.create(clientId, slotNo,
					downloadedAd.description, downloadedAd.preferredBrowsers,
					downloadedAd.contentId, testMode);
			try {
				MraidContent downloadedAdContent = (MraidContent) downloadedAd;
				dialog = new InterstitialDialog(activity,
						downloadedAdContent.markup, config, false,
						autoCloseAfterLeaveApplication, autoCloseWhenNoInteraction,
						MraidView.MraidPlacement.INTERSTITIAL, this);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						showing = false;
					}
				});
				// No dialog is shown for a finishing activity, and showing then stays true.
				if (!activity.isFinishing()) {
					dialog.show();
				}
			} catch (Throwable t) {
				Logger.error("AdInterstitial.showAd(), dialog.show()", t);
				showing = false;
				throw new Exception("internal error");
			}
		}

	}

	/**
	 * Destroy this ad.
	 */
	public final void destroyAd() {
		Logger.info("AdInterstitial.destroyAd() is called.");
		if (destroyed) {
			Logger.warn("AdInterstitial.destroyAd(), AdInterstitial is already destroyed.");
			return;
		}

		// The dialog is cancelled before the flags are reset, so its dismiss listener may also
		// clear showing. Nothing is done if the dialog was never created.
		if (dialog != null) {
			dialog.cancel();
		}

		destroyed = true;
		ready = false;
		showing = false;

		listener = null;

		if (downloader != null) {
			downloader.cancel(true);
			downloader = null;
		}
	}
}
