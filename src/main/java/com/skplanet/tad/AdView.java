package com.skplanet.tad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.skplanet.tad.common.DeviceInfo;
import com.skplanet.tad.common.AnimationFactory;
import com.skplanet.tad.common.Logger;
import com.skplanet.tad.common.SdkUtils;
import com.skplanet.tad.content.MraidContent;
import com.skplanet.tad.controller.AdListenerDispatcher;
import com.skplanet.tad.controller.DisplayAdDownloader;
import com.skplanet.tad.controller.AdScreenListener;
import com.skplanet.tad.controller.EventParams;
import com.skplanet.tad.controller.DownloaderListener;
import com.skplanet.tad.mraid.view.MraidView;
import com.skplanet.tad.mraid.view.MraidViewListener;
import com.skplanet.tad.protocol.AdResponse;
import com.skplanet.tad.view.LogoView;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * AdView to show advertisement in your application.
 * 
 * {@link AdView} is similar to {@link android.webkit.WebView}, it's a
 * (basically) inline ad unit that you can add to your application's Layouts.
 * You can use this class programmatically or include in your xml layouts.
 * 
 */
public class AdView extends RelativeLayout implements AdScreenListener,
		MraidViewListener {

	/* ***************************************************************
	 * Constructors
	 * ***************************************************************
	 */
	/**
	 * Constructs a new AdView object.
	 * 
	 * @param activity
	 *            The Activity to which this AdView will be attached.
	 */
	public AdView(Activity activity) {
		this(activity, null, 0);
	}

	/**
	 * Constructs a new AdView object.
	 * 
	 * @param context
	 *            The Context to which this AdView will be attached.
	 * @param attrs
	 *            AttributeSet specified in XML layout and here, {@link AdView}
	 *            supports following custom attributes. clientId, slotNo,
	 *            animationType, refreshInterval, useBackFill, testMode
	 */
	public AdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Constructs a new AdView object.
	 * 
	 * @param context
	 *            The Context to which this AdView will be attached.
	 * @param attrs
	 *            AttributeSet specified in XML layout and here, {@link AdView}
	 *            supports following custom attributes. clientId, slotNo,
	 *            animationType, refreshInterval, useBackFill, testMode
	 * @param defStyle
	 *            An optional default style to apply to this view.
	 */
	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

        Logger.init(context);

		Logger.info("AdView.AdView() is called.");

		// default animation
		setAnimationType(AnimationType.NONE);

		if (attrs != null) {
			// Attributes are only read when the view is inflated from XML; the Activity
			// constructor keeps the field defaults and loads nothing until loadAd is called.
			applyAttributes(attrs);

			// start ad loading if refresh is enabled.
			if(this.enableRefresh) {
				try
				{
					// With XML inflation the first load starts at once unless refreshInterval is
					// 0. An exception here is printed and swallowed so inflation still succeeds.
					loadAd(null);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		Logger.debug("AdView.onVisibilityChanged("+visibility+") is called.");

		super.onVisibilityChanged(changedView, visibility);

		// update visibility
		boolean shown = (visibility == VISIBLE && isShown());
		// All three visibility callbacks feed the same decision, and "shown" also requires
		// isShown(), so a hidden ancestor counts as not shown.
		doDecisionWhenVisibleChanged(shown);
	}


	/**
	 * Missing attributes fall back to slotNo 2, refreshInterval 20 seconds, no animation, test
	 * mode off and back fill off.
	 */
	private void applyAttributes(AttributeSet attrs) {
        // clientId 설정
        setClientId(attrs.getAttributeValue(null, "clientId"));

        // slotNo 설정
        setSlotNo(attrs.getAttributeIntValue(null, "slotNo", 2));

        // animation type
        AnimationType type = AnimationType.NONE;
        String animationType = attrs.getAttributeValue(null,
                "animationType");
        if (animationType != null) {
            // valueOf throws IllegalArgumentException for a name that matches no AnimationType,
            // which fails inflation. Case does not matter, so "fade" selects FADE.
            type = AnimationType.valueOf(animationType.toUpperCase(Locale.US));
        }
        setAnimationType(type);

        // refresh interval
        setRefreshInterval(attrs.getAttributeIntValue(null, "refreshInterval", 20));

        // test mode
        setTestMode(attrs.getAttributeBooleanValue(null, "testMode", false));

        // back fill - off
        setUseBackFill(attrs.getAttributeBooleanValue(null, "useBackFill",
                false));
	}


	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		Logger.debug("AdView.onWindowFocusChanged("+hasWindowFocus+") is called.");
		super.onWindowFocusChanged(hasWindowFocus);

		// update visibility
		boolean shown = (hasWindowFocus && this.isShown());
		doDecisionWhenVisibleChanged(shown);
	}


	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		Logger.debug("AdView.onWindowVisibilityChanged("+visibility+") is called.");
		super.onWindowVisibilityChanged(visibility);

		// update visibility
		boolean shown = (visibility == VISIBLE && this.isShown());
		doDecisionWhenVisibleChanged(shown);
	}


	@Override
	public void setVisibility(int visibility) {


		Logger.info("AdView.setVisibility("+visibility+") is called.");
		super.setVisibility(visibility);

	}


	@Override
	protected void onDetachedFromWindow() {
		Logger.debug("AdView.onDetachedFromWindow() is called");
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow() {
		Logger.debug("AdView.onAttachedToWindow() is called");
		super.onAttachedToWindow();
	}


	private void removeAdBadge() {
		if(mAdLogoView != null) {
			this.removeView(mAdLogoView);
		}
	}

	private void setState(ViewState state) {
		Logger.debug("AdView.setState(), from : "+mState + " to : " + state);
		mState = state;
	}

	/*******************************************************************
	 * Refresh timer management
	 *******************************************************************/
	private void startTimer(long interval) {
		Logger.debug("AdView.startTimer() interval : " +interval);

		// A negative interval schedules nothing and leaves the previous timer running.
		if(interval < 0) {
			return;
		}

		// Any earlier timer and task are cancelled first, so at most one refresh is ever pending.
		if(mRefreshTimer != null) {
			mRefreshTimer.cancel();
			mRefreshTimer = null;
		}

		if(mRefreshTimerTask != null) {
			mRefreshTimerTask.cancel();
			mRefreshTimerTask = null;
		}

		// The old timer is cancelled before this check, so a destroyed view ends up with no timer
		// at all.
		if (mState == ViewState.DESTROYED) {
			Logger.debug("AdView.startTimer(), the instance is already destroyed.");
			return;
		}

		if (mRefreshTimer == null) {
			mRefreshTimer = new Timer();
		}

		if (mRefreshTimerTask == null) {
			mRefreshTimerTask = new TimerTask() {
				@Override
				public void run() {
					Logger.info("refresh timer is timeout. so new ad will be downloaded.");
					if(mHandler != null) {
						// TimerTask runs on the Timer's own thread. Posting to mHandler moves the
						// load onto the looper of the thread that built this view.
						mHandler.sendEmptyMessage(MSG_LOAD_AD);
					}
				}
			};
		}

		if (mRefreshTimer != null && mRefreshTimerTask != null) {
			Logger.info("refresh timer is started.");
			// This is a one-shot schedule. The next refresh is armed only by scheduleRefresh after
			// a swap or a no-fill.
			mRefreshTimer.schedule(mRefreshTimerTask, interval);

			// to calc remaining time
			mTimerStartTime = System.currentTimeMillis();
			mRefreshInterval = interval;
			mRemainingTime = interval;
		}
	}

	private void stopTimer() {
		Logger.debug("in AdView.stopTimer()");
		if (mRefreshTimer != null) {
			Logger.info("refresh timer is stopped.");
			mRefreshTimer.cancel();
			mRefreshTimer = null;
		}
		if(mRefreshTimerTask != null) {
			mRefreshTimerTask.cancel();
			mRefreshTimerTask = null;
		}
	}

	/**
	 * Example: with an interval of 20000 ms paused after 7000 ms, mRemainingTime becomes 13000. If
	 * the interval has already passed, the timer is left alone because the task has fired or is
	 * about to.
	 */
	private void pauseTimer() {
		if (mRefreshTimer != null) {
			long elapsedTime = System.currentTimeMillis() - mTimerStartTime;

			mRemainingTime = mRefreshInterval - elapsedTime;

			if(elapsedTime < mRefreshInterval) {
				Logger.debug("in AdView.pauseTimer() viewState : " + mState +  ", elapsedTime : " + elapsedTime);
				stopTimer();
			}
		}
	}

	private void resumeTimer() {
		// The timer only resumes when none is running and some time is still left. Otherwise a
		// pending timer would be restarted twice.
		if(mRefreshTimer == null && mRemainingTime > 0) {
			Logger.debug("in AdView.resumeTimer() viewState : " + mState +  ", remainingTime : " + mRemainingTime);
			startTimer(mRemainingTime);
		}
	}


	// when a new creative is loaded, show it
	private void doDecisionWhenLoaded() {
		Logger.debug("AdView.doDecisionWhenLoaded() state : " + mState + ", mRemainingTime : " + mRemainingTime);

		// A loaded creative is dropped when the view is stopped or destroyed. In PAUSED or
		// WAITFORCLOSE it stays flagged in mCreativeLoaded until the view is shown or closed.
		if(mState == ViewState.DESTROYED || mState == ViewState.STOPED) {
			Logger.debug("AdView.doDecisionWhenLoaded(), adview is destroyed or stoped.");
		}
		else if(mState == ViewState.NORMAL) {
			// A hidden view keeps the loaded banner waiting and moves to PAUSED, so the swap
			// happens on the next shown callback.
			if(this.isShown()) {
				swapContent();
			}
			else {
				// NORMAL -> PAUSED
				setState(ViewState.PAUSED);
			}
		}
	}

	private void doDecisionWhenVisibleChanged(boolean shown) {
		Logger.debug("AdView.doDecisionWhenVisibleChanged(" + shown + ") state : " + mState +  ", mRemainingTime : " + mRemainingTime);

		if (mState == ViewState.DESTROYED) {
			Logger.debug("AdView.doDecisionWhenVisibleChanged(), the instance is already destroyed.");
		} else {

			if(shown) {
				if(mState == ViewState.PAUSED) {
					// PAUSED -> NORMAL
					setState(ViewState.NORMAL);

					// A creative that finished loading while paused is shown right away instead of
					// resuming the old countdown.
					if(mCreativeLoaded) {
						// 로드가 완료된 상태라면
						swapContent();
					} else {
						// resume the timer
						if(mRemainingTime > 0) {
							resumeTimer();
						}
					}
				}
			} else {
				// Only NORMAL pauses. WAITFORCLOSE keeps its own pause until the expanded or
				// resized ad closes.
				if(mState == ViewState.NORMAL) {
					// NORMAL -> PAUSED
					setState(ViewState.PAUSED);
					pauseTimer();
				} else {
					Logger.debug("AdView.doDecisionWhenVisibleChanged, Nothing to do..");
				}
			}
		}
	}

	private void doDecisionWhenClosed() {
		if (mState == ViewState.DESTROYED) {
			Logger.debug("AdView.doDecisionWhenClosed(), the instance is already destroyed.");
		} else {
			Logger.debug("AdViewdoDecisionWhenClosed : " + mState + " ,  mRemainingTime : " + mRemainingTime);


			// Only an expand or resize sets WAITFORCLOSE. A close in any other state changes
			// nothing.
			if(mState == ViewState.WAITFORCLOSE) {
				// WAITFORCLOSE -> NORMAL
				setState(ViewState.NORMAL);
				if(mCreativeLoaded) {
					// 로드가 완료된 상태라면
					swapContent();
				} else {
					// resume the timer
					if(mRemainingTime > 0) {
						resumeTimer();
					}
				}
			}
		}
	}

	private void createBanner() {
        // mAdContent must already hold the response fields; it is set in onFinished just before
        // showCreative.
        EventParams config = EventParams.create(mClientId,
                mSlotNo,
                mAdContent.description,
                mAdContent.preferredBrowsers,
                mAdContent.contentId,
                mTestMode);

		// a banner still loading or waiting to be shown gives way to the new one
		destroyLoadingBanner();
		mLoadingBanner = new MraidView(getContext(), MraidView.MraidPlacement.INLINE, config,
                this,
                this);

		mLoadingBanner.setAdSize(mAdContent.width, mAdContent.height);
		mLoadingBanner.loadUrl(mAdContent.markup);
	}

	private void showCreative() {
		Logger.info("ad creative will be run.");

		if (mState == ViewState.DESTROYED || mState == ViewState.STOPED) {
			Logger.debug("AdView.mAdDownloaderListener, adview is destroyed or stoped.");
		} else {
			// remove logo view
			removeAdBadge();
			// create banner
			createBanner();
		}
	}

	/**
	 * The order matters. The loaded banner becomes visible before animating, and mCreativeLoaded
	 * is cleared before the next refresh is scheduled.
	 */
	private void swapContent() {
		Logger.debug("AdView. swapContent()");
		swapBanners();
		addVisibleBanner();
		// swap하고 다시 노말상태로 변경
		startAnimations();
		setState(ViewState.NORMAL);
		mCreativeLoaded = false;
		scheduleRefresh();
	}

	private final AdViewHandler mHandler = new AdViewHandler(this);
	private static class AdViewHandler extends Handler {
		/**
		 * The weak reference keeps queued messages from holding a released AdView; messages for a
		 * collected view are dropped.
		 */
		private WeakReference<AdView> mView;

		public AdViewHandler(AdView view) {
			mView = new WeakReference<AdView>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			AdView v = mView.get();
			if (v != null) {
				v.dispatchMessage(msg);
			}
		}
	}

	private void scheduleRefresh() {
		if (enableRefresh) {
			// Seconds become milliseconds here, e.g. 20 gives 20000.
			long interval = mRefreshIntervalSeconds * 1000;
			startTimer(interval);
		}
	}

	private void resetTimer() {
		Logger.debug("AdView.resetTimer()");

		if (enableRefresh) {
			long interval = mRefreshIntervalSeconds * 1000;
			startTimer(interval);
		}
	}

	/**
	 * After the swap, mLoadingBanner holds the outgoing banner, which finishSwap removes once the
	 * in-animation ends.
	 */
	private void swapBanners() {
		MraidView tmp = mLoadingBanner;
		mLoadingBanner = mVisibleBanner;
		mVisibleBanner = tmp;
	}

	private void addVisibleBanner() {
		if (mVisibleBanner != null) {
			addView(mVisibleBanner);
			mVisibleBanner.notifyShown();
		}
	}

	private void startAnimations() {
		if (mVisibleBanner != null) {
			mVisibleBanner.startAnimation(mInAnimation);

			if(mUseBackFill) {
				try {
					// The colour string defaults to "0" when the response has none. Any value
					// parseColor rejects falls back to transparent.
					this.setBackgroundColor(Color.parseColor(mAdContent.backFillColor));
				} catch (Exception e) {
					Logger.error("AdView._startAnimation()", e);
					this.setBackgroundColor(Color.TRANSPARENT);
				}
			} else {
				this.setBackgroundColor(Color.TRANSPARENT);
			}
		}

		if (mLoadingBanner != null) {
			mLoadingBanner.startAnimation(mOutAnimation);
		}
	}

	private void finishSwap() {
		if (mVisibleBanner != null) {
			// The hash code is used as the view id so the logo's ALIGN_BOTTOM and ALIGN_RIGHT
			// rules can point at the banner.
			mVisibleBanner.setId(mVisibleBanner.hashCode());

			// add logo view
			mAdLogoView = new LogoView(getContext());
			mAdLogoView.setTestMode(mTestMode);
			mAdLogoView.setClientId(mClientId);
			mAdLogoView.setSlotNo(""+mSlotNo);
			mAdLogoView.setPadding(mAdLogoView.dpToPx(15.0F), mAdLogoView.dpToPx(15.0F), mAdLogoView.dpToPx(5.0F), mAdLogoView.dpToPx(5.0F));

			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rl.addRule(RelativeLayout.ALIGN_BOTTOM, mVisibleBanner.hashCode());
			rl.addRule(RelativeLayout.ALIGN_RIGHT, mVisibleBanner.hashCode());

			addView(mAdLogoView, rl);
		}

		// This cleanup runs inside a catch for Throwable, so a failure while releasing the old
		// banner cannot abort the swap.
		if (mLoadingBanner != null) {
			try {
				mLoadingBanner.clearAnimation();

				removeView(mLoadingBanner);
				mLoadingBanner.clearContent();
				mLoadingBanner.release();
				mLoadingBanner = null;
			} catch (Throwable o) {
				Logger.error("AdView.onSwapContent()", o);
			}
		}
	}

	private void stopAll() {
		stopTimer();
		cancelDownload();
		destroyVisibleBanner();
		destroyLoadingBanner();
		removeAdBadge();
	}

	private void cancelDownload() {
		if (mDownloadTask != null) {
			mDownloadTask.cancel(true);
			mDownloadTask = null;
		}
	}

	private void destroyVisibleBanner() {
		if (mVisibleBanner != null) {
			mVisibleBanner.clearContent();
			mVisibleBanner.release();
			mVisibleBanner = null;
		}
	}

	private void destroyLoadingBanner() {
		if(mLoadingBanner != null) {
			mLoadingBanner.clearContent();
			mLoadingBanner.release();
			mLoadingBanner = null;
		}
	}


	private void dispatchMessage(Message msg) {

		Logger.debug("AdView.handleMessage(), msg : " + msg.what);
		switch (msg.what) {
		case MSG_LOAD_AD:
			if (mState == ViewState.DESTROYED
					|| mState == ViewState.STOPED) {
				Logger.debug("AdView.mhandler, adview is destroyed or stoped.");
			} else {
				// Any pending refresh and any running download are cancelled first, so only one
				// download is ever active.
				stopTimer();
				cancelDownload();
				AdListenerDispatcher.notifyAdWillLoad(mListener);
				// double check...
				if (mState == ViewState.DESTROYED
						|| mState == ViewState.STOPED) {
					Logger.debug("AdView.mHandler, adview is destroyed or stoped.");
				} else {
					try {
						mDownloadTask = new DisplayAdDownloader(
								getContext(),
								mDownloaderListener,
								mClientId,
								mSlotNo,
								mAdRequest,
								mTestMode);
						mDownloadTask.execute();
					} catch (Throwable o) {
						Logger.error("AdDownloader.handleMessage()", o);
						AdListenerDispatcher.notifyAdFailed(mListener, AdRequest.ErrorCode.INTERNAL_ERROR);
					}
				}
			}
			break;

		default:
			Logger.debug("AdView.handleMessage(), there is no msg.what.");
			break;
		}
	}


	/* ***************************************************************
	 * Animation and download listeners
	 * ***************************************************************
	 */
	private final Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			Logger.debug("AdView.onAnimationEnd() is called.");
			// Only the in-animation carries this listener; finishSwap is posted so it runs after
			// the animation pass completes.
			if (animation == mInAnimation) {
				// Post this so that the stopping of animation will be
				// processed at clean queue.
				AdView.this.post(new Runnable() {
					public void run() {
						finishSwap();
					}
				});
			}

		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			Logger.debug("AdView.onAnimationRepeat() is called.");
		}

		@Override
		public void onAnimationStart(Animation animation) {
			Logger.debug("AdView.onAnimationStart() is called.");
		}
	};

	private final DownloaderListener mDownloaderListener = new DownloaderListener() {
		@Override
		public void onAdFailed(AdRequest.ErrorCode errorCode) {
			// A failure tears everything down and schedules no new refresh, so a later loadAd is
			// needed.
			stopAll();
			if(mState == ViewState.DESTROYED) {
				Logger.debug("AdView.DownloaderListener.onFailed(), the instance is already destroyed.");
			}
			else {
				AdListenerDispatcher.notifyAdFailed(mListener, errorCode);
			}
		}

		@Override
		public void onNoAd() {
			stopAll();
			if(mState == ViewState.DESTROYED) {
				Logger.debug("AdView.DownloaderListener.onNoFill(), the instance is already destroyed.");
			}
			else {
				AdListenerDispatcher.notifyAdFailed(mListener, AdRequest.ErrorCode.NO_FILL);
				// Unlike onFailed, no-fill keeps the refresh cycle going.
				scheduleRefresh();
			}
		}

		@Override
		public void onAdReceived(int adType, AdResponse response) {
			if (mState == ViewState.DESTROYED) {
				Logger.debug("AdView.DownloaderListener.onFinished(), the instance is already destroyed.");
			} else {
				// ad_width_ad_height
                int adWidth = -1;
                int adHeight = -1;

                // The resolution is split into width and height. When it is empty, both stay at
                // -1.
                if(!TextUtils.isEmpty(response.c_data.resolution)) {
                    adWidth = SdkUtils.getWidthFromWxH(response.c_data.resolution);
                    adHeight = SdkUtils.getHeightFromWxH(response.c_data.resolution);
				}

                // 기본값은 "0" 이다.
				String backFillColor = "0";
				if(!TextUtils.isEmpty(response.c_data.backfill_color)) {
					backFillColor = response.c_data.backfill_color;
				}

                mAdContent = new MraidContent(
                        response.x_rid,
                        response.x_bypass,
                        response.x_products,
                        adWidth,
                        adHeight,
                        response.c_url);
                mAdContent.backFillColor = backFillColor;

                // get the preferedBrowser info
                if(response.k_preferred_browsers != null && response.k_preferred_browsers.length > 0) {
                    mAdContent.preferredBrowsers = response.k_preferred_browsers;
                }

				if (!TextUtils.isEmpty(response.c_exposure_time)) {
					// The server's exposure time replaces the refresh interval, clamped by
					// setRefreshInterval: "10" gives 15 s and "90" gives 60 s. Zero or a value that
					// does not parse leaves the interval as it is.
					int exposureTime = (int) mRefreshIntervalSeconds;
					try {
						exposureTime = Integer.parseInt(response.c_exposure_time);
					} catch (Exception e) {
						Logger.error("AdView.DownloaderListener.onFinished(), Integer.parseInt(), ");
					}
					if (exposureTime != 0) {
						setRefreshInterval(exposureTime);
					}
				}

				// notify the listener that an ad was received
				AdListenerDispatcher.notifyAdLoaded(mListener, null);
				// run ad creative
				showCreative();
			}
		}
	};

	/* ***************************************************************
	 * MraidViewListener
	 * ***************************************************************
	 */
	@Override
	public void onLoaded(MraidView mraidView) {
		if (mState == ViewState.DESTROYED
				|| mState == ViewState.STOPED) {
			Logger.debug("AdView.mMraidViewListener, the instance is destroyed or stoped.");
		} else {
			// Callbacks from a banner that is no longer the loading one, such as a released or
			// already swapped one, are ignored.
			if (mLoadingBanner == null || mLoadingBanner != mraidView) {
				Logger.debug("current mraid banner is not proper.");
			} else {
				mCreativeLoaded = true;
				doDecisionWhenLoaded();
			}
		}
	}

	@Override
	public void onResized(MraidView mraidView) {

		if(mAdLogoView != null) {
			mAdLogoView.setVisibility(View.GONE);
		}

		Logger.debug("AdView.onResized() : " +mState);
		// Expanding or resizing pauses the refresh, so the ad does not change under the user;
		// doDecisionWhenClosed resumes it.
		pauseTimer();
		setState(ViewState.WAITFORCLOSE);
		AdListenerDispatcher.notifyAdResized(mListener);
	}

	@Override
	public void onExpanded(MraidView mraidView) {
		if(mAdLogoView != null) {
			mAdLogoView.setVisibility(View.GONE);
		}

		Logger.debug("AdView.onExpanded() : " +mState);
		pauseTimer();
		setState(ViewState.WAITFORCLOSE);
		AdListenerDispatcher.notifyAdExpanded(mListener);
	}

	@Override
	public void onClosed(MraidView mraidView) {
	}

	@Override
	public void onExpandClosed(MraidView mraidView) {
		if(mAdLogoView != null) {
			mAdLogoView.setVisibility(View.VISIBLE);
		}

		doDecisionWhenClosed();
		AdListenerDispatcher.notifyAdExpandClosed(mListener);
	}

	@Override
	public void onResizeClosed(MraidView mraidView) {
		if(mAdLogoView != null) {
			mAdLogoView.setVisibility(View.VISIBLE);
		}

		doDecisionWhenClosed();
		AdListenerDispatcher.notifyAdResizeClosed(mListener);
	}

	public void onClicked(MraidView mraidView) {
	}



	@Override
	public void onTouched(MraidView mraidView) {

		// a touch on the inline banner restarts the refresh timer
		if(mraidView != null
		&& mraidView.getState() == MraidView.MraidState.DEFAULT
        &&  mraidView.getMraidViewType() == MraidView.MraidPlacement.INLINE) {
			resetTimer();
		}
	}

	@Override
	public void onPresentScreen(){
		AdListenerDispatcher.notifyAdClicked(mListener);
		AdListenerDispatcher.notifyAdPresentScreen(mListener);
	}
	@Override
	public void onLeaveApplication() {
		AdListenerDispatcher.notifyAdLeaveApplication(mListener);
	}
	@Override
	public void onDismissScreen() {
		AdListenerDispatcher.notifyAdDismissScreen(mListener);
	}

	public final void loadAd() throws Exception {
		Logger.info("AdView.loadAd() is called.");
		loadAd(null);
	}

	/* ***************************************************************
	 * Public methods
	 * ***************************************************************
	 */
	/**
	 * Starts loading of ads to show in AdView.
	 * 
	 * You should call this method at first to show ad in the view.
	 * 
	 * @param adRequest
	 *            adRequest object. it can be null.
	 */
	public final void loadAd(AdRequest adRequest) throws Exception {
		Logger.info("AdView.loadAd(adRequest) is called.");
		mAdRequest = adRequest;

		// Clearing the remaining time stops an earlier paused countdown from resuming on top of
		// this load.
		mRemainingTime = 0L;

		// statistics
		boolean destroyed = (mState == ViewState.DESTROYED);
		// Slots 2, 5 and 6 pass; DeviceInfo refuses every other slot, a destroyed view and an
		// invalid client id by throwing, so no load starts.
		boolean invalidSlot = (mSlotNo == 2 || mSlotNo == 6 || mSlotNo == 5) ? false : true;
		DeviceInfo.getInstance(getContext()).validateLoadAd(AdView.class.getCanonicalName(), destroyed, invalidSlot, mClientId);

		// This also brings the view out of STOPED, so a load can start again; a destroyed view
		// has thrown above.
		setState(ViewState.NORMAL);
		mHandler.sendEmptyMessage(MSG_LOAD_AD);
	}
	/**
	 * stop to show ads and load new one.
	 * 
	 * Stops the refresh timer, cancels the download and releases the
	 * loaded banners.
	 */
	public void stopAd() {
		Logger.info("AdView.stopAd() is called.");

		if(mState == ViewState.DESTROYED) {
			Logger.debug("AdView.stopAd, adview is destroyed or stoped.");
		} else{
			// STOPED blocks loads and swaps until the next loadAd.
			setState(ViewState.STOPED);
			stopAll();
		}

	}
	/**
	 * Destroys the AdView: stops the refresh timer, cancels the download,
	 * releases the banners, drops the listener and removes all child views.
	 */
	public final void destroyAd() {
		Logger.info("AdView.destroyAd() is called.");
		setState(ViewState.DESTROYED);
		stopAll();
		// The listener is cleared after stopAll, so no later callback reaches the app.
		mListener = null;

		this.removeAllViews();
	}

	/**
	 * AdListener register (optional)
	 * 
	 * @param listener
	 *            AdListener
	 * @return
	 */
	public AdView setListener(AdListener listener) {
		Logger.info("AdView.setListener() is called.");
		mListener = listener;
		return this;
	}
	/**
	 * animation type setting (optional..none) default..
	 * 
	 * @param animationType
	 * @return
	 */
	public final AdView setAnimationType(AnimationType animationType) {
		mInAnimation = AnimationFactory.createInAnimation(animationType, mAnimationListener);
		mOutAnimation = AnimationFactory.createOutAnimation(animationType, null);
		return this;
	}
	/**
	 * refresh interval setting (default 20)
	 * 
	 * @param seconds
	 *            between 15 and 60. 0 means no refresh.
	 * @return
	 */
	public final AdView setRefreshInterval(long seconds) {
		Logger.info("AdView.setRefreshInterval() is called.");

		// 0 turns refresh off. Other values are clamped, e.g. 10 or -5 gives 15 and 90 gives 60.
		// The interval in effect for a running timer does not change until the next schedule.
		if (seconds == 0) {
			enableRefresh = false;
		}
		else if(seconds < 15) {
			enableRefresh = true;
			Logger.info("AdView.setRefreshInterval() is called. The minimum value is 15 seconds.");
			mRefreshIntervalSeconds = 15;
		}
		else if(seconds > 60){
			enableRefresh = true;
			Logger.info("AdView.setRefreshInterval() is called. The maximum value is 60 seconds");
			mRefreshIntervalSeconds = 60;
		} else {
			enableRefresh = true;
			mRefreshIntervalSeconds = seconds;
		}

		return this;
	}
	/**
	 * Sets the log level.
	 * 
	 * @param level
	 */
	public void setLogLevel(int level) {
		Logger.setLevel(level);
	}
	/**
	 * clientId setup
	 * 
	 * @param clientId
	 * @return
	 */
	public final AdView setClientId(String clientId) {
		Logger.info("AdView.setClientId() is called.");
		mClientId = clientId;
		return this;
	}
	/**
	 * slotNo setup
	 * 
	 * @param slotNo
	 * @return
	 */
	public final AdView setSlotNo(int slotNo) {
		Logger.info("AdView.setSlotNo() is called.");
		mSlotNo = slotNo;
		return this;
	}

    /**
     * back fill 사용 유무를 판단한다.
     * @param useBackFill
     * @return
     */
    public final AdView setUseBackFill(boolean useBackFill) {
        Logger.info("AdView.setUseBackFill() is called.");
        mUseBackFill = useBackFill;
        return this;
    }

	/**
	 * server-call I/F test setting..
	 * 
	 * @param testMode
	 * @return
	 */
	public final AdView setTestMode(boolean testMode) {
		Logger.info("AdView.setTestMode() is called.");
		mTestMode = testMode;
		return this;
	}

	/* ***************************************************************
	 * Private member variables
	 * ***************************************************************
	 */
	private boolean enableRefresh = true;

    private AdRequest mAdRequest;
	private DisplayAdDownloader mDownloadTask;
	private MraidContent mAdContent;

	private Animation mInAnimation = null;
	private Animation mOutAnimation = null;
	private MraidView mVisibleBanner;
	private MraidView mLoadingBanner;

	/* zone id registered on TAD */
	private String mClientId = null;
	private int mSlotNo = 2;

	private boolean mTestMode = false;
	private boolean mUseBackFill = false;

	private AdListener mListener = null;

	// 자동갱신(초) (default : 20sec, 최소 : 15sec, 최대 : 60sec)
	private long mRefreshIntervalSeconds = 20L;

	// the value of refresh timer
	private Timer mRefreshTimer = null;
	private TimerTask mRefreshTimerTask = null;

	// ad state
	private Long mTimerStartTime = 0L;
	private Long mRefreshInterval = 0L;
	private Long mRemainingTime = 0L;

	// 새로 로드된 광고가 표시를 기다리는지 여부
	private boolean mCreativeLoaded = false;

	private enum ViewState {
		NORMAL,
		PAUSED,
		WAITFORCLOSE,
		STOPED,
		DESTROYED };
	/**
	 * DESTROYED is checked first throughout, and only loadAd leaves it.
	 */
	private ViewState mState = ViewState.NORMAL;

	private LogoView mAdLogoView = null;

	private static final int MSG_LOAD_AD = 1;

	/**
	 * 12가지의 애니메이션 설정값을 제공합니다..
	 * 
	 * <UL>
	 * <LI> {@link #NONE} </LI> 없음
	 * <LI> {@link #FADE} </LI> 투명도
	 * <LI> {@link #ZOOM} </LI> 확대/축소
	 * <LI> {@link #ROTATE} </LI> 회전
	 * <LI> {@link #SLIDE_FROM_RIGHT_TO_LEFT} </LI> 슬라이드(우/좌)
	 * <LI> {@link #SLIDE_FROM_LEFT_TO_RIGHT} </LI> 슬라이드(좌/우)
	 * <LI> {@link #SLIDE_FROM_BOTTOM_TO_TOP} </LI> 슬라이드(하/상)
	 * <LI> {@link #SLIDE_FROM_TOP_TO_BOTTOM} </LI> 슬라이드(상/하)
	 * <LI> {@link #FLIP_HORIZONTAL} </LI> 플립(수직)
	 * <LI> {@link #FLIP_VERTICAL} </LI> 플립(수평)
	 * <LI> {@link #ROTATE3D_180_HORIZONTAL} </LI> 회전(3d)
	 * <LI> {@link #ROTATE3D_180_VERTICAL} </LI> 회전(3d)
	 * </UL>
	 */
	public enum AnimationType {
		NONE,
		FADE,
		ZOOM,
		ROTATE,
		SLIDE_FROM_RIGHT_TO_LEFT,
		SLIDE_FROM_LEFT_TO_RIGHT,
		SLIDE_FROM_BOTTOM_TO_TOP,
		SLIDE_FROM_TOP_TO_BOTTOM,
		FLIP_HORIZONTAL,
		FLIP_VERTICAL,
		ROTATE3D_180_HORIZONTAL,
		ROTATE3D_180_VERTICAL,
	}

}
