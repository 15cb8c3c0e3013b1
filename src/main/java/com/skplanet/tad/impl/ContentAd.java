package com.skplanet.tad.impl;

import com.skplanet.tad.AdNative;
import com.skplanet.tad.NativeAd;
import com.skplanet.tad.controller.AdEventListener;

/**
 * Content ad: the common fields with the advertiser's logo and name.
 */
public class ContentAd extends NativeAd {
    public NativeAd.Image logo;
    public CharSequence advertiser;

    /**
     * The AdNative argument is not stored. Only the listener reaches NativeAd.
     */
    public ContentAd(AdNative adNative, AdEventListener listener) {
        super(listener);
    }
}
