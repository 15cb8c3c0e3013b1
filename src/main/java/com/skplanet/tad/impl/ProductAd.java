package com.skplanet.tad.impl;

import com.skplanet.tad.AdNative;
import com.skplanet.tad.NativeAd;
import com.skplanet.tad.controller.AdEventListener;

/**
 * Product ad: the common fields with the logo, store, price and sale price.
 */
public class ProductAd extends NativeAd {
    public NativeAd.Image logo;
    public CharSequence store;
    public CharSequence price;
    public CharSequence salePrice;

    /**
     * The AdNative argument is not kept. Only the listener is passed on to NativeAd.
     */
    public ProductAd(AdNative adNative, AdEventListener listener) {
        super(listener);
    }
}
