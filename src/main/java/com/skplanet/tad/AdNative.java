/*
 * Loads one native ad and connects it to the app's views. Chained setters build the request
 * settings, and loadAd checks them through DeviceInfo, tells the listener, and replaces any
 * running NativeAdDownloader with a new one. The downloader reports to downloaderListener, which
 * turns the AdResponse into a NativeContent and then into a content, app-install or product ad,
 * each built with measureListener, before marking the instance ready. bind records an impression
 * and makes a view tree clickable. measureListener sends event URLs and opens landing pages, and
 * AdActivity's screen callbacks return through WeakHandler messages to dispatchMessage. destroyAd
 * stops all later listener callbacks.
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

import com.skplanet.tad.common.DeviceInfo;
import com.skplanet.tad.common.Logger;
import com.skplanet.tad.content.NativeContent;
import com.skplanet.tad.controller.AdEventListener;
import com.skplanet.tad.controller.DownloaderListener;
import com.skplanet.tad.controller.AdListenerDispatcher;
import com.skplanet.tad.controller.GetEventSender;
import com.skplanet.tad.controller.NativeAdDownloader;
import com.skplanet.tad.impl.AppInstallAd;
import com.skplanet.tad.impl.ContentAd;
import com.skplanet.tad.impl.ImageAsset;
import com.skplanet.tad.impl.ProductAd;
import com.skplanet.tad.protocol.AdResponse;

import java.lang.ref.WeakReference;

/**
 * Public API is a fluent builder: each setter returns this, so calls can be chained before loadAd.
 */
public final class AdNative {
    private final Activity activity;
    private final WeakHandler handler;
    /**
     * Passed to every ad object built below. onClick does nothing when landingUrl is empty, even
     * if eventUrl is set. Each event URL is sent on its own new Thread, so the GET never runs on
     * the caller's thread.
     */
    private AdEventListener measureListener = new AdEventListener() {
        @Override
        public void onClick(String eventUrl, String landingUrl, String[] preferredBrowsers) {
            if (!TextUtils.isEmpty(landingUrl)) {
                if (!TextUtils.isEmpty(eventUrl)) {
                    Logger.warn("MeasureListener.onClick(), send event url : " + eventUrl + " ,landingUrl : " + landingUrl);
                    (new Thread(new GetEventSender(eventUrl))).start();
                }
                // Fresh Messages are registered before openUri. Each one targets handler, so any
                // screen callback comes back to dispatchMessage as code 2, 0 or 1.
                setActivityCallbacks();
                AdActivity.openUri(activity, landingUrl, preferredBrowsers);
            }
        }

        @Override
        public void onImpression(String eventUrl) {
            if (!TextUtils.isEmpty(eventUrl)) {
                Logger.warn("MeasureListener.onImpression(), send event url : " + eventUrl);
                (new Thread(new GetEventSender(eventUrl))).start();
            }
        }
    };
    /**
     * Set once by destroyAd and never cleared. The downloader callbacks check it, and
     * validateLoadAd receives it.
     */
    private boolean destroyed;
    private AdNativeListener listener = null;
    /**
     * The value 7 is the default. loadAd() passes any other value to DeviceInfo as an invalid slot,
     * which refuses it.
     */
    private int slotNo = 7;
    private String clientId = null;
    private boolean testMode = false;
    /**
     * Bitmask of requested ad kinds: 1 content, 2 app install, 4 product.
     */
    private int adTypeFlags;
    private int layoutStyle;
    private boolean returnUrlsForImageAssets;
    private boolean requestMultipleImages;
    /**
     * Becomes true only after an ad object is built. A later loadAd leaves it unchanged; only
     * destroyAd sets it back to false.
     */
    private boolean ready;
    private NativeContent adContent;
    private NativeAd nativeAd;
    private NativeAdDownloader adLoadTask;
    /**
     * Every callback first checks destroyed, so a load that finishes after destroyAd reaches no
     * listener.
     */
    private final DownloaderListener downloaderListener = new DownloaderListener() {
        @SuppressWarnings("NullableProblems")
        @Override
        public void onAdFailed(AdRequest.ErrorCode error) {
            if (destroyed) {
                Logger.warn("AdNative.DownloaderListener.onFailed(), the instance is already destroyed.");
                return;
            }
            AdListenerDispatcher.notifyAdFailed(listener, error);
        }

        @Override
        public void onNoAd() {
            if (destroyed) {
                Logger.warn("AdNative.DownloaderListener.onFailed(), the instance is already destroyed.");
                return;
            }
            // An empty result is reported as a failure with NO_FILL.
            AdListenerDispatcher.notifyAdFailed(listener, AdRequest.ErrorCode.NO_FILL);
        }

        @Override
        public void onAdReceived(int nativeAdType, AdResponse response) {
            if (destroyed) {
                Logger.warn("AdNative.DownloaderListener.onFailed(), the instance is already destroyed.");
                return;
            }

            try {
                // Any exception here, such as a NumberFormatException from c_type or star_rating,
                // goes to the catch below and is reported as INTERNAL_ERROR. In that case ready is
                // left as it was.
                adContent = buildContent(response);
                // Response type codes differ from the request flags. For example, flag 2 (app
                // install) comes back as type 6 and produces an AppInstallAd.
                switch (nativeAdType) {
                    case 5:
                        nativeAd = toContentAd(adContent);
                        break;
                    case 6:
                        nativeAd = toAppInstallAd(adContent);
                        break;
                    case 7:
                        nativeAd = toProductAd(adContent);
                        break;
                    default:
                        throw new Exception("native ad type is wrong.");
                }

                // Set before notifying, so a listener that calls isReady inside onAdLoaded sees
                // true.
                AdNative.this.ready = true;
                AdListenerDispatcher.notifyAdLoaded(listener, nativeAd);
            } catch (Exception e) {
                Logger.error("AdNative.DownloaderListener.onFinished()", e);
                AdListenerDispatcher.notifyAdFailed(listener, AdRequest.ErrorCode.INTERNAL_ERROR);
            }
        }

        // Copies response fields into one NativeContent that holds the union of all three ad
        // kinds' fields. The to*Ad methods then pick the subset each kind uses.
        private NativeContent buildContent(AdResponse response) {
            // basic info
            NativeContent ac = new NativeContent(response.x_rid, response.x_bypass, response.x_products);

            // headline & body
            ac.type = Integer.parseInt(response.c_type);
            ac.headline = response.c_data_native.headline;
            ac.body = response.c_data_native.body;

            // image assets
            for (int i = 0; i < response.c_data_native.images.length; i++) {
                Drawable drawable = null;
                if (!returnUrlsForImageAssets)
                    drawable = response.c_data_native.drawable_images.get(i);

                Uri uri = Uri.parse(response.c_data_native.images[i]);
                ac.images.add(new ImageAsset(drawable, uri));
            }

            // logo & icon
            if (response.c_data_native.logo != null) {
                ac.logo = new ImageAsset(response.c_data_native.drawable_logo, Uri.parse(response.c_data_native.logo));
            }

            if (response.c_data_native.icon != null) {
                ac.icon = new ImageAsset(response.c_data_native.drawable_icon, Uri.parse(response.c_data_native.icon));
            }

            // call-to-action
            ac.clickThroughUrl = response.c_data_native.click_through_url;
            ac.callToAction = response.c_data_native.call_to_action;

            // advertiser & store & price & sale-price & star-rating
            ac.advertiser = response.c_data_native.advertiser;
            ac.store = response.c_data_native.store;
            ac.price = response.c_data_native.price;
            ac.salePrice = response.c_data_native.sale_price;
            // An empty or null rating leaves starRating at its default. A non-numeric one throws
            // and ends as INTERNAL_ERROR.
            if (!TextUtils.isEmpty(response.c_data_native.star_rating))
                ac.starRating = Double.parseDouble(response.c_data_native.star_rating);

            // event urls
            ac.clickEventUrl = response.k_event_click_url;
            ac.impressionEventUrl = response.k_event_impression_url;
            ac.preferredBrowsers = response.k_preferred_browsers;

            return ac;
        }

        // A content ad takes logo and advertiser but no icon, store or price. The images list is
        // assigned, not copied.
        private ContentAd toContentAd(NativeContent ac) {
            ContentAd ca = new ContentAd(AdNative.this, measureListener);
            ca.headline = ac.headline;
            ca.images = ac.images;
            ca.body = ac.body;
            ca.clickThroughUrl = ac.clickThroughUrl;
            ca.logo = ac.logo;
            ca.callToAction = ac.callToAction;
            ca.advertiser = ac.advertiser;
            ca.clickEventUrl = ac.clickEventUrl;
            ca.impressionEventUrl = ac.impressionEventUrl;
            ca.preferredBrowsers = ac.preferredBrowsers;
            return ca;
        }

        // An app-install ad takes icon, store, price and starRating, but no logo or advertiser.
        private AppInstallAd toAppInstallAd(NativeContent ac) {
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

        // A product ad takes logo, store, price and salePrice, but no advertiser or star rating.
        private ProductAd toProductAd(NativeContent ac) {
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


    public AdNative(Activity activity) {
        Logger.info("AdNative.AdNative() is called.");

        this.destroyed = false;
        // The no-argument Handler constructor binds to the calling thread's Looper. The
        // constructor must therefore run on a thread that has one, normally the UI thread.
        this.handler = new WeakHandler(this);

        // content (1) | app install (2) | product (4)
        this.adTypeFlags = 7;
        // Default layout value is 6 (CONTENT_STREAM).
        this.layoutStyle = LayoutStyle.CONTENT_STREAM.value;
        this.returnUrlsForImageAssets = false;
        this.requestMultipleImages = false;
        this.ready = false;

        this.activity = activity;
        Logger.init(this.activity);
    }

    /**
     * Codes match setActivityCallbacks: 0 dismiss, 1 present, 2 leave. Code 1 reports a click and
     * then the screen presentation. Other codes are ignored.
     */
    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 0:
                AdListenerDispatcher.notifyAdDismissScreen(listener);
                break;
            case 1:
                AdListenerDispatcher.notifyAdClicked(listener);
                AdListenerDispatcher.notifyAdPresentScreen(listener);
                break;
            case 2:
                AdListenerDispatcher.notifyAdLeaveApplication(listener);
                break;
        }
    }

    private void setActivityCallbacks() {
        if (handler != null) {
            AdActivity.setOnLeaveApplication(handler.obtainMessage(2));
            AdActivity.setOnDismissScreen(handler.obtainMessage(0));
            AdActivity.setOnPresentScreen(handler.obtainMessage(1));
        }
    }


    /**
     * Only the int value is kept and sent with the request.
     */
    public enum LayoutStyle {
        CONTENT_WALL(1),
        APP_WALL(2),
        NEWS_FEED(3),
        CHAT_LIST(4),
        CAROUSEL(5),
        CONTENT_STREAM(6),
        GRID_ADJOINING_THE_CONTENT(7);

        /**
         * Package-visible so setLayoutStyle can read it directly.
         */
        int value;
        private LayoutStyle(int aValue) {
            value = aValue;
        }
    }


    public final boolean isReady() {
        Logger.info("AdNative.isReady() is called.");
        return ready;
    }

    public final AdNative setListener(AdNativeListener adNativeListener) {
        Logger.info("AdNative.setListener() is called.");
        listener = adNativeListener;
        return this;
    }

    public final AdNative setClientId(String aClientId) {
        Logger.info("AdNative.setClientId() is called.");
        clientId = aClientId;
        return this;
    }

    public final AdNative setSlotNo(int aSlotNo) {
        Logger.info("AdNative.setSlotNo() is called.");
        slotNo = aSlotNo;
        return this;
    }

    public final AdNative setTestMode(boolean aTestMode) {
        Logger.info("AdNative.setTestMode() is called.");
        testMode = aTestMode;
        return this;
    }

    /**
     * Each enable/disable changes one bit. Starting from 7, disableProductAd gives 7 & ~4 = 3, and
     * enableProductAd restores 7. Disabling all three leaves 0, which loadAd passes on as is.
     */
    public final AdNative enableContentAd() {
        Logger.info("AdNative.enableContentAd() is called.");
        adTypeFlags |= 1;
        return this;
    }

    public final AdNative disableContentAd() {
        Logger.info("AdNative.disableContentAd() is called.");
        adTypeFlags &= ~1;
        return this;
    }

    public final AdNative enableAppInstallAd() {
        Logger.info("AdNative.enableAppInstallAd() is called.");
        adTypeFlags |= 2;
        return this;
    }

    public final AdNative disableAppInstallAd() {
        Logger.info("AdNative.disableAppInstallAd() is called.");
        adTypeFlags &= ~2;
        return this;
    }

    public final AdNative enableProductAd() {
        Logger.info("AdNative.enableProductAd() is called.");
        adTypeFlags |= 4;
        return this;
    }

    public final AdNative disableProductAd() {
        Logger.info("AdNative.disableProductAd() is called.");
        adTypeFlags &= ~4;
        return this;
    }

    public final AdNative setReturnUrlsForImageAssets(boolean aReturnUrlsForImageAssets) {
        Logger.info("AdNative.setReturnUrlsForImageAssets() is called.");
        returnUrlsForImageAssets = aReturnUrlsForImageAssets;
        return this;
    }

    public final AdNative setRequestMultipleImages(boolean aRequestMultipleImages) {
        Logger.info("AdNative.setRequestMultipleImages() is called.");
        requestMultipleImages = aRequestMultipleImages;
        return this;
    }

    /**
     * A null style throws NullPointerException when its value is read.
     */
    public final AdNative setLayoutStyle(LayoutStyle aLayoutStyle) {
        Logger.info("AdNative.setLayoutStyle() is called.");
        layoutStyle = aLayoutStyle.value;
        return this;
    }

    /**
     * Same as loadAd(AdRequest) with no targeting request.
     */
    public final void loadAd() throws Exception {
        Logger.info("AdNative.loadAd() is called.");
        loadAd(null);
    }

    public final void loadAd(AdRequest adRequest) throws Exception {
        Logger.info("AdNative.loadAd(adRequest) is called.");

        // A destroyed instance, another slot or an invalid client id throws here, before anything
        // is requested.
        boolean invalidSlot = (slotNo != 7);
        DeviceInfo.getInstance(activity)
                .validateLoadAd(AdNative.class.getCanonicalName(), destroyed, invalidSlot, clientId);


        // Reached only when validation passed, so onAdWillLoad never comes before a rejected load.
        AdListenerDispatcher.notifyAdWillLoad(listener);

        // 기존 Task 취소
        if (adLoadTask != null) {
            // Only the newest downloader is tracked. The older one is cancelled with interruption
            // requested, but both report to the same downloaderListener.
            adLoadTask.cancel(true);
        }

        // 로드 시작
        adLoadTask = new NativeAdDownloader(this.activity, this.downloaderListener,
                this.clientId, this.slotNo, this.adTypeFlags, this.layoutStyle,
                adRequest, this.testMode);
        // Skipping image downloads here matches buildContent, which then leaves drawables null and
        // keeps only the URLs.
        adLoadTask.setSkipImages(this.returnUrlsForImageAssets);
        adLoadTask.setRequestMultipleImages(this.requestMultipleImages);
        adLoadTask.execute();
    }

    /**
     * A second call only logs. Clearing listener means any dispatch after this point receives
     * null.
     */
    public final void destroyAd() {
        Logger.info("AdNative.destroyAd() is called.");
        if (destroyed) {
            Logger.warn("AdNative.destroyAd(), AdNative is already destroyed.");
            return;
        }

        // The flag is set before the task is cancelled, so a callback that is already under way is
        // dropped by its destroyed check.
        this.destroyed = true;
        this.ready = false;
        this.listener = null;

        if (adLoadTask != null) {
            adLoadTask.cancel(true);
            adLoadTask = null;
        }
    }

    /**
     * Records the impression as soon as the view is bound, not when it scrolls into view. The
     * click listener replaces any existing click listener on contentView and on every descendant
     * view.
     */
    public static void bind(View contentView, final NativeAd nativeAd) {
        Logger.info("AdNative.bind() is called.");
        if (nativeAd == null || contentView == null) {
            Logger.warn("AdNative.bind(), View or NativeAd is null");
            return;
        }

        // impression
        nativeAd.impression(contentView.getContext());

        // click event handler
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click reads the context of the view that was tapped, which may be a child
                // view rather than contentView.
                nativeAd.click(v.getContext());
            }
        };
        setClickListenerRecursively(contentView, listener);
    }

    /**
     * Clears every click listener in the tree, including any the app set itself. The nativeAd
     * argument is not used.
     */
    public static void unbind(View contentView, NativeAd nativeAd) {
        setClickListenerRecursively(contentView, null);
    }


    /**
     * Visits the view, then each child depth-first. Every ViewGroup level, as well as its leaves,
     * gets the listener.
     */
    private static void setClickListenerRecursively(View view, View.OnClickListener listener) {
        view.setOnClickListener(listener);

        if (view instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) view;
            for (int i = 0; i < container.getChildCount(); i++) {
                setClickListenerRecursively(container.getChildAt(i), listener);
            }
        }
    }


    /**
     * Holds AdNative weakly, so messages queued by AdActivity do not keep the instance alive.
     * After the instance is collected, such messages are silently dropped.
     */
    private static class WeakHandler extends Handler {
        private WeakReference<AdNative> reference;

        public WeakHandler(AdNative nativeAd) {
            reference = new WeakReference<AdNative>(nativeAd);
        }

        @Override
        public void handleMessage(Message msg) {
            AdNative nativeAd = reference.get();
            if (nativeAd != null) {
                nativeAd.dispatchMessage(msg);
            }
        }
    }
}
