/*
 * Exercises AdNative under Robolectric against an AdServerStub that TestSupport starts for each
 * test, with slot 7 set to answer native ads. Most tests build an AdNative on a fresh Activity and
 * load through the load helper, which registers a Recorder as listener and polls until an ad or an
 * error arrives. They then check the ad's fields, the events the stub logged and the activities
 * started. One test reads the private downloaderListener by reflection and feeds it hand-built
 * AdResponse objects, so no request reaches the stub. The stub is stopped after every test.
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
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.skplanet.tad.common.Logger;
import com.skplanet.tad.controller.DownloaderListener;
import com.skplanet.tad.impl.AppInstallAd;
import com.skplanet.tad.impl.ContentAd;
import com.skplanet.tad.impl.ProductAd;
import com.skplanet.tad.protocol.AdResponse;
import com.skplanet.tad.protocol.AdResponseNative;
import com.skplanet.tad.stub.AdServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdNativeTest {

    private Activity activity;
    private AdServerStub server;
    /**
     * Static and never reset, so the ids that load builds keep rising across every test in the JVM
     * and no two loads share one.
     */
    private static int clients = 0;

    /** Every callback, in order; the loaded ad and the failure kept. */
    static class Recorder implements AdNativeListener {
        /**
         * Callback names in arrival order, so tests can assert the exact sequence as well as which
         * callbacks happened.
         */
        final List<String> calls = new ArrayList<>();
        NativeAd ad;
        AdRequest.ErrorCode error;

        public void onAdFailed(AdRequest.ErrorCode e) { error = e; calls.add("failed"); }
        public void onAdWillLoad() { calls.add("willLoad"); }
        public void onAdLoaded(NativeAd a) { ad = a; calls.add("loaded"); }
        public void onAdPresentScreen() { calls.add("present"); }
        public void onAdDismissScreen() { calls.add("dismiss"); }
        public void onAdLeaveApplication() { calls.add("leave"); }
        public void onAdClicked() { calls.add("clicked"); }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = TestSupport.startServer(activity);
        server.putSlot("7", "native");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sets a new client id on every call, AX8100 for the first load in the JVM and then AX8101 and
     * so on, so an AdNative reused for several loads changes id each time. It polls until
     * onAdLoaded or onAdFailed has filled its field and returns the recorder for both checks.
     */
    private Recorder load(AdNative adNative) throws Exception {
        Recorder r = new Recorder();
        adNative.setClientId("AX8" + (100 + clients++)).setListener(r).loadAd();
        TestSupport.waitFor(() -> r.ad != null || r.error != null);
        return r;
    }

    /**
     * Counts the stub's logged events whose path equals the given one exactly; the waits below
     * poll it until the expected count shows up.
     */
    private long events(String path) {
        return server.events().stream().filter(e -> e.path().equals(path)).count();
    }

    @Test
    public void contentAdIsLoadedBoundClickedAndLandsInThePreferredBrowser() throws Exception {
        // Registers a browser activity that answers http VIEW intents, so the landing screen has
        // something to resolve to; the test later expects the click-through to open exactly this
        // component.
        ComponentName chrome = new ComponentName("com.android.chrome", "com.android.chrome.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(chrome);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(chrome, web);

        AdNative adNative = new AdNative(activity);
        Recorder r = load(adNative);
        // A successful load reports willLoad before loaded, with nothing else in between.
        assertEquals(List.of("willLoad", "loaded"), r.calls);
        assertTrue(adNative.isReady());
        ContentAd ad = (ContentAd) r.ad;
        assertEquals("Ad for slot 7", ad.headline);
        assertTrue(ad.body.toString().startsWith("Stand-in ad for client AX8"));
        assertEquals("Open", ad.callToAction);
        assertEquals("Stand-in advertiser", ad.advertiser);
        // By default each image is downloaded into a drawable and still keeps its URI on the stub.
        assertNotNull(ad.images.get(0).getDrawable());
        assertEquals(server.baseUrl() + "/img.png", ad.images.get(0).getUri().toString());
        assertNotNull(ad.logo.getDrawable());

        FrameLayout view = new FrameLayout(activity);
        TextView child = new TextView(activity);
        view.addView(child);
        // Binding the ad to a view is what reports the impression, once.
        AdNative.bind(view, ad);
        TestSupport.waitFor(() -> events("/event/impression") == 1);

        // A click on a child of the bound view counts as the ad's click, and it does not send a
        // second impression.
        child.performClick();
        TestSupport.waitFor(() -> events("/event/click") == 1);
        assertEquals(1, events("/event/impression"));
        // The click first opens AdActivity, not the browser directly.
        Intent landing = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), landing.getComponent().getClassName());

        // Creating AdActivity with that intent hands the click-through URL to the registered
        // browser and reports leave.
        ActivityController<AdActivity> screen = Robolectric.buildActivity(AdActivity.class, landing).create();
        TestSupport.waitFor(() -> r.calls.contains("leave"));
        Intent browser = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(chrome, browser.getComponent());
        assertEquals(ad.clickThroughUrl, browser.getDataString());

        Thread.sleep(300);
        // Regaining window focus after the browser is what reports dismiss and finishes
        // AdActivity.
        screen.get().onWindowFocusChanged(true);
        TestSupport.waitFor(() -> r.calls.contains("dismiss"));
        assertEquals(List.of("willLoad", "loaded", "clicked", "present", "leave", "dismiss"), r.calls);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void theAnswerTypeSelectsTheKindAndImagesComeAsDrawablesOrUrls() throws Exception {
        // With content ads off, the slot answers with an app-install ad, with its icon and images
        // fetched as drawables.
        AdNative adNative = new AdNative(activity).disableContentAd();
        AppInstallAd app = (AppInstallAd) load(adNative).ad;
        assertEquals("Stand-in store", app.store);
        assertEquals("1000", app.price);
        assertEquals(Double.valueOf(4.5), app.starRating);
        assertNotNull(app.icon.getDrawable());
        assertNotNull(app.images.get(0).getDrawable());

        // Disable flags stay on the instance, so this load has both content and app install off
        // and yields a ProductAd. With URLs requested, images and logo keep a URI but get no
        // drawable.
        adNative.disableAppInstallAd().setReturnUrlsForImageAssets(true);
        ProductAd product = (ProductAd) load(adNative).ad;
        assertEquals("900", product.salePrice);
        assertEquals("Stand-in store", product.store);
        assertNull(product.images.get(0).getDrawable());
        assertEquals(server.baseUrl() + "/img.png", product.images.get(0).getUri().toString());
        assertNull(product.logo.getDrawable());
        assertNotNull(product.logo.getUri());
    }

    @Test
    public void onlyTheFirstImageUnlessMultipleImagesAreRequested() throws Exception {
        // URI of the second image, which the stub serves only when asked for it.
        String second = server.baseUrl() + "/img.png?image=2";
        AdNative adNative = new AdNative(activity);
        NativeAd one = load(adNative).ad;
        assertEquals(1, one.images.size());
        // With default settings the second image is never even fetched: the stub saw no request
        // with that query.
        assertEquals(0, server.requests().stream().filter(q -> "image=2".equals(q.query())).count());

        // Asking for multiple images lists and downloads the second one.
        adNative.setRequestMultipleImages(true);
        NativeAd both = load(adNative).ad;
        assertEquals(2, both.images.size());
        assertNotNull(both.images.get(1).getDrawable());
        assertEquals(second, both.images.get(1).getUri().toString());

        // With both flags on, the second image is still listed but not downloaded.
        adNative.setReturnUrlsForImageAssets(true);
        NativeAd urls = load(adNative).ad;
        assertEquals(2, urls.images.size());
        assertNull(urls.images.get(1).getDrawable());
        assertEquals(second, urls.images.get(1).getUri().toString());
    }

    @Test
    public void noFillAndRefusedLoads() throws Exception {
        // All three ad kinds disabled leaves nothing to serve, so the load fails with NO_FILL.
        Recorder r = load(new AdNative(activity).disableContentAd().disableAppInstallAd().disableProductAd());
        assertEquals(AdRequest.ErrorCode.NO_FILL, r.error);

        // Slot 3 was never set up on the stub, and the second instance is destroyed before it
        // loads; both are expected to refuse.
        AdNative otherSlot = new AdNative(activity).setClientId("AX8999").setSlotNo(3);
        AdNative destroyed = new AdNative(activity).setClientId("AX8999");
        destroyed.destroyAd();
        // Snapshot of the request count, to prove below that refused loads send nothing.
        long requests = server.requests().size();
        // with the debug log on, a refusal names the native ad's own class
        Settings.Secure.putInt(activity.getContentResolver(), "anr_show_background", 1);
        Logger.init(activity);
        for (AdNative refused : new AdNative[] {otherSlot, destroyed}) {
            Recorder quiet = new Recorder();
            refused.setListener(quiet);
            try {
                refused.loadAd();
                fail("loadAd should refuse");
            } catch (Exception expected) {
            }
            // A refused load throws without calling any listener method.
            assertTrue(quiet.calls.isEmpty());
        }
        assertEquals(requests, server.requests().size());
        assertTrue(ShadowLog.getLogsForTag("DawinClick_Debug").stream()
                .anyMatch(l -> l.msg.equals(AdNative.class.getName() + ".loadAd(), The instance is already destroyed.")));
    }

    @Test
    public void missingFieldsAndBrokenAnswers() throws Exception {
        // URL-only images keep the hand-fed answers below free of image downloads.
        AdNative adNative = new AdNative(activity).setReturnUrlsForImageAssets(true);
        Recorder r = new Recorder();
        adNative.setListener(r);
        Field field = AdNative.class.getDeclaredField("downloaderListener");
        field.setAccessible(true);
        DownloaderListener downloaded = (DownloaderListener) field.get(adNative);

        // An answer with only a headline and an empty image array: with these values it is read as
        // an app-install ad, as the cast shows, and missing optional fields come out as null or
        // empty instead of failing.
        AdResponse response = new AdResponse("200");
        response.c_type = "6";
        response.k_event_click_url = server.baseUrl() + "/event/click";
        response.c_data_native = new AdResponseNative();
        response.c_data_native.headline = "only a headline";
        response.c_data_native.images = new String[0];
        downloaded.onAdReceived(6, response);
        AppInstallAd app = (AppInstallAd) r.ad;
        assertEquals("only a headline", app.headline);
        assertNull(app.icon);
        assertNull(app.starRating);
        assertTrue(app.images.isEmpty());
        // no landing URL: the click sends nothing and opens nothing
        app.click(activity);
        // The pause gives any click report time to reach the stub before the count is checked.
        Thread.sleep(200);
        assertEquals(0, events("/event/click"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A star rating that is not a number makes the whole answer fail with INTERNAL_ERROR.
        response.c_data_native.star_rating = "many";
        downloaded.onAdReceived(6, response);
        assertEquals(AdRequest.ErrorCode.INTERNAL_ERROR, r.error);
        // Reset so the next assertion cannot pass on the earlier error.
        r.error = null;
        response.c_data_native = null;
        downloaded.onAdReceived(5, response);
        assertEquals(AdRequest.ErrorCode.INTERNAL_ERROR, r.error);

        // After destroyAd, answers and no-fill reports are dropped without any callback, and the
        // instance is no longer ready; calls is cleared first so only what comes after the destroy
        // counts.
        adNative.destroyAd();
        r.calls.clear();
        downloaded.onAdReceived(6, new AdResponse("200"));
        downloaded.onNoAd();
        assertTrue(r.calls.isEmpty());
        assertFalse(adNative.isReady());
    }
}
