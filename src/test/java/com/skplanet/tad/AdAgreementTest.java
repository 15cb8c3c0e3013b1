/*
 * Robolectric tests of AdAgreement. Flags set with setFlags and addFlags are combined, persisted
 * by write and read back by read, also after TestSupport.pointAt starts the state again as a new
 * process would. termsSent loads a banner against the stub ad server and pulls u_terms out of its
 * ad request, so the stored flags can be checked where they reach the server. showDetail is
 * checked by the URL that its DetailDialog loads for each flag.
 */
package com.skplanet.tad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import com.skplanet.tad.stub.AdServerStub;
import com.skplanet.tad.view.DetailDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdAgreementTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.pointAt(activity, "http://127.0.0.1:1");
    }

    @Test
    public void writtenFlagsAreReadBackAfterRestart() throws Exception {
        AdAgreement agreement = new AdAgreement(activity);
        agreement.setFlags(AdAgreement.FLAG_GATHER_LOCATION_INFO);
        // addFlags ORs onto what setFlags set, so both bits are stored.
        agreement.addFlags(AdAgreement.FLAG_RECEIVE_INFO_AD);
        agreement.write();

        // a new process: DeviceInfo and the agreement start again
        TestSupport.pointAt(activity, "http://127.0.0.1:1");
        AdAgreement again = new AdAgreement(activity);
        again.read();
        assertEquals(AdAgreement.FLAG_GATHER_LOCATION_INFO | AdAgreement.FLAG_RECEIVE_INFO_AD, again.getFlags());
    }

    @Test
    public void nothingStoredReadsZeroAndAnyAskedBitCounts() {
        AdAgreement agreement = new AdAgreement(activity);
        agreement.setFlags(AdAgreement.FLAG_RECEIVE_INFO_AD);
        // hasFlags holds when any one of the asked bits is set, not only when all of them are.
        assertTrue(agreement.hasFlags(AdAgreement.FLAG_RECEIVE_INFO_AD | AdAgreement.FLAG_GATHER_LOCATION_INFO));
        assertFalse(agreement.hasFlags(AdAgreement.FLAG_GATHER_LOCATION_INFO));

        // With nothing written, read replaces the in-memory flags with 0 and drops the unsaved
        // bit.
        agreement.read();
        assertEquals(0, agreement.getFlags());
    }

    /** Loads a banner and returns the u_terms that its ad request carried. */
    private String termsSent(AdServerStub server, String clientId) throws Exception {
        // Requests seen before this load are skipped, so an earlier banner's request is never
        // taken for this one.
        int before = server.requests().size();
        AdView banner = new AdView(activity).setClientId(clientId);
        activity.setContentView(banner);
        banner.loadAd();
        // Waits for the first ad request after the mark before the banner is destroyed.
        TestSupport.waitFor(() -> server.requests().stream().skip(before).anyMatch(r -> r.path().equals("/ad")));
        banner.destroyAd();
        String body = server.requests().stream().skip(before).filter(r -> r.path().equals("/ad")).findFirst().get().body();
        // u_terms arrives as a string in the JSON body.
        return new JSONObject(body).getString("u_terms");
    }

    @Test
    public void writtenFlagsReachTheAdRequestAlsoAfterRestart() throws Exception {
        AdServerStub server = TestSupport.startServer(activity).putSlot("2", "mraid");
        try {
            // Before any write u_terms is 0; after FLAG_RECEIVE_INFO_AD is stored it is 8. Each
            // load uses a new client id.
            assertEquals("0", termsSent(server, "AX6001"));
            AdAgreement agreement = new AdAgreement(activity);
            agreement.setFlags(AdAgreement.FLAG_RECEIVE_INFO_AD);
            agreement.write();
            assertEquals("8", termsSent(server, "AX6002"));

            // a new process: DeviceInfo starts again from the stored record
            TestSupport.pointAt(activity, server.baseUrl());
            assertEquals("8", termsSent(server, "AX6003"));
        } finally {
            server.stop();
        }
    }

    private String shownPage(int flags) {
        new AdAgreement(activity).showDetail(flags);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DetailDialog && dialog.isShowing());
        return shadowOf(TestSupport.find(dialog.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl();
    }

    @Test
    public void detailShowsThePageOfTheFlag() {
        String location = shownPage(AdAgreement.FLAG_GATHER_LOCATION_INFO);
        String info = shownPage(AdAgreement.FLAG_RECEIVE_INFO_AD);
        assertTrue(location.startsWith("http"));
        assertTrue(info.startsWith("http"));
        assertFalse(location.equals(info));
        // Asking for both flags at once loads an empty URL rather than either page.
        assertEquals("", shownPage(AdAgreement.FLAG_GATHER_LOCATION_INFO | AdAgreement.FLAG_RECEIVE_INFO_AD));
    }
}
