/*
 * Bridges an ad WebView's JavaScript calls to native work on its MraidView and answers its queries
 * with JSON text. The constructor reads the display density once, and the position and size
 * queries divide pixel values by it to report density-independent units. init injects one
 * change-event script holding the initial supports, expand, orientation and resize properties and
 * the current state. The bridge methods either forward to MraidView (open, video, expand, resize,
 * close, calendar), some only in certain states, or build JSON strings. The custom-close flag set
 * by useCustomClose feeds the expand properties, and the default position set by
 * initDefaultPosition feeds getDefaultPosition.
 */
package com.skplanet.tad.mraid.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.widget.FrameLayout;

import com.skplanet.tad.common.Logger;
import com.skplanet.tad.mraid.view.MraidView;

import org.json.JSONObject;

public class MraidUtilityController extends MraidController {
    /**
     * Pixels per density-independent unit, fixed at construction; getCurrentPosition and
     * getMaxSize divide by it, while getScreenSize reads its own fresh density.
     */
    private final float mDensity;
    /**
     * Set from JavaScript by useCustomClose and read only by getExpandPropertiesJson, so only a
     * value set before init reaches the initial expand properties.
     */
    private boolean mIsUseCustomClose = false;
    private final WindowManager mWindowManager;

    /**
     * Null until the first initDefaultPosition call; while null, getDefaultPosition answers with
     * the live current position.
     */
    private MraidController.Dimensions mDefaultPosition;


    public MraidUtilityController(MraidView mraidView, Context context) {
        super(mraidView, context);

        DisplayMetrics metrics = new DisplayMetrics();

        // The context must provide the window service; the metrics read here come from the default
        // display at construction time.
        mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        mDensity = metrics.density;
    }

    @Override
    public void stopAllListeners() {
    }


    public void init(float version) {
        // Each helper's text is pasted in as a JavaScript object literal, so every helper must
        // return a valid literal; onReady is the last key of the object.
        String event = "window.mraidview.fireChangeEvent({" +
            " 'onInitialSupports' : " + getSupportsJson() + "," +
            " 'onInitialExpandProperties' : " + getExpandPropertiesJson() + "," +
            " 'onInitialOrientationProperties' : " + getOrientationPropertiesJson() + "," +
            " 'onInitialResizeProperties' : " + initialResizeProperties() + "," +
            " 'onInitialState' : '" + getStateName() + "'," +
            " 'onReady' : null" +
            " })";

        mMraidView.injectJavaScript(event);

    }


    /**
     * Only the first call takes effect; later calls are ignored even with other values. The
     * numbers are stored and later returned exactly as passed, with no division by density.
     */
    public void initDefaultPosition(int x, int y, int w, int h) {
        if(mDefaultPosition == null) {
            mDefaultPosition = new MraidController.Dimensions();
            mDefaultPosition.x = x;
            mDefaultPosition.y = y;
            mDefaultPosition.width = w;
            mDefaultPosition.height = h;

            Logger.logDebug("Default Position is initialized.");
            Logger.logDebug("x : " + mDefaultPosition.x);
            Logger.logDebug("y : " + mDefaultPosition.y);
            Logger.logDebug("w : " + mDefaultPosition.width);
            Logger.logDebug("h : " + mDefaultPosition.height);
        }
    }


    private String getSupportsJson() {
        // Concatenating a boolean yields the bare literal true, so each support flag arrives as a
        // JavaScript boolean.
        return "{ 'sms' : " + true + "," + " 'tel' : " + true + "," + " 'calendar' : " + true + "," + " 'storePicture' : " + true + "," + " 'inlinevideo' : " + true + " }";
    }


    private String getExpandPropertiesJson() {
        // Width and height are always reported as 0; useCustomClose reflects the flag at the
        // moment this string is built.
        return "{ \"width\" : " + 0 +
               ", \"height\" : " + 0 +
               ", \"useCustomClose\" : " + mIsUseCustomClose +
               ", \"isModal\" : " + true +
               " }";
    }


    public String initialResizeProperties() {
        return "{ \"width\" : " + 0 +
               ", \"height\" : " + 0 +
               ", \"customClosePosition\" : \"top-right\"" +
               ", \"offsetX\" : " + 0 +
               ", \"offsetY\" : " + 0 +
               ", \"allowOffscreen\" : " + true +
               " }";
    }


    private String getOrientationPropertiesJson() {
        return "{" + " \"allowOrientationChange\" : " + true + ", \"forceOrientation\" : \"none\" }";
    }

    private String getStateName() {
        // Any state other than EXPANDED, including RESIZED, is reported as "default".
        return mMraidView.getState() == MraidView.MraidState.EXPANDED ? "expanded" : "default";
    }

    @JavascriptInterface
    public void open(final String url) {
        Logger.logMraidApi("open", "url : " + url);
        if(mMraidView != null) {
            mMraidView.openUrl(url);
        }
    }


    /**
     * Plays the video at the given url with fixed playback options.
     *
     * @param url the video url
     */
    @JavascriptInterface
    public void playVideo(final String url) {
        Logger.logMraidApi("playVideo", "url : " + url);

        boolean isAutoPlay = true;
        boolean isControlable = true;
        boolean isLoop = false;
        boolean isMute = true;
        String startStyle = "fullscreen";
        String stopStyle = "normal";

        // URLUtil.isValidUrl rejects null and strings without a recognised scheme; such urls raise
        // an error event instead of playback.
        if(!URLUtil.isValidUrl(url)) {
            if(mMraidView != null) {
                mMraidView.fireErrorEvent("Invalid url", "playVideo");
            }
        } else {
            if(mMraidView != null) {
                mMraidView.playVideo(url, isAutoPlay, isControlable, isMute, isLoop, startStyle, stopStyle);
            }
        }
    }


    @JavascriptInterface
    public void expand(final String url, final String expandPropJson, final String orientationPropJson) {
        Logger.logMraidApi("expand", "url : " + url + ", expandProperties : " + expandPropJson + ", orientationProperties : " + orientationPropJson);

        // Expansion only starts from DEFAULT or RESIZED; in any other state the call is ignored. A
        // null or malformed JSON string throws inside the try, is logged, and leaves the view
        // unexpanded.
        if(mMraidView.getState() == MraidView.MraidState.DEFAULT || mMraidView.getState() == MraidView.MraidState.RESIZED) {
            try {
                ExpandProperties         expandProperties      = (ExpandProperties)getFromJSON(new JSONObject(expandPropJson), ExpandProperties.class);
                OrientationProperties orientationProperties = (OrientationProperties)getFromJSON(new JSONObject(orientationPropJson), OrientationProperties.class);
                mMraidView.expand(url, expandProperties, orientationProperties);
            } catch(Exception e) {
                Logger.logException("MraidUtilityController.expand()", e);
            }
        }
    }


    @JavascriptInterface
    public void resize(final String resizePropJson) {
        Logger.logMraidApi("resize", "properties : " + resizePropJson);

        // Unlike expand there is no state check here; parse failures are caught and logged, and
        // the view is left as it was.
        try {
            ResizeProperties resizeProperties = (ResizeProperties)getFromJSON(new JSONObject(resizePropJson), ResizeProperties.class);
            mMraidView.resize(resizeProperties);
        } catch(Exception e) {
            Logger.logException("MraidUtilityController.resize()", e);
        }
    }


    @JavascriptInterface
    public void close() {
        Logger.logMraidApi("close", "");
        if(mMraidView != null) {
            mMraidView.close();
        }
    }


    @JavascriptInterface
    public boolean isViewable() {
        boolean isViewable = false;
        if(mMraidView != null) {
            // View.isShown is true only when the view and all its ancestors are visible and it is
            // attached to a window.
            isViewable = mMraidView.isShown();
        }

        Logger.logMraidApi("isViewable", "ret : " + isViewable);
        return isViewable;
    }


    @JavascriptInterface
    public String getPlacementType() {
        String ret = "inline";
        // The empty branch keeps "inline" when the view is null or not an interstitial; only an
        // interstitial view yields "interstitial".
        if(mMraidView == null || mMraidView.getMraidViewType() != MraidView.MraidPlacement.INTERSTITIAL) {
        } else {
            ret = "interstitial";
        }
        Logger.logMraidApi("getPlacementType", "ret : " + ret);
        return ret;
    }


    @JavascriptInterface
    public String getCurrentPosition() {
        int[] loc = new int[2];
        // This fallback has no width or height keys, unlike the full answer built below.
        String retJson = "{ \"x\" : 0, \"y\" : 0 }";

        if(mMraidView == null) {
            Logger.logDebug("MraidUtilityController.getCurrentPosition(), mMraidView is null");
            return retJson;
        }

        // Fills loc with the view's pixel offset from the window's top-left corner.
        mMraidView.getLocationInWindow(loc);

        FrameLayout contentView = (FrameLayout)mMraidView.getRootView().findViewById(android.R.id.content);
        if(contentView == null) {
            Logger.logDebug("MraidUtilityController.getCurrentPosition(), contentView is null");
            return retJson;
        }

        int contentViewLeft = contentView.getLeft();
        int contentViewTop  = contentView.getTop();

        // Making the offset relative to the content area drops the status bar and any title area:
        // y 300 with content top 75 at density 1.5 gives (300 - 75) / 1.5 = 150.
        loc[0] -= contentViewLeft;
        loc[1] -= contentViewTop;

        // The int cast truncates toward zero, so fractional dp values are dropped.
        loc[0] = (int)(loc[0] / mDensity);
        loc[1] = (int)(loc[1] / mDensity);

        int width = (int)(mMraidView.getWidth()/mDensity);
        int height = (int)(mMraidView.getHeight()/mDensity);

        retJson = "{ \"x\" : " + loc[0] + ", \"y\" : " + loc[1] + ", \"width\" : " + width + ", \"height\" : " + height + "}";

        Logger.logMraidApi("getCurrentPosition", retJson);

        return retJson;
    }


    @JavascriptInterface
    public String getDefaultPosition() {
        String retJson = null;

        if(mDefaultPosition != null) {
            // Returns the stored numbers unchanged, so repeated calls answer the same even after
            // the view moves.
            retJson = "{ \"x\" : " + mDefaultPosition.x + ", " + "\"y\" : " + mDefaultPosition.y + ", " + "\"width\" : " + mDefaultPosition.width + ", " + "\"height\" : " + mDefaultPosition.height + "}";
        } else {
            // With no stored default, this answer follows the view's current place and size.
            retJson = getCurrentPosition();
        }

        Logger.logMraidApi("getDefaultPosition", retJson);

        return retJson;
    }


    @JavascriptInterface
    public String getScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        // Metrics are read anew on each call, so this reflects the current display rather than the
        // construction-time density.
        mWindowManager.getDefaultDisplay().getMetrics(dm);

        int top = 0;
        FrameLayout contentView = (FrameLayout)mMraidView.getRootView().findViewById(android.R.id.content);
        if(contentView != null) {
            top = contentView.getTop();
        }

        float width = dm.widthPixels / dm.density;
        // Height leaves out the space above the content area: heightPixels 1920, top 75, density 3
        // gives (1920 - 75) / 3 = 615.
        float height = (dm.heightPixels - top) / dm.density;
        Logger.logMraidApi("getScreenSize", "ret { width : " + (int)width + ", height : " + (int)height + "}");
        return "{ \"width\" : " + (int)width + ", \"height\" : " + (int)height + "}";
    }


    @JavascriptInterface
    public String getMaxSize() {
        String retJson = "{ \"width\" : 0, \"height\" : 0 }";
        try {
            Rect r = new Rect();
            // A context that is not an Activity throws ClassCastException; it and any other
            // failure are caught, and the zero-size JSON is returned.
            Window window = ((Activity)mMraidView.getContext()).getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(r);
            View v = window.findViewById(Window.ID_ANDROID_CONTENT);
            int contentViewTop = v.getTop();

            // Height runs from the content view's top to the bottom of the visible frame: r.bottom
            // 1800, content top 72, density 2 gives 864.
            int windowHeight = r.bottom - contentViewTop;
            int windowWidth = r.right - r.left;

            int w = (int)(windowWidth / mDensity);
            int h = (int)(windowHeight / mDensity);

            retJson = "{ \"width\" : " + w + ", " + "\"height\" : " + h +"}";

        } catch(Exception e) {
            Logger.logException("MraidUtilityController.getMaxSize()", e);
        }

        Logger.logMraidApi("getMaxSize", "ret : " + retJson);
        return retJson;
    }


    @JavascriptInterface
    public void setOrientationProperties(final String orientationJson) {
        Logger.logMraidApi("setOrientationProperties", "properties : " + orientationJson);

        try {
            // Orientation changes apply only when expanded or interstitial; elsewhere the JSON is
            // not even parsed and the call does nothing.
            if(mMraidView.getState() == MraidView.MraidState.EXPANDED || mMraidView.getMraidViewType() == MraidView.MraidPlacement.INTERSTITIAL) {
                OrientationProperties oProperties = (OrientationProperties)getFromJSON(new JSONObject(orientationJson), OrientationProperties.class);
                mMraidView.setOrientation(oProperties);
            }
        } catch(Exception e) {
            Logger.logException("MraidUtilityController.setOrientationProperties()", e);
        }
    }


    @JavascriptInterface
    public void useCustomClose(final boolean isCustomClose) {
        Logger.logMraidApi("useCustomClose", "flag : " + isCustomClose);
        // Only the stored flag changes; no script is injected, so the page sees it only through
        // later expand-properties text.
        mIsUseCustomClose = isCustomClose;
    }


    @JavascriptInterface
    public void createCalendarEvent(final String description, final String location, final String summary, final String start, final String end) {
        Logger.logMraidApi("createCalendarEvent", "description : " + description + ", location : " + location + ", summary : " + summary + ", start : " + start + ", end : " + end);
        // The raw strings go to the view without parsing or a null check on mMraidView, so a null
        // view throws here.
        mMraidView.createCalendarEvent(description, location, summary, start, end);
    }


    @JavascriptInterface
    public void storePicture(final String url) {
        Logger.logMraidApi("storePicture()", "url : " + url);
    };


    @JavascriptInterface
    public void showAlert(final String msg) {
        Logger.logMraidApi("showAlert", msg);
    }
}
