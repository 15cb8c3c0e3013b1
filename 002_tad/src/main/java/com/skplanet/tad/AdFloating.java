/*
 * Shows one MRAID ad as a fixed-size box floating over an activity's content, through a load, show
 * and close cycle. loadAd starts a DisplayAdDownloader; its callback wraps the response in an
 * MraidContent and sets ready. showAd turns that content into an MraidView. When the view reports
 * onLoaded, a handler message runs showView, which adds this frame to the parent window at a
 * density-scaled, clamped position. Every close (by the app, by the ad, or by a delayed auto-close
 * message) goes through destroyView; destroyAd also marks the instance destroyed, after which most
 * calls are ignored or rejected.
 */
package com.skplanet.tad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.skplanet.tad.common.DebugLog;
import com.skplanet.tad.common.DeviceInfo;
import com.skplanet.tad.content.AdContent;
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

/**
 * AdFloating 클래스를 사용하면 플로팅 광고를 화면 위에 표시할 수 있다.
 * 
 */
public class AdFloating extends FrameLayout implements AdEventListener,
        MraidViewListener {

    /**
     * Holds the AdFloating only weakly, so messages still queued cannot keep a discarded ad view
     * alive; a message that arrives after the instance is collected is dropped.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<AdFloating> floatRef;

        public WeakHandler(final AdFloating instance) {
            floatRef = new WeakReference<AdFloating>(instance);
        }

        @Override
        public void handleMessage(final Message msg) {
            final AdFloating instance = floatRef.get();
            if (instance != null) {
                instance.onMessage(msg);
            }
        }
    }

    /**
     * Ad size in dp. loadAd resets both to 100, and they are scaled by density wherever pixels are
     * needed.
     */
    private int adWidth = 100;
    private int adHeight = 100;
    private AdFloatingListener listener = null;
    private Context context;
    /**
     * Window whose content area receives this frame in showView; showAd refuses to run while it is
     * null.
     */
    private Window parentWindow = null;
    private MraidView mraidView;
    /**
     * The newest download. A later loadAd cancels it before replacing it, and destroyAd cancels it
     * and clears it.
     */
    private DisplayAdDownloader fetchTask;
    /**
     * Set by the download callback and read once by showAd to build the MraidView.
     */
    private AdContent downloadedAd;

    /**
     * loadAd records whether the slot still equals 103 or 101.
     */
    private int slotNo = 103;
    private String clientId = null;
    /**
     * Offsets in dp stored by showAd and read later by showView, once the view has loaded.
     */
    private int offsetX;
    private int offsetY = 0;
    private boolean testMode = false;
    private boolean packageSend = true;

    /**
     * destroyed is only ever set, by destroyAd. ready runs from a finished download to the next
     * showAd. showing runs from a successful showView to destroyView.
     */
    private boolean destroyed = false;
    private boolean ready = false;
    private boolean showing = false;

    /**
     * 0 means no auto close; otherwise 5 to 10 as normalised by setAutoClose.
     */
    private int autoCloseSeconds = 0;
    /**
     * Factor for every dp-to-pixel conversion. It stays 1.0 with the two XML constructors and when
     * no display is found.
     */
    private float density = 1.0f;
    private WeakHandler handler = new WeakHandler(this);

    /**
     * AdFloating Constructor
     *
     * @param activity
     *            {@link android.app.Activity Activity}.
     */
    public AdFloating(Activity activity) {
        super(activity);

        DebugLog.logInfo("AdFloating.AdFloating() is called.");

        context = activity;

        DebugLog.enableDebugForAnrSetting(context);

        // Density is read only here; the display metrics read later in showView and moveAd serve
        // only as screen bounds.
        final WindowManager windowManager = (WindowManager) this.getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();

        if (display != null) {
            display.getMetrics(metrics);
            density = metrics.density;
        }
    }

    public AdFloating(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AdFloating(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Example: adWidth 100 at density 1.5 gives 150.5, truncated to 150 pixels; the added 0.5
     * rounds positive values to the nearest pixel.
     */
    private LayoutParams getContentsLayoutParams() {
        int widthInPixels = (int) ((adWidth * density) + 0.5f);
        int heightInPixels = (int) ((adHeight * density) + 0.5f);
        return new FrameLayout.LayoutParams(widthInPixels, heightInPixels);
    }

    /**
     * Moves a start position back so that start plus length fits within max; only the far edge is
     * checked, so a negative value passes through. Example: value 700, length 150, max 800 gives
     * 650.
     */
    private int clamp(int value, int length, int max) {
        int result = value;
        if (value + length > max) {
            result = max - length;
        }
        return result;
    }

    /**
     * Empty on purpose, so host code cannot hide the floating frame; it leaves the screen only
     * when destroyView removes it from its parent.
     */
    @Override
    public void setVisibility(int visibility) {
        // 기존 setVisibility 함수 호출하지 않는다.
        // 플로팅 광고는 화면에 항상 표시되어 있다.
    }

    /**
     * Runs on the thread that created this view, so MraidView callbacks, which may come from
     * elsewhere, touch the view hierarchy only here.
     */
    private void onMessage(final Message msg) {
        switch (msg.what) {
        case 1000: // MRAID 뷰 로드 완료
            // A destroyAd between showAd and the load-complete message must not put the view back
            // on screen.
            if (destroyed) {
                DebugLog.logDebug("in AdFloating.handleMessage(), AdFloating is already destroyed.");
                return;
            }
            showView();
            break;
        case 1001: // 플로팅 광고 닫기
        	destroyView(false);
            break;
        default:
            break;
        }
    }

    /**
     * The MraidView goes inside this frame first; the frame is then added to the window's content
     * view, with its margins as its position. Any exception is logged and leaves showing false;
     * because showAd already cleared ready, another loadAd is needed before a retry.
     */
    private void showView() {
        try {
            addView(mraidView, getContentsLayoutParams());
            mraidView.display();

            // 부모뷰의 처음 top 위치를 구한다.
            int parentTop = ((FrameLayout) AdFloating.this.parentWindow
                    .getDecorView().findViewById(android.R.id.content)).getTop();

            final WindowManager windowManager = (WindowManager) this
                    .getContext().getSystemService(Context.WINDOW_SERVICE);
            final Display display = windowManager.getDefaultDisplay();
            final DisplayMetrics metrics = new DisplayMetrics();

            display.getMetrics(metrics);
            int displayWidth = metrics.widthPixels;
            int displayHeight = metrics.heightPixels;

            // Example at density 2: a 100 dp ad is 200 px. An offsetY of 900 dp becomes 1800 px;
            // with a 1920 px display and parentTop 75, the limit is 1845 - 200 = 1645, so
            // topMargin becomes 1645.
            int widthInPixels = (int) ((adWidth * density) + 0.5f);
            int heightInPixels = (int) ((adHeight * density) + 0.5f);
            int offsetXInPixels = (int) ((offsetX * density) + 0.5f);
            int offsetYInPixels = (int) ((offsetY * density) + 0.5f);

            LayoutParams layoutParams = new LayoutParams(widthInPixels,
                    heightInPixels, Gravity.NO_GRAVITY);

            // The vertical limit subtracts parentTop because the margins are measured from the top
            // of the content area, not from the top of the screen.
            offsetXInPixels = clamp(offsetXInPixels, widthInPixels,
                    displayWidth);
            offsetYInPixels = clamp(offsetYInPixels, heightInPixels,
                    displayHeight - parentTop);

            layoutParams.leftMargin = offsetXInPixels;
            layoutParams.topMargin = offsetYInPixels;

            if (parentWindow != null) {
                parentWindow.addContentView(this, layoutParams);
            } else {
                DebugLog.logDebug("AdFloating.showAd(), mParentView is null");
            }

            // Posts the close message; a touch on the ad or destroyView removes it. Example: 7
            // seconds is posted as 7000 ms.
            if (autoCloseSeconds > 0) {
                handler.sendEmptyMessageDelayed(1001,
                        autoCloseSeconds * 1000);
            }

            showing = true;
        } catch (Exception e) {
            DebugLog.logException("AdFloating.showView()", e);
            showing = false;
        }
    }

    /**
     * onClosed passes true; closeAd, auto close and destroyAd pass false. The closed notice
     * depends on mraidView being set and is followed by clearing it, so it is sent at most once
     * per shown view. If this frame has no parent, the cast call throws, and the error is caught
     * and logged. Neither ready nor destroyed is changed here.
     */
    private void destroyView(final boolean manuallyClosed) {

        // Marked not showing before cleanup, so a failure during cleanup still leaves a state that
        // allows showing again. A pending auto-close goes with the view it was set for.
        showing = false;
        handler.removeMessages(1001);

        try {
            removeAllViews();

            if (mraidView != null) {
                mraidView.release();
                mraidView.destroy();
                mraidView = null;

                // When reached from destroyAd, listener has already been set to null.
                AdListenerNotifier.notifyAdClosed(listener, manuallyClosed);
            }

            ((ViewGroup) this.getParent()).removeView(this);

        } catch (Throwable e) {
            DebugLog.logException("AdFloating.destroyView()", e);
        }
    }

    // ---------------------------------------------------------------------
    // Mraid View Listener
    // ---------------------------------------------------------------------

    @Override
    public void onLoaded(MraidView view) {
        // May be called from any thread; the message hands showView to the handler's thread.
        handler.sendEmptyMessage(1000);
    }

    @Override
    public void onResized(MraidView view) {
        AdListenerNotifier.notifyAdResized(listener);
    }

    @Override
    public void onExpanded(MraidView view) {
        AdListenerNotifier.notifyAdExpanded(listener);
    }

    @Override
    public void onClosed(MraidView view) {
        // Only the current view causes a full close reported as manual; any other view is just
        // released.
        if (view != null) {
            if (view == mraidView) {
                destroyView(true);
            } else {
                view.release();
                view.destroy();
            }
        }
    }

    public void onClicked(MraidView view) {
    }

    @Override
    public void onTouched(MraidView view) {
    }

    @Override
    public void onExpandClosed(MraidView view) {
        AdListenerNotifier.notifyAdExpandClosed(listener);
    }

    @Override
    public void onResizeClosed(MraidView view) {
        AdListenerNotifier.notifyAdResizeClosed(listener);
    }

    // ---------------------------------------------------------------------
    // Ad Event Listener
    // ---------------------------------------------------------------------

    @Override
    public void onDismissScreen() {
        AdListenerNotifier.notifyAdDismissScreen(listener);
    }

    @Override
    public void onLeaveApplication() {
        AdListenerNotifier.notifyAdLeaveApplication(listener);
    }

    @Override
    public void onPresentScreen() {
        // Opening a landing screen also counts as a click, so the listener gets the clicked notice
        // before the present-screen notice.
        AdListenerNotifier.notifyAdClicked(listener);
        AdListenerNotifier.notifyAdPresentScreen(listener);
    }

    /**
     * Download callbacks. Each one checks destroyed first, so a download that finishes after
     * destroyAd reaches no listener.
     */
    private final AdCallback downloaderListener = new AdCallback() {

        @Override
        public void onFailed(AdRequest.ErrorCode errorCode) {
            if (destroyed) {
                DebugLog.logDebug("AdFloating.DownloaderListener.onFailed(), the instance is already destroyed.");
                return;
            }

            AdListenerNotifier.notifyAdFailed(listener, errorCode);
        }

        @Override
        public void onNoFill() {
            if (destroyed) {
                DebugLog.logDebug("AdFloating.DownloaderListener.onNoFill(), the instance is already destroyed.");
                return;
            }

            AdListenerNotifier.notifyAdFailed(listener,
                    AdRequest.ErrorCode.NO_FILL);

        }

        @Override
        public void onFinished(final int adType,
                final AdResponse adResponse) {
            if (destroyed) {
                DebugLog.logDebug("AdFloating.DownloaderListener.onFinished(), the instance is already destroyed.");
                return;
            }

            // The content keeps the current adWidth and adHeight, which loadAd has just reset to
            // 100.
            downloadedAd = new MraidContent(adResponse.x_rid,
                    adResponse.x_bypass, adResponse.x_products, adWidth,
                    adHeight, adResponse.c_url);
            // The preferred-browser list is replaced only when the response has at least one
            // entry.
            if (adResponse.k_preferred_browsers != null
                    && adResponse.k_preferred_browsers.length > 0) {
                downloadedAd.preferredBrowsers = adResponse.k_preferred_browsers;
            }
            // ready is set before the loaded notice, so the listener may call showAd directly from
            // that callback.
            ready = true;

            AdListenerNotifier.notifyAdLoaded(listener, null);
        }
    };

    // ---------------------------------------------------------------------
    // Public Interface
    // ---------------------------------------------------------------------

    /**
     * 플로팅 광고가 자동으로 닫히는 시간을 설정한다.
     *
     * @param seconds
     *            자동으로 닫히는 시간. 최소 값은 5초, 최대 값은 10초로 그 범위를 벗어났을
     *            경우 자동으로 보정된다. 0일 경우 플로팅 광고는 자동으로 닫히지 않는다.
     *
     * @return AdFloating
     */
    public final AdFloating setAutoClose(int seconds) {
        // Examples: -1 or 0 give 0, 3 gives 5, 7 stays 7, 12 gives 10. The value is read in
        // showView, so it applies to the next display.
        DebugLog.logInfo("AdFloating.setAutoClose() is called.");

        int proper = 0;
        if (seconds <= 0) {
            proper = 0;
        } else if (seconds < 5) {
            proper = 5;
            DebugLog.logInfo("AdFloating.setAutoClose() is called. The minimum value is 5 seconds.");
        } else if (seconds > 10) {
            proper = 10;
            DebugLog.logInfo("AdFloating.setAutoClose() is called. The maximum value is 10 seconds");
        } else {
            proper = seconds;
        }
        this.autoCloseSeconds = proper;
        return this;
    }

    /**
     * 광고를 보여줄 준비가 되었는지 확인한다.
     *
     * <p>
     * Ad이 load된 상태에서만 true를 리턴한다. 만약 false일 경우 showAd 함수를 호출하면 예외가
     * 발생한다.
     * </p>
     * 
     * @return 광고 표시 준비 완료 여부
     */
    public final boolean isReady() {
        DebugLog.logInfo("AdFloating.isReady() is called.");
        return ready;
    }

    /**
     * 광고 관련 이벤트를 수신할 리스너를 등록한다.
     *
     * <p>
     * AdFloating 클래스를 상속받은 클래스가 해당 클래스의 이벤트를 받을 수 있도록 {@link com.skplanet.tad.AdFloatingListener AdFloatingListener}
     * 을 등록한다.
     * </p>
     *
     * @param listener
     *            등록할 리스너
     *
     * @return AdFloating
     */
    public final AdFloating setListener(AdFloatingListener listener) {
        DebugLog.logInfo("AdFloating.setListener() is called.");
        this.listener = listener;
        return this;
    }

    /**
     * 클라이언트 ID를 등록한다.
     *
     * @param clientId
     *            클라이언트 ID String
     *
     * @return AdFloating
     */
    public final AdFloating setClientId(String clientId) {
        DebugLog.logInfo("AdFloating.setClientId() is called.");
        this.clientId = clientId;
        return this;
    }

    /**
     * 광고 위치번호를 등록한다.
     *
     * @param slotNo
     *            SLOT ID
     *
     * @return AdFloating
     */
    public final AdFloating setSlotNo(int slotNo) {
        DebugLog.logInfo("AdFloating.setSlotNo() is called.");
        this.slotNo = slotNo;
        return this;
    }

    /**
     * 테스트 모드를 설정한다.
     *
     * @param isTestMode
     *            테스트 모드
     *
     * @return AdFloating
     */
    public final AdFloating setTestMode(boolean isTestMode) {
        DebugLog.logInfo("AdFloating.setTestMode() is called.");
        this.testMode = isTestMode;
        return this;
    }

    /**
     * package 전송 여부를 설정한다.
     *
     * @param sendPackage
     *            package 전송 여부
     *
     * @return AdFloating
     */
    public final AdFloating setPackageSend(boolean sendPackage) {
        DebugLog.logInfo("AdView.setPackageSend() is called.");
        this.packageSend = sendPackage;
        return this;
    }

    /**
     * 광고를 보여줄 Activity를 설정한다.
     *
     * <p>
     * AdFloating 클래스를 상속받은 클래스가 해당 클래스의 ViewGroup의 window 객체를 등록한다.
     * </p>
     *
     * @param window
     *            광고를 보여줄 Activity의 window
     *
     * @return AdFloating
     */
    public final AdFloating setParentWindow(Window window) {
        DebugLog.logInfo("AdFloating.setParentWindow() is called.");
        // Only stored here; showAd, showView and moveAd read it.
        parentWindow = window;
        return this;
    }

    /**
     * 개발자가 별도의 광고 요청 정보를 명시하지 않고 광고를 요청한다.
     *
     * @see DisplayAdDownloader#execute(Void...)
     */
    public final void loadAd() {
        DebugLog.logInfo("AdFloating.loadAd() is called.");
        loadAd(null);
    }

    /**
     * 개발자가 별도의 광고 요청 정보를 명시하여 광고를 요청한다.
     *
     * @param adRequest
     *            광고 요청 객체
     *
     * @see DisplayAdDownloader#execute(Void...)
     */
    public final void loadAd(AdRequest adRequest) {
        DebugLog.logInfo("AdFloating.loadAd(adRequest) is called.");

        // The size is forced back to 100 by 100 dp on every load, so the ad size is fixed.
        adWidth = 100;
        adHeight = 100;

        // 광고 요청 상태를 기록한다.
        String apiName = AdFloating.class.getCanonicalName();
        // Taken from destroyed, so this is true only for a load after destroyAd.
        boolean isSecondLoad = destroyed;
        boolean isDefinedId = (slotNo != 103 && slotNo != 101);
        String clientId = this.clientId;
        DeviceInfo.getInstance(getContext()).recordLoad(apiName, isSecondLoad,
                isDefinedId, clientId);

        AdListenerNotifier.notifyAdWillLoad(listener);

        // Cancelling and replacing the task keeps only the newest download referenced by this
        // instance.
        if (fetchTask != null) {
            fetchTask.cancel(true);
        }

        fetchTask = new DisplayAdDownloader(context, downloaderListener,
                this.clientId, this.slotNo, adRequest, testMode, packageSend);
        // Nothing checks destroyed here; after destroyAd the download still runs, but its
        // callbacks return early.
        fetchTask.execute();
    }

    /**
     * 플로팅 광고를 지정한 위치에 표시한다.
     *
     * <p>
     * ready 함수가 true일 때 실행되어야 한다. 광고가 준비되지 않았다면 예외가 발생한다.
     * </p>
     * <p>
     * 이미 표시중인 상태에서 실행될 경우 예외가 발생한다.
     * </p>
     *
     * @param offsetX
     *            X축 위치 (좌측 시발점 기준으로 dp단위)
     * @param offsetY
     *            Y축 위치 (상단 시발점 기준으로 dp단위)
     */
    public final void showAd(int offsetX, int offsetY) {
        // The checks run in order: destroyed, parent window, already showing, ready. Each failure
        // throws a checked Exception, which sneakyThrow passes to the caller unchanged.
        try {
            DebugLog.logInfo("AdFloating.showAd() is called.");
            if (destroyed) {
                DebugLog.logDebug("AdFloating.showAd(), The instance is already destroyed.");
                throw new Exception("The instance is already destroyed.");
            }

            if (parentWindow == null) {
                DebugLog.logDebug("AdFloating.showAd(), The parent window is not found. You should set the parent window using setParentWindow() function.");
                throw new Exception(
                        "The parent window is not found. You should set the parent window using setParentWindow() function.");
            }

            if (showing) {
                DebugLog.logDebug("AdFloating.showAd(), Ad is already shown.");
                throw new Exception("Ad is already shown.");
            }

            if (!ready) {
                DebugLog.logDebug("AdFloating.showAd(), Nothing is ready to show.");
                throw new Exception("Nothing is ready to show.");
            }

            // ready is cleared before the content is checked, so even unusable content uses up the
            // load.
            ready = false;

            if (downloadedAd == null || downloadedAd.getType() == null) {
                DebugLog.logDebug("AdFloating.showAd(), mDownloadedAd is null, mDownloadedAd.getAdType() is null");
                throw new Exception("Nothing is ready to show.");
            }

            // Only MRAID content creates a view. Display is deferred: loadUrl leads to onLoaded,
            // then the load-complete message, then showView.
            if (downloadedAd.getType() == AdContent.AdType.MRAID) {
                AdRenderParams renderParams = AdRenderParams.create(clientId,
                        slotNo, downloadedAd.bypass,
                        downloadedAd.preferredBrowsers, downloadedAd.rid,
                        testMode);

                // Kept for showView, which converts the offsets only after the view has loaded.
                this.offsetX = offsetX;
                this.offsetY = offsetY;

                mraidView = new MraidView(getContext(),
                        MraidView.MraidState.FLOATING, renderParams, this, this);
                mraidView.setMaxSize(adWidth, adHeight);
                mraidView.loadUrl(((MraidContent) downloadedAd).markup);

                // 터치하면 자동 닫기를 취소한다.
                mraidView.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        handler.removeMessages(1001);
                        // Returning false leaves the touch to the MraidView, so the ad still
                        // reacts normally.
                        return false;
                    }
                });
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * 플로팅 광고를 지정한 위치로 이동한다.
     *
     * <p>
     * showAd가 불리운 상태일 때 실행되어야 한다.
     * </p>
     *
     * @param offsetX
     *            X축 위치 (좌측 시발점 기준으로 dp단위)
     * @param offsetY
     *            Y축 위치 (상단 시발점 기준으로 dp단위)
     */
    public final void moveAd(int offsetX, int offsetY) {
        // Uses the same conversion and clamping as showView, but updates the attached frame's
        // layout params in place. Any failure inside is logged and rethrown as a generic internal
        // error.
        try {
            DebugLog.logInfo("AdFloating.moveAd() is called.");
            if (destroyed) {
                DebugLog.logDebug("AdFloating.moveAd(), The instance is already destroyed.");
                throw new Exception("The instance is already destroyed.");
            }

            if (!showing) {
                DebugLog.logDebug("AdFloating.moveAd(), Ad is not showing.");
                throw new Exception("Ad is not showing.");
            }

            if (mraidView == null) {
                DebugLog.logDebug("AdFloating.moveAd, MraidView is null");
                throw new Exception("internal error");
            }

            try {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) AdFloating.this
                        .getLayoutParams();

                // 부모뷰의 처음 top 위치를 구한다.
                int parentTop = ((FrameLayout) AdFloating.this.parentWindow
                        .getDecorView().findViewById(android.R.id.content)).getTop();

                final WindowManager windowManager = (WindowManager) this
                        .getContext().getSystemService(Context.WINDOW_SERVICE);
                final Display display = windowManager.getDefaultDisplay();
                final DisplayMetrics metrics = new DisplayMetrics();

                display.getMetrics(metrics);
                int displayWidth = metrics.widthPixels;
                int displayHeight = metrics.heightPixels;

                int offsetXInPixels = (int) ((offsetX * density) + 0.5f);
                int offsetYInPixels = (int) ((offsetY * density) + 0.5f);
                int widthInPixels = (int) ((adWidth * density) + 0.5f);
                int heightInPixels = (int) ((adHeight * density) + 0.5f);

                offsetXInPixels = clamp(offsetXInPixels, widthInPixels,
                        displayWidth);
                offsetYInPixels = clamp(offsetYInPixels, heightInPixels,
                        displayHeight - parentTop);

                // The params are null when the frame is not attached; then nothing moves and no
                // error is raised.
                if (layoutParams != null) {
                    layoutParams.leftMargin = offsetXInPixels;
                    layoutParams.topMargin = offsetYInPixels;
                    AdFloating.this.setLayoutParams(layoutParams);
                }
            } catch (Exception e) {
                DebugLog.logException("AdFloating.moveAd()", e);
                throw new Exception("internal error");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    /**
     * 플로팅 광고를 화면에서 제거한다.
     *
     * <p>
     * 광고가 표시중인 상태에서만 적용된다.
     * <p>
     * 광고를 재사용하기 위해서는 load 실행 전에 close를 호출한다.
     * </p>
     */
    public final void closeAd() {
        // Only closes a showing ad. It neither cancels a download nor clears ready, so an ad
        // downloaded but not yet shown stays showable.
        DebugLog.logInfo("AdFloating.closeAd() is called.");

        if (destroyed) {
            DebugLog.logDebug("AdFloating.closeAd(), AdFloating is already destroyed.");
            return;
        }

        if (!showing) {
            DebugLog.logDebug("AdFloating.closeAd(), ad is not showing.");
            return;
        }

        destroyView(false);
    }

    /**
     * 플로팅 광고와 내부에서 생성한 리소스를 정리한다.
     * 
     * @see #closeAd()
     */
    public final void destroyAd() {
        DebugLog.logInfo("AdFloating.destroyAd() is called.");
        if (destroyed) {
            DebugLog.logDebug("AdFloating.destroyAd(), the instance is already destroyed.");
            return;
        }

        // The flags and listener are cleared before destroyView, so callbacks still in flight see
        // the destroyed state.
        destroyed = true;
        ready = false;
        showing = false;

        listener = null;

        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }

        // 여기서 광고 닫는다.
        destroyView(false);
    }

    // 확인 예외를 선언 없이 호출자에게 그대로 던진다.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original Throwable is rethrown without
        // checking. The RuntimeException return type only lets callers write throw sneakyThrow(t);
        // the method never returns.
        throw (T) thrown;
    }
}
