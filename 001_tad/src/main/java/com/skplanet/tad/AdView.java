/*
 * Shows a banner ad inside a RelativeLayout and runs a download, display and refresh cycle. loadAd
 * checks the setup and sends message 1 to the handler, which starts an AdDownloader. The
 * downloader's listener builds a MraidContent from the InAppResponse and loads it into a new
 * MraidView held as nextBanner. When that view reports onLoaded and the ad is shown in NORMAL
 * state, swapContent animates it in and schedules a one-shot Timer that sends message 1 again.
 * Visibility, focus, expand and resize callbacks move the ViewState between NORMAL, PAUSED and
 * WAITFORCLOSE, which pauses the timer or holds a loaded banner back until it can be shown; stopAd
 * and destroyAd tear everything down.
 */
package com.skplanet.tad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.skplanet.tad.AdRequest.ErrorCode;
import com.skplanet.tad.common.AdEnvironment;
import com.skplanet.tad.common.AnimationFactory;
import com.skplanet.tad.common.Logger;
import com.skplanet.tad.content.Content;
import com.skplanet.tad.content.MraidContent;
import com.skplanet.tad.controller.AdActionListener;
import com.skplanet.tad.controller.AdDownloader;
import com.skplanet.tad.controller.AdRequestListener;
import com.skplanet.tad.controller.AdRequestParams;
import com.skplanet.tad.mraid.view.MraidView;
import com.skplanet.tad.mraid.view.MraidViewListener;
import com.skplanet.tad.protocol.InAppResponse;
import com.skplanet.tad.view.LogoView;
import com.skplanet.tad.view.LogoViewListener;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <h1>Overview</h1> The AdView class is be responsible for 1) loading advertisements 2) showing
 * banner ad
 * 
 * <dl>
 * <dt>
 * <h1>Usage</h1></dt>
 * <dd>
 * 1. set permissions and activity in AndroidMainfest.xml <br/>
 * 2. add AdView on main xml layout <br/>
 * &nbsp; &nbsp; 2.1 set client id <br/>
 * &nbsp; &nbsp; 2.2 set slot no <br/>
 * &nbsp; &nbsp; 2.3 set animation type <br/>
 * 3. coding AdView instance in code <br/>
 * &nbsp; &nbsp; 3.1 set AdListener <br/>
 * 4. loadAd() <br/>
 * </dd>
 * </dl>
 * 
 */
public class AdView extends RelativeLayout implements AdActionListener, MraidViewListener, LogoViewListener {

    /**
     * currentBanner is the attached, visible banner. nextBanner first holds the new view while it
     * loads. After swapContent it holds the outgoing banner until onInAnimationEnd removes and
     * releases it.
     */
    private MraidView currentBanner; // banner an view on the screen
    private MraidView nextBanner; // banner to be added

    /**
     * Rebuilt from each successful download in onFinished; startMraidView and
     * startBannerAnimations cast it to MraidContent.
     */
    private Content content;

    /**
     * The download in flight; each refresh message cancels and replaces it, and releaseDownloader
     * cancels it and drops the reference.
     */
    private AdDownloader downloader;

    /**
     * The optional request passed to loadAd().
     */
    private AdRequest adRequest;

    /**
     * applyAttributes maps the XML "animationType" value here by upper-casing it, so "fade"
     * becomes FADE; a name matching no constant makes valueOf throw IllegalArgumentException out
     * of the constructor.
     */
    public static enum AnimationType {
        NONE, FADE, ZOOM, ROTATE, SLIDE_FROM_RIGHT_TO_LEFT, SLIDE_FROM_LEFT_TO_RIGHT, SLIDE_FROM_BOTTOM_TO_TOP, SLIDE_FROM_TOP_TO_BOTTOM, FLIP_HORIZONTAL, FLIP_VERTICAL, ROTATE3D_180_HORIZONTAL, ROTATE3D_180_VERTICAL
    }

    /**
     * Set to false only by setRefreshInterval(0); it also decides whether the XML constructor
     * loads an ad at once.
     */
    private boolean refreshEnabled = true; // whether an ad refresh to be refreshed or not
    private Animation inAnimation = null; // a animation that runs when a new
    // ad created
    private Animation outAnimation = null; // a animation that runs when the
    // screen deleted
    private long refreshIntervalSeconds = 20; // refresh interval to download ad
    // creative
    private AdListener adListener = null;
    private boolean testMode = false;
    private String clientId = null; // client's unique id
    /**
     * loadAd rejects every value other than 2, so only this default passes validation.
     */
    private int slotNo = 2; // slot number
    private boolean useBackFill = false;

    /**
     * Timer and task are one-shot and recreated on each start because a cancelled Timer cannot be
     * scheduled again.
     */
    private Timer refreshTimer = null;
    private TimerTask refreshTimerTask = null;
    /**
     * Start time and length of the last schedule in milliseconds, kept so pauseTimer can work out
     * how much wait is left.
     */
    private Long timerStartTime = 0L;
    private Long timerInterval = 0L;
    /**
     * A value of 0 or less means there is nothing to resume; loadAd resets it to 0.
     */
    private Long remainingTime = 0L; // msec

    /**
     * NORMAL allows swaps; PAUSED means hidden; WAITFORCLOSE lasts while the ad is expanded or
     * resized; STOPED follows stopAd and is cleared by the next loadAd; DESTROYED is final and
     * makes loadAd throw.
     */
    static enum ViewState {
        NORMAL, PAUSED, WAITFORCLOSE, STOPED, DESTROYED
    }

    /**
     * Set when nextBanner finishes loading and cleared by swapContent, so a banner that loaded
     * while hidden or expanded can be swapped in later.
     */
    private boolean contentLoaded = false;
    private ViewState state = ViewState.NORMAL; // current view state

    private LogoView logoView = null;

    /**
     * The constructor is same as AdView(Context context, AttributeSet attrs).
     * 
     * @param activity
     */
    public AdView(Activity activity) {
        // With null attributes nothing is read from XML and no ad loads automatically, so the
        // caller must set a client id and call loadAd.
        this(activity, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Logger.info("AdView.AdView() is called.");

        init();

        // Only XML-inflated views load on construction; validation errors from loadAd are printed,
        // not rethrown, so inflation still succeeds with a bad setup.
        if (attrs != null) {
            applyAttributes(attrs);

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
    protected void onVisibilityChanged(View changedView, int visibility) {
        Logger.debug("AdView.onVisibilityChanged(" + visibility + ") is called.");

        super.onVisibilityChanged(changedView, visibility);

        // isShown also requires every ancestor to be visible, so a view hidden by its parent is
        // treated as not visible.
        doDecisionWhenVisibleChanged((visibility == VISIBLE && isShown()));
    }

    /**
     * The AdEnvironment cache must be ready before loadAd's checks use it, and setting NONE makes
     * sure both animations exist even without XML attributes.
     */
    private void init() {
        // cache about environment information
        AdEnvironment.getInstance(getContext()).init();

        // initialize animation
        setAnimationType(AnimationType.NONE);
    }

    /**
     * Attributes are read with a null namespace, and their defaults match the field defaults;
     * refreshInterval goes through setRefreshInterval's clamping, so 10 becomes 15, and 0 turns
     * refresh off, which also skips the automatic load in the constructor.
     */
    private void applyAttributes(final AttributeSet attrs) {
        setClientId(attrs.getAttributeValue(null, "clientId"));
        setSlotNo(attrs.getAttributeIntValue(null, "slotNo", 2));

        AnimationType animationType = AnimationType.NONE;

        String aniType = attrs.getAttributeValue(null, "animationType");

        if (aniType != null) {
            animationType = AnimationType.valueOf(aniType.toUpperCase(Locale.US));
        }

        setAnimationType(animationType);
        setRefreshInterval(attrs.getAttributeIntValue(null, "refreshInterval", 20));
        setTestMode(attrs.getAttributeBooleanValue(null, "testMode", false));
        setUseBackFill(attrs.getAttributeBooleanValue(null, "useBackFill", false));
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        Logger.debug("AdView.onWindowFocusChanged(" + hasWindowFocus + ") is called.");

        super.onWindowFocusChanged(hasWindowFocus);

        doDecisionWhenVisibleChanged((hasWindowFocus && isShown()));
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        Logger.debug("AdView.onWindowVisibilityChanged(" + visibility + ") is called.");

        super.onWindowVisibilityChanged(visibility);

        doDecisionWhenVisibleChanged((visibility == VISIBLE && isShown()));
    }

    /**
     * Only logs; the reaction to a visibility change comes through onVisibilityChanged.
     */
    public void setVisibility(int visibility) {
        Logger.info("AdView.setVisibility(" + visibility + ") is called.");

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

    /**
     * The logoView reference is kept; onInAnimationEnd makes a new logo for each banner.
     */
    private void removeLogoView() {
        if (logoView != null) {
            removeView(logoView);
        }
    }

    private void setState(ViewState newState) {
        Logger.debug("AdView.setState(), from : " + state + " to : " + newState);

        state = newState;
    }

    /**
     * A negative interval is ignored. Any old timer and task are cancelled before the DESTROYED
     * check, so a destroyed view ends with nothing scheduled.
     */
    private void startTimer(long interval) {
        Logger.debug("AdView.startTimer() interval : " + interval);

        if (interval < 0) {
            return;
        }

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        if (refreshTimerTask != null) {
            refreshTimerTask.cancel();
            refreshTimerTask = null;
        }

        if (state == ViewState.DESTROYED) {
            Logger.error("AdView.startTimer(), the instance is already destroyed.");
            return;
        }

        if (refreshTimer == null) {
            refreshTimer = new Timer();
        }

        if (refreshTimerTask == null) {
            // Runs on the Timer's background thread and only sends message 1, so the download
            // itself starts on the thread whose looper the handler uses.
            refreshTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Logger.info("refresh timer is timeout. so new ad will be downloaded.");

                    if (handler != null) {
                        handler.sendEmptyMessage(1);
                    }
                }
            };
        }

        if (refreshTimer != null && refreshTimerTask != null) {
            Logger.info("refresh timer is started.");

            refreshTimer.schedule(refreshTimerTask, interval);

            // For example, a 20000 ms interval paused 8000 ms after this point leaves
            // remainingTime at 12000 for resumeTimer.
            timerStartTime = System.currentTimeMillis();
            timerInterval = interval;
            remainingTime = interval;
        }
    }

    private void stopTimer() {
        Logger.debug("in AdView.stopTimer()");

        if (refreshTimer != null) {
            Logger.info("refresh timer is stopped.");

            refreshTimer.cancel();
            refreshTimer = null;
        }

        if (refreshTimerTask != null) {
            refreshTimerTask.cancel();
            refreshTimerTask = null;
        }
    }

    /**
     * remainingTime is always updated, but the timer is stopped only if the wait has not yet run
     * out; at or past the interval the value is zero or negative, so resumeTimer will not restart
     * it.
     */
    private void pauseTimer() {
        if (refreshTimer != null) {
            long elapsedTime = System.currentTimeMillis() - timerStartTime;

            remainingTime = timerInterval - elapsedTime;

            if (elapsedTime < timerInterval) {
                Logger.debug("in AdView.pauseTimer() viewState : " + state + ", elapsedTime : "
                        + elapsedTime);

                stopTimer();
            }
        }
    }

    /**
     * Restarts only when no timer exists and time is left, using the leftover milliseconds so the
     * total wait stays close to the original interval.
     */
    private void resumeTimer() {
        if (refreshTimer == null && remainingTime > 0) {
            Logger.debug("in AdView.resumeTimer() viewState : " + state + ", remainingTime : "
                    + remainingTime);

            startTimer(remainingTime);
        }
    }

    /**
     * when downloading ad is completed, do decision
     */
    private void doDecisionWhenLoaded() {
        Logger.debug("AdView.doDecisionWhenLoaded() state : " + state + ", mRemainingTime : "
                + remainingTime);

        // A download that finishes after stopAd or destroyAd must not be shown.
        if (state == ViewState.DESTROYED || state == ViewState.STOPED) {
            Logger.error("AdView.doDecisionWhenLoaded(), adview is destroyed or stoped.");
            return;
        }

        // In PAUSED or WAITFORCLOSE contentLoaded stays true, so the visibility or close handler
        // swaps later; if NORMAL but not shown, the state drops to PAUSED to wait for visibility.
        if (state == ViewState.NORMAL) {
            if (isShown()) {
                swapContent();
            } else {
                setState(ViewState.PAUSED);
            }
        }
    }

    /**
     * when visible changed, do decision
     */
    private void doDecisionWhenVisibleChanged(boolean visible) {
        Logger.debug("AdView.doDecisionWhenVisibleChanged(" + visible + ") state : " + state
                + ", mRemainingTime : " + remainingTime);

        if (state == ViewState.DESTROYED) {
            Logger.error("AdView.doDecisionWhenVisibleChanged(), the instance is already destroyed.");
            return;
        }

        // Becoming visible from PAUSED swaps in a waiting banner, or else resumes the paused
        // refresh countdown; visibility changes do not touch WAITFORCLOSE, so an expanded ad keeps
        // that state until it closes.
        if (visible) {
            if (state == ViewState.PAUSED) {
                setState(ViewState.NORMAL);

                if (contentLoaded) {
                    swapContent();
                } else if (remainingTime > 0) {
                    resumeTimer();
                }
            }
        } else {
            if (state == ViewState.NORMAL) {
                setState(ViewState.PAUSED);

                pauseTimer();
            } else {
                Logger.debug("AdView.doDecisionWhenVisibleChanged, Nothing to do..");
            }
        }
    }

    private void doDecisionWhenClosed() {
        if (state == ViewState.DESTROYED) {
            Logger.error("AdView.doDecisionWhenClosed(), the instance is already destroyed.");
            return;
        }

        Logger.debug("AdView" + "doDecisionWhenClosed : " + state + " ,  mRemainingTime : "
                + remainingTime);

        // Same recovery as the visible branch of doDecisionWhenVisibleChanged, but leaving
        // WAITFORCLOSE after an expand or resize ends.
        if (state == ViewState.WAITFORCLOSE) {
            setState(ViewState.NORMAL);

            if (contentLoaded) {
                swapContent();
            } else if (remainingTime > 0) {
                resumeTimer();
            }
        }
    }

    /**
     * create mraid view and load the ad creative into it
     */
    private void startMraidView() {
        // Title and landing URL travel with the view's request params; size comes from the
        // response resolution and is -1 when it had none.
        AdRequestParams adRequestParams = AdRequestParams.create(clientId, slotNo, content.getTitle(),
                content.getLandingUrl(), testMode);

        // This view acts as both the MraidView's action listener and view listener; loading is
        // asynchronous and ends in onLoaded with this view as the argument.
        nextBanner = new MraidView(getContext(), MraidView.PlacementType.INLINE, adRequestParams, this, this);
        nextBanner.setAdSize(
                ((MraidContent) content).getWidth(),
                ((MraidContent) content).getHeight());
        nextBanner.loadUrl(((MraidContent) content).getSourceUrl());
    }

    /**
     * run ad creative and start mraidview
     */
    private void runAdCreative() {
        Logger.info("ad creative will be run.");

        if (state == ViewState.DESTROYED || state == ViewState.STOPED) {
            Logger.error("AdView.mAdDownloaderListener, adview is destroyed or stoped.");
            return;
        }

        // The old banner's logo is removed before the new banner is built; onInAnimationEnd adds a
        // new one.
        removeLogoView();

        // trying to run ad
        startMraidView();

    }

    /**
     * swap between currentBanner and nextBanner.
     */
    private void swapContent() {
        // The order matters: the new banner must be in currentBanner before it is added and
        // animated, and the outgoing one, now in nextBanner, animates out and is removed only once
        // the in animation ends. The refresh timer starts here, so the interval counts from when
        // an ad is displayed.
        Logger.debug("AdView. swapContent()");

        // step 1 - swap new and old banners
        swapBanners();

        // step 2 - add current banner to AdView
        addCurrentBanner();

        // step 3 - start both slide out and slide in animation
        startBannerAnimations();

        // step 4 - set state
        setState(ViewState.NORMAL);

        // step 5 - reset flag
        contentLoaded = false;

        // step 6 - schedule to download new ad content
        scheduleRefresh();
    }

    /**
     * Seconds become milliseconds, so 20 schedules 20000 ms; with refresh disabled nothing is
     * scheduled and only an explicit loadAd fetches again.
     */
    private void scheduleRefresh() {
        if (refreshEnabled) {
            startTimer(refreshIntervalSeconds * 1000);
        }
    }

    /**
     * After the swap nextBanner points at the outgoing banner, or at null on the first display.
     */
    private void swapBanners() {

        MraidView temp = nextBanner;
        nextBanner = currentBanner;
        currentBanner = temp;
    }

    private void addCurrentBanner() {

        // The new banner becomes the latest child, so it draws above the outgoing banner that is
        // still attached.
        if (currentBanner != null) {
            addView(currentBanner);
            currentBanner.activate();
        }
    }

    private void startBannerAnimations() {

        if (currentBanner != null) {
            currentBanner.startAnimation(inAnimation);

            // A backfill color that Color.parseColor rejects, such as the "0" default set in
            // onFinished, falls back to transparent.
            if (useBackFill) {
                try {
                    setBackgroundColor(Color.parseColor(((MraidContent) content).getBackFillColor()));
                } catch (Exception e) {
                    setBackgroundColor(Color.TRANSPARENT);
                    Logger.error("AdView.swapContents, Step3, setBackgroundColor Error : " + e);
                }
            } else {
                setBackgroundColor(Color.TRANSPARENT);
            }
        }

        if (nextBanner != null) {
            // outAnimation has no listener, so the outgoing banner is removed by the in
            // animation's end handler, not its own.
            nextBanner.startAnimation(outAnimation);
        }
    }

    private void onInAnimationEnd() {

        if (currentBanner != null) {
            // RelativeLayout rules need a view id, so the banner's hash code is used as its id and
            // the logo is pinned to its bottom-right corner.
            currentBanner.setId(currentBanner.hashCode());

            logoView = new LogoView(getContext());
            logoView.setListener(this);
            logoView.setTestMode(testMode);
            logoView.setPadding(logoView.dpToPx(15), logoView.dpToPx(15),
                    logoView.dpToPx(5), logoView.dpToPx(5));

            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, currentBanner.hashCode());
            params.addRule(RelativeLayout.ALIGN_RIGHT, currentBanner.hashCode());

            addView(logoView, params);
        }

        if (nextBanner != null) {
            // Releasing the outgoing banner is guarded with Throwable so a failure in its cleanup
            // cannot break the display of the new banner.
            try {
                nextBanner.clearAnimation();
                removeView(nextBanner);
                nextBanner.clearContent();
                nextBanner.release();
                nextBanner = null;
            } catch (Throwable e) {
                Logger.error("AdView.mAnimationListener.onAnimationEnd(), mMraidBannerSub is null." + e);
            }
        }
    }

    /**
     * release some resources in order to make container ready to show another ad.
     */
    private void releaseResources() {
        // The timer stops first so no refresh fires during teardown; then the download is
        // cancelled and both banners and the logo are released.
        stopTimer();
        releaseDownloader();
        destroyCurrentBanner();
        destroyNextBanner();
        removeLogoView();
    }

    /**
     * cancel and release the running downloader.
     */
    private void releaseDownloader() {

        if (downloader != null) {
            downloader.cancelDownload();

            downloader = null;
        }
    }

    /**
     * release current banner
     */
    private void destroyCurrentBanner() {

        if (currentBanner != null) {
            currentBanner.clearContent();
            currentBanner.release();
            currentBanner = null;
        }
    }

    /**
     * release next banner
     */
    private void destroyNextBanner() {

        if (nextBanner != null) {
            nextBanner.clearContent();
            nextBanner.release();
            nextBanner = null;
        }
    }

    /**
     * Each notify helper checks for null, so events before setListener or after destroyAd cleared
     * the listener are dropped.
     */
    private void notifyAdFailed(ErrorCode errorCode) {
        Logger.info("AdListener.onAdFailed(" + errorCode.name() + ") will be called.");

        if (adListener != null) {
            adListener.onAdFailed(errorCode);
        }
    }

    private void notifyAdWillLoad() {
        Logger.info("AdListener.onAdWillLoad() will be called.");

        if (adListener != null) {
            adListener.onAdWillLoad();
        }
    }

    private void notifyAdLoaded() {
        Logger.info("AdListener.onAdLoaded() will be called.");

        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    private void notifyAdClicked() {
        Logger.info("AdListener.onAdClicked() will be called.");

        if (adListener != null) {
            adListener.onAdClicked();
        }
    }

    private void notifyAdResized() {
        Logger.info("AdListener.onAdResized() will be called.");

        if (adListener != null) {
            adListener.onAdResized();
        }
    }

    private void notifyAdExpanded() {
        Logger.info("AdListener.onAdExpanded() will be called.");

        if (adListener != null) {
            adListener.onAdExpanded();
        }
    }

    private void notifyAdResizeClosed() {
        Logger.info("AdListener.onAdResizeClosed() will be called.");

        if (adListener != null) {
            adListener.onAdResizeClosed();
        }
    }

    private void notifyAdExpandClosed() {
        Logger.info("AdListener.onAdExpandClosed() will be called.");

        if (adListener != null) {
            adListener.onAdExpandClosed();
        }
    }

    private void notifyAdPresentScreen() {
        Logger.info("AdListener.onAdPresentScreen() will be called.");

        if (adListener != null) {
            adListener.onAdPresentScreen();
        }
    }

    private void notifyAdDismissScreen() {
        Logger.info("AdListener.onAdDismissScreen() will be called.");

        if (adListener != null) {
            adListener.onAdDismissScreen();
        }
    }

    private void notifyAdLeaveApplication() {
        Logger.info("AdListener.onAdLeaveApplication() will be called.");

        if (adListener != null) {
            adListener.onAdLeaveApplication();
        }
    }

    /**
     * Message 1, sent by loadAd and by the refresh task, is the only message handled; any old
     * timer and download are stopped first so only one download runs at a time.
     */
    private final Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            Logger.debug("in AdView.handleMessage() msg : " + msg.what);

            switch (msg.what) {
            case 1:
                if (state == ViewState.DESTROYED || state == ViewState.STOPED) {
                    Logger.error("AdView.mhandler, adview is destroyed or stoped.");
                    return;
                }

                stopTimer();
                releaseDownloader();

                notifyAdWillLoad();

                // Checked again because the listener's onAdWillLoad may itself call stopAd or
                // destroyAd.
                if (state == ViewState.DESTROYED || state == ViewState.STOPED) {
                    Logger.error("AdView.mHandler, adview is destroyed or stoped.");
                    return;
                }

                try {
                    downloader = new AdDownloader(getContext(),
                            downloaderListener, clientId, slotNo, testMode, adRequest);

                    downloader.execute("");
                } catch (Throwable e) {
                    // A failure while creating or starting the downloader is reported as
                    // INTERNAL_ERROR, and no refresh is scheduled, so loading stops until loadAd
                    // is called again.
                    notifyAdFailed(ErrorCode.INTERNAL_ERROR);
                    Logger.error("AdDownloader exception");
                    Logger.error(e.toString());
                }

                break;

            default:
                Logger.warn("AdView.mHandler,there is no msg.what..");
            }
        }
    };

    /**
     * setAnimationType attaches this listener only to inAnimation, and onAnimationEnd compares by
     * identity against the current inAnimation field.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public final void onAnimationEnd(Animation animation) {
            Logger.debug("AdView.onAnimationEnd() is called.");

            // the in animation of the new banner has finished
            if (animation == inAnimation) {
                // Posted rather than called directly, so views are added and removed after the
                // animation callback returns.
                post(new Runnable() {
                    @Override
                    public void run() {
                        onInAnimationEnd();
                    }
                });
            }
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
            Logger.debug("AdView.onAnimationRepeat() is called.");
        }

        @Override
        public final void onAnimationStart(Animation animation) {
            Logger.debug("AdView.onAnimationStart() is called.");
        }
    };

    private AdRequestListener downloaderListener = new AdRequestListener() {

        @Override
        public void onFailed(ErrorCode errorCode) {
            // A failure tears everything down, including the banner on screen, and schedules no
            // retry.
            releaseResources();
            
            if (state == ViewState.DESTROYED) {
                Logger.error("AdView.DownloaderListener.onFailed(), the instance is already destroyed.");
                return;
            }

            notifyAdFailed(errorCode);
        }

        @Override
        public void onNoFill() {
            // Unlike onFailed, no fill schedules another attempt after the refresh interval.
            releaseResources();
            
            if (state == ViewState.DESTROYED) {
                Logger.error("AdView.DownloaderListener.onNoFill(), the instance is already destroyed.");
                return;
            }

            notifyAdFailed(ErrorCode.NO_FILL);

            scheduleRefresh();
        }

        @Override
        public void onFinished(int adType, Object contentObj) {
            if (state == ViewState.DESTROYED) {
                Logger.error("AdView.DownloaderListener.onFinished(), "
                        + "the instance is already destroyed.");
                return;
            }

            if (!(contentObj instanceof InAppResponse)) {
                Logger.error("AdView.DownloaderListener.onFinished(), "
                        + "the object is not instance of InAppResponse.");
                return;
            }

            InAppResponse response = (InAppResponse) contentObj;

            // Width and height stay -1 unless the response carries a resolution for AdEnvironment
            // to parse.
            int width = -1;
            int height = -1;
            String backFillColor = "0";

            if (!TextUtils.isEmpty(response.c_data.resolution)) {
                width = AdEnvironment.getInstance(getContext()).parseWidth(
                        response.c_data.resolution);
                height = AdEnvironment.getInstance(getContext()).parseHeight(
                        response.c_data.resolution);
            }

            if (!TextUtils.isEmpty(response.c_data.backfill_color)) {
                backFillColor = response.c_data.backfill_color;
            }

            content = new MraidContent(width, height, response.c_url);

            if (content != null) {
                ((MraidContent) content).setBackFillColor(backFillColor);

                // The exposure time becomes the new refresh interval, clamped by
                // setRefreshInterval: "45" gives 45 s, "5" gives 15 s, "0" leaves it unchanged,
                // and text that fails to parse keeps the current value. Any nonzero result also
                // turns refresh back on after setRefreshInterval(0).
                if (!TextUtils.isEmpty(response.c_exposure_time)) {
                    int expo = (int) refreshIntervalSeconds;

                    try {
                        expo = Integer.parseInt(response.c_exposure_time);
                    } catch (Exception e) {
                        Logger.error("AdView.DownloaderListener.onFinished(), Integer.parseInt(), ");
                    }

                    content.setExposureTime(expo);

                    if (expo != 0) {
                        setRefreshInterval(expo);
                    }
                }

                content.setTitle(response.x_bypass);
                content.setLandingUrl(response.x_products);

                // notifyAdLoaded first and runAdCreative later
                notifyAdLoaded();
                // onAdLoaded fires when the response arrives, before the creative has loaded into
                // a view.
                runAdCreative();
            }
        }
    };

    @Override
    public void onLoaded(MraidView view) {

        if (state == ViewState.DESTROYED || state == ViewState.STOPED) {
            Logger.error("AdView.mMraidViewListener, the instance is destroyed or stoped.");
            return;
        }

        // Only the pending nextBanner counts as a new load; a load callback from any other view is
        // reported as INTERNAL_ERROR.
        if (nextBanner != null && nextBanner == view) {
            contentLoaded = true;

            doDecisionWhenLoaded();
        } else {
            notifyAdFailed(ErrorCode.INTERNAL_ERROR);
        }
    }

    @Override
    public void onResized(MraidView view) {
        if (logoView != null) {
            logoView.setVisibility(GONE);
        }
        Logger.debug("AdView.onResized() : " + state);

        // Pausing the timer and entering WAITFORCLOSE stops refreshes and swaps while the ad is
        // resized; the logo is hidden meanwhile.
        pauseTimer();

        setState(ViewState.WAITFORCLOSE);

        notifyAdResized();
    }

    @Override
    public void onExpanded(MraidView view) {
        if (logoView != null) {
            logoView.setVisibility(GONE);
        }
        Logger.debug("AdView.onExpanded() : " + state);

        // Same handling as onResized: while expanded, no refresh or swap happens until
        // onExpandClosed.
        pauseTimer();

        setState(ViewState.WAITFORCLOSE);

        notifyAdExpanded();
    }

    @Override
    public void onClosed(MraidView view) {
    }

    @Override
    public void onExpandClosed(MraidView view) {
        // The logo comes back and doDecisionWhenClosed swaps in a waiting banner or resumes the
        // countdown before the listener hears of the close.
        if (logoView != null) {
            logoView.setVisibility(VISIBLE);
        }
        doDecisionWhenClosed();

        notifyAdExpandClosed();
    }

    @Override
    public void onResizeClosed(MraidView view) {
        if (logoView != null) {
            logoView.setVisibility(VISIBLE);
        }
        doDecisionWhenClosed();

        notifyAdResizeClosed();
    }

    @Override
    public void onClicked(MraidView view) {
    }

    @Override
    public void onPresentScreen() {
        // The click event is reported here, when a screen is presented, not from onClicked.
        notifyAdClicked();

        notifyAdPresentScreen();
    }

    @Override
    public void onLeaveApplication() {
        notifyAdLeaveApplication();
    }

    @Override
    public void onDismissScreen() {
        notifyAdDismissScreen();
    }

    @Override
    public void onPresentTermsDialog() {
        // Opening and closing the terms dialog are reported as present-screen and dismiss-screen
        // events.
        notifyAdPresentScreen();
    }

    @Override
    public void onDismissTermsDialog() {
        notifyAdDismissScreen();
    }

    public final void loadAd() throws Exception {
        Logger.info("AdView.loadAd() is called.");

        loadAd(null);
    }

    /**
     * request ad creative to ad server.<br/>
     * <br/>
     * The instance doesn't call loadAd(), ad isn't shown.
     * 
     * @throws Exception
     */
    public final void loadAd(AdRequest adRequest) throws Exception {
        Logger.info("AdView.loadAd(adRequest) is called.");

        // The request is kept for later refresh downloads, since the handler reads this field.
        // remainingTime is cleared so an old paused countdown cannot restart. Both change even if
        // a check below throws.
        this.adRequest = adRequest;
        remainingTime = 0L;

        // step 1 - check destroyed
        Logger.info("step 1 : check whether adview is destroyed");
        if (state == ViewState.DESTROYED) {
            Logger.debug("AdView.loadAd(), The instance is already destroyed.");
            throw new Exception("The instance is already destroyed.");
        }

        // step 2 - check essential permission
        Logger.info("step 2 : check essential permissions");
        if (!AdEnvironment.getInstance(getContext()).hasRequiredPermissions()) {
            Logger.debug("AdView.loadAd(), The required permission is not defined in AndroidManifest.xml.");
            throw new Exception("The required permission is not defined in AndroidManifest.xml.");
        }

        // step 3 - check essential activity
        Logger.info("step 3 : check essential activities");
        if (!AdEnvironment.getInstance(getContext()).hasRequiredActivities()) {
            Logger.debug("AdView.loadAd(), The required activity is not defined in AndroidManifest.xml.");
            throw new Exception("The required activity is not defined in AndroidManifest.xml.");
        }

        // step 4 - check client id
        Logger.info("step 4 : check client id");
        if (!AdEnvironment.getInstance(getContext()).isValidClientId(clientId)) {
            Logger.debug("AdView.loadAd(), The client id is invalid.");
            throw new Exception("The client id is invalid.");
        }

        // step 5 - check slote no
        Logger.info("step 5 : check slot number");
        if (slotNo != 2) {
            Logger.debug("AdView.loadAd(), The slot no is invalid.");
            throw new Exception("The slot no is invalid.");
        }

        // step 6 - check proguard settings
        Logger.info("step 6 : check proguard ...");
        if (!AdEnvironment.isProguardValid()) {
            Logger.debug("AdView.loadAd(), The proguard setting is invalid.");
            throw new Exception("The proguard setting is invalid.");
        }

        // step 7 - check os version, sdk_int >= 9
        Logger.info("step 7 : check OS Version ...");
        if (Build.VERSION.SDK_INT < 9) {
            Logger.debug("AdView.loadAd(), OS Version is lower than Gingerbread.");
            throw new Exception("OS Version is lower than Gingerbread.");
        }

        // Setting NORMAL also clears STOPED, PAUSED or WAITFORCLOSE, so loadAd restarts a stopped
        // view; if the view is hidden, doDecisionWhenLoaded moves it to PAUSED when the banner
        // arrives.
        setState(ViewState.NORMAL);

        // try to download ad
        handler.sendEmptyMessage(1);
    }

    /**
     * stop ad download. Loaded ad will be removed.
     * 
     */
    public void stopAd() {
        Logger.info("AdView.stopAd() is called.");

        if (state == ViewState.DESTROYED) {
            Logger.error("AdView.stopAd, adview is destroyed or stoped.");
            return;
        }

        // Unlike destroyAd, the view can be started again with loadAd; a refresh that fires later
        // is ignored by the handler's state check.
        setState(ViewState.STOPED);

        releaseResources();
    }

    /**
     * when you want to destroy ad forever, you must call this method.
     */
    public final void destroyAd() {
        Logger.info("AdView.destroyAd() is called.");

        // The state is set before the teardown so callbacks that arrive during or after it see
        // DESTROYED; this also releases the shared AdEnvironment instance, and afterwards loadAd
        // always throws.
        setState(ViewState.DESTROYED);

        releaseResources();

        AdEnvironment.getInstance(getContext()).release();

        adListener = null;

        removeAllViews();
    }

    /**
     * when you want to listen events, you must register this method.
     * 
     * @param adListener
     */
    public void setListener(AdListener adListener) {
        Logger.info("AdView.setListener() is called.");

        this.adListener = adListener;
    }

    /**
     * you can set animation type to show ad banner.
     * 
     * @param animationType
     */
    public final void setAnimationType(AnimationType animationType) {
        // Only the in animation gets the listener, since its end drives the logo and the removal
        // of the old banner.
        inAnimation = AnimationFactory.createInAnimation(animationType, animationListener);
        outAnimation = AnimationFactory.createOutAnimation(animationType, null);
    }

    /**
     * regular refresh interval to download ad creative. default value is 20.<br/>
     * unit is second<br/>
     * 0 is no refresh. 15s and 60s are minimum and maximum value.<br/>
     * <br/>
     * available value between 15 and 60. If you set value less than 15, 15 will be set, and if you
     * set value greater than 60, 60 will be set.
     * 
     * @param refreshIntervalSeconds
     */
    public final void setRefreshInterval(long refreshIntervalSeconds) {
        Logger.info("AdView.setRefreshInterval() is called.");

        // 0 turns refresh off but keeps the stored seconds, so a later nonzero call restores it;
        // 10 or a negative value gives 15, 90 gives 60 and 30 stays 30.
        if (refreshIntervalSeconds == 0) {
            refreshEnabled = false;
        } else if (refreshIntervalSeconds < 15) {
            refreshEnabled = true;

            Logger.info("AdView.setRefreshInterval() is called. The minimum value is 15 seconds.");
            this.refreshIntervalSeconds = 15;
        } else if (refreshIntervalSeconds > 60) {
            refreshEnabled = true;
            Logger.info("AdView.setRefreshInterval() is called. The maximum value is 60 seconds");
            this.refreshIntervalSeconds = 60;
        } else {
            refreshEnabled = true;
            this.refreshIntervalSeconds = refreshIntervalSeconds;
        }
    }

    /**
     * set client id to download ad creative.
     * 
     * @param clientId
     */
    public final void setClientId(String clientId) {
        Logger.info("AdView.setClientId() is called.");
        this.clientId = clientId;
    }

    /**
     * If you want to see ad, you should set slot number.
     * 
     * @param slotNo
     */
    public final void setSlotNo(int slotNo) {
        Logger.info("AdView.setSlotNo() is called.");

        // Any value is stored, but loadAd throws unless it is 2.
        this.slotNo = slotNo;
    }

    /**
     * If you want to show backfill image, you should set use back fill.
     * 
     * @param useBackFill
     */
    public final void setUseBackFill(boolean useBackFill) {
        Logger.info("AdView.setUseBackFill() is called.");

        this.useBackFill = useBackFill;
    }

    /**
     * in test mode, you should set true as a param. In test mode, automatically show test image.
     * 
     * @param testMode
     */
    public void setTestMode(boolean testMode) {
        Logger.info("AdView.setTestMode() is called.");
        this.testMode = testMode;
    }

    /**
     * Sets the log level.
     * 
     * @param level
     */
    public void setLogLevel(int level) {
        // Logger.setLevel is a static call, so the level is set on Logger itself rather than on
        // this view.
        Logger.setLevel(level);
    }
}
