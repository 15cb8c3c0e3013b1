package com.skplanet.tad.impl;

import com.skplanet.tad.AdNative;
import com.skplanet.tad.NativeAd;
import com.skplanet.tad.controller.AdEventListener;

/**
 * App install ad: the common fields with the app's icon, store, price and star rating.
 */
public class AppInstallAd extends NativeAd {
    public NativeAd.Image icon;
    public CharSequence store;
    public CharSequence price;
    public Double starRating;

    /**
     * The AdNative argument is not kept. Only the listener is passed on to NativeAd.
     */
    public AppInstallAd(AdNative adNative, AdEventListener listener) {
        super(listener);
    }
}
