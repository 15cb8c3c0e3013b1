package com.skplanet.tad.mraid.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.skplanet.tad.AdActivity;
import com.skplanet.tad.common.DeviceInfo;
import com.skplanet.tad.common.Logger;
import com.skplanet.tad.controller.AdScreenListener;
import com.skplanet.tad.controller.EventParams;
import com.skplanet.tad.controller.GetEventSender;
import com.skplanet.tad.controller.PostEventSender;
import com.skplanet.tad.mraid.controller.MraidController;
import com.skplanet.tad.mraid.controller.MraidUtilityController;
import com.skplanet.tad.mraid.controller.TadController;

import java.util.Locale;

/**
 * The WebView that shows an MRAID creative. It loads the creative (a URL or HTML markup), gives
 * the page MraidUtilityController and TadController as its script interfaces, injects
 * tad_mraid.js and tad.js when the page has loaded, keeps the MRAID state, and reports to its
 * MraidViewListener and AdScreenListener. The page calls in on the WebView's own background
 * thread, so whatever changes the screen runs on the main thread.
 */
public class MraidView extends WebView {

    public enum MraidPlacement {
        INLINE,
        INTERSTITIAL,
        FLOATING,
        /** The view that a two-part expand opens with the URL it was given. */
        EXPANDED
    }

    public enum MraidState {
        DEFAULT,
        EXPANDED,
        RESIZED,
        HIDDEN
    }

    /**
     * Message codes handed to AdActivity. The handler treats any code other than the first two as
     * leaving the application.
     */
    private static final int MSG_PRESENT_SCREEN = 1;
    private static final int MSG_DISMISS_SCREEN = 2;
    private static final int MSG_LEAVE_APPLICATION = 3;

    private final MraidPlacement placement;
    private final EventParams params;
    private final MraidViewListener listener;
    private final AdScreenListener screenListener;
    private final MraidUtilityController utilityController;
    private final TadController tadController;
    private MraidState state = MraidState.DEFAULT;

    /** Called when the page opens a landing, once the page has set it. */
    private String eventUrl;

    /** Where the view stood before expand or resize moved it onto the content root; null while it stands there. */
    private ViewGroup defaultParent;
    private int defaultIndex;
    private ViewGroup.LayoutParams defaultLayoutParams;
    private int defaultX;
    private int defaultY;

    /** The view of a two-part expand, and in that view, the view that opened it. */
    private MraidView expandedView;
    private MraidView opener;

    /** The Activity's orientation before the page set one; null while the page has set none. */
    private Integer savedOrientation;

    /** Runs on the main thread; the messages handed to AdActivity report to the AdScreenListener. */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_PRESENT_SCREEN) {
                screenListener.onPresentScreen();
            } else if (msg.what == MSG_DISMISS_SCREEN) {
                screenListener.onDismissScreen();
            } else {
                screenListener.onLeaveApplication();
            }
            return true;
        }
    });

    public MraidView(Context context, MraidPlacement placement, EventParams params, MraidViewListener listener, AdScreenListener screenListener) {
        super(context);
        this.placement = placement;
        this.params = params;
        this.listener = listener;
        this.screenListener = screenListener;

        utilityController = new MraidUtilityController(this, context);
        tadController = new TadController(this, context);
        // Script must be on for the two interfaces to be used. Their names are the objects that
        // page scripts call.
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(utilityController, "MraidUtilityController");
        addJavascriptInterface(tadController, "TadController");

        // Runs on every page finish, so each navigation injects both scripts again. clearContent
        // swaps this client out, so about:blank does neither.
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                DeviceInfo deviceInfo = DeviceInfo.getInstance(getContext());
                injectJavaScript(deviceInfo.getMraidScript());
                injectJavaScript(deviceInfo.getTadScript());
                // Comes after the two injections, which run at once and in this order, since this
                // callback runs on the main thread.
                utilityController.init(2.0f);
                // the view of a two-part expand is shown already
                if (opener == null) {
                    // A two-part expand's view has opener set before it loads, so only a view
                    // loaded on its own reports onLoaded.
                    MraidView.this.listener.onLoaded(MraidView.this);
                }
            }
        });
    }

    /** Loads the creative: a URL as it is, anything else as HTML markup. */
    @Override
    public void loadUrl(String content) {
        // Anything URLUtil does not take as a URL, null included, is loaded as UTF-8 HTML with a
        // null base URL.
        if (URLUtil.isValidUrl(content)) {
            super.loadUrl(content);
        } else {
            loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        }
    }

    /** The size in dp; a value of 0 or less is a layout constant such as MATCH_PARENT and is kept. */
    public void setAdSize(int width, int height) {
        // Example: 320 x 50 dp at density 2.0 gives 640 x 100 px. MATCH_PARENT (-1) passes through
        // unchanged.
        setLayoutParams(new ViewGroup.LayoutParams(width > 0 ? toPx(width) : width, height > 0 ? toPx(height) : height));
    }

    /** Tells the page that the view is on screen now. */
    public void notifyShown() {
        injectJavaScript("window.mraidview.fireChangeEvent({ 'onViewableChange' : true })");
    }

    /** Stops the page and leaves the view blank, with no more callbacks from it. */
    public void clearContent() {
        // Replaced first so that loading about:blank neither injects the scripts nor reports
        // onLoaded again.
        setWebViewClient(new WebViewClient());
        stopLoading();
        super.loadUrl("about:blank");
    }

    /** Undoes an expand or a resize as close() does, stops the controllers and takes the view off its parent. */
    public void release() {
        // An expand or resize is undone before the controllers stop. Off the main thread, close()
        // posts its work, so it then runs after this method returns.
        if (defaultParent != null || expandedView != null) {
            close();
        }
        utilityController.stopAllListeners();
        tadController.stopAllListeners();
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public MraidState getState() {
        return state;
    }

    public MraidPlacement getMraidViewType() {
        return placement;
    }

    public void injectJavaScript(final String script) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                // Calls WebView's own loadUrl, so the script skips the URL check in this class's
                // override.
                MraidView.super.loadUrl("javascript:" + script);
            }
        });
    }

    public void fireErrorEvent(String message, String action) {
        // message and action go into single-quoted script strings unchanged, so each must be free
        // of quotes and backslashes.
        injectJavaScript("window.mraidview.fireErrorEvent('" + message + "', '" + action + "')");
    }

    /**
     * Fills the screen with this view, or, when a URL is given, with a new view that loads it (a
     * two-part expand).
     */
    public void expand(final String url, MraidController.ExpandProperties expandProperties, final MraidController.OrientationProperties orientationProperties) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams fill = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // A valid URL makes a second view for the expand. Anything else, null included,
                // expands this view onto the content root.
                if (URLUtil.isValidUrl(url)) {
                    expandedView = new MraidView(getContext(), MraidPlacement.EXPANDED, params, listener, screenListener);
                    // opener is set before loadUrl, so the new view's page finish skips onLoaded
                    // and its close() goes through this view.
                    expandedView.opener = MraidView.this;
                    // Set directly, so no state event is sent into the page while it is still
                    // loading.
                    expandedView.state = MraidState.EXPANDED;
                    expandedView.loadUrl(url);
                    root().addView(expandedView, fill);
                } else {
                    moveToRoot(fill);
                }
                setOrientation(orientationProperties);
                // Both forms mark this view EXPANDED, so close() on it undoes either one.
                setState(MraidState.EXPANDED);
                listener.onExpanded(MraidView.this);
            }
        });
    }

    /** Gives the view the size of the properties at their offset from its default position, in dp. */
    public void resize(final MraidController.ResizeProperties properties) {
        onUiThread(new Runnable() {
            @Override
            public void run() {
                // Only DEFAULT and RESIZED may resize. EXPANDED or HIDDEN report an error to the
                // page and change nothing.
                if (state != MraidState.DEFAULT && state != MraidState.RESIZED) {
                    fireErrorEvent("resize is not allowed in the state " + state, "resize");
                    return;
                }
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(toPx(properties.width), toPx(properties.height));
                // Must come before the margins. On the first move it records defaultX and
                // defaultY, which then stay fixed through later resizes.
                moveToRoot(layoutParams);
                // Example: default at (0, 300) px, with offset (10, 20) dp at density 2.0, gives
                // leftMargin 20 and topMargin 340.
                layoutParams.leftMargin = defaultX + toPx(properties.offsetX);
                layoutParams.topMargin = defaultY + toPx(properties.offsetY);
                setState(MraidState.RESIZED);
                listener.onResized(MraidView.this);
            }
        });
    }

    /**
     * From the default state the view is hidden and onClosed is reported after this returns; an
     * expanded or resized view goes back to its default place. The view of a two-part expand
     * closes through the view that opened it.
     */
    public void close() {
        // The expanded view has no saved place of its own. The opener removes it in restore().
        if (opener != null) {
            opener.close();
            return;
        }
        onUiThread(new Runnable() {
            @Override
            public void run() {
                // Orientation is given back before any state change, on every path, including a
                // HIDDEN view.
                if (savedOrientation != null) {
                    ((Activity) getContext()).setRequestedOrientation(savedOrientation);
                    savedOrientation = null;
                }
                if (state == MraidState.DEFAULT) {
                    // From DEFAULT the view stays in its parent, only hidden. onClosed comes in a
                    // later main-thread message, after this run ends.
                    setVisibility(View.GONE);
                    setState(MraidState.HIDDEN);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onClosed(MraidView.this);
                        }
                    });
                } else if (state != MraidState.HIDDEN) {
                    // Kept before setState resets it, to pick the callback. A HIDDEN view changes
                    // nothing here.
                    MraidState closedState = state;
                    restore();
                    setState(MraidState.DEFAULT);
                    if (closedState == MraidState.EXPANDED) {
                        listener.onExpandClosed(MraidView.this);
                    } else {
                        listener.onResizeClosed(MraidView.this);
                    }
                }
            }
        });
    }

    /** Sets the Activity's orientation as the page asks, until the view closes. */
    public void setOrientation(MraidController.OrientationProperties properties) {
        // The context must be an Activity. Any other context throws ClassCastException here.
        Activity activity = (Activity) getContext();
        // Saved only on the first call, so repeated calls still restore the orientation from
        // before the first one.
        if (savedOrientation == null) {
            savedOrientation = activity.getRequestedOrientation();
        }
        if ("portrait".equals(properties.forceOrientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ("landscape".equals(properties.forceOrientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            // With no forced orientation, allowOrientationChange puts back the saved one.
            // Otherwise the orientation is locked.
            activity.setRequestedOrientation(properties.allowOrientationChange ? savedOrientation : ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
    }

    /** Opens a landing page in the browser that the view's preferred browsers pick. */
    public void openUrl(String url) {
        // The tracking request runs on its own thread and does not hold up opening the page.
        if (eventUrl != null) {
            new Thread(new GetEventSender(eventUrl)).start();
        }
        // Set before AdActivity opens, so its present, dismiss and leave reports reach this view's
        // screen listener.
        setScreenMessages();
        AdActivity.openUri(getContext(), url, params.preferredBrowsers);
    }

    public void playVideo(String url, boolean autoPlay, boolean showControl, boolean muted, boolean loop, String startStyle, String stopStyle) {
        MraidController.PlayerProperties properties = new MraidController.PlayerProperties();
        properties.setProperties(autoPlay, showControl, muted, loop, startStyle, stopStyle);
        Bundle extras = new Bundle();
        extras.putInt(AdActivity.LANDING_TYPE, AdActivity.PLAY_VIDEO);
        extras.putString("player_url", url);
        extras.putParcelable("player_properties", properties);
        startAdActivity(extras);
    }

    /** start and end are in milliseconds since the epoch. */
    public void createCalendarEvent(String description, String location, String summary, String start, String end) {
        Bundle extras = new Bundle();
        extras.putInt(AdActivity.LANDING_TYPE, AdActivity.CREATE_CALENDAR);
        extras.putString(AdActivity.LANDING_CALENDAR_DES, description);
        extras.putString(AdActivity.LANDING_CALENDAR_LOC, location);
        extras.putString(AdActivity.LANDING_CALENDAR_SUM, summary);
        extras.putString(AdActivity.LANDING_CALENDAR_STA, start);
        extras.putString(AdActivity.LANDING_CALENDAR_END, end);
        startAdActivity(extras);
    }

    public EventParams getEventParams() {
        return params;
    }

    public void sendEventCode(int eventCode) {
        sendEventCodeWithProducts(eventCode, params.products);
    }

    public void sendEventCodeWithProducts(int eventCode, String products) {
        try {
            // Copied so that changing products leaves the view's own params alone. If the copy
            // fails, the event is only logged and never sent.
            EventParams eventParams = params.copy();
            eventParams.products = products;
            new Thread(new PostEventSender(getContext(), eventCode, eventParams)).start();
        } catch (CloneNotSupportedException e) {
            Logger.error("MraidView.sendEventCodeWithProducts()", e);
        }
    }

    public void redirectEventCode(int eventCode, String url) {
        // The event is started first, then the URL opens.
        sendEventCode(eventCode);
        openUrl(url);
    }

    public void redirectEventCodeWithProducts(int eventCode, String products, String url) {
        sendEventCodeWithProducts(eventCode, products);
        openUrl(url);
    }

    public void setEventUrl(String url) {
        eventUrl = url;
    }

    /** Puts a close button at the top right of the container. */
    public void addCloseButton(ViewGroup container, View.OnClickListener clickListener) {
        TextView button = new TextView(getContext());
        button.setText("X");
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.DKGRAY);
        button.setPadding(toPx(12), toPx(6), toPx(12), toPx(6));
        button.setOnClickListener(clickListener);
        container.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is reported, so one gesture gives one onTouched. The event still goes
        // on to the WebView.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            listener.onTouched(this);
        }
        return super.onTouchEvent(event);
    }

    private void setState(MraidState state) {
        this.state = state;
        // Locale.US keeps the lowercase name the same on every device locale, e.g. RESIZED becomes
        // 'resized'.
        injectJavaScript("window.mraidview.fireChangeEvent({ 'onStateChange' : '" + state.name().toLowerCase(Locale.US) + "' })");
    }

    private ViewGroup root() {
        // The Activity's content frame. Expanded and resized views are placed in it.
        return (ViewGroup) getRootView().findViewById(android.R.id.content);
    }

    /** Moves the view onto the content root, first keeping where it stood, or gives it the new layout there. */
    private void moveToRoot(FrameLayout.LayoutParams layoutParams) {
        // Already on the root: only the layout changes, and the recorded default place stays.
        if (defaultParent != null) {
            setLayoutParams(layoutParams);
            return;
        }
        ViewGroup root = root();
        int[] location = new int[2];
        int[] rootLocation = new int[2];
        getLocationInWindow(location);
        root.getLocationInWindow(rootLocation);
        // Position relative to the content root in px. For example, the view at y=400 with the
        // root at y=75 gives defaultY 325.
        defaultX = location[0] - rootLocation[0];
        defaultY = location[1] - rootLocation[1];
        float density = getResources().getDisplayMetrics().density;
        // Passed in dp, truncated: 325 px at density 2.0 gives 162.
        utilityController.initDefaultPosition((int) (defaultX / density), (int) (defaultY / density), (int) (getWidth() / density), (int) (getHeight() / density));

        // The view must have a parent here. A view that was never added fails at this point.
        defaultParent = (ViewGroup) getParent();
        defaultIndex = defaultParent.indexOfChild(this);
        defaultLayoutParams = getLayoutParams();
        // Removed first, because a view can have only one parent.
        defaultParent.removeView(this);
        root.addView(this, layoutParams);
    }

    /** Removes the view of a two-part expand and puts this view back where it stood. */
    private void restore() {
        if (expandedView != null) {
            ((ViewGroup) expandedView.getParent()).removeView(expandedView);
            listener.onClosed(expandedView);
            expandedView = null;
        }
        if (defaultParent != null) {
            ((ViewGroup) getParent()).removeView(this);
            // Put back at its old index with its old layout, then marked as standing there again.
            defaultParent.addView(this, defaultIndex, defaultLayoutParams);
            defaultParent = null;
        }
    }

    private void setScreenMessages() {
        // Each message targets this handler, so AdActivity's reports arrive on the main thread.
        AdActivity.setOnPresentScreen(handler.obtainMessage(MSG_PRESENT_SCREEN));
        AdActivity.setOnDismissScreen(handler.obtainMessage(MSG_DISMISS_SCREEN));
        AdActivity.setOnLeaveApplication(handler.obtainMessage(MSG_LEAVE_APPLICATION));
    }

    private void startAdActivity(Bundle extras) {
        setScreenMessages();
        Intent intent = new Intent(getContext(), AdActivity.class);
        intent.putExtras(extras);
        getContext().startActivity(intent);
    }

    /** Runs at once on the main thread; from another thread it is posted there, and a failure is logged. */
    private void onUiThread(final Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread the runnable runs at once and its exceptions reach the caller.
            // Only posted runs are caught.
            runnable.run();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } catch (Exception e) {
                        Logger.error("MraidView", e);
                    }
                }
            });
        }
    }

    private int toPx(int dp) {
        // Adding 0.5 rounds positive values to the nearest pixel: 3 dp at 1.5 is 4.5, giving 5.
        // Negative values are cut toward zero afterwards, so -3 dp gives -4.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
