package com.skplanet.tad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.skplanet.tad.common.DebugLog;
import com.skplanet.tad.common.DeviceInfo;
import com.skplanet.tad.content.AdContent;
import com.skplanet.tad.content.MraidContent;
import com.skplanet.tad.content.VideoAd;
import com.skplanet.tad.controller.AdCallback;
import com.skplanet.tad.controller.AdEventListener;
import com.skplanet.tad.controller.AdListenerNotifier;
import com.skplanet.tad.controller.AdRenderParams;
import com.skplanet.tad.controller.DisplayAdDownloader;
import com.skplanet.tad.controller.EventSenderPost;
import com.skplanet.tad.mraid.controller.MraidController;
import com.skplanet.tad.mraid.view.MraidView;
import com.skplanet.tad.protocol.AdResponse;
import com.skplanet.tad.view.InterstitialDialog;

/**
 * 이면 광고를 정의 한다.
 * 일반 display 광고와는 다르게 Activity 화면 전면을 모두 점거하면서 노출된다.
 * 광고를 노출할 타이밍은 Application 에서 직접 설정해야 한다.
 */
public class AdInterstitial implements AdEventListener {

    private final Activity activity;

    private AdInterstitialListener listener = null;
    private String clientId = null;
    private int slotNo = 3;
    private boolean testMode = false;
    private boolean packageSend = true;

    private boolean autoCloseWhenNoInteraction = false;
    private boolean autoCloseAfterLeaveApplication = false;

    private DisplayAdDownloader loadTask;
    // downlaod 된 광고 정보
    private AdContent downloadedAd;
    // 광고가 load 할 준비가 된 경우 ready 는 ture.
    private boolean ready = false;
    // 광고가 화면에 보여졌는가?
    private boolean shown = false;
    // 광고가 동작한 후 destroy 되면 true. 다시 동작하지 않는다.
    private boolean destroyed = false;

    // 이면광고 생성은 activity 를 생성자로 받는다.
    public AdInterstitial(Activity activity){
        DebugLog.logInfo("AdInterstitial.AdInterstitial() is called.");
        this.activity = activity;
        DebugLog.enableDebugForAnrSetting(this.activity);
    }

    /**
     * 광고 콜백에 대한 리스너를 설정한다.
     * 리스너를 설정하면 download 완료, 화면 노출 결과등을 받을 수 있습니다.
     *
     * @param listener 광고 콜백에 대한 리스너
     * @return ad 자신의 instance 리턴
     */
    public final AdInterstitial setListener(AdInterstitialListener listener){
        DebugLog.logInfo("AdInterstitial.setListener() is called.");
        this.listener = listener;
        return this;
    }

    /**
     * 광고 download 시 사용되는 client id 를 설정한다.
     *
     * @param clientId client id
     * @return ad 자신의 instance 리턴
     */
    public final AdInterstitial setClientId(String clientId){
        DebugLog.logInfo("AdInterstitial.setClientId() is called.");
        this.clientId = clientId;
        return this;
    }

    /**
     * 광고 요청시 slot number 를 설정한다. slot number 이 따로 설정되지 않으면 3 을 기본 설정값으로 사용한다.
     *
     * @param slotNo 광고 slot number
     * @return ad 자신의 instance 리턴
     */
    public final AdInterstitial setSlotNo(int slotNo){
        DebugLog.logInfo("AdInterstitial.setSlotNo() is called.");
        this.slotNo = slotNo;
        return this;
    }

    /**
     * 광고 테스트를 위해 광고 노출을 testMode 로 수행블 설정한다.
     *
     * @param testMode testMode 를 설정
     * @return ad 자신의 instance 리턴
     */
    public final AdInterstitial setTestMode(boolean testMode){
        DebugLog.logInfo("AdInterstitial.setTestMode() is called.");
        this.testMode = testMode;
        return this;
    }

    /**
     * 광고 요청지 app_pkg param 전송 여부 설정한다.
     *
     * @param packageSend setPackageSend 를 설정
     * @return ad 자신의 instance 리턴
     */
    public final AdInterstitial setPackageSend(boolean packageSend) {
        DebugLog.logInfo("AdView.setPackageSend() is called.");

        this.packageSend = packageSend;
        return this;
    }

    /**
     * 사용자 조작이 없을 때 광고를 자동으로 닫을지 설정한다.
     *
     * @param autoCloseWhenNoInteraction autoCloseWhenNoInteraction 을 설정
     * @return ad 자신의 instance 리턴
     */
    public final AdInterstitial setAutoCloseWhenNoInteraction(boolean autoCloseWhenNoInteraction) {
        DebugLog.logInfo("AdInterstitial.setAutoCloseWhenNoInteraction() is called.");

        this.autoCloseWhenNoInteraction = autoCloseWhenNoInteraction;
        return this;
    }

    /**
     * 광고에서 다른 App 으로 전환된 이후 광고를 자동으로 닫을지 설정한다.
     *
     * @param autoCloseAfterLeaveApplication  autoCloseAfterLeaveApplication 을 설정
     * @return ad 자신의 instance 리턴
     */
    public final AdInterstitial setAutoCloseAfterLeaveApplication(boolean autoCloseAfterLeaveApplication) {
        DebugLog.logInfo("AdInterstitial.setAutoCloseAfterLeaveApplication() is called.");

        this.autoCloseAfterLeaveApplication = autoCloseAfterLeaveApplication;
        return this;
    }

    /**
     * 광고를 로드 한다.
     */
    public final void loadAd() {
        DebugLog.logInfo("AdInterstitial.loadAd() is called.");

        loadAd(null);
    }

    /**
     * 광고를 로드 한다.
     *
     * @param targeting 광고 타겟팅
     */
    public final void loadAd(AdRequest targeting) {
        DebugLog.logInfo("AdInterstitial.loadAd(adRequest) is called.");

        // check dashboard
        DeviceInfo.getInstance(activity).checkDashboard(AdInterstitial.class.getCanonicalName(), destroyed, (slotNo != 3), clientId);

        AdListenerNotifier.notifyAdWillLoad(listener);

        // A newer load supersedes any download still running; the old task is cancelled so its
        // result cannot overwrite the new one.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        // Settings are read here, at load time, so setter calls made after loadAd take effect only
        // on the next load.
        loadTask = new DisplayAdDownloader(activity, downloadListener, clientId, slotNo, targeting, testMode, packageSend);
        loadTask.execute();

    }

    /**
     * 광고를 노출 한다.
     */
    public final void showAd() throws Exception {
        DebugLog.logInfo("AdInterstitial.show() is called.");
        if (destroyed) {
            DebugLog.logDebug("AdInterstitial.showAd(), The instance is already destroyed.");
            throw new Exception("The instance is already destroyed.");
        }
        if (shown) {
            DebugLog.logDebug("AdInterstitial.showAd(), Ad is already shown.");
            throw new Exception("Ad is already shown.");
        }
        if (!isReady()) {
            DebugLog.logDebug("AdInterstitial.showAd(), Nothing is ready to show.");
            throw new Exception("Nothing is ready to show.");
        }

        // Readiness is consumed before rendering, so one download can be shown at most once even
        // if playback or the dialog fails below.
        ready = false;

        if(downloadedAd != null && downloadedAd.getAdType() != null) {
            if (downloadedAd.getAdType() == AdContent.AdType.VIDEO) { // video 광고인 경우
                // For video, shown is never set, so only ready blocks a second showAd; the
                // impression event is sent only when the player activity was started.
                if (playVideo(activity, ((VideoAd) downloadedAd).playerUrl)) {
                    // 노출 이벤트 전송에 사용할 파라미터 생성.
                    AdRenderParams renderParams = AdRenderParams.create(clientId, slotNo, downloadedAd.products, downloadedAd.preferredBrowsers, downloadedAd.rid, testMode);
                    // 영상연동형 광고 노출시 전송해야할 imp url sender thread로 구현.
                    new Thread(new EventSenderPost(activity, 0, renderParams, "")).start();
                }
            } else if (downloadedAd.getAdType() == AdContent.AdType.MRAID) { // mraid 형식의 광고인 경우
                // Set before the dialog is built, so a repeated showAd is rejected while this one
                // is in progress; the dismiss listener, or a failure below, resets it.
                shown = true;

                // 노출 이벤트 전송에 사용할 파라미터 생성.
                AdRenderParams renderParams = AdRenderParams.create(clientId, slotNo, downloadedAd.products, downloadedAd.preferredBrowsers, downloadedAd.rid, testMode);

                // Any failure while building or showing the dialog, including a cast failure if
                // the content is not MraidContent, surfaces to the caller as a plain Exception.
                try {
                    // mraid 컨트롤을 담는 interstitial dialog 객체 생성.
                    dialog = new InterstitialDialog(activity, ((MraidContent) downloadedAd).markup, renderParams, false, autoCloseAfterLeaveApplication, autoCloseWhenNoInteraction, MraidView.MraidState.INTERSTITIAL, this);
                    // dialog가 닫히면 shown 값을 false로 초기화.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dlog) {
                            shown = false;
                        }
                    });

                    // If the activity is finishing, the dialog is created but not shown, and shown
                    // stays true until something dismisses it.
                    if (!activity.isFinishing()) {
                        dialog.show();
                    }
                } catch (Throwable e) {
                    // NPE or other exception
                    DebugLog.logException("AdInterstitial.showAd(), dialog.show()", e);
                    shown = false;
                    throw new Exception("internal error");
                }
            }
        } else {
            // Reached when ready was true but no usable content exists; ready has already been
            // cleared above.
            DebugLog.logDebug("AdInterstitial.showAd(), mDownloadedAd is null, mDownloadedAd.getAdType() is null");
            DebugLog.logDebug("AdInterstitial.showAd(), Nothing is ready to show.");
            throw new Exception("Nothing is ready to show.");
        }

    }

    /**
     * 광고를 제거 한다.
     */
    public final void destroyAd() {
        DebugLog.logInfo("AdInterstitial.destroyAd() is called.");

        if (destroyed) {
            DebugLog.logDebug("AdInterstitial.destroyAd(), AdInterstitial is already destroyed.");
            return;
        }

        // Cancelling the dialog triggers its dismiss listener, which also clears shown.
        if (dialog != null) {
            dialog.cancel();
        }

        destroyed = true;
        ready = false;
        shown = false;
        // Clearing the listener after destroy keeps later dialog callbacks from reaching the app.
        listener = null;

        // Cancelling the task does not stop callbacks already queued, so each callback checks
        // destroyed first.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /*
     * 광고 download 에 대한 callback method 정의 : start
     */
    private final AdCallback downloadListener = new AdCallback() {

        @Override
        public void onFailed(AdRequest.ErrorCode error) {
            // Results that arrive after destroyAd are dropped so a destroyed instance never
            // becomes ready again.
            if (destroyed) {
                DebugLog.logDebug("AdInterstitial.DownloaderListener.onFailed(), the instance is already destroyed.");
                return;
            }

            AdListenerNotifier.notifyAdFailed(listener, error);
        }

        @Override
        public void onNoFill() {
            if (destroyed) {
                DebugLog.logDebug("AdInterstitial.DownloaderListener.onFailed(), the instance is already destroyed.");
                return;
            }

            AdListenerNotifier.notifyAdFailed(listener, AdRequest.ErrorCode.NO_FILL);
        }

        @Override
        public void onFinished(int type, AdResponse adRes) {
            if (destroyed) {
                DebugLog.logDebug("AdInterstitial.DownloaderListener.onFailed(), the instance is already destroyed.");
                return;
            }

            // Type 2 is an MRAID response and type 3 a video response; any other value is reported
            // as INTERNAL_ERROR and leaves ready unchanged.
            switch (type) {
                case 2: { // Mraid 광고 response 인 경우
                    // The two -1 arguments are passed through unchanged to MraidContent.
                    MraidContent mraid = new MraidContent(adRes.x_rid, adRes.x_bypass, adRes.x_products, -1, -1, adRes.c_url);

                    // Server browser preferences replace the content's own only when the array is
                    // non-empty.
                    if (adRes.k_preferred_browsers != null && adRes.k_preferred_browsers.length > 0) {
                        mraid.preferredBrowsers = adRes.k_preferred_browsers;
                    }
                    downloadedAd = mraid;
                    ready = true;
                    AdListenerNotifier.notifyAdLoaded(listener, null);
                    break;
                }

                case 3: { // Video 광고 response 인 경우
                    downloadedAd = new VideoAd(adRes.x_rid, adRes.x_bypass, adRes.x_products, adRes.c_url);
                    ready = true;
                    AdListenerNotifier.notifyAdLoaded(listener, null);
                    break;
                }

                default: {
                    DebugLog.logDebug("[Adinterstitial]Not Defined c_type");
                    AdListenerNotifier.notifyAdFailed(listener, AdRequest.ErrorCode.INTERNAL_ERROR);
                    break;
                }
            }

        }
    };
    /* 광고 response와 관련된 callback method : end */

    /**
     * 영상 연동형 광고 노출.
     * @return 성공 여부
     */
    private boolean playVideo(Context ctx, String playerUrl) {
        // An empty or null player url means nothing to play; showAd then sends no impression.
        if (TextUtils.isEmpty(playerUrl))
            return false;

        MraidController.PlayerProperties playerProperties = new MraidController.PlayerProperties();
        // The properties request fullscreen, so the branch below that starts AdActivity is the one
        // taken.
        playerProperties.setProperties(true, true, true, false, "fullscreen", "normal");

        Bundle bundle = new Bundle();
        bundle.putString("player_url", playerUrl);
        bundle.putParcelable("player_properties", playerProperties);

        // Only fullscreen playback is supported here; inline playback returns false.
        if (playerProperties.isFullScreen()) {
            try {
                Intent intent = new Intent(activity, AdActivity.class);
                intent.putExtras(bundle);
                activity.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                DebugLog.logException("AdInterstitial.playVideo()", e);
                return false;
            }

        } else {
            // Only Full screen Video Play Support in AdInterstitial
            return false;
        }
    }

    /**
     * Kept so destroyAd can cancel a dialog that is still open.
     */
    private InterstitialDialog dialog;

    /**
     * These three callbacks come from the InterstitialDialog and are forwarded to whatever
     * listener is current; after destroyAd that listener is null.
     */
    @Override
    public void onPresentScreen(){
        AdListenerNotifier.notifyAdPresentScreen(listener);
    }

    @Override
    public void onDismissScreen(){
        AdListenerNotifier.notifyAdDismissScreen(listener);
    }

    @Override
    public void onLeaveApplication(){
        AdListenerNotifier.notifyAdLeaveApplication(listener);
    }

    public boolean isReady(){
        DebugLog.logInfo("AdInterstitial.isReady() is called.");
        return ready;
    }
}
