/*
 * Drives AdView as a host app would, against an AdServerStub with slot 2 set to answer mraid
 * creatives, while the listener records every callback as a string in events. Helpers read
 * AdView's private fields by reflection: mLoadingBanner to finish a creative's page load by hand,
 * mRefreshTimer and mRefreshInterval to see what refresh is scheduled, and mRefreshTimerTask to
 * run a refresh at once. Most tests load, finish the page, idle the main looper so the view swaps
 * the creative in, and then check children, timer state and callback order. Each view made in a
 * test is destroyed, and the stub stopped, after every test.
 */
package com.skplanet.tad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.skplanet.tad.mraid.controller.MraidUtilityController;
import com.skplanet.tad.mraid.view.MraidView;
import com.skplanet.tad.stub.AdServerStub;
import com.skplanet.tad.view.LogoView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * AdView as a host app uses it, against the ad-server stand-in. Robolectric's WebView loads no
 * page, so the test finishes the creative's page load as the page would. The refresh timer is a
 * java.util.Timer on wall time: the test reads what it scheduled and runs its task instead of waiting.
 */
@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

    private Activity activity;
    private AdServerStub server;
    /**
     * Shared by every callback of the listener; tests compare it as an ordered list, so order
     * matters.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Every view a test creates, so tearDown can destroy it even when an assertion fails midway.
     */
    private final List<AdView> views = new ArrayList<>();
    /**
     * Static and never reset: the first banner in the JVM gets AX5001 and every later one a higher
     * id.
     */
    private static int clients = 0;
    /**
     * Last URL the creative's WebView was asked to load, set by finishPage and checked by several
     * tests.
     */
    private String creative;

    private final AdListener listener = new AdListener() {
        // Failures carry the error code's name, as in failed:NO_FILL, so tests can wait for a
        // specific failure.
        public void onAdFailed(AdRequest.ErrorCode e) { events.add("failed:" + e); }
        public void onAdWillLoad() { events.add("willLoad"); }
        public void onAdLoaded() { events.add("loaded"); }
        public void onAdExpandClosed() { events.add("expandClosed"); }
        public void onAdResizeClosed() { events.add("resizeClosed"); }
        public void onAdExpanded() { events.add("expanded"); }
        public void onAdResized() { events.add("resized"); }
        public void onAdPresentScreen() { events.add("present"); }
        public void onAdDismissScreen() { events.add("dismiss"); }
        public void onAdLeaveApplication() { events.add("leave"); }
        public void onAdClicked() { events.add("clicked"); }
    };

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = TestSupport.startServer(activity);
        server.putSlot("2", "mraid");
    }

    @After
    public void tearDown() {
        for (AdView v : views) v.destroyAd();
        server.stop();
    }

    /** Policies are kept per client id for the whole test JVM: each view takes a new one. */
    private AdView banner() {
        AdView v = new AdView(activity).setClientId("AX" + (5001 + clients++));
        v.setListener(listener);
        // Makes the banner the activity's content view, so it sits under android.R.id.content
        // where the expand tests search for MraidView.
        activity.setContentView(v);
        views.add(v);
        return v;
    }

    /**
     * Reads any private AdView field by name; throws if the field does not exist.
     */
    private static Object field(AdView v, String name) throws Exception {
        Field f = AdView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(v);
    }

    private int count(String event) {
        return (int) events.stream().filter(event::equals).count();
    }

    private static void idle() {
        // Runs every task queued on the main looper, used after steps that post work there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Loads an ad and lets its creative page finish loading; returns the creative's view. */
    private MraidView show(AdView v) throws Exception {
        // Waits for the loaded count to rise past its value before this load, so the helper also
        // works for the second and later loads of one view.
        int loaded = count("loaded");
        v.loadAd();
        TestSupport.waitFor(() -> count("loaded") > loaded);
        return finishPage(v);
    }

    private MraidView finishPage(AdView v) throws Exception {
        // mLoadingBanner holds the creative still loading, not the one on screen; finishing its
        // page is what lets the view swap it in on the next idle.
        MraidView m = (MraidView) field(v, "mLoadingBanner");
        creative = shadowOf(m).getLastLoadedUrl();
        shadowOf(m).getWebViewClient().onPageFinished(m, creative);
        return m;
    }

    private static long scheduled(AdView v) throws Exception {
        // Returns -1 while no timer exists, otherwise the value of mRefreshInterval in
        // milliseconds.
        return field(v, "mRefreshTimer") == null ? -1 : (Long) field(v, "mRefreshInterval");
    }

    /** Does what the refresh timer does when its interval has passed. */
    private void fireTimer(AdView v) throws Exception {
        ((TimerTask) field(v, "mRefreshTimerTask")).run();
        // Idles afterwards so the work the task posts to the main looper runs before the caller
        // checks.
        idle();
    }

    private long adRequests() {
        // Counts only ad requests, not the creative or image fetches the stub also serves.
        return server.requests().stream().filter(r -> r.path().equals("/ad")).count();
    }

    @Test
    public void bannerLoadsShowsWithAnimationAndBadgeAndRefreshes() throws Exception {
        AdView v = banner().setAnimationType(AdView.AnimationType.FADE);
        MraidView m = show(v);
        assertEquals(List.of("willLoad", "loaded"), events);
        assertTrue(creative.startsWith(server.baseUrl() + "/creative"));
        // FADE animates the new creative with an AlphaAnimation.
        assertTrue(m.getAnimation() instanceof AlphaAnimation);
        idle();
        // After the swap the creative is the first child and the LogoView badge the second.
        assertEquals(m, v.getChildAt(0));
        LogoView logo = (LogoView) v.getChildAt(1);
        assertNotNull(logo.getDrawable());

        // the badge opens the agreement page
        logo.performClick();
        Intent agreement = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, agreement.getAction());
        assertTrue(agreement.getDataString().startsWith("https://"));
        // clients was already incremented by banner, so 5000 + clients is this banner's id: for
        // the first banner in the JVM, 5000 + 1 gives AX5001.
        assertTrue(agreement.getDataString().contains("/policy/agreement1?m_client_id=" + "AX" + (5000 + clients)));

        // the default refresh loads the next ad after 20 s and swaps it in
        assertEquals(20000, scheduled(v));
        // Running the task stands in for the 20 s passing; the next creative still needs its page
        // finished and an idle before it replaces the old one.
        fireTimer(v);
        TestSupport.waitFor(() -> count("loaded") == 2);
        MraidView next = finishPage(v);
        idle();
        assertEquals(next, v.getChildAt(0));
        assertNull(m.getParent());
        // One request for the first ad and one for the refresh.
        assertEquals(2, adRequests());
    }

    @Test
    public void refreshIntervalIsClampedOffAtZeroAndTakenFromTheServer() throws Exception {
        // Worked through: 5 s is raised to 15000 ms and 90 s lowered to 60000 ms; an exposure time
        // of 30 from the server then wins over the view's 90, giving 30000; with 0 from both, no
        // timer is kept.
        AdView v = banner().setRefreshInterval(5);
        show(v);
        assertEquals(15000, scheduled(v));
        v.setRefreshInterval(90);
        show(v);
        assertEquals(60000, scheduled(v));
        server.setExposureTime("30");
        show(v);
        assertEquals(30000, scheduled(v));
        server.setExposureTime("0");
        v.setRefreshInterval(0);
        show(v);
        assertEquals(-1, scheduled(v));
    }

    @Test
    public void hiddenViewPausesRefreshAndKeepsALoadedAdUntilShown() throws Exception {
        AdView v = banner();
        show(v);
        idle();
        // Hiding the view cancels the timer, and showing it again schedules one with at most the
        // full 20000 ms left.
        v.setVisibility(View.GONE);
        assertEquals(-1, scheduled(v));
        v.setVisibility(View.VISIBLE);
        long left = scheduled(v);
        assertTrue(left > 0 && left <= 20000);

        fireTimer(v);
        TestSupport.waitFor(() -> count("loaded") == 2);
        // An ad that finishes loading while the view is hidden is held unattached and is swapped
        // in only once the view is visible again.
        v.setVisibility(View.GONE);
        MraidView next = finishPage(v);
        assertNull(next.getParent());
        v.setVisibility(View.VISIBLE);
        idle();
        assertEquals(next, v.getChildAt(0));
    }

    @Test
    public void noFillKeepsRefreshingAndOtherFailuresStop() throws Exception {
        // Slot 5 is not set up on the stub, so the load fails with NO_FILL but the 20 s refresh
        // stays scheduled; a network failure after the stub stops leaves no timer.
        AdView v = banner().setSlotNo(5);
        v.loadAd();
        TestSupport.waitFor(() -> events.contains("failed:NO_FILL"));
        assertEquals(20000, scheduled(v));

        server.stop();
        v.setSlotNo(2).loadAd();
        TestSupport.waitFor(() -> events.contains("failed:NETWORK_ERROR"));
        assertEquals(-1, scheduled(v));
    }

    @Test
    public void refusedClientIdOrSlotStopsTheLoad() throws Exception {
        // An unknown client id and slot 3 both make loadAd throw before any callback or ad
        // request.
        for (AdView v : new AdView[] {banner().setClientId("BAD"), banner().setSlotNo(3)}) {
            try {
                v.loadAd();
                fail();
            } catch (Exception expected) {
            }
        }
        idle();
        assertTrue(events.isEmpty());
        assertEquals(0, adRequests());
    }

    @Test
    public void expandAndResizePauseRefreshUntilClosed() throws Exception {
        AdView v = banner();
        MraidView m = show(v);
        idle();
        // The object the creative's JavaScript calls; the test calls it directly, as the page
        // would.
        MraidUtilityController page = (MraidUtilityController) shadowOf(m).getJavascriptInterface("MraidUtilityController");
        View logo = v.getChildAt(1);

        // Expanding pauses refresh and hides the badge; close restores both and schedules refresh
        // again.
        page.expand("", "{}", "{\"allowOrientationChange\":true}");
        assertEquals(-1, scheduled(v));
        assertEquals(View.GONE, logo.getVisibility());
        page.close();
        assertTrue(scheduled(v) > 0);
        assertEquals(View.VISIBLE, logo.getVisibility());

        // Resizing pauses refresh the same way until close.
        page.resize("{\"width\":320,\"height\":250,\"offsetX\":0,\"offsetY\":0}");
        assertEquals(-1, scheduled(v));
        page.close();
        assertTrue(scheduled(v) > 0);
        assertEquals(List.of("willLoad", "loaded", "expanded", "expandClosed", "resized", "resizeClosed"), events);
    }

    @Test
    public void stoppingAnExpandedOrResizedBannerUndoesIt() throws Exception {
        AdView v = banner();
        View root = activity.findViewById(android.R.id.content);
        int orientation = activity.getRequestedOrientation();
        // Covers an expand without a URL and one with a creative URL.
        for (String url : new String[] {"", server.baseUrl() + "/creative?two-part"}) {
            MraidView m = show(v);
            idle();
            ((MraidUtilityController) shadowOf(m).getJavascriptInterface("MraidUtilityController"))
                    .expand(url, "{}", "{\"forceOrientation\":\"landscape\"}");
            // forceOrientation landscape changes the activity's requested orientation; stopAd must
            // put the old one back and remove every MraidView from the content view.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
            v.stopAd();
            assertEquals(orientation, activity.getRequestedOrientation());
            assertNull(TestSupport.find(root, MraidView.class));
        }
        MraidView m = show(v);
        idle();
        ((MraidUtilityController) shadowOf(m).getJavascriptInterface("MraidUtilityController"))
                .resize("{\"width\":320,\"height\":250,\"offsetX\":0,\"offsetY\":0}");
        v.stopAd();
        assertNull(TestSupport.find(root, MraidView.class));
        // stopAd reports a close for each undone state: two from the expand loop, one from the
        // resize.
        assertEquals(2, count("expandClosed"));
        assertEquals(1, count("resizeClosed"));
    }

    @Test
    public void clickReportsClickedPresentAndLeave() throws Exception {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        String landing = server.baseUrl() + "/landing";
        // Registers a browser for the landing URL so opening it has somewhere to go.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(landing)), browser);
        MraidView m = show(banner());
        ((MraidUtilityController) shadowOf(m).getJavascriptInterface("MraidUtilityController")).open(landing);

        Intent landingScreen = shadowOf(activity).getNextStartedActivity();
        // Creating the landing screen is what reports present and then leave, after clicked.
        Robolectric.buildActivity(AdActivity.class, landingScreen).create();
        idle();
        assertEquals(List.of("willLoad", "loaded", "clicked", "present", "leave"), events);
    }

    @Test
    public void stopAndDestroyStopEverything() throws Exception {
        AdView v = banner();
        show(v);
        idle();
        // stopAd removes the creative and badge and cancels the timer.
        v.stopAd();
        assertEquals(0, v.getChildCount());
        assertEquals(-1, scheduled(v));

        // a download that is under way when the view stops reports nothing
        v.loadAd();
        idle();
        AsyncTask<?, ?, ?> download = (AsyncTask<?, ?, ?>) field(v, "mDownloadTask");
        v.stopAd();
        TestSupport.waitFor(() -> download.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(2, count("willLoad"));
        assertEquals(1, count("loaded"));

        show(v);
        idle();
        // After destroyAd the view is empty with no timer, and a later loadAd throws before
        // reporting willLoad, so the count stays at the 3 from the loads before.
        v.destroyAd();
        assertEquals(0, v.getChildCount());
        assertEquals(-1, scheduled(v));
        try {
            v.loadAd();
            fail();
        } catch (Exception expected) {
        }
        assertEquals(3, count("willLoad"));
    }

    @Test
    public void inflatedWithAttributesLoadsOnItsOwn() throws Exception {
        // src/test/res/layout/ad_view.xml: clientId AX5099, slot 2, fade, refresh 30 s, test mode, back fill
        int layout = activity.getResources().getIdentifier("ad_view", "layout", activity.getPackageName());
        // The inflated view reads its settings from the layout attributes and starts loading by
        // itself once attached, with no loadAd call.
        AdView v = (AdView) LayoutInflater.from(activity).inflate(layout, null);
        v.setListener(listener);
        activity.setContentView(v);
        views.add(v);
        TestSupport.waitFor(() -> events.contains("loaded"));
        // The request body carries the client id from the layout.
        assertTrue(server.requests().stream().anyMatch(r -> r.path().equals("/ad") && r.body().contains("AX5099")));
        MraidView m = finishPage(v);
        // The layout's fade is expected to run for 2000 ms.
        assertEquals(2000, m.getAnimation().getDuration());
        idle();
        // The 30 s refresh from the layout becomes 30000 ms.
        assertEquals(30000, scheduled(v));
        assertTrue(creative.contains("client=AX5099"));
    }
}
