package com.skplanet.tad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.skplanet.tad.common.DeviceInfo;
import com.skplanet.tad.common.Logger;
import com.skplanet.tad.content.AdContent;
import com.skplanet.tad.content.MraidContent;
import com.skplanet.tad.controller.DownloaderListener;
import com.skplanet.tad.controller.AdListenerDispatcher;
import com.skplanet.tad.controller.AdScreenListener;
import com.skplanet.tad.controller.DisplayAdDownloader;
import com.skplanet.tad.controller.EventParams;
import com.skplanet.tad.mraid.view.MraidView;
import com.skplanet.tad.mraid.view.MraidViewListener;
import com.skplanet.tad.protocol.AdResponse;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * AdFloating is a class that displays the interstitial in combination of
 * floating type.
 */
public class AdFloating extends FrameLayout implements AdScreenListener,
		MraidViewListener {

	/**
	 * Handler that forwards messages to the AdFloating only while it is still reachable. The weak
	 * reference keeps a pending delayed message, such as the auto-close, from holding the view and
	 * its activity in memory.
	 */
	private static class FloatingHandler extends Handler {

		private final WeakReference<AdFloating> floatingRef;

		public FloatingHandler(AdFloating instance) {
			floatingRef = new WeakReference<AdFloating>(instance);
		}

		@Override
		public void handleMessage(Message msg) {
			AdFloating instance = floatingRef.get();
			if (instance != null) {
				instance.dispatchMessage(msg);
			}
		}
	}

	private static final int MSG_LOADED = 1000;
	private static final int MSG_AUTO_CLOSE = 1001;

	/** Default shared preference keys of the daily cap, the date of the last counted load and its count. */
	private static final String KEY_DAILY_FREQUENCY = "TAD_FLOATING_DAILY_FREQUENCY";
	private static final String KEY_LAST_SHOWN_DATE = "TAD_FLOATING_LAST_SHOWN_DATE";
	private static final String KEY_DAILY_COUNT = "TAD_FLOATING_DAILY_COUNT";

	/** The width of floating ad */
	private int width = 100;
	/** The height of floating ad */
	private int height = 100;

	/**
	 * Runs on the handler's thread. MSG_LOADED is ignored after destroyAd(). A pending
	 * MSG_AUTO_CLOSE is removed by destroyView(), so it never closes an ad shown later.
	 */
	private void dispatchMessage(Message msg) {
		switch (msg.what) {
		case MSG_LOADED:
			if (destroyed) {
				Logger.warn("in AdFloating.handleMessage(), AdFloating is already destroyed.");
				return;
			}
			showView();
			break;
		case MSG_AUTO_CLOSE:
			destroyView(false);
			break;
		default:
			break;
		}
	}

	/** The instance of listener */
	private AdFloatingListener listener = null;

	/** The activity context */
	private Context context = null;

	/** Parent window to attach this view. */
	private Window parentWindow = null;

	/** The client id */
	private String clientId = null;

	/** The offset x and y for Ad shows */
	private int offsetX, offsetY = 0;

	/** The test mode */
	private boolean testMode = false;

	/** The mode if it's destroyed */
	private boolean destroyed = false;

	/** The mode if it's ready to show */
	private boolean ready = false;

	/** The mode showing */
	private boolean showing = false;

	/** In seconds */
	private int autoCloseSeconds = 0;

	/** The ad slot number */
	private int slotNo = 103;

	/** The value for pixel density */
	private float density = 1.0f;

	/**
	 * The handler is created during field initialization, so it is bound to the thread that
	 * constructs this view.
	 */
	private FloatingHandler handler = new FloatingHandler(this);

	/** The instance of mraid view */
	private MraidView mraidView;

	private AdContent downloadedAd;
	private DisplayAdDownloader downloader;

	/**
	 * Creates an AdFloating from XML attributes.
	 * 
	 * @param context
	 *            the context to use to access the display
	 * @param attrs
	 *            the attribute set
	 * @param defStyle
	 *            the default style
	 */
	public AdFloating(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		density = getResources().getDisplayMetrics().density;
	}

	/**
	 * Creates an AdFloating from XML attributes.
	 * 
	 * @param context
	 *            the context to use to access the display
	 * @param attrs
	 *            the attribute set
	 */
	public AdFloating(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		density = getResources().getDisplayMetrics().density;
	}

	/**
	 * Creates an AdFloating for the given activity.
	 * 
	 * @param activity
	 *            an instance of {@link Activity} class
	 */
	public AdFloating(final Activity activity) {
		super(activity);
		Logger.info("AdFloating.AdFloating() is called.");
		context = activity;
		Logger.setContext(context);
		Display display = ((WindowManager) activity
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		if (display != null) {
			display.getMetrics(dm);
			density = dm.density;
		}
	}

	/**
	 * Converts the ad size from dp to pixels and rounds to the nearest pixel. For example, 100 dp
	 * at density 1.5 gives (int)(150.5) = 150 px.
	 */
	private FrameLayout.LayoutParams getContentsLayoutParams() {
		int w = (int) (width * density + 0.5f);
		int h = (int) (height * density + 0.5f);
		return new FrameLayout.LayoutParams(w, h);
	}

	/**
	 * Pulls a position back so that position + size does not pass the boundary. Only the far edge
	 * is clamped. A negative position is returned unchanged, and if size exceeds the boundary the
	 * result becomes negative. For example, position 900, size 300 and boundary 1080 give 780.
	 */
	private int clampPosition(int position, int size, int boundary) {
		int clamped = position;
		if (clamped + size > boundary) {
			clamped = boundary - size;
		}
		return clamped;
	}

	/**
	 * Overridden with an empty body, so callers cannot hide or show this view through
	 * setVisibility. It is added and removed only through showView() and destroyView().
	 */
	@Override
	public void setVisibility(int visibility) {
		// visibility changes are ignored
	}

	/**
	 * Attaches the prepared MraidView to this layout, places this layout in the parent window at
	 * the offsets from showAd(), and arms the auto-close timer. It runs from MSG_LOADED, after the
	 * MraidView reports it has loaded. If any step throws, showing stays false.
	 */
	private void showView() {
		try {
			addView(mraidView, getContentsLayoutParams());
			mraidView.notifyShown();
			// the top margin of frame layout
			FrameLayout root = (FrameLayout) parentWindow.getDecorView()
					.findViewById(android.R.id.content);
			// The content root's top edge, such as below a status or title bar, is subtracted from
			// the display height so the ad's bottom edge stays on screen.
			int top = root.getTop();

			// the width and height of display
			Display display = ((WindowManager) getContext().getSystemService(
					Context.WINDOW_SERVICE)).getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			int displayWidth = dm.widthPixels;
			int displayHeight = dm.heightPixels;

			// Size and offsets are given in dp and converted to pixels here with the same rounding
			// as getContentsLayoutParams().
			int w = (int) (width * density + 0.5f);
			int h = (int) (height * density + 0.5f);
			int x = (int) (offsetX * density + 0.5f);
			int y = (int) (offsetY * density + 0.5f);

			// Gravity 0 lets the left and top margins act as absolute offsets from the content
			// area's top-left corner.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					w, h, 0);

			// horizontal
			x = clampPosition(x, w, displayWidth);

			// vertical
			y = clampPosition(y, h, displayHeight - top);

			layoutParams.leftMargin = x;
			layoutParams.topMargin = y;

			// parentWindow was already dereferenced above to find the content root, so a null
			// window reaches the catch block before this check.
			if (parentWindow != null) {
				parentWindow.addContentView(this, layoutParams);
			} else {
				Logger.warn("AdFloating.showAd(), mParentView is null");
			}

			// The delay is in milliseconds. setAutoClose() limits the value to 0 or 5..10 seconds,
			// so the delay is 5000 to 10000 ms. A touch on the ad cancels it; see showAd().
			if (autoCloseSeconds > 0) {
				handler.sendEmptyMessageDelayed(MSG_AUTO_CLOSE,
						autoCloseSeconds * 1000);
			}

			showing = true;
		} catch (Exception e) {
			Logger.error("AdFloating.showView()", e);
			showing = false;
		}
	}

	/**
	 * Tears down the shown ad. The closed callback fires only when an MraidView was actually
	 * released, so calling this twice notifies once. byClose is passed through to the listener:
	 * true when the main MraidView closed itself.
	 */
	private void destroyView(boolean byClose) {
		showing = false;
		handler.removeMessages(MSG_AUTO_CLOSE);
		try {
			removeAllViews();
			if (mraidView != null) {
				mraidView.release();
				mraidView.destroy();
				mraidView = null;
				AdListenerDispatcher.notifyAdClosed(listener, byClose);
			}
			((ViewGroup) getParent()).removeView(this);
		} catch (Throwable t) {
			Logger.error("AdFloating.destroyView()", t);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onLoaded(MraidView view) {
		// Posts rather than showing directly so that showView() runs on the handler's thread and
		// is checked against the destroyed flag at that time.
		handler.sendEmptyMessage(MSG_LOADED);
	}

	/** {@inheritDoc} */
	@Override
	public void onResized(MraidView view) {
		AdListenerDispatcher.notifyAdResized(listener);
	}

	/** {@inheritDoc} */
	@Override
	public void onExpanded(MraidView view) {
		AdListenerDispatcher.notifyAdExpanded(listener);
	}

	/**
	 * {@inheritDoc} If the closed view is the main view, remove this ad, or
	 * else, release the intermediate view like an expanded view.
	 */
	@Override
	public void onClosed(MraidView closedView) {
		// A close from the main view removes the whole floating ad and reports it with byClose =
		// true. Any other MraidView is only released.
		if (closedView != null) {
			if (closedView == mraidView) {
				// remove main view
				destroyView(true);
			} else {
				// remove intermediate view
				closedView.release();
				closedView.destroy();
			}
		}
	}

	/**
	 * {@inheritDoc} If you want to perform an additional operation when an
	 * expanded main view is returned to its original size, you should
	 * implement.
	 */
	@Override
	public void onExpandClosed(MraidView view) {
		AdListenerDispatcher.notifyAdExpandClosed(listener);
	}

	/**
	 * {@inheritDoc} If you want to perform an additional operation when a
	 * resized main view is returned to its original size, you should
	 * implement.
	 */
	@Override
	public void onResizeClosed(MraidView view) {
		AdListenerDispatcher.notifyAdResizeClosed(listener);
	}

	public void onClicked(MraidView view) {
	}

	/** {@inheritDoc} */
	@Override
	public void onTouched(MraidView view) {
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

	/** {@inheritDoc} */
	@Override
	public void onPresentScreen() {
		// Both clicked and present-screen callbacks fire, in this order.
		AdListenerDispatcher.notifyAdClicked(listener);
		AdListenerDispatcher.notifyAdPresentScreen(listener);
	}

	/**
	 * Receives the download result. Each callback returns early once destroyAd() has run, because
	 * the listener was cleared at that point.
	 */
	private final DownloaderListener downloaderListener = new DownloaderListener() {
		@Override
		public void onAdFailed(AdRequest.ErrorCode code) {
			if (destroyed) {
				Logger.warn("AdFloating.DownloaderListener.onFailed(), the instance is already destroyed.");
				return;
			}
			AdListenerDispatcher.notifyAdFailed(listener, code);
		}

		@Override
		public void onNoAd() {
			if (destroyed) {
				Logger.warn("AdFloating.DownloaderListener.onNoFill(), the instance is already destroyed.");
				return;
			}
			AdListenerDispatcher.notifyAdFailed(listener, AdRequest.ErrorCode.NO_FILL);
		}

		@Override
		public void onAdReceived(int c_type, AdResponse adResponse) {
			if (destroyed) {
				Logger.warn("AdFloating.DownloaderListener.onFinished(), the instance is already destroyed.");
				return;
			}
			// The stored ad size is the width and height reset by loadAd(), in dp.
			downloadedAd = new MraidContent(adResponse.x_rid, adResponse.x_bypass,
					adResponse.x_products, width, height, adResponse.c_url);
			if (adResponse.k_preferred_browsers != null
					&& adResponse.k_preferred_browsers.length > 0) {
				downloadedAd.preferredBrowsers = adResponse.k_preferred_browsers;
			}
			// Only a finished download sets ready. showAd() consumes it, so each load allows one
			// show.
			ready = true;
			AdListenerDispatcher.notifyAdLoaded(listener, null);
		}
	};

	/**
	 * Set the interval in seconds during which this AdFloating should be
	 * automatically closed. The default value(=0, in seconds) indicates that
	 * the ad will not be closed automatically. The minimum value is 5, and the
	 * maximum value is 10.
	 * 
	 * @param seconds
	 *            when the ad should be closed, in seconds
	 * @return the instance of {@code AdFloating}
	 */
	public final AdFloating setAutoClose(final int seconds) {
		Logger.info("AdFloating.setAutoClose() is called.");
		int v = seconds;
		if (v <= 0) {
			v = 0;
		} else if (v < 5) {
			v = 5;
			Logger.info("AdFloating.setAutoClose() is called. The minimum value is 5 seconds.");
		} else if (v > 10) {
			v = 10;
			Logger.info("AdFloating.setAutoClose() is called. The maximum value is 10 seconds");
		}
		this.autoCloseSeconds = v;
		return this;
	}

	/**
	 * Return whether this instance is ready to show an interstitial ad.
	 * 
	 * @return true if it is ready, or else false
	 */
	public final boolean isReady() {
		Logger.info("AdFloating.isReady() is called.");
		return ready;
	}

	/**
	 * Set the listener to receive events and errors providing alternatives.
	 * Note : the previous value, if it exists, will be replaced.
	 * 
	 * @param listener
	 *            the instance of a listener
	 * @return the instance of {@code AdFloating}
	 */
	public final AdFloating setListener(final AdFloatingListener listener) {
		Logger.info("AdFloating.setListener() is called.");
		this.listener = listener;
		return this;
	}

	/**
	 * Set a client ID to show the specific advertisement. Note : the previous
	 * value, if it exists, will be replaced internally.
	 * 
	 * @param clientId
	 *            the string type id
	 * @return the instance of {@code AdFloating}
	 */
	public final AdFloating setClientId(final String clientId) {
		Logger.info("AdFloating.setClientId() is called.");
		this.clientId = clientId;
		return this;
	}

	/**
	 * Set the slot number of the ad.
	 * 
	 * @param slotNo
	 *            the slot number of ad
	 * @return the instance of {@code AdFloating}
	 */
	public final AdFloating setSlotNo(final int slotNo) {
		Logger.info("AdFloating.setSlotNo() is called.");
		this.slotNo = slotNo;
		return this;
	}

	/**
	 * Set whether it is test mode to show an ad.
	 * 
	 * @param testMode
	 *            true is test mode, or else false
	 * @return the instance of {@code AdFloating}
	 */
	public final AdFloating setTestMode(final boolean testMode) {
		Logger.info("AdFloating.setTestMode() is called.");
		this.testMode = testMode;
		return this;
	}

	/**
	 * Set the parent window to attach this view. The parent window is
	 * Activity.getWindow() in general. It has to be set to show and
	 * manipulate AdFloating.
	 * 
	 * @param window
	 *            the parent window
	 * @return the instance of {@code AdFloating}
	 */
	public final AdFloating setParentWindow(final Window window) {
		Logger.info("AdFloating.setParentWindow() is called.");
		parentWindow = window;
		return this;
	}

	/**
	 * Set the logging level.
	 * 
	 * @param level
	 *            the lowest android.util.Log priority that is logged
	 * @return the instance of {@code AdFloating}
	 */
	public final AdFloating setLogLevel(final int level) {
		Logger.setLevel(level);
		return this;
	}

	/**
	 * Set how many loads are allowed in a day. 0 allows none today, and a negative value is
	 * ignored. The cap is kept in the default shared preferences, so it holds for every instance.
	 * 
	 * @param maxCount
	 *            the number of loads allowed in a day
	 * @return the instance of {@code AdFloating}
	 */
	public final AdFloating setDailyFrequency(final int maxCount) {
		Logger.info("AdFloating.setDailyFrequency() is called.");
		if (maxCount < 0) {
			Logger.info("Daily Frequency cannot have a negative value.");
			return this;
		}
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
				.putInt(KEY_DAILY_FREQUENCY, maxCount).commit();
		return this;
	}

	/**
	 * Load an ad with default request.
	 */
	public final void loadAd() {
		Logger.info("AdFloating.loadAd() is called.");
		loadAd(null);
	}

	/**
	 * Load an ad with the specified request.
	 * 
	 * @param adRequest
	 *            the request
	 */
	public final void loadAd(final AdRequest adRequest) {
		Logger.info("AdFloating.loadAd(adRequest) is called.");
		width = 100;
		height = 100;

		// Send Statistics
		try {
			DeviceInfo.getInstance(getContext()).validateLoadAd(
					AdFloating.class.getCanonicalName(),
					destroyed,
					slotNo != 103 && slotNo != 101,
					clientId);
		} catch (Exception e) {
			throw sneakyThrow(e);
		}

		// With a daily cap set, each load started counts, also one that fails or is never shown.
		// Past the cap the load reports NO_FILL; the count starts again on a new local date.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		int maxCount = pref.getInt(KEY_DAILY_FREQUENCY, -1);
		if (maxCount != -1) {
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			int count = today.equals(pref.getString(KEY_LAST_SHOWN_DATE, ""))
					? pref.getInt(KEY_DAILY_COUNT, 0) : 0;
			if (maxCount <= count) {
				Logger.info("The DailyFrequency limit may have been reached.");
				AdListenerDispatcher.notifyAdFailed(listener, AdRequest.ErrorCode.NO_FILL);
				return;
			}
			pref.edit().putString(KEY_LAST_SHOWN_DATE, today)
					.putInt(KEY_DAILY_COUNT, count + 1).commit();
		}

		AdListenerDispatcher.notifyAdWillLoad(listener);

		if (downloader != null) {
			downloader.cancel(true);
		}
		downloader = new DisplayAdDownloader(context, downloaderListener, clientId,
				slotNo, adRequest, testMode);
		downloader.execute();
	}

	/**
	 * Show the loaded ad in the specified position.
	 * 
	 * @param x
	 *            the specific value of x
	 * @param y
	 *            the specific value of y
	 */
	public final void showAd(final int x, final int y) {
		try {
			Logger.info("AdFloating.showAd() is called.");
			if (destroyed) {
				Logger.warn("AdFloating.showAd(), The instance is already destroyed.");
				throw new Exception("The instance is already destroyed.");
			}
			if (parentWindow == null) {
				Logger.warn("AdFloating.showAd(), The parent window is not found. You should set the parent window using setParentWindow() function.");
				throw new Exception(
						"The parent window is not found. You should set the parent window using setParentWindow() function.");
			}
			if (showing) {
				Logger.warn("AdFloating.showAd(), Ad is already shown.");
				throw new Exception("Ad is already shown.");
			}

			if (!ready) {
				Logger.warn("AdFloating.showAd(), Nothing is ready to show.");
				throw new Exception("Nothing is ready to show.");
			}

			// ready is cleared before the content check, so a failed show still uses up the loaded
			// ad and needs another loadAd().
			ready = false;
			if (downloadedAd == null || downloadedAd.getType() == null) {
				Logger.warn("AdFloating.showAd(), mDownloadedAd is null, mDownloadedAd.getAdType() is null");
				throw new Exception("Nothing is ready to show.");
			}

			if (downloadedAd.getType() == AdContent.ContentType.MRAID) {
				EventParams config = EventParams.create(clientId, slotNo,
						downloadedAd.description, downloadedAd.preferredBrowsers,
						downloadedAd.contentId, testMode);
				// Offsets are stored in dp and converted and clamped in showView().
				offsetX = x;
				offsetY = y;
				mraidView = new MraidView(getContext(),
						MraidView.MraidPlacement.FLOATING, config, this, this);
				mraidView.setAdSize(width, height);
				MraidContent downloadedAdContent = (MraidContent) downloadedAd;
				mraidView.loadUrl(downloadedAdContent.markup);
				mraidView.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Any touch on the ad cancels the pending auto-close. Returning false lets
						// the MraidView still handle the touch.
						handler.removeMessages(MSG_AUTO_CLOSE);
						return false;
					}
				});
			}
		} catch (Throwable t) {
			// Rethrows the checked Exception unchanged even though this method declares none, so
			// callers receive it as-is.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Move the view of AdFloating to the specified position.
	 * 
	 * @param x
	 *            the specific value of x
	 * @param y
	 *            the specific value of y
	 */
	public final void moveAd(final int x, final int y) {
		try {
			Logger.info("AdFloating.moveAd() is called.");
			if (destroyed) {
				Logger.warn("AdFloating.moveAd(), The instance is already destroyed.");
				throw new Exception("The instance is already destroyed.");
			}

			if (!showing) {
				Logger.warn("AdFloating.moveAd(), Ad is not showing.");
				throw new Exception("Ad is not showing.");
			}

			if (mraidView == null) {
				Logger.warn("AdFloating.moveAd, MraidView is null");
				throw new Exception("internal error");
			}

			try {
				FrameLayout.LayoutParams layoutParams = (LayoutParams) getLayoutParams();

				// the top margin of frame layout
				FrameLayout root = (FrameLayout) parentWindow.getDecorView()
						.findViewById(android.R.id.content);
				int top = root.getTop();

				// the width and height of display
				Display display = ((WindowManager) getContext().getSystemService(
						Context.WINDOW_SERVICE)).getDefaultDisplay();
				DisplayMetrics dm = new DisplayMetrics();
				display.getMetrics(dm);
				int displayWidth = dm.widthPixels;
				int displayHeight = dm.heightPixels;

				// left and upper are the new offsets in pixels, and adWidth and adHeight hold the
				// ad size used for clamping.
				int left = (int) (x * density + 0.5f);
				int upper = (int) (y * density + 0.5f);
				int adWidth = (int) (width * density + 0.5f);
				int adHeight = (int) (height * density + 0.5f);

				// horizontal
				left = clampPosition(left, adWidth, displayWidth);

				// vertical
				upper = clampPosition(upper, adHeight, displayHeight - top);

				// The margins change only if this view already has layout params, meaning it has
				// been added to the window.
				if (layoutParams != null) {
					layoutParams.leftMargin = left;
					layoutParams.topMargin = upper;
					setLayoutParams(layoutParams);
				}
			} catch (Exception e) {
				Logger.error("AdFloating.moveAd()", e);
				throw new Exception("internal error");
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Close this ad explicitly.
	 */
	public final void closeAd() {
		Logger.info("AdFloating.closeAd() is called.");
		if (destroyed) {
			Logger.warn("AdFloating.closeAd(), AdFloating is already destroyed.");
			return;
		}

		if (!showing) {
			Logger.warn("AdFloating.closeAd(), ad is not showing.");
			return;
		}

		destroyView(false);
	}

	/**
	 * Destroy this ad.
	 */
	public final void destroyAd() {
		Logger.info("AdFloating.destroyAd() is called.");
		if (destroyed) {
			Logger.warn("AdFloating.destroyAd(), the instance is already destroyed.");
			return;
		}
		destroyed = true;
		ready = false;
		showing = false;

		listener = null;

		if (downloader != null) {
			downloader.cancel(true);
			downloader = null;
		}

		destroyView(false);
	}

	/** Rethrows any throwable, checked or not, without declaring it. */
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		throw (T) thrown;
	}
}
