/*
 * Robolectric tests of AdFloating, an MRAID ad laid over the content view of its parent window.
 * They cover showing at a position in dp, moving and clamping it on screen, expand and resize, and
 * closing by the app, the creative or an auto-close timer, plus a daily load cap and failures. Ads
 * come from newAd against the stub server, whose slot 103 serves an mraid ad, and callbacks are
 * checked as words in calls. show must stand in for the WebView by finishing its page before the
 * ad joins the window and its MraidView can be driven through the JavaScript interfaces. The hdpi
 * qualifier fixes 1.5 px a dp for every pixel value below.
 */
package com.skplanet.tad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.skplanet.tad.mraid.controller.MraidUtilityController;
import com.skplanet.tad.mraid.controller.TadController;
import com.skplanet.tad.mraid.view.MraidView;
import com.skplanet.tad.stub.AdServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hdpi")
public class AdFloatingTest {

    private AdServerStub server;
    private Activity activity;
    private final List<String> calls = new ArrayList<>();
    /**
     * Each newAd takes the next number, giving client ids AX7000, AX7001 and on.
     */
    private static int clients = 0;

    /** Records each callback as a word. */
    private final AdFloatingListener listener = new AdFloatingListener() {
        public void onAdFailed(AdRequest.ErrorCode e) { calls.add("failed:" + e); }
        public void onAdWillLoad() { calls.add("willLoad"); }
        public void onAdLoaded() { calls.add("loaded"); }
        public void onAdExpandClosed() { calls.add("expandClosed"); }
        public void onAdResizeClosed() { calls.add("resizeClosed"); }
        public void onAdExpanded() { calls.add("expanded"); }
        public void onAdResized() { calls.add("resized"); }
        public void onAdPresentScreen() { calls.add("present"); }
        public void onAdDismissScreen() { calls.add("dismiss"); }
        public void onAdLeaveApplication() { calls.add("leave"); }
        public void onAdClicked() { calls.add("clicked"); }
        public void onAdClosed(boolean byClose) { calls.add("closed:" + byClose); }
    };

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = TestSupport.startServer(activity);
        server.putSlot("103", "mraid");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AdFloating newAd(int slot) {
        AdFloating ad = new AdFloating(activity).setClientId("AX" + (7000 + clients++)).setSlotNo(slot)
                .setParentWindow(activity.getWindow()).setListener(listener);
        return ad;
    }

    private void load(AdFloating ad, String last) throws Exception {
        ad.loadAd();
        // Waits for the latest callback to be the expected one, so calls left by an earlier load
        // do not satisfy it.
        TestSupport.waitFor(() -> !calls.isEmpty() && calls.get(calls.size() - 1).equals(last));
    }

    /** Loads, shows at x, y (dp) and lets the creative page finish loading, as the WebView would. */
    private MraidView show(AdFloating ad, int x, int y) throws Exception {
        load(ad, "loaded");
        ad.showAd(x, y);
        // mraidView is private; reflection reaches the WebView that showAd built.
        Field f = AdFloating.class.getDeclaredField("mraidView");
        f.setAccessible(true);
        MraidView view = (MraidView) f.get(ad);
        // Robolectric's WebView loads nothing, so the page's finish is delivered by hand, and the
        // ad's attachment is then awaited.
        shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
        TestSupport.waitFor(() -> ad.getParent() != null);
        return view;
    }

    private FrameLayout.LayoutParams params(AdFloating ad) {
        return (FrameLayout.LayoutParams) ad.getLayoutParams();
    }

    @Test
    public void floatingAdIsShownOverTheWindowMovedAndClosed() throws Exception {
        AdFloating ad = newAd(103);
        MraidView view = show(ad, 20, 30);
        assertSame(activity.findViewById(android.R.id.content), ad.getParent());
        assertSame(ad, view.getParent());
        // hdpi: 1.5 px a dp
        assertEquals(150, params(ad).width);
        // 20 and 30 dp give margins of 30 and 45 px; the 150 px width is 100 dp.
        assertEquals(30, params(ad).leftMargin);
        assertEquals(45, params(ad).topMargin);

        // moveAd converts the same way: 40 and 10 dp become 60 and 15 px.
        ad.moveAd(40, 10);
        assertEquals(60, params(ad).leftMargin);
        assertEquals(15, params(ad).topMargin);

        // the creative's events carry the ad's request id and products
        ((TadController) shadowOf(view).getJavascriptInterface("TadController")).sendEventCode(1);
        TestSupport.waitFor(() -> !server.events().isEmpty());
        String event = server.events().get(0).body();
        assertTrue(event, event.contains("rid-1") && event.contains("products-103"));

        // A close from the app detaches the ad and reports closed:false.
        ad.closeAd();
        assertNull(ad.getParent());
        assertEquals(List.of("willLoad", "loaded", "closed:false"), calls);
    }

    @Test
    public void anAutoCloseLeftFromAClosedAdDoesNotCloseTheNextOne() throws Exception {
        // Traced in seconds: the first show is at 0 with its timer due at 5 and is closed at 0;
        // the second show is at 3, due at 8. At 6 the first timer's time has passed yet the ad
        // stays. At 8 the second timer closes it, reporting closed:false like the app's close.
        AdFloating ad = newAd(103).setAutoClose(5);
        show(ad, 0, 0);
        ad.closeAd();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        show(ad, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertSame(activity.findViewById(android.R.id.content), ad.getParent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ad.getParent());
        assertEquals(List.of("willLoad", "loaded", "closed:false", "willLoad", "loaded", "closed:false"), calls);
    }

    @Test
    public void floatingAdInflatedFromAttributesLoadsAndShowsAtTheScreensDensity() throws Exception {
        // An empty attribute set still yields the screen's density: the same 150 px width and 30
        // px margin as the coded constructor.
        AdFloating ad = new AdFloating(activity, Robolectric.buildAttributeSet().build()).setClientId("AX" + (7000 + clients++))
                .setSlotNo(103).setParentWindow(activity.getWindow()).setListener(listener);
        show(ad, 20, 30);
        assertEquals(150, params(ad).width);
        assertEquals(30, params(ad).leftMargin);
    }

    @Test
    public void positionsAreKeptOnScreen() throws Exception {
        AdFloating ad = newAd(103);
        // 5000 dp is off screen, so the margins are clamped to keep the 150 px ad inside the
        // content area. The left margin becomes the width minus 150, and the top margin the height
        // below the content view's top minus 150.
        show(ad, 5000, 5000);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int top = activity.findViewById(android.R.id.content).getTop();
        assertEquals(dm.widthPixels - 150, params(ad).leftMargin);
        assertEquals(dm.heightPixels - top - 150, params(ad).topMargin);

        // Each axis is clamped alone: x of 0 stays, and y goes back to the same bottom limit.
        ad.moveAd(0, 5000);
        assertEquals(0, params(ad).leftMargin);
        assertEquals(dm.heightPixels - top - 150, params(ad).topMargin);
    }

    @Test
    public void expandResizeAndTheirClosesReportAndTheCreativesCloseReleasesIt() throws Exception {
        AdFloating ad = newAd(103);
        MraidView view = show(ad, 0, 0);
        MraidUtilityController page = (MraidUtilityController) shadowOf(view).getJavascriptInterface("MraidUtilityController");
        // Each close undoes the latest state: the first ends the expand and the second the resize.
        // Only the third closes the ad, reported as closed:true since the creative asked.
        page.expand("", "{}", "{}");
        page.close();
        page.resize("{\"width\":50,\"height\":40,\"offsetX\":10,\"offsetY\":10}");
        page.close();
        assertSame(ad, view.getParent());
        page.close();
        // The creative's close detaches the ad later, hence the wait.
        TestSupport.waitFor(() -> ad.getParent() == null);
        assertEquals(List.of("willLoad", "loaded", "expanded", "expandClosed", "resized", "resizeClosed",
                "closed:true"), calls);
    }

    @Test
    public void clickReportsClickedAndPresentScreen() throws Exception {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        // A browser for http VIEW intents lets the ad's open resolve.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);

        MraidView view = show(newAd(103), 0, 0);
        ((MraidUtilityController) shadowOf(view).getJavascriptInterface("MraidUtilityController"))
                .open("http://landing.example/page");
        // The click starts AdActivity with the page rather than a browser; creating it reports
        // leave.
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), landing.getComponent().getClassName());
        Robolectric.buildActivity(AdActivity.class, landing).create();
        TestSupport.waitFor(() -> calls.contains("leave"));
        assertEquals(List.of("willLoad", "loaded", "clicked", "present", "leave"), calls);
    }

    @Test
    public void loadsPastTheDailyCapReportNoFillUntilANewDay() throws Exception {
        // With a cap of two, the third loadAd reports NO_FILL before returning and sends nothing:
        // the stub sees only two ad requests.
        AdFloating ad = newAd(103).setDailyFrequency(2);
        load(ad, "loaded");
        load(ad, "loaded");
        ad.loadAd();
        assertEquals("failed:NO_FILL", calls.get(calls.size() - 1));
        assertEquals(2, server.requests().stream().filter(r -> r.path().equals("/ad")).count());

        // the count of another day does not hold today
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("TAD_FLOATING_LAST_SHOWN_DATE", "2000-01-01").commit();
        calls.clear();
        load(ad, "loaded");
        assertEquals(List.of("willLoad", "loaded"), calls);
    }

    @Test
    public void noFillAndInvalidClientIdReportFailure() throws Exception {
        // Slot 101 has no ad on the stub, so willLoad is followed by failed:NO_FILL.
        load(newAd(101), "failed:NO_FILL");
        assertEquals(List.of("willLoad", "failed:NO_FILL"), calls);

        calls.clear();
        try {
            // An invalid client id makes loadAd throw, with no callback at all.
            newAd(103).setClientId("BX1").loadAd();
            fail();
        } catch (Exception e) {
            assertEquals("The client id is invalid.", e.getMessage());
        }
        assertTrue(calls.isEmpty());
    }
}
