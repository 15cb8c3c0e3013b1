package com.skplanet.tad;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.skplanet.tad.controller.AdEventListener;

import java.util.List;

/**
 * A loaded native ad: one of impl.ContentAd, AppInstallAd or ProductAd, filled by AdNative.
 * AdNative.bind counts its impression and routes clicks on the bound view to click().
 */
public abstract class NativeAd {
    public CharSequence headline;
    public List<Image> images;
    public CharSequence body;
    public String clickThroughUrl;
    public CharSequence callToAction;
    public String clickEventUrl;
    public String impressionEventUrl;
    /**
     * Preferred browsers for the landing page, passed on with the click.
     */
    public String[] preferredBrowsers;

    /**
     * Set once at construction. impression() and click() both call it, so a null listener makes
     * them throw NullPointerException.
     */
    private final AdEventListener listener;

    protected NativeAd(AdEventListener listener) {
        this.listener = listener;
    }

    /**
     * Sends the impression event URL through the listener AdNative gave this ad.
     */
    public void impression(Context context) {
        // The context argument is not used. A null impressionEventUrl is passed on unchanged.
        listener.onImpression(impressionEventUrl);
    }

    /**
     * Sends the click event URL and opens the landing page through the listener AdNative gave
     * this ad.
     */
    public void click(Context context) {
        listener.onClick(clickEventUrl, clickThroughUrl, preferredBrowsers);
    }

    /**
     * An image of the ad: its drawable (null when AdNative returns URLs only) and its URL.
     */
    public static abstract class Image {
        public abstract Drawable getDrawable();

        public abstract Uri getUri();
    }
}
