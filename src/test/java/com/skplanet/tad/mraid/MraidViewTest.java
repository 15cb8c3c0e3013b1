/*
 * Drives an inline MraidView the way a creative page would, by calling the two script interfaces
 * the view registers, MraidUtilityController and TadController. It watches what follows: the
 * listener callbacks recorded in order in reported, the events the stub logs, the AdActivity
 * intents started from the host activity, the view's parent and layout, and the scripts the view
 * loads back into the page. setUp loads /creative from the local server and fires onPageFinished
 * by hand, which makes the view report loaded and send onReady. Tests cover landing and redirect
 * links, event codes, the page's queries, store choice, video and calendar screens, and the moves
 * between the default, resized, expanded and hidden states.
 */
package com.skplanet.tad.mraid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.skplanet.tad.AdActivity;
import com.skplanet.tad.AdActivityTest;
import com.skplanet.tad.TestSupport;
import com.skplanet.tad.common.DeviceInfo;
import com.skplanet.tad.controller.AdScreenListener;
import com.skplanet.tad.controller.EventParams;
import com.skplanet.tad.mraid.controller.util.MraidPlayer;
import com.skplanet.tad.mraid.controller.MraidUtilityController;
import com.skplanet.tad.mraid.controller.TadController;
import com.skplanet.tad.mraid.view.MraidView;
import com.skplanet.tad.mraid.view.MraidView.MraidState;
import com.skplanet.tad.mraid.view.MraidViewListener;
import com.skplanet.tad.stub.AdServerStub;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

/** The creative view as the ad views create it: the page's calls on its script interfaces, and the MRAID states. */
@RunWith(RobolectricTestRunner.class)
public class MraidViewTest {
    /**
     * Orientation properties that leave the activity's orientation alone, used where expand needs
     * a valid third argument.
     */
    private static final String NONE = "{\"allowOrientationChange\":true,\"forceOrientation\":\"none\"}";
    /**
     * A resize to 100 by 80 with offsets 10 and 5; once the view is resized, the 10 shows up as
     * its leftMargin.
     */
    private static final String SIZE = "{\"width\":100,\"height\":80,\"offsetX\":10,\"offsetY\":5}";
    /**
     * Callback names in the order they arrive. Both listener roles write here, and onClosed tells
     * this view's close apart from that of another view.
     */
    private final List<String> reported = new ArrayList<>();
    private AdServerStub server;
    private Activity activity;
    private FrameLayout container;
    private MraidView view;
    private MraidUtilityController mraid;
    private TadController tad;

    /**
     * One class serves as both the view listener and the screen listener. Touches are not
     * recorded, so they never show up in the expected lists.
     */
    private class Recorder implements MraidViewListener, AdScreenListener {
        public void onLoaded(MraidView v) { reported.add("loaded"); }
        public void onExpanded(MraidView v) { reported.add("expanded"); }
        public void onExpandClosed(MraidView v) { reported.add("expandClosed"); }
        public void onResized(MraidView v) { reported.add("resized"); }
        public void onResizeClosed(MraidView v) { reported.add("resizeClosed"); }
        public void onClosed(MraidView v) { reported.add(v == view ? "closed" : "closedOther"); }
        public void onTouched(MraidView v) { }
        public void onPresentScreen() { reported.add("present"); }
        public void onDismissScreen() { reported.add("dismiss"); }
        public void onLeaveApplication() { reported.add("leave"); }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = TestSupport.startServer(activity);
        container = new FrameLayout(activity);
        activity.setContentView(container);
        // Client AX4001, products p1 and rid rid-7 come back in the event bodies and bridge
        // answers checked below.
        EventParams params = EventParams.create("AX4001", 3, "p1", new String[] {"OLDEST"}, "rid-7", false);
        view = new MraidView(activity, MraidView.MraidPlacement.INLINE, params, new Recorder(), new Recorder());
        container.addView(view);
        view.loadUrl(server.baseUrl() + "/creative");
        // The shadow WebView never finishes a load by itself, so onPageFinished is called
        // directly. That brings the loaded callback and the onReady script.
        shadowOf(view).getWebViewClient().onPageFinished(view, server.baseUrl() + "/creative");
        mraid = utility(view);
        // Both interfaces are looked up on the shadow by the names they were registered under,
        // which are the objects the page's script would call.
        tad = (TadController) shadowOf(view).getJavascriptInterface("TadController");
        // A browser is installed before every test, so open and canOpenUri have an app that
        // handles web URLs.
        AdActivityTest.installBrowser("com.browser.a", 2000);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static MraidUtilityController utility(MraidView v) {
        return (MraidUtilityController) shadowOf(v).getJavascriptInterface("MraidUtilityController");
    }

    /** The AdActivity intent that the last call started, or null. */
    private Intent started() {
        // getNextStartedActivity consumes what it returns, so each call yields the next started
        // intent, or null once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private String landing() {
        return started().getStringExtra(AdActivity.LANDING_URL);
    }

    private String lastScript() {
        // The view sends scripts to the page as javascript: URLs, so the last loaded URL is the
        // last script sent.
        return shadowOf(view).getLastLoadedUrl();
    }

    /** The n-th event the stub received, as "METHOD path body". */
    private String event(int n) throws Exception {
        // Events go out off the main thread, so this waits until the stub holds more than n of
        // them before reading index n.
        TestSupport.waitFor(() -> server.events().size() > n);
        AdServerStub.Request r = server.events().get(n);
        return r.method() + " " + r.path() + " " + r.body();
    }

    @Test
    public void pageOpensLandingInThePreferredBrowserAndSendsItsEventUrl() throws Exception {
        assertEquals(List.of("loaded"), reported);
        assertTrue(lastScript().contains("'onReady'"));
        android.content.ComponentName older = AdActivityTest.installBrowser("com.browser.b", 1000);
        // The page sets the click event URL first. open then sends a GET to it and starts
        // AdActivity with the landing URL.
        tad.setEventUrl(server.baseUrl() + "/event/click");
        mraid.open("http://127.0.0.1/landing");
        Intent intent = started();
        assertEquals("http://127.0.0.1/landing", intent.getStringExtra(AdActivity.LANDING_URL));
        // The GET has an empty body, which leaves the trailing space.
        assertEquals("GET /event/click ", event(0));
        // Building AdActivity from the intent makes it start a browser, and of the two installed
        // it picks the one held in older.
        AdActivity screen = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        assertEquals(older, shadowOf(screen).getNextStartedActivity().getComponent());
        // leave is reported after the browser starts, so the test waits for it before comparing
        // the whole list.
        TestSupport.waitFor(() -> reported.contains("leave"));
        assertEquals(List.of("loaded", "present", "leave"), reported);
    }

    @Test
    public void eventCodesReachTheEventLoggerAndRedirectsOpenTheirUrl() throws Exception {
        String post = "POST /event {\"x_rid\":\"rid-7\",\"k_event\":";
        // Each code is POSTed to /event with the view's rid, using p1 as products unless the call
        // gives its own. The redirect variants also open their URL through AdActivity.
        tad.sendEventCode(0);
        assertEquals(post + "\"0\",\"x_products\":\"p1\"}", event(0));
        tad.sendEventCodeWithProducts(3, "p9");
        assertEquals(post + "\"3\",\"x_products\":\"p9\"}", event(1));
        tad.redirectEventCode(4, "http://127.0.0.1/r1");
        assertEquals("http://127.0.0.1/r1", landing());
        assertEquals(post + "\"4\",\"x_products\":\"p1\"}", event(2));
        tad.redirectEventCodeWithProducts(5, "p8", "http://127.0.0.1/r2");
        assertEquals("http://127.0.0.1/r2", landing());
        assertEquals(post + "\"5\",\"x_products\":\"p8\"}", event(3));
    }

    @Test
    public void bridgeAnswersThePagesQuestions() {
        // The bridge reads the advertising id from the shared DeviceInfo, so it is set there
        // first.
        DeviceInfo.getInstance(activity).setAdvertisingId("ad-id-1");
        // The installed browser reports version name 2.5, and the version code of an app that is
        // not installed comes back empty, which leaves the trailing space.
        assertEquals("AX4001 3.16.3 ad-id-1 2.5 ", tad.getClientId() + " " + tad.getSdkVersion() + " "
                + tad.getGoogleAdvertisingId() + " " + tad.getAppVersionName("com.browser.a") + " " + tad.getAppVersionCode("com.none"));
        assertEquals(DeviceInfo.getInstance(activity).said, tad.getDeviceId());
        // canOpenUri is true only when an installed app takes the URI: the browser handles https,
        // and nothing handles the nothing scheme.
        assertTrue(tad.canOpenUri("https://127.0.0.1/x"));
        assertFalse(tad.canOpenUri("nothing://x"));
        assertEquals("inline", mraid.getPlacementType());
    }

    @Test
    public void downloadApplicationOpensTheStoreThatFits() {
        // While the tstore package is not installed, the market URL is opened. A market value of
        // "undefined" falls back to alternative, and once that package is installed the tstore URL
        // is chosen.
        String urls = "{\"tstore\":\"http://127.0.0.1/tstore\",\"market\":\"http://127.0.0.1/market\"}";
        tad.downloadApplication(urls);
        assertEquals("http://127.0.0.1/market", landing());
        tad.downloadApplication("{\"market\":\"undefined\",\"alternative\":\"http://127.0.0.1/alt\"}");
        assertEquals("http://127.0.0.1/alt", landing());
        AdActivityTest.installBrowser("com.skt.skaf.A000Z00040", 1);
        tad.downloadApplication(urls);
        assertEquals("http://127.0.0.1/tstore", landing());
    }

    @Test
    public void videoPlaysAndCalendarEventIsMadeOnTheLandingScreen() throws Exception {
        // playVideo starts AdActivity, and AdActivity places a MraidPlayer as the first child of
        // the first child of its content view, which is where the test digs it out.
        mraid.playVideo("http://127.0.0.1/v.mp4");
        ActivityController<AdActivity> video = Robolectric.buildActivity(AdActivity.class, started()).setup();
        MraidPlayer player = (MraidPlayer) ((ViewGroup) ((ViewGroup) video.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("http://127.0.0.1/v.mp4", shadowOf(player).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
        // Coming back to the video screen does not finish it; only the completion callback does.
        AdActivityTest.comeBack(video.get());
        assertFalse("a video keeps its screen", video.get().isFinishing());
        shadowOf(player).getOnCompletionListener().onCompletion(null);
        assertTrue(video.get().isFinishing());
        // The video screen is paused before the calendar part; the expected list puts its dismiss
        // before the calendar's present.
        video.pause();

        // The first argument becomes the description, the second the location and the third the
        // title. The end, given as the string "2000", reaches the edit intent as the long 2000.
        mraid.createCalendarEvent("Big sale", "Seoul", "Sale", "1000", "2000");
        AdActivity calendar = Robolectric.buildActivity(AdActivity.class, started()).setup().get();
        Intent edit = shadowOf(calendar).getNextStartedActivity();
        assertEquals("vnd.android.cursor.item/event Sale Big sale Seoul 2000", edit.getType() + " " + edit.getStringExtra("title") + " "
                + edit.getStringExtra("description") + " " + edit.getStringExtra("eventLocation") + " " + edit.getLongExtra("endTime", 0));
        // The calendar screen adds present, leave and dismiss, and these end the expected list.
        AdActivityTest.comeBack(calendar);
        assertEquals(List.of("loaded", "present", "dismiss", "present", "leave", "dismiss"), reported);
    }

    @Test
    public void expandResizeAndCloseFromEachState() {
        mraid.resize(SIZE); // default -> resized, moved onto the content root at its offset
        assertSame(activity.findViewById(android.R.id.content), view.getParent());
        // offsetX 10 becomes the left margin on the content root.
        assertEquals(10, ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin);
        mraid.resize("{\"width\":120,\"height\":90}"); // resized -> resized
        assertEquals(120, view.getLayoutParams().width);
        mraid.close(); // resized -> default, back in place
        assertSame(container, view.getParent());
        mraid.resize(SIZE);
        mraid.expand("", "{}", NONE); // resized -> expanded, filling the root
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        mraid.expand("", "{}", NONE); // expanded: expand is dropped, resize is an error
        mraid.resize(SIZE);
        // A refused call is reported to the page as an error event that names the action.
        assertEquals("javascript:window.mraidview.fireErrorEvent('resize is not allowed in the state EXPANDED', 'resize')", lastScript());
        mraid.close(); // expanded -> default
        assertEquals(MraidState.DEFAULT, view.getState());
        assertSame(container, view.getParent());
        // Closing reports resizeClosed when resized and expandClosed when expanded. A second
        // resize while already resized reports resized again.
        assertEquals(List.of("loaded", "resized", "resized", "resizeClosed", "resized", "expanded", "expandClosed"), reported);

        mraid.close(); // default -> hidden, reported after the call returns
        assertEquals(View.GONE, view.getVisibility());
        // Still 7 callbacks here, because closed is posted to the main looper and arrives only
        // after idle.
        assertEquals(7, reported.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("closed", reported.get(7));
        // Once hidden, expand, resize and close make no change and bring no further callbacks, as
        // the count of 8 shows.
        mraid.expand("", "{}", NONE); // hidden: nothing more
        mraid.resize(SIZE);
        mraid.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MraidState.HIDDEN, view.getState());
        assertEquals(8, reported.size());
    }

    @Test
    public void twoPartExpandAndOrientation() {
        String landscape = "{\"allowOrientationChange\":false,\"forceOrientation\":\"landscape\"}";
        // The orientation before any change, which the final close must give back.
        int before = activity.getRequestedOrientation();
        mraid.setOrientationProperties(landscape);
        assertEquals("ignored while inline and not expanded", before, activity.getRequestedOrientation());
        String part2 = server.baseUrl() + "/creative?part=2";
        // Expand with a URL puts a second MraidView on the content root and loads part 2 in it,
        // while the forced portrait orientation applies at once.
        mraid.expand(part2, "{}", "{\"allowOrientationChange\":true,\"forceOrientation\":\"portrait\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        ViewGroup root = activity.findViewById(android.R.id.content);
        MraidView second = (MraidView) root.getChildAt(root.getChildCount() - 1);
        assertEquals(part2, shadowOf(second).getLastLoadedUrl());
        // The second view's page has to finish loading as well, or its bridge would not be ready
        // for the close below.
        shadowOf(second).getWebViewClient().onPageFinished(second, part2);
        // Now that the first view is expanded, its landscape setting takes effect.
        mraid.setOrientationProperties(landscape);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // Closing the second view removes it and reports closedOther, then expandClosed for the
        // first view, which returns to default with the starting orientation.
        utility(second).close();
        assertNull(second.getParent());
        assertEquals(MraidState.DEFAULT, view.getState());
        assertEquals(before, activity.getRequestedOrientation());
        assertEquals(List.of("loaded", "expanded", "closedOther", "expandClosed"), reported);
    }

    @Test
    public void badArgumentsChangeNothing() {
        // Each call is malformed or names nothing that can be opened: none starts an activity,
        // changes the state or adds a callback, and playVideo's error is the last script the page
        // gets.
        mraid.expand("", "not json", NONE);
        mraid.resize("{\"width\":\"wide\"}");
        mraid.setOrientationProperties("{");
        tad.downloadApplication("{}");
        tad.downloadApplication("not json");
        mraid.open("nothing://x");
        mraid.playVideo("not a url");
        assertNull(started());
        assertEquals("javascript:window.mraidview.fireErrorEvent('Invalid url', 'playVideo')", lastScript());
        assertEquals(MraidState.DEFAULT, view.getState());
        assertEquals(List.of("loaded"), reported);
    }
}
