/*
 * Runs the display and native ad downloaders end to end against AdServerStub. setUp starts the
 * server, points DeviceInfo at it and gives slot 2 mraid ads and slot 7 native ads, so any other
 * slot gets no fill. Each download reports through a Result listener, and the test runs the main
 * looper until one of its three callbacks fires. Policy options set on the server are checked
 * through the error the downloader reports and through the number of /ad requests the server saw.
 * Every test takes fresh client ids because policy state outlives a test.
 */
package com.skplanet.tad.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.skplanet.tad.AdRequest;
import com.skplanet.tad.TestSupport;
import com.skplanet.tad.protocol.AdResponse;
import com.skplanet.tad.stub.AdServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private Application app;
    private AdServerStub server;
    /**
     * Static so the count carries on across test instances, since JUnit makes a new instance for
     * each test.
     */
    private static int clients = 0;

    /** What one download reported. */
    static class Result implements DownloaderListener {
        /**
         * Boxed so that null means no ad was reported.
         */
        Integer type;
        AdResponse response;
        AdRequest.ErrorCode error;
        boolean noAd;

        public void onAdReceived(int adType, AdResponse adResponse) {
            type = adType;
            response = adResponse;
        }

        public void onAdFailed(AdRequest.ErrorCode e) {
            error = e;
        }

        public void onNoAd() {
            noAd = true;
        }

        boolean done() {
            return type != null || error != null || noAd;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer(app);
        server.putSlot("2", "mraid").putSlot("7", "native");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Policies are kept per client id for the whole process: each test takes new ones. */
    private static String newClient() {
        // Gives AX1000, AX1001 and so on, in call order.
        return "AX" + (1000 + clients++);
    }

    private Result display(String clientId, int slot) throws Exception {
        Result r = new Result();
        // The stub picks the kind of ad from the slot, so slot 2 yields an mraid answer and any
        // slot without a kind yields no-fill.
        new DisplayAdDownloader(app, r, clientId, slot, null, false).execute();
        TestSupport.waitFor(r::done);
        return r;
    }

    private Result nativeAd(String clientId, boolean skipImages) throws Exception {
        Result r = new Result();
        // Asks for slot 7, which setUp made native. setSkipImages decides whether the image URLs
        // in the answer are fetched.
        new NativeAdDownloader(app, r, clientId, 7, 1, 0, null, false).setSkipImages(skipImages).execute();
        TestSupport.waitFor(r::done);
        return r;
    }

    private int adRequests() {
        // Counts /ad requests only, so policy fetches and events are left out.
        return (int) server.requests().stream().filter(q -> q.path().equals("/ad")).count();
    }

    @Test
    public void displayAdIsDownloadedAndParsed() throws Exception {
        Result r = display(newClient(), 2);
        // The listener receives the answer's c_type, which the stub sets to 2 for an mraid slot.
        assertEquals(Integer.valueOf(2), r.type);
        assertEquals("200", r.response.ret_code);
        assertNotNull(r.response.c_url);
        assertNotNull(r.response.c_data.resolution);
        assertTrue(server.requests().stream().anyMatch(q -> q.path().equals("/policy")));
    }

    @Test
    public void noFillAndUnreachableServer() throws Exception {
        // Slot 3 has no kind, so the stub answers ret_code 0, which is reported as onNoAd. Once
        // the server is stopped, the connection fails and NETWORK_ERROR is reported.
        assertTrue(display(newClient(), 3).noAd);
        server.stop();
        assertEquals(AdRequest.ErrorCode.NETWORK_ERROR, display(newClient(), 2).error);
    }

    @Test
    public void blacklistedMediaIsRefusedWithoutRequest() throws Exception {
        // With the app's own package listed under blacklist media, the downloader refuses before
        // it sends any /ad request.
        server.setPolicy("{\"ret_code\":\"200\",\"policy\":{\"revision\":1,\"interval\":86400,"
                + "\"options\":{\"blacklist\":{\"media\":[\"" + app.getPackageName() + "\"]}}}}");
        assertEquals(AdRequest.ErrorCode.INVALID_REQUEST, display(newClient(), 2).error);
        assertEquals(0, adRequests());
    }

    @Test
    public void dailyRequestCapAndRejectWeight() throws Exception {
        server.setPolicy("{\"ret_code\":\"200\",\"policy\":{\"revision\":1,\"interval\":86400,"
                + "\"options\":{\"frequency_req\":{\"daily\":1}}}}");
        // With a daily cap of 1, the first request for a client passes. The second is refused
        // without reaching /ad, so the server counts exactly one.
        String client = newClient();
        assertNotNull(display(client, 2).type);
        assertEquals(AdRequest.ErrorCode.INVALID_REQUEST, display(client, 2).error);
        assertEquals(1, adRequests());

        // A reject weight of 0 refuses even a new client.
        server.setPolicy("{\"ret_code\":\"200\",\"policy\":{\"revision\":1,\"interval\":86400,"
                + "\"options\":{\"reject\":{\"weight\":0}}}}");
        assertEquals(AdRequest.ErrorCode.INVALID_REQUEST, display(newClient(), 2).error);
    }

    @Test
    public void impressionCapBlocksTheNextRequest() throws Exception {
        server.setPolicy("{\"ret_code\":\"200\",\"policy\":{\"revision\":1,\"interval\":86400,"
                + "\"options\":{\"frequency_imp\":{\"daily\":1}}}}");
        String client = newClient();
        Result r = display(client, 2);
        // Downloading an ad does not use up the impression cap; only the event sent below does.
        assertTrue(PolicyManager.canAdRequest(app, client));

        // run() sends the event on this thread as a POST to /event carrying the answer's x_rid.
        // Once it is recorded, the daily impression cap of 1 is reached and requests for this
        // client stop.
        new PostEventSender(app, 0, EventParams.create(client, 2, r.response.x_products, null, r.response.x_rid, false)).run();
        assertEquals(1, server.events().size());
        assertTrue(server.events().get(0).body().contains(r.response.x_rid));
        assertFalse(PolicyManager.canAdRequest(app, client));
    }

    @Test
    public void nativeImagesAreLoadedUnlessSkipped() throws Exception {
        Result r = nativeAd(newClient(), false);
        // The stub answers c_type 5 for a native request with the content flag. One drawable is
        // loaded for each image URL in the answer.
        assertEquals(Integer.valueOf(5), r.type);
        assertEquals(r.response.c_data_native.images.length, r.response.c_data_native.drawable_images.size());
        assertNotNull(r.response.c_data_native.drawable_images.get(0));

        // With images skipped, neither the image list nor the icon is fetched.
        r = nativeAd(newClient(), true);
        assertTrue(r.response.c_data_native.drawable_images.isEmpty());
        assertNull(r.response.c_data_native.drawable_icon);
    }

    @Test
    public void getEventCallsItsUrl() {
        // run() sends its GET on this thread, and the stub records the raw query as it came.
        new GetEventSender(server.baseUrl() + "/event/click?rid=9").run();
        assertEquals("rid=9", server.events().get(0).query());
    }
}
