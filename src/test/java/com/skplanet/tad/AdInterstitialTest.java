/*
 * Robolectric tests of AdInterstitial: loading slot 3 from the stub server and showing an mraid ad
 * in an InterstitialDialog or a video ad in AdActivity. They also cover closing by button, by
 * auto-close or after the user leaves the app, and the errors of showing too early or after
 * destroy. load and show are the shared steps. load waits for either loaded or a failure; show
 * stands in for the WebView by finishing its page and idling the main looper so the dialog's work
 * runs. Callbacks are recorded as words in calls and checked in order.
 */
package com.skplanet.tad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.skplanet.tad.mraid.controller.MraidUtilityController;
import com.skplanet.tad.mraid.controller.TadController;
import com.skplanet.tad.mraid.controller.util.MraidPlayer;
import com.skplanet.tad.mraid.view.MraidView;
import com.skplanet.tad.stub.AdServerStub;
import com.skplanet.tad.view.InterstitialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdInterstitialTest {

    /**
     * Each load takes the next number, giving client ids AX6000, AX6001 and on.
     */
    private static int clients = 0;
    private Application app;
    private AdServerStub server;
    private Activity host;
    private final List<String> calls = new ArrayList<>();

    private final AdInterstitialListener listener = new AdInterstitialListener() {
        public void onAdFailed(AdRequest.ErrorCode errorCode) { calls.add("failed " + errorCode); }
        public void onAdWillLoad() { calls.add("willLoad"); }
        public void onAdLoaded() { calls.add("loaded"); }
        public void onAdPresentScreen() { calls.add("present"); }
        public void onAdDismissScreen() { calls.add("dismiss"); }
        public void onAdLeaveApplication() { calls.add("leave"); }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer(app);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Loads slot 3 of the given kind (null: no ad), as a host app does, with a client id no other test uses. */
    private AdInterstitial load(String kind) throws Exception {
        // A null kind leaves slot 3 without an ad, giving NO_FILL.
        if (kind != null) server.putSlot("3", kind);
        AdInterstitial ad = new AdInterstitial(host).setClientId("AX" + (6000 + clients++)).setListener(listener);
        ad.loadAd();
        // Waits for either outcome; the caller checks which one came.
        TestSupport.waitFor(() -> calls.contains("loaded") || calls.stream().anyMatch(c -> c.startsWith("failed")));
        return ad;
    }

    /** Shows the loaded MRAID ad and lets its page finish loading, as the page would. */
    private InterstitialDialog show(AdInterstitial ad) throws Exception {
        ad.showAd();
        // Idling runs the queued work that shows the dialog before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        InterstitialDialog dialog = (InterstitialDialog) ShadowDialog.getLatestDialog();
        MraidView view = TestSupport.find(dialog.getWindow().getDecorView(), MraidView.class);
        // Robolectric's WebView loads nothing, so the page's finish is delivered by hand.
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void mraidInterstitialShowsInItsDialogAndClosesByItsButton() throws Exception {
        AdInterstitial ad = load("mraid");
        assertTrue(ad.isReady());
        ad.showAd();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof InterstitialDialog && dialog.isShowing());
        MraidView view = TestSupport.find(dialog.getWindow().getDecorView(), MraidView.class);
        // The creative is served by the stub at /creative for slot 3, with more query parameters
        // after slot.
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith(server.baseUrl() + "/creative?slot=3&"));
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());

        // the creative's events carry the response's request id and products
        ((TadController) shadowOf(view).getJavascriptInterface("TadController")).sendEventCode(1);
        TestSupport.waitFor(() -> !server.events().isEmpty());
        String body = server.events().get(0).body();
        // Matched as JSON fields, so both values must be sent under these key names.
        assertTrue(body, body.contains("\"x_rid\":\"rid-1\"") && body.contains("\"x_products\":\"products-3\""));

        // The TextView in the dialog acts as its close button.
        TestSupport.find(dialog.getWindow().getDecorView(), TextView.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("willLoad", "loaded", "present", "dismiss"), calls);
        // A shown ad is used up: isReady is false after it closes.
        assertFalse(ad.isReady());
    }

    @Test
    public void autoCloseFiresFiveSecondsAfterLoadUnlessTouched() throws Exception {
        // Counted from show: at 4.9 s the dialog is still up, and by 5.1 s it has closed and
        // dismiss was reported.
        AdInterstitial ad = load("mraid").setAutoCloseWhenNoInteraction(true);
        Dialog dialog = show(ad);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(dialog.isShowing());
        assertTrue(calls.contains("dismiss"));

        calls.clear();
        dialog = show(load("mraid").setAutoCloseWhenNoInteraction(true));
        MraidView view = TestSupport.find(dialog.getWindow().getDecorView(), MraidView.class);
        // One touch on the ad stops the timer: ten seconds later the dialog is still showing.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void videoInterstitialPlaysInAdActivityAndSendsTheImpression() throws Exception {
        AdInterstitial ad = load("video");
        ad.showAd();
        // A video ad gets no dialog; showAd starts AdActivity, which hosts the player.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), intent.getComponent().getClassName());

        AdActivity activity = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        MraidPlayer player = TestSupport.find(activity.getWindow().getDecorView(), MraidPlayer.class);
        ShadowVideoView video = shadowOf(player);
        // The player's URI is the stub's video for slot 3, and playback has started.
        assertTrue(video.getVideoURIString().startsWith(server.baseUrl() + "/video.mp4?slot=3&"));
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // The impression goes out as event 0 with the response's x_rid.
        TestSupport.waitFor(() -> !server.events().isEmpty());
        String body = server.events().get(0).body();
        assertTrue(body, body.contains("\"k_event\":\"0\"") && body.contains("\"x_rid\":\"rid-1\""));
        try {
            // The video is used up once shown, so a second showAd throws as if nothing were
            // loaded.
            ad.showAd();
            fail();
        } catch (Exception e) {
            assertEquals("Nothing is ready to show.", e.getMessage());
        }
    }

    @Test
    public void showAdBeforeLoadOrAfterDestroyReportsAndDoesNothing() throws Exception {
        AdInterstitial ad = new AdInterstitial(host).setClientId("AX6100").setListener(listener);
        // The first showAd comes before any load and the second after destroyAd; the second
        // destroyAd in the loop must also pass.
        String[] expected = {"Nothing is ready to show.", "The instance is already destroyed."};
        for (String message : expected) {
            try {
                ad.showAd();
                fail();
            } catch (Exception e) {
                assertEquals(message, e.getMessage());
            }
            ad.destroyAd();
        }
        // After idling, neither attempt produced a dialog, an activity, a callback or a request.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(calls.isEmpty());
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void noFillReportsNoFill() throws Exception {
        // isReady stays false after NO_FILL.
        AdInterstitial ad = load(null);
        assertEquals(List.of("willLoad", "failed NO_FILL"), calls);
        assertFalse(ad.isReady());
    }

    @Test
    public void leavingTheAppThroughTheAdReportsAndClosesWhenAsked() throws Exception {
        String landing = "https://landing.example/page";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // The landing URL resolves to a browser, so the ad's open can start it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(landing)), browser);

        InterstitialDialog dialog = show(load("mraid").setAutoCloseAfterLeaveApplication(true));
        MraidView view = TestSupport.find(dialog.getWindow().getDecorView(), MraidView.class);
        ((MraidUtilityController) shadowOf(view).getJavascriptInterface("MraidUtilityController")).open(landing);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The ad starts AdActivity with LANDING_OPEN, not the browser directly; running it reports
        // leave.
        assertEquals(AdActivity.LANDING_OPEN, intent.getIntExtra(AdActivity.LANDING_TYPE, 0));
        Robolectric.buildActivity(AdActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.contains("leave"));
        // While the user is away, the ad's container is hidden with GONE.
        assertEquals(View.GONE, ((View) view.getParent()).getVisibility());

        // back from the browser: the ad closes
        dialog.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(calls.contains("dismiss"));
    }
}
