/*
 * Holds an ad image's drawable and URI as given to the constructor and returns them unchanged;
 * neither is checked for null.
 */
package com.skplanet.tad.impl;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.skplanet.tad.NativeAd;

public class ImageAsset extends NativeAd.Image {
    private final Drawable drawable;
    private final Uri uri;

    public ImageAsset(Drawable drawable, Uri uri) {
        this.drawable = drawable;
        this.uri = uri;
    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    public Uri getUri() {
        return uri;
    }
}
