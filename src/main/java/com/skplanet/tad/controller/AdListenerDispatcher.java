/*
 * Routes ad lifecycle events to whatever listener the caller holds, taking it as a plain Object
 * and testing it against four listener interfaces in a fixed order: AdListener,
 * AdInterstitialListener, AdFloatingListener, then AdNativeListener. Each static method logs and
 * then invokes the matching callback on the first interface the object implements, so an object
 * implementing several of them gets exactly one call. An object matching none of the tested types,
 * null included, is ignored without error. Some events are offered only to a subset of the types:
 * clicks skip interstitial listeners, resize and expand events reach only banner and floating
 * listeners, and close reaches only floating listeners. No state is kept between calls.
 */
package com.skplanet.tad.controller;

import com.skplanet.tad.AdFloatingListener;
import com.skplanet.tad.AdInterstitialListener;
import com.skplanet.tad.AdListener;
import com.skplanet.tad.AdNativeListener;
import com.skplanet.tad.AdRequest;
import com.skplanet.tad.NativeAd;
import com.skplanet.tad.common.Logger;

public class AdListenerDispatcher {

    // onAdFailed
    public static void notifyAdFailed(Object obj, AdRequest.ErrorCode errCode) {
        // Because of the else-if chain, an object implementing both AdListener and
        // AdFloatingListener receives onAdFailed only through AdListener; errCode is passed on
        // unchanged, even when null.
        if (obj instanceof AdListener) {
            Logger.log("AdListener.notifyOnAdFailed() will be called.");
            ((AdListener) obj).onAdFailed(errCode);

        } else if (obj instanceof AdInterstitialListener) {
            Logger.log("AdInterstitialListener.notifyOnAdFailed() will be called.");
            ((AdInterstitialListener) obj).onAdFailed(errCode);

        } else if (obj instanceof AdFloatingListener) {
            Logger.log("AdFloatingListener.notifyOnAdFailed() will be called.");
            ((AdFloatingListener) obj).onAdFailed(errCode);

        } else if (obj instanceof AdNativeListener) {
            Logger.log("AdNativeListener.notifyOnAdFailed() will be called.");
            ((AdNativeListener) obj).onAdFailed(errCode);

        }
    }

    // onAdWillLoad
    public static void notifyAdWillLoad(Object obj) {
        // Uses the same first-match order as notifyAdFailed, with no argument to forward.
        if (obj instanceof AdListener) {
            Logger.log("AdListener.onAdWillLoad() will be called.");
            ((AdListener) obj).onAdWillLoad();

        } else if (obj instanceof AdInterstitialListener) {
            Logger.log("AdInterstitialListener.onAdWillLoad() will be called.");
            ((AdInterstitialListener) obj).onAdWillLoad();

        } else if (obj instanceof AdFloatingListener) {
            Logger.log("AdFloatingListener.onAdWillLoad() will be called.");
            ((AdFloatingListener) obj).onAdWillLoad();

        } else if (obj instanceof AdNativeListener) {
            Logger.log("AdNativeListener.onAdWillLoad() will be called.");
            ((AdNativeListener) obj).onAdWillLoad();

        }
    }

    // onAdLoaded
    public static void notifyAdLoaded(Object obj, Object adObj) {
        // adObj is used only for native listeners, which receive it cast to NativeAd; the other
        // three types ignore it. A null adObj is forwarded as null, while a non-NativeAd object
        // reaching a native listener throws ClassCastException.
        if (obj instanceof AdListener) {
            Logger.log("AdListener.onAdLoaded() will be called.");
            ((AdListener) obj).onAdLoaded();
        } else if (obj instanceof AdInterstitialListener) {
            Logger.log("AdInterstitialListener.onAdLoaded() will be called.");
            ((AdInterstitialListener) obj).onAdLoaded();
        } else if (obj instanceof AdFloatingListener) {
            Logger.log("AdFloatingListener.onAdLoaded() will be called.");
            ((AdFloatingListener) obj).onAdLoaded();
        } else if (obj instanceof AdNativeListener) {
            Logger.log("AdNativeListener.onAdLoaded() will be called.");
            ((AdNativeListener) obj).onAdLoaded((NativeAd)adObj);
        }
    }

    // onAdClicked
    public static void notifyAdClicked(Object obj) {
        // AdInterstitialListener is not tested here, so an object implementing only that interface
        // receives no click event.
        if (obj instanceof AdListener) {
            Logger.log("AdListener.onAdClicked() will be called.");
            ((AdListener) obj).onAdClicked();

        } else if (obj instanceof AdFloatingListener) {
            Logger.log("AdFloatingListener.onAdClicked() will be called.");
            ((AdFloatingListener) obj).onAdClicked();

        } else if (obj instanceof AdNativeListener) {
            Logger.log("AdNativeListener.onAdClicked() will be called.");
            ((AdNativeListener) obj).onAdClicked();

        }
    }

    // onAdResized
    public static void notifyAdResized(Object obj) {
        // Resize events reach only AdListener and AdFloatingListener; interstitial and native
        // listeners are skipped.
        if (obj instanceof AdListener) {
            Logger.log("AdListener.onAdResized() will be called.");
            ((AdListener) obj).onAdResized();
        } else if (obj instanceof AdFloatingListener) {
            Logger.log("AdFloatingListener.onAdResized() will be called.");
            ((AdFloatingListener) obj).onAdResized();
        }
    }

    // onAdExpanded
    public static void notifyAdExpanded(Object obj) {
        // Uses the same two-type dispatch as notifyAdResized.
        if (obj instanceof AdListener) {
            Logger.log("AdListener.onAdExpanded() will be called.");
            ((AdListener) obj).onAdExpanded();
        } else if (obj instanceof AdFloatingListener) {
            Logger.log("AdFloatingListener.onAdExpanded() will be called.");
            ((AdFloatingListener) obj).onAdExpanded();
        }
    }

    // onAdResizeClosed
    public static void notifyAdResizeClosed(Object obj) {
        // Again only AdListener and AdFloatingListener are tested, in that order.
        if (obj instanceof AdListener) {
            Logger.log("AdListener.onAdResizeClosed() will be called.");
            ((AdListener) obj).onAdResizeClosed();
        } else if (obj instanceof AdFloatingListener) {
            Logger.log("AdFloatingListener.onAdResizeClosed() will be called.");
            ((AdFloatingListener) obj).onAdResizeClosed();
        }
    }

    // onAdExpandClosed
    public static void notifyAdExpandClosed(Object obj) {
        // Mirrors notifyAdResizeClosed for the expanded state, with the same two listener types.
        if (obj instanceof AdListener) {
            Logger.log("AdListener.onAdExpandClosed() will be called.");
            ((AdListener) obj).onAdExpandClosed();
        } else if (obj instanceof AdFloatingListener) {
            Logger.log("AdFloatingListener.onAdExpandClosed() will be called.");
            ((AdFloatingListener) obj).onAdExpandClosed();
        }
    }

    // onAdClosed
    public static void notifyAdClosed(Object obj, boolean byClose) {
        // Only floating listeners receive a close event. The flag is passed through unchanged to
        // tell the listener whether the ad closed itself through its close action.
        if (obj instanceof AdFloatingListener) {
            Logger.log("AdFloatingListener.onAdClosed() will be called.");
            ((AdFloatingListener) obj).onAdClosed(byClose);
        }
    }

    // onAdPresentScreen
    public static void notifyAdPresentScreen(Object obj) {
        // Presenting a screen is reported to all four listener types, in the same precedence order
        // as notifyAdFailed.
        if (obj instanceof AdListener) {
            Logger.log("AdListener.onAdPresentScreen() will be called.");
            ((AdListener) obj).onAdPresentScreen();

        } else if (obj instanceof AdInterstitialListener) {
            Logger.log("AdInterstitialListener.onAdPresentScreen() will be called.");
            ((AdInterstitialListener) obj).onAdPresentScreen();

        } else if (obj instanceof AdFloatingListener) {
            Logger.log("AdFloatingListener.onAdPresentScreen() will be called.");
            ((AdFloatingListener) obj).onAdPresentScreen();

        } else if (obj instanceof AdNativeListener) {
            Logger.log("AdNativeListener.onAdPresentScreen() will be called.");
            ((AdNativeListener) obj).onAdPresentScreen();

        }
    }

    // onAdDismissScreen
    public static void notifyAdDismissScreen(Object obj) {
        // Dismissal uses the same four-type, first-match dispatch as notifyAdPresentScreen.
        if (obj instanceof AdListener) {
            Logger.log("AdListener.onAdDismissScreen() will be called.");
            ((AdListener) obj).onAdDismissScreen();

        } else if (obj instanceof AdInterstitialListener) {
            Logger.log("AdInterstitialListener.onAdDismissScreen() will be called.");
            ((AdInterstitialListener) obj).onAdDismissScreen();

        } else if (obj instanceof AdFloatingListener) {
            Logger.log("AdFloatingListener.onAdDismissScreen() will be called.");
            ((AdFloatingListener) obj).onAdDismissScreen();

        } else if (obj instanceof AdNativeListener) {
            Logger.log("AdNativeListener.onAdDismissScreen() will be called.");
            ((AdNativeListener) obj).onAdDismissScreen();

        }
    }

    // onAdLeaveApplication
    public static void notifyAdLeaveApplication(Object obj) {
        // Leaving the application is reported to all four types; an object matching none gets
        // nothing.
        if (obj instanceof AdListener) {
            Logger.log("AdListener.onAdLeaveApplication() will be called.");
            ((AdListener) obj).onAdLeaveApplication();

        } else if (obj instanceof AdInterstitialListener) {
            Logger.log("AdInterstitialListener.onAdLeaveApplication() will be called.");
            ((AdInterstitialListener) obj).onAdLeaveApplication();

        } else if (obj instanceof AdFloatingListener) {
            Logger.log("AdFloatingListener.onAdLeaveApplication() will be called.");
            ((AdFloatingListener) obj).onAdLeaveApplication();

        } else if (obj instanceof AdNativeListener) {
            Logger.log("AdNativeListener.onAdLeaveApplication() will be called.");
            ((AdNativeListener) obj).onAdLeaveApplication();

        }
    }

}
