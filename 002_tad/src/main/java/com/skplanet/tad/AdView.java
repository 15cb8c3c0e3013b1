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

import com.skplanet.tad.common.AnimationFactory;
import com.skplanet.tad.common.DebugLog;
import com.skplanet.tad.common.DeviceInfo;
import com.skplanet.tad.common.SdkUtils;
import com.skplanet.tad.content.MraidContent;
import com.skplanet.tad.controller.AdCallback;
import com.skplanet.tad.controller.AdEventListener;
import com.skplanet.tad.controller.AdListenerNotifier;
import com.skplanet.tad.controller.AdRenderParams;
import com.skplanet.tad.controller.DisplayAdDownloader;
import com.skplanet.tad.mraid.view.MraidView;
import com.skplanet.tad.mraid.view.MraidViewListener;
import com.skplanet.tad.protocol.AdResponse;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * AdView is a class that can display a syrup advertisement in your application UI.\n
 * It can be used programmatically and in an XML layout file.
 * <br/> <br/>
 * <dt><b>Usage in XML layout file</b></dt>
 * <dd>
 * You need to add the following code in your layout file.\n
 * The attributes clientId, slotNo, animationType, refreshInterval, testMode and useBackFill can be set there.\n
 * <pre>
 * <code>
 * &lt;com.skplanet.tad.AdView
 *	android:id="@+id/adview"
 *	android:layout_width="wrap_content"
 *	android:layout_height="wrap_content"
 *	android:layout_centerInParent="true"
 *	clientId="YOUR_CLIENT_ID"
 *	slotNo="2"
 *	animationType="slide_from_left_to_right"
 *	testMode="false"
 *	/&gt; </code>
 * </pre>
 * </dd>
 * <br/> <br/>
 * 
 * <dt><b>Programmatically usage</b></dt>
 * <dd>
 * If you use the programmatically method, then you can add the AdView in your layout.\n
 * Some basic settings are as follows.
 * </dd>
 * <dd>
 * <code>
 * <pre>
 * AdView adView = new AdView(this);
 * adView.setTestMode(true)
 * 			.setClientId(&quot;YOUR_CLIENT_ID&quot;)
 * 			.setSlotNo(2)
 * 			.setAnimationType(AnimationType.SLIDE_FROM_RIGHT_TO_LEFT)
 * 			.setRefreshInterval(developeDefinedSecond)
 * 			.setListener(adListener)
 * 			.loadAd();
 * </pre>
 * </code>
 * </dd>
 * <br/> <br/>
 * 
 * <dt><b>Description of the main public methods.</b></dt>
 * <dd>
 * 	<b>1. loadAd()	  </b><br/><br/>
 * 
 * 	You can download and display ad creatives with this method. <br/>
 *  This method starts the ad downloader in background, and renders the creative content.<br/> <br/>
 * </dd>
 * 
 * <dd>
 * <br/>
 * 	<b>2. setRefreshInterval(second)  </b><br/><br/>
 * 
 *  This method is called to refresh the ad.<br/>
 *  The default duration is 20 seconds.<br/>
 *  If you want to change refresh duration, you can change as below.<br/>
 *  You can set the duration at least <b>15 seconds</b>, and at most <b>60 seconds</b>.
 * 
 *  <code><pre>
 *	@Override
 * 	protected void onCreate(Bundle savedInstanceState) {
 * 		super.onCreate(savedInstanceState);
 * 		setContentView(R.layout.main);
 * 		adView = (AdView) findViewById(R.id.adview);
 * 		adView.setRefreshInterval(30)
 * 					.setListener(simpleAdListener);
 *	}
 *  </pre></code>
 * </dd>
 */
public class AdView extends RelativeLayout implements AdEventListener, MraidViewListener {

    /**
     * Used by AdView.setAnimationType().
     */
    public enum AnimationType {
        NONE, FADE, ZOOM, ROTATE, SLIDE_FROM_RIGHT_TO_LEFT, SLIDE_FROM_LEFT_TO_RIGHT, SLIDE_FROM_BOTTOM_TO_TOP,
        SLIDE_FROM_TOP_TO_BOTTOM, FLIP_HORIZONTAL, FLIP_VERTICAL, ROTATE3D_180_HORIZONTAL, ROTATE3D_180_VERTICAL
    }

    /**
     * Used by Adview.loadAd(adRequest) method.
     */
    private AdRequest adRequest;

    /**
     * Used by HTML ad.
     */
    private MraidContent adContent;

    private DisplayAdDownloader downloader;
    private MraidView currentView;
    /**
     * The creative being loaded; after a swap it holds the outgoing view until discardOldView
     * removes it.
     */
    private MraidView pendingView;
    private boolean refreshEnabled = true;
    private Animation showAnimation = null;
    private Animation hideAnimation = null;
    /**
     * Kept in 15..60 by setRefreshInterval.
     */
    private long refreshInterval = 20L; // seconds
    private AdListener listener = null;
    private boolean testMode = false;
    private boolean packageSend = true;
    private String clientId = null;
    private int slotNo = 2;
    private boolean useBackFill = false;

    // refresh timer time to wake
    private Timer refreshTimer = null;
    private TimerTask refreshTask = null;
    private Long lastRefreshTime = 0L;
    private Long refreshIntervalMs = 0L;
    /**
     * Milliseconds left of a paused interval; only positive values are resumed.
     */
    private Long remainingTime = 0L;

    /**
     * Set when pendingView has loaded but could not be shown yet.
     */
    private boolean pendingSwap = false;
    private ViewState state = ViewState.NORMAL;

    /**
     * NORMAL shows and refreshes, PAUSED waits for visibility, WAITFORCLOSE waits for an expanded
     * or resized ad to close, STOPED and DESTROYED block loading.
     */
    private enum ViewState {
        NORMAL, PAUSED, WAITFORCLOSE, STOPED, DESTROYED
    }

    /**
     * Holds the AdView weakly so queued messages do not keep the view reachable; a message
     * arriving after the view is collected is dropped.
     */
    private static class ViewHandler extends Handler {

        private WeakReference<AdView> view;

        public ViewHandler(final AdView view) {
            this.view = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(final Message msg) {
            AdView adView = view.get();
            if (adView != null) {
                adView.dispatchMessage(msg);
            }
        }
    }

    private final ViewHandler handler = new ViewHandler(this);

    private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public final void onAnimationEnd(final Animation animation) {
            DebugLog.logDebug("AdView.onAnimationEnd() is called.");
            if (animation == showAnimation) {
                // Removal is posted so the old view is taken out after this callback returns. The
                // check is by identity, so only the instance currently held in showAnimation
                // triggers it.
                post(new Runnable() {
                    @Override
                    public void run() {
                        discardOldView();
                    }
                });
            }
        }

        @Override
        public final void onAnimationStart(final Animation animation) {
            DebugLog.logDebug("AdView.onAnimationStart() is called.");
        }

        @Override
        public final void onAnimationRepeat(final Animation animation) {
            DebugLog.logDebug("AdView.onAnimationRepeat() is called.");
        }
    };

    /** Receives the results of the ad download. */
    private final AdCallback downloaderListener = new AdCallback() {

        @Override
        public void onFailed(final AdRequest.ErrorCode errorCode) {
            // A failure clears the timer and views without scheduling a refresh, so loading stops
            // until loadAd() is called again.
            stopAllTasks();

            if (state == ViewState.DESTROYED) {
                DebugLog.logDebug("AdView.DownloaderListener.onFailed(), the instance is already destroyed.");
                return;
            }

            AdListenerNotifier.notifyAdFailed(listener, errorCode);
        }

        @Override
        public void onNoFill() {
            stopAllTasks();

            if (state == ViewState.DESTROYED) {
                DebugLog.logDebug("AdView.DownloaderListener.onNoFill(), the instance is already destroyed.");
                return;
            }

            AdListenerNotifier.notifyAdFailed(listener, AdRequest.ErrorCode.NO_FILL);
            // Unlike onFailed, a no-fill keeps the refresh cycle going.
            scheduleRefresh();
        }

        @Override
        public void onFinished(final int adType, final AdResponse results) {
            if (state == ViewState.DESTROYED) {
                DebugLog.logDebug("AdView.DownloaderListener.onFinished(), the instance is already destroyed.");
                return;
            }

            // -1 stays when the response has no resolution.
            int width = -1;
            int height = -1;
            // The default "0" is not a color Color.parseColor accepts, so without backfill_color
            // the catch below leaves priority 0, a transparent background.
            String backfillColor = "0";

            // set width, height for ad html content.
            if (!TextUtils.isEmpty(results.c_data.resolution)) {
                width = SdkUtils.getWidthFromWxH(results.c_data.resolution);
                height = SdkUtils.getHeightFromWxH(results.c_data.resolution);
            }

            // get background color if exists.
            if (!TextUtils.isEmpty(results.c_data.backfill_color)) {
                backfillColor = results.c_data.backfill_color;
            }

            // create the ad content from the response.
            adContent = new MraidContent(results.x_rid , results.x_bypass , results.x_products, width, height, results.c_url);

            try {
                adContent.priority = Color.parseColor(backfillColor);
            } catch (Exception e) {
                adContent.priority = 0;
            }

            // get preferred browsers if exists.
            if (results.k_preferred_browsers != null && results.k_preferred_browsers.length > 0) {
                adContent.preferredBrowsers = results.k_preferred_browsers;
            }

            // The listener hears about the load before the creative is rendered; rendering is
            // skipped if the view is stopped meanwhile.
            AdListenerNotifier.notifyAdLoaded(listener, null);

            // render creative content.
            runAdCreative();
        }
    };

    /***************************************************************************************************************
     *  inherit methods of RelativeLayout.
     ***************************************************************************************************************/

    public AdView(final Activity activity) {
        this(activity , null , 0);
    }

    public AdView(final Context context, final AttributeSet attrs) {
        this(context , attrs , 0);
    }

    public AdView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        DebugLog.enableDebugForAnrSetting(context);
        DebugLog.logInfo("AdView.AdView() is called.");

        // Gives the view default show and hide animations before XML attributes may replace them.
        setAnimationType(AnimationType.NONE);

        if (attrs != null) {
            applyAttributes(attrs);

            // Views inflated from XML start loading at once unless refreshInterval="0" disabled
            // refresh; views built in code must call loadAd(). Exceptions are printed so inflation
            // still completes.
            if (refreshEnabled) {
                try {
                    loadAd(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onVisibilityChanged(final View changedView, final int visibility) {
        DebugLog.logDebug("AdView.onVisibilityChanged(" + visibility + ") is called.");
        super.onVisibilityChanged(changedView, visibility);

        // isShown() also requires every ancestor to be visible and the view to be attached, so the
        // visibility value alone is not enough.
        if (visibility == View.VISIBLE && isShown()) {
            doDecisionWhenVisibleChanged(true);
        } else {
            doDecisionWhenVisibleChanged(false);
        }
    }

    private void applyAttributes(final AttributeSet attrs) {
        setClientId(attrs.getAttributeValue(null, "clientId"));
        setSlotNo(attrs.getAttributeIntValue(null, "slotNo", 2));

        AnimationType animationType = AnimationType.NONE;
        String typeString = attrs.getAttributeValue(null, "animationType");

        if (typeString != null) {
            // Upper-cased with Locale.US so "slide_from_left_to_right" maps to
            // SLIDE_FROM_LEFT_TO_RIGHT under any device locale; any name outside the enum makes
            // valueOf throw IllegalArgumentException.
            animationType = AnimationType.valueOf(typeString.toUpperCase(Locale.US));
        }

        setAnimationType(animationType);
        setRefreshInterval(attrs.getAttributeIntValue(null, "refreshInterval", 20));
        setTestMode(attrs.getAttributeBooleanValue(null, "testMode", false));
        setUseBackFill(attrs.getAttributeBooleanValue(null, "useBackFill", false));
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        DebugLog.logDebug("AdView.onWindowFocusChanged(" + hasWindowFocus + ") is called.");
        super.onWindowFocusChanged(hasWindowFocus);

        if (hasWindowFocus && isShown()) {
            doDecisionWhenVisibleChanged(true);
        } else {
            doDecisionWhenVisibleChanged(false);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(final int visibility) {
        DebugLog.logDebug("AdView.onWindowVisibilityChanged(" + visibility + ") is called.");
        super.onWindowVisibilityChanged(visibility);

        if (visibility == View.VISIBLE && isShown()) {
            doDecisionWhenVisibleChanged(true);
        } else {
            doDecisionWhenVisibleChanged(false);
        }
    }

    @Override
    public void setVisibility(final int visibility) {
        DebugLog.logInfo("AdView.setVisibility(" + visibility + ") is called.");
        super.setVisibility(visibility);
    }

    @Override
    protected void onDetachedFromWindow() {
        DebugLog.logDebug("AdView.onDetachedFromWindow() is called");
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        DebugLog.logDebug("AdView.onAttachedToWindow() is called");
        super.onAttachedToWindow();
    }

    /***************************************************************************************************************
     *  private methods
     ***************************************************************************************************************/

    private void setState(final ViewState state) {
        DebugLog.logDebug("AdView.setState(), from : " + this.state + " to : " + state);
        this.state = state;
    }

    private void startTimer(final long miliSecond) {
        DebugLog.logDebug("AdView.startTimer() interval : " + miliSecond);

        // A negative delay is ignored and leaves any existing timer as is.
        if (miliSecond < 0) {
            return;
        }

        // A cancelled java.util.Timer cannot schedule again, so the old timer and task are dropped
        // and new ones are made on every start. This also keeps at most one refresh pending.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }

        // Checked after cancelling so a destroyed view is left with no timer at all.
        if (state == ViewState.DESTROYED) {
            DebugLog.logDebug("AdView.startTimer(), the instance is already destroyed.");
            return;
        }

        if (refreshTimer == null) {
            refreshTimer = new Timer();
        }

        if (refreshTask == null) {
            // The task runs on the Timer's own thread, so it only posts message 1 and the download
            // starts on the handler's thread.
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    DebugLog.logInfo("refresh timer is timeout. so new ad will be downloaded.");

                    if (handler != null) {
                        handler.sendEmptyMessage(1);
                    }
                }
            };
        }

        if (refreshTimer != null && refreshTask != null) {
            DebugLog.logInfo("refresh timer is started.");
            refreshTimer.schedule(refreshTask, miliSecond);
            // These three values let pauseTimer work out how much of this interval is left.
            lastRefreshTime = System.currentTimeMillis();
            refreshIntervalMs = miliSecond;
            remainingTime = miliSecond;
        }
    }

    private void stopTimer() {
        DebugLog.logDebug("in AdView.stopTimer()");

        if (refreshTimer != null) {
            DebugLog.logInfo("refresh timer is stopped.");
            refreshTimer.cancel();
            refreshTimer = null;
        }

        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    private void pauseTimer() {
        if (refreshTimer != null) {
            // elapsedTime counts from the last startTimer call. Example: an interval of 20000 ms
            // paused after 5000 ms leaves remainingTime 15000, which resumeTimer schedules later.
            long elapsedTime = System.currentTimeMillis() - lastRefreshTime;
            remainingTime = refreshIntervalMs - elapsedTime;

            // Once elapsedTime reaches the interval the task is already due, so the timer is left
            // running and remainingTime is zero or negative, which resumeTimer ignores.
            if (elapsedTime < refreshIntervalMs) {
                DebugLog.logDebug("in AdView.pauseTimer() viewState : " + state + ", elapsedTime : " + elapsedTime);
                stopTimer();
            }
        }
    }

    private void resumeTimer() {
        // Restarts only after pauseTimer stopped the timer with time left.
        if (refreshTimer == null && remainingTime > 0) {
            DebugLog.logDebug("in AdView.resumeTimer() viewState : " + state + ", remainingTime : " + remainingTime);
            startTimer(remainingTime);
        }
    }

    /***************************************************************************************************************
     *  when change events occur, decide to do something.
     ***************************************************************************************************************/

    private void doDecisionWhenLoaded() {
        DebugLog.logDebug("AdView.doDecisionWhenLoaded() state : " + state + ", mRemainingTime : " + remainingTime);

        // In PAUSED and WAITFORCLOSE nothing happens here; pendingSwap stays set and the swap runs
        // later from doDecisionWhenVisibleChanged or doDecisionWhenClosed.
        if (state == ViewState.DESTROYED || state == ViewState.STOPED) {
            DebugLog.logDebug("AdView.doDecisionWhenLoaded(), adview is destroyed or stoped.");
        } else if (state == ViewState.NORMAL) {
            if (isShown()) {
                swapContent();
            } else {
                // Not shown, so the loaded view waits; becoming visible triggers the swap.
                setState(ViewState.PAUSED);
            }
        }
    }

    private void doDecisionWhenVisibleChanged(final boolean isVisible) {
        DebugLog.logDebug("AdView.doDecisionWhenVisibleChanged(" + isVisible + ") state : " + state + ", mRemainingTime : " + remainingTime);

        if (state == ViewState.DESTROYED) {
            DebugLog.logDebug("AdView.doDecisionWhenVisibleChanged(), the instance is already destroyed.");
            return;
        }

        // Becoming visible acts only from PAUSED, so an ad in WAITFORCLOSE is not disturbed by
        // visibility changes.
        if (isVisible) {
            if (state == ViewState.PAUSED) {
                setState(ViewState.NORMAL);

                // A creative that loaded while hidden is shown now; otherwise the interrupted
                // refresh countdown resumes.
                if (pendingSwap) {
                    swapContent();
                } else {
                    if (remainingTime > 0) {
                        resumeTimer();
                    }
                }
            }
        } else {
            // Hiding pauses only from NORMAL; in WAITFORCLOSE the timer was already paused on
            // expand or resize.
            if (state == ViewState.NORMAL) {
                setState(ViewState.PAUSED);
                pauseTimer();
            } else {
                DebugLog.logDebug("AdView.doDecisionWhenVisibleChanged, Nothing to do..");
            }
        }
    }

    private void doDecisionWhenClosed() {
        if (state == ViewState.DESTROYED) {
            DebugLog.logDebug("AdView.doDecisionWhenClosed(), the instance is already destroyed.");
            return;
        }

        DebugLog.logDebug("AdViewdoDecisionWhenClosed : " + state + " ,  mRemainingTime : " + remainingTime);

        if (state == ViewState.WAITFORCLOSE) {
            setState(ViewState.NORMAL);

            if (pendingSwap) {
                swapContent();
            } else {
                if (remainingTime > 0) {
                    resumeTimer();
                }
            }
        }
    }

    /***************************************************************************************************************
     * create view when a banner is downloaded, and swap views after animations.
     ***************************************************************************************************************/

    // load ad creative content like banner and rich-media ad.
    private void loadCreative() {
        // Uses the content stored by onFinished, so adContent must be set before this runs.
        AdRenderParams params = AdRenderParams.create(clientId, slotNo, adContent.rid, adContent.preferredBrowsers, adContent.bypass, testMode);

        pendingView = new MraidView(getContext(), MraidView.MraidState.INLINE, params, this, this);
        pendingView.setAdSize(adContent.width, adContent.height);
        pendingView.loadUrl(adContent.markup);
    }

    // run ad creative..
    private void runAdCreative() {
        DebugLog.logInfo("ad creative will be run.");

        if (state == ViewState.DESTROYED || state == ViewState.STOPED) {
            DebugLog.logDebug("AdView.mAdDownloaderListener, adview is destroyed or stoped.");
            return ;
        }

        loadCreative();
    }

    // show the loaded view with animations and schedule the next refresh.
    private void swapContent() {
        DebugLog.logDebug("AdView. swapContent()");
        // Order matters: after swapViews the freshly loaded view is current and the outgoing one
        // sits in pendingView, where startAnimations hides it and discardOldView later removes it.
        swapViews();
        addCurrentView();
        startAnimations();
        setState(ViewState.NORMAL);
        pendingSwap = false;
        // The next refresh is counted from the moment the new ad is shown.
        scheduleRefresh();
    }

    /***************************************************************************************************************
    * Refresh timer methods.
    ***************************************************************************************************************/

    // schedule to download new ad.
    private void scheduleRefresh() {
        if (refreshEnabled == true) {
            // refreshInterval is in seconds; 20 gives 20000 ms.
            startTimer(refreshInterval * 1000);
        }
    }

    // reset timer.
    private void resetTimer() {
        DebugLog.logDebug("AdView.resetTimer()");
        if (refreshEnabled == true) {
            startTimer(refreshInterval * 1000);
        }
    }

    /***************************************************************************************************************
     * Animation methods
     ***************************************************************************************************************/

    // swap the current and pending views.
    private void swapViews() {
        MraidView tempView = pendingView;
        pendingView = currentView;
        currentView = tempView;
    }

    // add current view.
    private void addCurrentView() {
        if (currentView != null) {
            addView(currentView);
            currentView.notifyAdded();
        }
    }

    // start animations like hideAnimation and showAnimation.
    private void startAnimations() {
        if (currentView != null) {
            currentView.startAnimation(showAnimation);
            if (useBackFill) {
                try {
                    // priority holds the color parsed from the creative's backfill_color.
                    setBackgroundColor(adContent.priority);
                } catch (Exception e) {
                    DebugLog.logException("AdView._startAnimation()", e);
                    setBackgroundColor(0);
                }
            } else {
                // 0 is a fully transparent color.
                setBackgroundColor(0);
            }
        }
        if (pendingView != null) {
            pendingView.startAnimation(hideAnimation);
        }
    }

    // remove the old view after the show animation has ended.
    private void discardOldView() {
        if (currentView != null) {
            currentView.setId(currentView.hashCode());
        }

        if (pendingView != null) {
            // Errors during teardown are logged, not thrown; if one occurs before the last line,
            // pendingView keeps its reference.
            try {
                pendingView.clearAnimation();
                removeView(pendingView);
                pendingView.cleanup();
                pendingView.destroyWebView();
                pendingView = null;
            } catch (Throwable t) {
                DebugLog.logException("AdView.onSwapContent()", t);
            }
        }
    }

    /***************************************************************************************************************
     * Stop functions.
     ***************************************************************************************************************/

    private void stopAllTasks() {
        // The timer goes first so no further refresh fires while the download and views are torn
        // down.
        stopTimer();
        cancelDownload();
        destroyCurrentView();
        destroyPendingView();
    }

    // stop downloader.
    private void cancelDownload() {
        if (downloader != null) {
            downloader.cancel(true);
            downloader = null;
        }
    }

    // destroy currentView.
    private void destroyCurrentView() {
        if (currentView != null) {
            currentView.cleanup();
            currentView.destroyWebView();
            currentView = null;
        }
    }

    // destroy pendingView, that is not used yet.
    private void destroyPendingView() {
        if (pendingView != null) {
            pendingView.cleanup();
            pendingView.destroyWebView();
            pendingView = null;
        }
    }

    /**************************************************************************************************************
     * Handler functions
     ***************************************************************************************************************/

    // handles the messages sent to the view's handler.
    private void dispatchMessage(final Message msg) {
        DebugLog.logDebug("AdView.handleMessage(), msg : " + msg.what);
        switch (msg.what) {
        case 1: // start ad downloader
            if (state == ViewState.DESTROYED || state == ViewState.STOPED) {
                DebugLog.logDebug("AdView.mhandler, adview is destroyed or stoped.");
                return;
            }

            stopTimer();
            cancelDownload();
            AdListenerNotifier.notifyAdWillLoad(listener);

            // notifyAdWillLoad calls into the app's listener, which may call stopAd() or
            // destroyAd(); the state is checked again so no downloader starts after that.
            if (state == ViewState.DESTROYED || state == ViewState.STOPED) {
                DebugLog.logDebug("AdView.mHandler, adview is destroyed or stoped.");
                return;
            }

            try {
                downloader = new DisplayAdDownloader(getContext(), downloaderListener, clientId, slotNo, adRequest, testMode, packageSend);
                downloader.execute();
            } catch (Throwable t) {
                DebugLog.logException("AdDownloader.handleMessage()", t);
                // Construction or start failures reach the app as INTERNAL_ERROR, and no refresh
                // is scheduled.
                AdListenerNotifier.notifyAdFailed(listener, AdRequest.ErrorCode.INTERNAL_ERROR);
            }
            break;
        default:
            DebugLog.logDebug("AdView.handleMessage(), there is no msg.what.");
            break;
        }
    }

    /**************************************************************************************************************
     * Methods from MraidViewListener.
     ***************************************************************************************************************/

    @Override
    public void onLoaded(final MraidView v) {
        if (state == ViewState.DESTROYED || state == ViewState.STOPED) {
            DebugLog.logDebug("AdView.mMraidViewListener, the instance is destroyed or stoped.");
            return;
        }

        // Only the view this AdView is waiting on can trigger a swap; loads reported by other
        // views are ignored.
        if (pendingView != null && pendingView == v) {
            pendingSwap = true;
            doDecisionWhenLoaded();
        } else {
            DebugLog.logDebug("current mraid banner is not proper.");
        }
    }

    @Override
    public void onClosed(final MraidView v) {
        // do nothing.
        return;
    }

    @Override
    public void onExpanded(final MraidView v) {
        DebugLog.logDebug("AdView.onExpanded() : " + state);

        // The timer is paused before the state changes; WAITFORCLOSE then holds back swaps and
        // visibility-driven resumes until the ad is closed.
        pauseTimer();
        setState(ViewState.WAITFORCLOSE);
        AdListenerNotifier.notifyAdExpanded(listener);
    }

    @Override
    public void onExpandClosed(final MraidView v) {
        doDecisionWhenClosed();
        AdListenerNotifier.notifyAdExpandClosed(listener);
    }

    @Override
    public void onResized(final MraidView v) {
        DebugLog.logDebug("AdView.onResized() : " + state);

        pauseTimer();
        setState(ViewState.WAITFORCLOSE);
        AdListenerNotifier.notifyAdResized(listener);
    }

    @Override
    public void onResizeClosed(final MraidView v) {
        doDecisionWhenClosed();
        AdListenerNotifier.notifyAdResizeClosed(listener);
    }

    public void onClicked(final MraidView v) {
        // do nothing.
        return;
    }

    @Override
    public void onTouched(final MraidView v) {
        if (v == null) {
            return;
        }

        if (v.getState() == MraidView.DisplayState.DEFAULT &&
                v.getMraidViewType() == MraidView.MraidState.INLINE) {
            // A touch on an inline ad in its default state restarts the full refresh interval from
            // now.
            resetTimer();
        }
    }

    @Override
    public void onPresentScreen() {
        AdListenerNotifier.notifyAdClicked(listener);
        // A presented screen is also reported as a click, the click first.
        AdListenerNotifier.notifyAdPresentScreen(listener);
    }

    @Override
    public void onLeaveApplication() {
        AdListenerNotifier.notifyAdLeaveApplication(listener);
    }

    @Override
    public void onDismissScreen() {
        AdListenerNotifier.notifyAdDismissScreen(listener);
    }

    /**************************************************************************************************************
     * Public APIs
     ***************************************************************************************************************/

    public final void loadAd() {
        DebugLog.logInfo("AdView.loadAd() is called.");
        loadAd(null);
    }

    public final void loadAd(final AdRequest request) {
        DebugLog.logInfo("AdView.loadAd(adRequest) is called.");

        adRequest = request;
        // A remainder from an earlier cycle must not be resumed once a fresh load starts.
        remainingTime = 0L;
        // The flags are computed from the state before it is reset below; slots other than 2, 5
        // and 6 are flagged.
        DeviceInfo.getInstance(getContext()).checkConfiguration(AdView.class.getCanonicalName(),
                state == ViewState.DESTROYED, slotNo != 2 && slotNo != 6 && slotNo != 5, clientId);
        // NORMAL is set from any state, including STOPED and DESTROYED, and the download starts
        // asynchronously through message 1.
        setState(ViewState.NORMAL);
        handler.sendEmptyMessage(1);
    }

    public void stopAd() {
        DebugLog.logInfo("AdView.stopAd() is called.");

        if (state == ViewState.DESTROYED) {
            DebugLog.logDebug("AdView.stopAd, adview is destroyed or stoped.");
            return ;
        }

        // STOPED blocks new downloads, renders and swaps until loadAd() is called.
        setState(ViewState.STOPED);
        stopAllTasks();
    }

    /**
     * call this method when the adview is recycled.
     */
    public final void destroyAd() {
        DebugLog.logInfo("AdView.destroyAd() is called.");

        // DESTROYED is set first so callbacks and queued messages arriving during or after
        // teardown return early. Clearing the listener stops further events reaching the app.
        setState(ViewState.DESTROYED);
        stopAllTasks();
        listener = null;
        removeAllViews();
    }

    /**
     * Set AdListener for the AdView in order to notify events to implemented AdListener.
     * 
     * @param listener
     * @return Reference to the AdView
     */
    public AdView setListener(final AdListener listener) {
        DebugLog.logInfo("AdView.setListener() is called.");

        this.listener = listener;
        return this;
    }

    /**
     * Set animation type in order to display the animation before showing the ad creative.
     * 
     * @param animType
     * @return Reference to the AdView
     */
    public final AdView setAnimationType(final AnimationType animType) {
        showAnimation = AnimationFactory.createInAnimation(animType, animationListener);
        // The hide animation has no listener; only the end of the show animation removes the old
        // view.
        hideAnimation = AnimationFactory.createOutAnimation(animType, null);

        return this;
    }

    /**
     * When you want to refresh the Ad at regular intervals, use this method.\n
     * The interval is kept between 15 and 60 seconds.\n
     * To disable automatic refresh, set the interval to 0.
     * 
     * @param seconds The interval between each ad request.
     * @return Reference to the AdView
     */
    public final AdView setRefreshInterval(final long seconds) {
        DebugLog.logInfo("AdView.setRefreshInterval() is called.");

        // Example: 0 disables refresh, 10 becomes 15, 90 becomes 60, and negative values also
        // become 15. Only later scheduling reads these fields, so a timer already running keeps
        // its interval.
        if (seconds == 0) {
            refreshEnabled = false;
        } else if (seconds < 15) {
            refreshEnabled = true;
            DebugLog.logInfo("AdView.setRefreshInterval() is called. The minimum value is 15 seconds.");
            refreshInterval = 15;
        } else if (seconds > 60) {
            refreshEnabled = true;
            DebugLog.logInfo("AdView.setRefreshInterval() is called. The maximum value is 60 seconds");
            refreshInterval = 60;
        } else {
            refreshEnabled = true;
            refreshInterval = seconds;
        }

        return this;
    }

    /**
     * Set the client id.
     * 
     * @param id The client id.
     * @return Reference to self. This allows one to do method chaining during initialization.
     */
    public final AdView setClientId(final String id) {
        DebugLog.logInfo("AdView.setClientId() is called.");

        clientId = id;
        return this;
    }

    /**
     * Set the slotnumber.
     * 
     * @param number Number for deciding the ad format. The default is 2.
     * @return Reference to self. This allows one to do method chaining during initialization.
     */
    public final AdView setSlotNo(final int number) {
        DebugLog.logInfo("AdView.setSlotNo() is called.");

        slotNo = number;
        return this;
    }

    /**
     * Use the back fill.
     * 
     * @param isBackFill Whether the adview is filled with the color specified by the creative content.
     * @return Reference to self
     */
    public final AdView setUseBackFill(final boolean isBackFill) {
        DebugLog.logInfo("AdView.setUseBackFill() is called.");

        useBackFill = isBackFill;
        return this;
    }

    /**
     * Set testMode
     * 
     * @param test Mode for debugging. The default value is false.
     * @return Reference to self. This allows one to do method chaining during initialization.
     */
    public final AdView setTestMode(final boolean test) {
        DebugLog.logInfo("AdView.setTestMode() is called.");

        testMode = test;
        return this;
    }

    /**
     * set Package feature send
     * 
     * @param send Whether the package feature is sent. Default is True.
     * @return Reference to self. This allows one to do method chaining during initialization.
     */
    public final AdView setPackageSend(final boolean send) {
        DebugLog.logInfo("AdView.setPackageSend() is called.");

        packageSend = send;
        return this;
    }
}
