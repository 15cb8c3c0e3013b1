/*
 * Shows an MRAID ad full-screen in a transparent dialog and closes it after a delay, on a
 * close-button tap, or when window focus comes back. onCreate wraps an MraidView in a FrameLayout,
 * and the dialog registers itself as that view's listeners, so the load, close and
 * leave-application callbacks return here. A Handler holding only a weak reference delivers the
 * delayed auto-close message, and any touch on the ad cancels it. The leftApplication and
 * focusLost flags decide, on focus gain, whether the ad is closed or shown again. closeWithDelay
 * sends an event code, closes the view and nulls it, so later calls do nothing.
 */
package com.skplanet.tad.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.skplanet.tad.common.Logger;
import com.skplanet.tad.controller.AdScreenListener;
import com.skplanet.tad.controller.EventParams;
import com.skplanet.tad.mraid.view.MraidView;
import com.skplanet.tad.mraid.view.MraidViewListener;

import java.lang.ref.WeakReference;

/**
 * Dialog class for ad display.
 */
public class InterstitialDialog extends Dialog implements AdScreenListener, MraidViewListener {

    /**
     * What code of the delayed dismiss message; AUTO_CLOSE_DELAY is its delay in milliseconds
     * after the ad loads.
     */
    private final static int MSG_WHAT_AUTO_CLOSE = 1000;
    private final static int AUTO_CLOSE_DELAY = 5000;

    /**
     * Base values added to the seconds spent expanded to form the event code in closeWithDelay:
     * the close button uses the browser value and detaching uses the app value.
     */
    private final static long AUTO_CLOSE_ADDENDUM_BROWSER = 10000;
    private final static long AUTO_CLOSE_ADDENDUM_APP = 20000;

    private final Context context;
    private final EventParams request;
    private final String url;

    private final boolean noAutoClose;
    private final boolean hideOnLeave;
    private final boolean autoClose;
    
    private final MraidView.MraidPlacement placement;
    
    private final AdScreenListener listener;
    private MraidView webView;
    private FrameLayout container;

    /**
     * leftApplication is set by onLeaveApplication and cleared on every focus gain; focusLost is
     * set only when focus is lost while autoClose is on.
     */
    private boolean leftApplication = false;
    private boolean focusLost = false;

    /**
     * Milliseconds timestamp of an EXPANDED load; 0 means no time has been recorded yet.
     */
    private long expandStartTime = 0;
    
    /**
     * A static Handler with a weak reference, so a pending delayed message does not hold a strong
     * reference to the dialog.
     */
    private final DialogHandler handler = new DialogHandler(this);
    
    public InterstitialDialog(Context context, String url, EventParams request, Boolean noAutoClose, Boolean hideOnLeave, Boolean autoClose, MraidView.MraidPlacement placement, AdScreenListener listener) {
        super(context);
        this.context = context;
        this.url = url;
        this.request = request;
        // Unboxing means a null Boolean argument throws NullPointerException here.
        this.noAutoClose = noAutoClose.booleanValue();
        this.hideOnLeave = hideOnLeave.booleanValue();
        this.autoClose = autoClose.booleanValue();
        this.placement = placement;
        this.listener = listener;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView below, because Android rejects window features requested
        // after content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setCanceledOnTouchOutside(false);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            Logger.logDebug("Turn on hardware-acceleration.");
        }
        

        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
        // The dialog is passed twice, as the screen listener and as the view listener.
        webView = new MraidView(this.context, this.placement, this.request, this, this);
        webView.setAdSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.loadUrl(this.url);
        // any touch on the ad cancels the pending auto close
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                handler.removeMessages(MSG_WHAT_AUTO_CLOSE);
                // Returning false lets the web view still handle the touch.
                return false;
            }
        });

        container = new FrameLayout(this.context);
        container.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.setBackgroundColor(Color.TRANSPARENT);
        container.addView(webView);
    
        if(!noAutoClose) {
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeWithDelay(AUTO_CLOSE_ADDENDUM_BROWSER);
                }
            };
            // The close button exists only when noAutoClose is false.
            webView.addCloseButton(container, listener);
        }
        this.setContentView(container);

        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        this.getWindow().setAttributes(lp);
    }

    @Override
    public void onAttachedToWindow() {
        if(this.listener != null) {
            this.listener.onPresentScreen();
        }
        super.onAttachedToWindow();
    }
    
    @Override
    public void onDetachedFromWindow() {
        if(this.listener != null) {
            this.listener.onDismissScreen();
        }
        // Runs on every detach; if the close button already ran, webView is null and nothing is
        // sent twice.
        closeWithDelay(AUTO_CLOSE_ADDENDUM_APP);
        super.onDetachedFromWindow();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if(hasFocus) {
            // Focus lost and then regained inside this app while autoClose is on closes the ad.
            if((autoClose && focusLost) && !leftApplication) {
                if(webView != null) {
                    webView.close();
                }
                focusLost = false;
            } else if( (hideOnLeave && leftApplication) ) {
                if(webView != null) {
                    webView.close();
                }
            } else {
                // Otherwise shows the container again after it was hidden by a focus loss.
                if(container != null) {
                    container.setVisibility(View.VISIBLE);
                }
            }
            leftApplication = false;
        } else {
            if(autoClose) {
                // Losing focus stops the pending auto close and hides the ad until focus returns.
                handler.removeMessages(MSG_WHAT_AUTO_CLOSE);
                if(container != null) {
                    container.setVisibility(View.GONE);
                }
                focusLost = true;
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }
    
    private static class DialogHandler extends Handler {
        
        private WeakReference<InterstitialDialog> dialogRef;

        public DialogHandler(InterstitialDialog dialog) {
            dialogRef = new WeakReference<InterstitialDialog>(dialog);
        }
        
        @Override
        public void handleMessage(Message msg) {
            InterstitialDialog dialog = dialogRef.get();
            // The dialog may already be collected, in which case the message is dropped.
            if(dialog != null) {
                dialog.handleDialogMessage(msg);
            }
        }
    }
    
    private void handleDialogMessage(Message msg) {
        switch(msg.what) {
        case MSG_WHAT_AUTO_CLOSE:
            closeDialog();
            break;
            
        default:
            break;
        }
    }
    
    private void closeDialog() {
        try {
            this.dismiss();
        } catch(Exception e) {
            Logger.logDebug("InterstitialDialog.closeDialog, closeDialog " + e);
        }
    }
    
    @Override
    public void onLoaded(MraidView view) {
        if(view != null) {
            view.notifyShown();
        }
        if(autoClose) {
            // The 5000 ms timer starts only once the content has loaded, and a touch cancels it.
            handler.sendEmptyMessageDelayed(MSG_WHAT_AUTO_CLOSE, AUTO_CLOSE_DELAY);
        }
        if(placement == MraidView.MraidPlacement.EXPANDED) {
            expandStartTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onResized(MraidView view) {
    }

    @Override
    public void onExpanded(MraidView view) {
    }

    @Override
    public void onClosed(MraidView view) {
        // Clears and releases the view before dismissing, so the dialog closes whenever the ad
        // closes itself.
        view.clearContent();
        view.release();
        closeDialog();
    }

    @Override
    public void onExpandClosed(MraidView view) {
    }

    @Override
    public void onResizeClosed(MraidView view) {
    }

    @Override
    public void onTouched(MraidView view) {
    }

    @Override
    public void onPresentScreen() {
    }

    @Override
    public void onDismissScreen() {
    }

    @Override
    public void onLeaveApplication() {
        if(listener != null) {
            listener.onLeaveApplication();
        }
        if((container != null) && hideOnLeave) {
            // Hides the ad while another app is in front; onWindowFocusChanged later closes it or
            // shows it again.
            container.setVisibility(View.GONE);
        }
        leftApplication = true;
    }
    
    private void closeWithDelay(long addendum) {
        if(webView != null) {
            if(placement == MraidView.MraidPlacement.EXPANDED) {
                long closeTime = System.currentTimeMillis();
                // If the load time was never recorded, the duration comes out as 0.
                if(expandStartTime == 0) {
                    expandStartTime = closeTime;
                }
                // seconds spent expanded, capped at 9999
                long duration = (closeTime - expandStartTime)/1000;
                if(duration > 9999) {
                    duration = 9999;
                }
                // Example: a close tap 42.5 s after an expanded load gives duration 42 and code
                // 10000 + 42 = 10042; the cap keeps the browser code at 19999 or below.
                webView.sendEventCode((int)(addendum + duration));
            }
            // Nulling the view makes any later call a no-op, so only the first close path sends an
            // event code.
            webView.close();
            webView = null;
        }
    }
}
