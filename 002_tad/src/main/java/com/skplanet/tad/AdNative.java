/*
 * Requests a native ad, converts the server response into a content, app-install or product ad
 * object, and reports each stage to an AdNativeListener through AdListenerNotifier. Chained
 * setters fill in the request settings, and loadAd cancels any earlier NativeAdDownloader before
 * starting a new one with those settings. The result comes back through downloadListener, which
 * sets ready and hands the ad to the listener, or drops the result once destroyAd has set the
 * one-way destroyed flag. bind wires a client view to the ad: clicks send the event URL, register
 * handler messages with AdActivity and open the landing URL, and WeakHandler turns those messages
 * back into listener callbacks.
 */
package com.skplanet.tad;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.skplanet.tad.common.DebugLog;
import com.skplanet.tad.common.DeviceInfo;
import com.skplanet.tad.content.AdContent2;
import com.skplanet.tad.controller.AdCallback;
import com.skplanet.tad.controller.AdListenerNotifier;
import com.skplanet.tad.controller.EventSenderGet;
import com.skplanet.tad.controller.MeasureListener;
import com.skplanet.tad.controller.NativeAdDownloader;
import com.skplanet.tad.impl.AppInstallAd;
import com.skplanet.tad.impl.ContentAd;
import com.skplanet.tad.impl.ImageAsset;
import com.skplanet.tad.impl.ProductAd;
import com.skplanet.tad.protocol.AdResponse;

import java.lang.ref.WeakReference;

public final class AdNative {

    private final Activity activity;

    private AdNativeListener listener = null;
    /**
     * loadAd reports (slotNo != 7) to checkDashboard, so this default and that comparison must
     * stay in step.
     */
    private int slotNo = 7; // default 7
    private String clientId = null;
    private boolean testMode = false;
    private boolean packageSend = true;

    public enum LayoutStyle {
        CONTENT_WALL(1),
        APP_WALL(2),
        NEWS_FEED(3),
        CHAT_LIST(4),
        CAROUSEL(5),
        CONTENT_STREAM(6),
        GRID_ADJOINING_THE_CONTENT(7);

        /**
         * This is the number sent with the request; the enum itself is not kept, because
         * setLayoutStyle stores only this code.
         */
        int styleCode;

        LayoutStyle(int styleCode) {
            this.styleCode = styleCode;
        }
    }

    /**
     * Holds the one download in flight; each loadAd cancels the previous task before replacing it.
     */
    private NativeAdDownloader loadTask;
    /**
     * Becomes true only after a response has been converted without error; a later failed load
     * leaves it unchanged, and only destroyAd clears it.
     */
    private boolean ready = false;
    private boolean destroyed = false;

    /*
     * native 광고에 사용될 설정값. 리스너를 통해서 전달
     */
    private AdContent2 adContent;
    /**
     * The converted ad passed to notifyAdLoaded; it is replaced on every successful load.
     */
    private NativeAd nativeAd;

    /*
     * custom option(s).
     */
    private boolean returnUrlsForImageAssets = false;
    private boolean requestMultipleImages = false;
    // bit 1 : 콘텐츠, bit 2 : 앱설치, bit 4 : 상품 광고
    private int adTypes = 7;
    /**
     * Holds the style code, not the enum; the default CONTENT_STREAM gives 6.
     */
    private int layoutStyle = LayoutStyle.CONTENT_STREAM.styleCode;

    // 네이티브 광고 생성은 activity 를 생성자로 받는다.
    public AdNative(Activity activity) {
        DebugLog.logInfo("AdNative.AdNative() is called.");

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
    public final AdNative setListener(AdNativeListener listener) {
        DebugLog.logInfo("AdNative.setListener() is called.");

        this.listener = listener;
        return this;
    }

    /**
     * 광고 download 시 사용되는 client id 를 설정한다.
     *
     * @param clientId client id
     * @return ad 자신의 instance 리턴
     */
    public final AdNative setClientId(String clientId){
        DebugLog.logInfo("AdNative.setClientId() is called.");

        this.clientId = clientId;
        return this;
    }

    /**
     * 광고 요청시 slot number 를 설정한다. slot number 이 따로 설정되지 않으면 7 을 기본 설정값으로 사용한다.
     *
     * @param slotNo 광고 slot number
     * @return ad 자신의 instance 리턴
     */
    public final AdNative setSlotNo(int slotNo) {
        DebugLog.logInfo("AdNative.setSlotNo() is called.");

        this.slotNo = slotNo;
        return this;
    }

    /**
     * 광고 테스트를 위해 광고 노출을 testMode 로 수행블 설정한다.
     *
     * @param testMode testMode 를 설정
     * @return ad 자신의 instance 리턴
     */
    public final AdNative setTestMode(boolean testMode){
        DebugLog.logInfo("AdNative.setTestMode() is called.");

        this.testMode = testMode;
        return this;
    }

    /**
     * 광고 요청지 app_pkg param 전송 여부 설정한다.
     *
     * @param packageSend setPackageSend 를 설정
     * @return ad 자신의 instance 리턴
     */
    public final AdNative setPackageSend(boolean packageSend) {
        DebugLog.logInfo("AdView.setPackageSend() is called.");

        this.packageSend = packageSend;
        return this;
    }

    /**
     * 네이티브 광고 설정 함수들.
     * disableXXX 으로 설정한 부분은 해당 타입의 광고를 요청하지 않는다.
     * default 는 모든 형식의 광고(콘텐츠, 앱설치, 상품광고)를 모두 요청한다.
     */
    public final AdNative enableContentAd() {
        // Setting a bit that is already set leaves the mask unchanged, so repeated calls are
        // harmless.
        DebugLog.logInfo("AdNative.enableContentAd() is called.");

        adTypes |= 1;
        return this;
    }

    /**
     * Clearing a bit works from the current mask: from the default 7, this leaves 7 & ~1 = 6.
     * Disabling all three types gives 0, and loadAd still sends that value.
     */
    public final AdNative disableContentAd() {
        DebugLog.logInfo("AdNative.disableContentAd() is called.");

        adTypes &= ~1;
        return this;
    }

    public final AdNative enableAppInstallAd() {
        DebugLog.logInfo("AdNative.enableAppInstallAd() is called.");

        adTypes |= 2;
        return this;
    }

    public final AdNative disableAppInstallAd() {
        DebugLog.logInfo("AdNative.disableAppInstallAd() is called.");

        adTypes &= ~2;
        return this;
    }

    public final AdNative enableProductAd() {
        DebugLog.logInfo("AdNative.enableProductAd() is called.");

        adTypes |= 4;
        return this;
    }

    public final AdNative disableProductAd() {
        DebugLog.logInfo("AdNative.disableProductAd() is called.");

        adTypes &= ~4;
        return this;
    }

    /**
     * 이미지 asset 을 Drawable 없이 url 로만 받도록 설정한다.
     */
    public final AdNative setReturnUrlsForImageAssets(boolean option) {
        // When true, buildAdContent gives each image asset a null Drawable and keeps only its Uri.
        DebugLog.logInfo("AdNative.setReturnUrlsForImageAssets() is called.");

        returnUrlsForImageAssets = option;
        return this;
    }

    /**
     * 이미지 asset 에 대한 multiple 요청 여부를 설정한다.
     */
    public final AdNative setRequestMultipleImages(boolean option) {
        DebugLog.logInfo("AdNative.setRequestMultipleImages() is called.");

        requestMultipleImages = option;
        return this;
    }

    /**
     * 광고 요청시 사용할 layout style 을 설정한다.
     */
    public final AdNative setLayoutStyle(LayoutStyle style) {
        DebugLog.logInfo("AdNative.setLayoutStyle() is called.");

        // A null style throws a NullPointerException here, because styleCode is read directly.
        layoutStyle = style.styleCode;
        return this;
    }

    /**
     * 광고를 로드 한다.
     */
    public final void loadAd() {
        DebugLog.logInfo("AdNative.loadAd() is called.");

        loadAd(null);
    }

    /**
     * 광고를 로드 한다.
     *
     * @param targeting 광고 타겟팅
     */
    public final void loadAd(AdRequest targeting) {
        DebugLog.logInfo("AdNative.loadAd(adRequest) is called.");

        // check dashboard
        DeviceInfo.getInstance(activity).checkDashboard(AdNative.class.getCanonicalName(), destroyed, (slotNo != 7), clientId);

        // The listener hears will-load before the task exists, so this callback fires even if
        // building the downloader fails.
        AdListenerNotifier.notifyAdWillLoad(listener);

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        // The settings are copied into the task now, so setter calls made after this affect only
        // the next loadAd.
        loadTask = new NativeAdDownloader(activity, downloadListener, clientId, slotNo, adTypes, layoutStyle, targeting,  testMode, packageSend);

        // 이미지 asset 관련 요청 옵션 설정.
        loadTask.setReturnUrlsForImageAssets(returnUrlsForImageAssets);
        loadTask.setRequestMultipleImages(requestMultipleImages);
        loadTask.execute();
    }

    /**
     * 광고를 제거 한다.
     */
    public final void destroyAd() {
        DebugLog.logInfo("AdNative.destroyAd() is called.");

        if (destroyed) {
            DebugLog.logDebug("AdNative.destroyAd(), AdNative is already destroyed.");
            return;
        }

        // The flag is set before the task is cancelled, so a callback arriving meanwhile is
        // discarded by the destroyed checks in downloadListener.
        destroyed = true;
        ready = false;
        listener = null;

        /* cancelling AsyncTask(s). */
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
            // After destroyAd every outcome is dropped silently, so a destroyed instance never
            // notifies anyone.
            if (destroyed) {
                DebugLog.logDebug("AdNative.DownloaderListener.onFailed(), the instance is already destroyed.");
                return;
            }

            AdListenerNotifier.notifyAdFailed(listener, error);
        }

        @Override
        public void onNoFill() {
            if (destroyed) {
                DebugLog.logDebug("AdNative.DownloaderListener.onFailed(), the instance is already destroyed.");
                return;
            }

            AdListenerNotifier.notifyAdFailed(listener, AdRequest.ErrorCode.NO_FILL);
        }

        @Override
        public void onFinished(int type, AdResponse adRes) {
            if (destroyed) {
                DebugLog.logDebug("AdNative.DownloaderListener.onFailed(), the instance is already destroyed.");
                return;
            }

            try {
                // Conversion can throw, for example NumberFormatException from c_type or a
                // NullPointerException when c_data_native is absent; the catch below turns any
                // such exception into INTERNAL_ERROR.
                adContent = buildAdContent(adRes);

                // The downloader's type selects the wrapper: 5 content, 6 app install, 7 product.
                // Any other value throws into the catch, so ready stays as it was.
                switch (type) {
                case 5: // 콘텐츠 광고
                    nativeAd = toContentAd(adContent);
                    break;
                case 6: // 앱설치 광고
                    nativeAd = toAppInstallAd(adContent);
                    break;
                case 7: // 상품 광고
                    nativeAd = toProductAd(adContent);
                    break;
                default:
                    throw new Exception("native ad type is wrong.");
                }

                // Set only after the switch succeeds, so isReady never reports true for a response
                // that failed conversion.
                ready = true;
                AdListenerNotifier.notifyAdLoaded(listener, nativeAd);

            } catch (Exception ex) {
                DebugLog.logException("AdNative.DownloaderListener.onFinished()", ex);
                AdListenerNotifier.notifyAdFailed(listener, AdRequest.ErrorCode.INTERNAL_ERROR);
            }
        }


        /**
         * 서버의 응답을 표준화된 네이티브 광고 폼으로 변환한다.
         */
        private AdContent2 buildAdContent(AdResponse adRes) {
            AdContent2 ac = new AdContent2(adRes.x_rid, adRes.x_bypass, adRes.x_products);
            // A non-numeric c_type throws here and ends in the INTERNAL_ERROR path of onFinished.
            ac.type = Integer.parseInt(adRes.c_type);
            ac.headline = adRes.c_data_native.headline;
            ac.body = adRes.c_data_native.body;

            ImageAsset imageAsset = null;
            // images and drawable_images are read by the same index, so the list of drawables must
            // be at least as long as the list of URLs unless only URLs are returned. Two image
            // URLs give two ImageAssets, in that order.
            for (int i = 0; i < adRes.c_data_native.images.length; ++i) {
                Drawable drawbleImage = returnUrlsForImageAssets ?
                        null : adRes.c_data_native.drawable_images.get(i);
                imageAsset = new ImageAsset(drawbleImage, Uri.parse(adRes.c_data_native.images[i]));
                ac.images.add(imageAsset);
            }

            // Logo and icon are added only when their URL exists, and they take drawable_logo and
            // drawable_icon whatever returnUrlsForImageAssets is set to.
            if (adRes.c_data_native.logo != null) {
                ac.logo = new ImageAsset(adRes.c_data_native.drawable_logo,
                        Uri.parse(adRes.c_data_native.logo));
            }

            if (adRes.c_data_native.icon != null) {
                ac.icon = new ImageAsset(adRes.c_data_native.drawable_icon,
                        Uri.parse(adRes.c_data_native.icon));
            }

            ac.clickThroughUrl = adRes.c_data_native.click_through_url;
            ac.callToAction = adRes.c_data_native.call_to_action;
            ac.advertiser = adRes.c_data_native.advertiser;
            ac.store = adRes.c_data_native.store;
            ac.price = adRes.c_data_native.price;
            ac.salePrice = adRes.c_data_native.sale_price;
            // An empty or missing rating leaves starRating at AdContent2's default; "4.5" becomes
            // 4.5, and a non-numeric string throws into onFinished's catch.
            if (!TextUtils.isEmpty(adRes.c_data_native.star_rating)) {
                ac.starRating = Double.parseDouble(adRes.c_data_native.star_rating);
            }
            ac.clickEventUrl = adRes.k_event_click_url;
            ac.impressionEventUrl = adRes.k_event_impression_url;

            return ac;
        }

        // Each converter copies only its own fields: content ads take logo and advertiser,
        // app-install ads take icon, store, price and starRating, and product ads take logo,
        // store, price and salePrice.
        private ContentAd toContentAd(AdContent2 ac) {
            // The wrapper receives this AdNative and measureListener, which performs the click and
            // impression reporting below.
            ContentAd contentAd = new ContentAd(AdNative.this, measureListener);
            contentAd.headline = ac.headline;
            contentAd.images = ac.images;
            contentAd.body = ac.body;
            contentAd.clickThroughUrl = ac.clickThroughUrl;
            contentAd.logo = ac.logo;

            contentAd.callToAction = ac.callToAction;
            contentAd.advertiser = ac.advertiser;
            contentAd.clickEventUrl = ac.clickEventUrl;
            contentAd.impressionEventUrl = ac.impressionEventUrl;
            contentAd.preferredBrowsers = ac.preferredBrowsers;
            return contentAd;
        }

        private AppInstallAd toAppInstallAd(AdContent2 ac) {
            AppInstallAd aia = new AppInstallAd(AdNative.this, measureListener);
            aia.headline = ac.headline;
            aia.images = ac.images;
            aia.body = ac.body;
            aia.clickThroughUrl = ac.clickThroughUrl;
            aia.icon = ac.icon;

            aia.callToAction = ac.callToAction;
            aia.store = ac.store;
            aia.price = ac.price;
            aia.starRating = ac.starRating;
            aia.clickEventUrl = ac.clickEventUrl;
            aia.impressionEventUrl = ac.impressionEventUrl;
            aia.preferredBrowsers = ac.preferredBrowsers;
            return aia;
        }

        private ProductAd toProductAd(AdContent2 ac) {
            ProductAd pa = new ProductAd(AdNative.this, measureListener);
            pa.headline = ac.headline;
            pa.images = ac.images;
            pa.body = ac.body;
            pa.clickThroughUrl = ac.clickThroughUrl;
            pa.logo = ac.logo;

            pa.callToAction = ac.callToAction;
            pa.store = ac.store;
            pa.price = ac.price;
            pa.salePrice = ac.salePrice;
            pa.clickEventUrl = ac.clickEventUrl;
            pa.impressionEventUrl = ac.impressionEventUrl;
            pa.preferredBrowsers = ac.preferredBrowsers;
            return pa;
        }

    };
    /* 광고 download 에 대한 callback method 정의 : end */

    private final WeakHandler handler = new WeakHandler(this);

    /**
     * A weak reference lets messages held by AdActivity avoid keeping AdNative reachable; if it
     * has been collected, a delivered message is simply dropped.
     */
    private static class WeakHandler extends Handler {
        private WeakReference<AdNative> reference;

        public WeakHandler(AdNative adNative) {
            reference = new WeakReference<AdNative>(adNative);
        }

        @Override
        public void handleMessage(Message msg) {
            AdNative adNative = reference.get();
            if (adNative != null) {
                adNative.dispatchMessage(msg);
            }
        }
    }

    // 0 : dismiss screen, 1 : present screen, 2 : leave application
    private void dispatchMessage(Message msg) {
        // Code 1 notifies clicked and then present screen, in that order; unknown codes are
        // ignored.
        switch (msg.what) {
        case 0:
            AdListenerNotifier.notifyAdDismissScreen(listener);
            break;

        case 1:
            AdListenerNotifier.notifyAdClicked(listener);
            AdListenerNotifier.notifyAdPresentScreen(listener);
            break;

        case 2:
            AdListenerNotifier.notifyAdLeaveApplication(listener);
            break;
        }
    }

    private void bindActivityCallbacks() {
        if (handler != null) {
            // Each call obtains fresh Messages, so every click re-registers its own set with
            // AdActivity.
            AdActivity.setOnLeaveApplication(handler.obtainMessage(2));
            AdActivity.setOnDismissScreen(handler.obtainMessage(0));
            AdActivity.setOnPresentScreen(handler.obtainMessage(1));
        }
    }

    private MeasureListener measureListener = new MeasureListener() {
        @Override
        public void onClick(final String eventUrl, final String landingUrl, final String[] browsers) {
            // A click with no landing URL does nothing, not even the event report. The event URL
            // is sent on a separate thread, so opening the page does not wait for it.
            if (!TextUtils.isEmpty(landingUrl)) {
                if (!TextUtils.isEmpty(eventUrl)) {
                    DebugLog.logDebug("MeasureListener.onClick(), send event url : " + eventUrl + " ,landingUrl : " + landingUrl);
                    new Thread(new EventSenderGet(eventUrl)).start();
                }

                // The callbacks are registered before openUri, so AdActivity already holds them
                // when the landing page opens.
                bindActivityCallbacks();
                AdActivity.openUri(activity, landingUrl, browsers);
            }
        }

        @Override
        public void onImpression(final String eventUrl) {
            // Nothing is sent for an empty URL; otherwise the request runs on its own thread and
            // no result is checked.
            if (!TextUtils.isEmpty(eventUrl)) {
                DebugLog.logDebug("MeasureListener.onImpression(), send event url : " + eventUrl);

                new Thread(new EventSenderGet(eventUrl)).start();
            }
        }
    };

    /**
     * 광고가 준비되었는지 알려준다.
     *
     * @return 광고 준비 여부
     */
    public final boolean isReady() {
        DebugLog.logInfo("AdNative.isReady() is called.");
        return ready;
    }


    /**
     * 클라이언트가 custom view 에 바인딩해서 사용하는 api
     */
    public static void bind(final View view, final NativeAd ad) {
        // The impression is reported as soon as bind runs, not when the view becomes visible, and
        // each bind call reports it again. Every view in the tree gets the same click handler, so
        // a tap anywhere reaches ad.click.
        DebugLog.logInfo("AdNative.bind() is called.");
        if (ad != null && view != null) {
            ad.impression(view.getContext());
            setClickListenerRecursively(view, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ad.click(v.getContext());
                }
            });
        } else {
            DebugLog.logDebug("AdNative.bind(), View or NativeAd is null");
        }
    }

    /**
     * Clears the handlers throughout the tree by passing null; ad is not used, and a null view
     * throws a NullPointerException.
     */
    public static void unbind(final View view, final NativeAd ad) {
        setClickListenerRecursively(view, null);
    }

    /**
     * Walks depth-first and sets the listener on containers as well as leaves, so a nested
     * ViewGroup also responds to taps.
     */
    private static void setClickListenerRecursively(View view, View.OnClickListener clickListener) {
        view.setOnClickListener(clickListener);

        if (view instanceof ViewGroup) {
            ViewGroup container = (ViewGroup)view;
            for (int i = 0; i < container.getChildCount(); ++i) {
                setClickListenerRecursively(container.getChildAt(i), clickListener);
            }
        }
    }
}
