/*
 * Shows a banner, an interstitial, a floating ad and a native ad, all with the same client id, and
 * sets a flag in the terms agreement before loading them. Each ad gets a listener from printing
 * that prints every callback. The interstitial and floating ads are shown from their onAdLoaded
 * callbacks. The native ad fills a TextView. onCreate loads all four ads and onDestroy destroys
 * them. The fields are package-visible, so ExampleRunner reads the banner and floating ad from
 * them.
 */
package com.skplanet.tad.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.skplanet.tad.AdAgreement;
import com.skplanet.tad.AdFloating;
import com.skplanet.tad.AdFloatingListener;
import com.skplanet.tad.AdInterstitial;
import com.skplanet.tad.AdInterstitialListener;
import com.skplanet.tad.AdListener;
import com.skplanet.tad.AdNative;
import com.skplanet.tad.AdNativeListener;
import com.skplanet.tad.AdView;
import com.skplanet.tad.NativeAd;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * A host app's screen: a banner from code, an interstitial, a floating ad, a native ad and the
 * terms agreement, each with a listener that prints its callbacks.
 */
public class ExampleActivity extends Activity {
    static final String CLIENT_ID = "AX0000001";

    AdView banner;
    AdInterstitial interstitial;
    AdFloating floating;
    AdNative adNative;
    TextView nativeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);

        // Only the banner and the native TextView go into the layout; the interstitial and
        // floating ads are shown through their own showAd calls.
        banner = new AdView(this).setClientId(CLIENT_ID).setSlotNo(2).setAnimationType(AdView.AnimationType.FADE);
        banner.setListener(printing(AdListener.class, "banner", null));
        layout.addView(banner);

        interstitial = new AdInterstitial(this).setClientId(CLIENT_ID).setSlotNo(3)
                .setListener(printing(AdInterstitialListener.class, "interstitial", () -> {
                    try {
                        interstitial.showAd();
                    } catch (Exception e) {
                        print("interstitial: " + e.getMessage());
                    }
                }));

        floating = new AdFloating(this).setClientId(CLIENT_ID).setSlotNo(103).setParentWindow(getWindow())
                .setDailyFrequency(3)
                .setListener(printing(AdFloatingListener.class, "floating", () -> floating.showAd(20, 40)));

        nativeView = new TextView(this);
        layout.addView(nativeView);
        adNative = new AdNative(this).setClientId(CLIENT_ID);
        // This listener is written by hand because onAdLoaded carries a NativeAd, which is needed
        // to fill the view.
        adNative.setListener((AdNativeListener) Proxy.newProxyInstance(getClassLoader(), new Class<?>[] {AdNativeListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onAdLoaded")) {
                        NativeAd ad = (NativeAd) args[0];
                        print("native: onAdLoaded " + ad.getClass().getSimpleName() + " \"" + ad.headline + "\"");
                        nativeView.setText(ad.headline + "\n" + ad.body + "\n[" + ad.callToAction + "]");
                        // the impression is sent now; a tap on the view is the click
                        AdNative.bind(nativeView, ad);
                        return null;
                    }
                    // Every other call, including Object methods, goes to a new printing proxy
                    // built for that call.
                    return method.invoke(printing(AdNativeListener.class, "native", null), args);
                }));

        AdAgreement agreement = new AdAgreement(this);
        // Reading first keeps any flags already stored, so addFlags adds to them rather than
        // replacing them.
        agreement.read();
        agreement.addFlags(AdAgreement.FLAG_RECEIVE_INFO_AD);
        agreement.write();
        print("agreement: flags " + agreement.getFlags() + ", receives info ads: "
                + agreement.hasFlags(AdAgreement.FLAG_RECEIVE_INFO_AD));

        // One try covers all four loads, so if an earlier loadAd throws, the later ads are not
        // loaded.
        try {
            banner.loadAd();
            interstitial.loadAd();
            floating.loadAd();
            adNative.loadAd();
        } catch (Exception e) {
            print("load refused: " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        banner.destroyAd();
        interstitial.destroyAd();
        floating.destroyAd();
        adNative.destroyAd();
        super.onDestroy();
    }

    static void print(String line) {
        System.out.println(line);
    }

    /** A listener of the given type that prints each callback, and runs onLoaded after onAdLoaded. */
    static <T> T printing(Class<T> type, String name, Runnable onLoaded) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // equals, hashCode and toString are answered by the name string, so the proxy prints
            // as its name and equals only that string.
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(name, args);
            }
            // args is null for a method without parameters, which gives "banner: onAdLoaded"; with
            // parameters it gives, for example, "banner: onAdFailed [code]".
            print(name + ": " + method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
            if (method.getName().equals("onAdLoaded") && onLoaded != null) {
                onLoaded.run();
            }
            // Every callback of the listener types passed here returns void, so null is the right
            // return value.
            return null;
        }));
    }
}
