/*
 * Delivers ad lifecycle events to whichever listener interface the caller's object implements, so
 * controller code can hold any listener as a plain Object. Each static method tests the object
 * against the listener types in the same order (AdListener, AdInterstitialListener,
 * AdFloatingListener, AdNativeListener), leaving out types that the event does not apply to. On
 * the first match it logs through DebugLog and invokes that one callback. The class holds no
 * state, so the order of events is set entirely by the callers.
 */
package com.skplanet.tad.controller;

import com.skplanet.tad.AdFloatingListener;
import com.skplanet.tad.AdInterstitialListener;
import com.skplanet.tad.AdListener;
import com.skplanet.tad.AdNativeListener;
import com.skplanet.tad.AdRequest;
import com.skplanet.tad.NativeAd;
import com.skplanet.tad.common.DebugLog;

/**
 * class to notify ad listeners of callback events
 */
public class AdListenerNotifier {
    /**
     * Forwards the error code unchanged to whichever of the four listener types matches first. A
     * null listener fails every instanceof test, so nothing is logged or called, and the same
     * holds for an object implementing none of these interfaces.
     */
    public static void notifyAdFailed(Object listener, AdRequest.ErrorCode errorCode) {
        // The else-if chain means an object implementing several listener interfaces hears only
        // through the first one in this order. For example, an object that is both an AdListener
        // and an AdNativeListener gets only AdListener.onAdFailed.
        if (listener instanceof AdListener) {
            DebugLog.logInfo("AdListener.notifyOnAdFailed() will be called.");
            ((AdListener) listener).onAdFailed(errorCode);
        } else if (listener instanceof AdInterstitialListener) {
            DebugLog.logInfo("AdInterstitialListener.notifyOnAdFailed() will be called.");
            ((AdInterstitialListener) listener).onAdFailed(errorCode);
        } else if (listener instanceof AdFloatingListener) {
            DebugLog.logInfo("AdFloatingListener.notifyOnAdFailed() will be called.");
            ((AdFloatingListener) listener).onAdFailed(errorCode);
        } else if (listener instanceof AdNativeListener) {
            DebugLog.logInfo("AdNativeListener.notifyOnAdFailed() will be called.");
            ((AdNativeListener) listener).onAdFailed(errorCode);
        }
    }

    /**
     * Takes no payload and goes out to all four listener types. The log line is written before the
     * callback, so it still appears in the log if the callback throws.
     */
    public static void notifyAdWillLoad(Object listener) {

        if (listener instanceof AdListener) {
            DebugLog.logInfo("AdListener.onAdWillLoad() will be called.");
            ((AdListener) listener).onAdWillLoad();
        }else if (listener instanceof AdInterstitialListener) {
            DebugLog.logInfo("AdInterstitialListener.onAdWillLoad() will be called.");
            ((AdInterstitialListener) listener).onAdWillLoad();
        } else if (listener instanceof AdFloatingListener) {
            DebugLog.logInfo("AdFloatingListener.onAdWillLoad() will be called.");
            ((AdFloatingListener) listener).onAdWillLoad();
        } else if (listener instanceof AdNativeListener) {
            DebugLog.logInfo("AdNativeListener.onAdWillLoad() will be called.");
            ((AdNativeListener) listener).onAdWillLoad();
        }
    }

    /**
     * The nativeAd argument reaches only AdNativeListener; the other three types get the
     * no-argument onAdLoaded, and the value is ignored.
     */
    public static void notifyAdLoaded(Object listener, Object nativeAd) {
        if (listener instanceof AdListener) {
            DebugLog.logInfo("AdListener.onAdLoaded() will be called.");
            ((AdListener) listener).onAdLoaded();
        } else if (listener instanceof AdInterstitialListener) {
            DebugLog.logInfo("AdInterstitialListener.onAdLoaded() will be called.");
            ((AdInterstitialListener) listener).onAdLoaded();
        } else if (listener instanceof AdFloatingListener) {
            DebugLog.logInfo("AdFloatingListener.onAdLoaded() will be called.");
            ((AdFloatingListener) listener).onAdLoaded();
        } else if (listener instanceof AdNativeListener) {
            // The cast accepts null and passes it through as a null NativeAd. A non-null object of
            // any other class throws ClassCastException before the callback runs.
            DebugLog.logInfo("AdNativeListener.onAdLoaded() will be called.");
            ((AdNativeListener) listener).onAdLoaded((NativeAd) nativeAd);
        }
    }

    /**
     * There is no AdInterstitialListener branch here, so an interstitial-only listener gets no
     * click notification. Only the other three types are checked.
     */
    public static void notifyAdClicked(Object listener) {
        if (listener instanceof AdListener) {
            DebugLog.logInfo("AdListener.onAdClicked() will be called.");
            ((AdListener) listener).onAdClicked();
        } else if (listener instanceof AdFloatingListener) {
            DebugLog.logInfo("AdFloatingListener.onAdClicked() will be called.");
            ((AdFloatingListener) listener).onAdClicked();
        } else if (listener instanceof AdNativeListener) {
            DebugLog.logInfo("AdNativeListener.onAdClicked() will be called.");
            ((AdNativeListener) listener).onAdClicked();
        }
    }

    /**
     * Resize and expand events, here and in the next three methods, are sent only to AdListener
     * and AdFloatingListener. Interstitial and native listeners are silently skipped.
     */
    public static void notifyAdResized(Object listener) {
        if (listener instanceof AdListener) {
            DebugLog.logInfo("AdListener.onAdResized() will be called.");
            ((AdListener) listener).onAdResized();
        } else if (listener instanceof AdFloatingListener) {
            DebugLog.logInfo("AdFloatingListener.onAdResized() will be called.");
            ((AdFloatingListener) listener).onAdResized();
        }
    }

    public static void notifyAdExpanded(Object listener) {
        if (listener instanceof AdListener) {
            DebugLog.logInfo("AdListener.onAdExpanded() will be called.");
            ((AdListener) listener).onAdExpanded();
        } else if (listener instanceof AdFloatingListener) {
            DebugLog.logInfo("AdFloatingListener.onAdExpanded() will be called.");
            ((AdFloatingListener) listener).onAdExpanded();
        }
    }

    /**
     * Pairs with notifyAdResized on the same two listener types. Nothing here checks that a resize
     * was reported first, so any such pairing is up to the callers.
     */
    public static void notifyAdResizeClosed(Object listener) {
        if (listener instanceof AdListener) {
            DebugLog.logInfo("AdListener.onAdResizeClosed() will be called.");
            ((AdListener) listener).onAdResizeClosed();
        } else if (listener instanceof AdFloatingListener) {
            DebugLog.logInfo("AdFloatingListener.onAdResizeClosed() will be called.");
            ((AdFloatingListener) listener).onAdResizeClosed();
        }
    }

    public static void notifyAdExpandClosed(Object listener) {
        if (listener instanceof AdListener) {
            DebugLog.logInfo("AdListener.onAdExpandClosed() will be called.");
            ((AdListener) listener).onAdExpandClosed();
        } else if (listener instanceof AdFloatingListener) {
            DebugLog.logInfo("AdFloatingListener.onAdExpandClosed() will be called.");
            ((AdFloatingListener) listener).onAdExpandClosed();
        }
    }

    /**
     * Only AdFloatingListener has a close callback in this class. isCloseByUser is passed through
     * unchanged, so the listener can tell a user's close from one the caller reports with false.
     */
    public static void notifyAdClosed(Object listener, boolean isCloseByUser) {
        if (listener instanceof AdFloatingListener) {
            DebugLog.logInfo("AdFloatingListener.onAdClosed() will be called.");
            ((AdFloatingListener) listener).onAdClosed(isCloseByUser);
        }
    }

    /**
     * Screen-presentation events go to all four listener types, in the same order as the load
     * events.
     */
    public static void notifyAdPresentScreen(Object listener) {
        if (listener instanceof AdListener) {
            DebugLog.logInfo("AdListener.onAdPresentScreen() will be called.");
            ((AdListener) listener).onAdPresentScreen();
        } else if (listener instanceof AdInterstitialListener) {
            DebugLog.logInfo("AdInterstitialListener.onAdPresentScreen() will be called.");
            ((AdInterstitialListener) listener).onAdPresentScreen();
        } else if (listener instanceof AdFloatingListener) {
            DebugLog.logInfo("AdFloatingListener.onAdPresentScreen() will be called.");
            ((AdFloatingListener) listener).onAdPresentScreen();
        } else if (listener instanceof AdNativeListener) {
            DebugLog.logInfo("AdNativeListener.onAdPresentScreen() will be called.");
            ((AdNativeListener) listener).onAdPresentScreen();
        }
    }

    /**
     * Mirrors notifyAdPresentScreen across the same four types. Nothing here tracks whether a
     * present came first, so the pairing depends on the callers.
     */
    public static void notifyAdDismissScreen(Object listener) {
        if (listener instanceof AdListener) {
            DebugLog.logInfo("AdListener.onAdDismissScreen() will be called.");
            ((AdListener) listener).onAdDismissScreen();
        } else if (listener instanceof AdInterstitialListener) {
            DebugLog.logInfo("AdInterstitialListener.onAdDismissScreen() will be called.");
            ((AdInterstitialListener) listener).onAdDismissScreen();
        } else if (listener instanceof AdFloatingListener) {
            DebugLog.logInfo("AdFloatingListener.onAdDismissScreen() will be called.");
            ((AdFloatingListener) listener).onAdDismissScreen();
        } else if (listener instanceof AdNativeListener) {
            DebugLog.logInfo("AdNativeListener.onAdDismissScreen() will be called.");
            ((AdNativeListener) listener).onAdDismissScreen();
        }
    }

    /**
     * Goes to all four listener types in the usual order. Only the first matching type is
     * notified, and a null or unrelated listener produces neither a log line nor a callback.
     */
    public static void notifyAdLeaveApplication(Object listener) {
        if (listener instanceof AdListener) {
            DebugLog.logInfo("AdListener.onAdLeaveApplication() will be called.");
            ((AdListener) listener).onAdLeaveApplication();
        } else if (listener instanceof AdInterstitialListener) {
            DebugLog.logInfo("AdInterstitialListener.onAdLeaveApplication() will be called.");
            ((AdInterstitialListener) listener).onAdLeaveApplication();
        } else if (listener instanceof AdFloatingListener) {
            DebugLog.logInfo("AdFloatingListener.onAdLeaveApplication() will be called.");
            ((AdFloatingListener) listener).onAdLeaveApplication();
        } else if (listener instanceof AdNativeListener) {
            DebugLog.logInfo("AdNativeListener.onAdLeaveApplication() will be called.");
            ((AdNativeListener) listener).onAdLeaveApplication();
        }
    }
}
