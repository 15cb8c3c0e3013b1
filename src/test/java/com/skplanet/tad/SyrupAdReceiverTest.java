/*
 * Checks how the receiver settles the said when another app broadcasts its own. Each test seeds
 * the preference store and the file store, sends a SAID_CHANGED broadcast, idles the main looper
 * so the receiver runs, and then reads both stores and the intents the application broadcast. The
 * oldest said wins: an older one from another app is taken into both stores, while a newer one is
 * answered by a broadcast carrying the app's own said. Broadcasts from the app's own package, or
 * with an empty or missing said, change nothing.
 */
package com.skplanet.tad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;


import com.skplanet.tad.common.SaidStorage;
import com.skplanet.tad.common.SdkUtils;
import com.skplanet.tad.content.SaidBundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyrupAdReceiverTest {

    private Application app;

    /**
     * Grants both storage permissions and reports external storage as mounted, so the stores run
     * in a device state where storage is present and permitted.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Sets only said and timestamp; in these tests a lower timestamp marks the older bundle.
     */
    private static SaidBundle bundle(String said, long timestamp) {
        SaidBundle b = new SaidBundle();
        b.said = said;
        b.timestamp = timestamp;
        return b;
    }

    /**
     * Leaves the said extra out when said is null, so a missing extra can be tested apart from an
     * empty string. Idling the main looper afterwards runs the receiver before the caller asserts.
     */
    private void broadcast(String action, String said, long timestamp, String pkg) {
        Intent intent = new Intent(action);
        if (said != null) intent.putExtra("said", said);
        intent.putExtra("said.timestamp", timestamp);
        intent.putExtra("package", pkg);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The shadow records every intent the app broadcasts, including the ones the tests send
     * themselves, so tests count against a baseline instead of zero.
     */
    private List<Intent> sentSaid() {
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void olderSaidFromAnotherAppIsKeptInBothStores() {
        SdkUtils.writeSaidAndTimestampToPreference(app, bundle("mine", 2000L));
        SaidStorage.writeSaid(app, bundle("mine", 2000L));
        // The baseline is taken after seeding. The later +1 is the test's own broadcast, so it
        // means the receiver sent nothing.
        int before = sentSaid().size();

        // 1000 is older than the stored 2000, so the received said replaces mine in both stores.
        broadcast("com.skplanet.syrupad.action.SAID_CHANGED", "theirs", 1000L, "other.app");

        assertEquals("theirs", SdkUtils.getSaidBundleFromPreference(app).said);
        SaidBundle stored = SaidStorage.readSaid(app);
        assertEquals("theirs", stored.said);
        assertEquals(1000L, stored.timestamp);
        // the received one was the oldest: nothing is sent on
        assertEquals(before + 1, sentSaid().size());
    }

    @Test
    public void saidFromABroadcastWithoutItsPackageIsTaken() {
        // A broadcast without a package is not treated as the app's own, so its said is accepted.
        broadcast("com.skplanet.syrupad.action.SAID_CHANGED", "theirs", 1000L, null);
        assertEquals("theirs", SdkUtils.getSaidBundleFromPreference(app).said);
    }

    @Test
    public void newerSaidIsAnsweredWithTheOldest() {
        SdkUtils.writeSaidAndTimestampToPreference(app, bundle("mine", 1000L));
        SaidStorage.writeSaid(app, bundle("mine", 1000L));

        // 5000 is newer than the stored 1000, so both stores keep mine and the receiver answers
        // with its own said and package.
        broadcast("com.skplanet.syrupad.action.SAID_CHANGED", "theirs", 5000L, "other.app");

        assertEquals("mine", SdkUtils.getSaidBundleFromPreference(app).said);
        assertEquals("mine", SaidStorage.readSaid(app).said);
        Intent last = sentSaid().get(sentSaid().size() - 1);
        assertEquals("mine", last.getStringExtra("said"));
        assertEquals(app.getPackageName(), last.getStringExtra("package"));
    }

    @Test
    public void ownPackageAndMissingSaidChangeNothing() {
        // With nothing seeded, each of these three is ignored: the one from the app's own package,
        // the one with an empty said and the one without a said extra.
        broadcast("com.skplanet.syrupad.action.SAID_CHANGED", "own", 1000L, app.getPackageName());
        broadcast("com.skplanet.syrupad.action.SAID_CHANGED", "", 1000L, "other.app");
        broadcast("com.skplanet.syrupad.action.SAID_CHANGED", null, 1000L, "other.app");

        assertNull(SdkUtils.getSaidBundleFromPreference(app).said);
        assertNull(SaidStorage.readSaid(app).said);
    }

    @Test
    public void deviceInfoSettlesTheStoresOnFirstUse() throws Exception {
        // Only the preference store is seeded. Making a fresh DeviceInfo copies kept into the file
        // store as well, and it points at a local address that nothing in the test serves.
        SdkUtils.writeSaidAndTimestampToPreference(app, bundle("kept", 1000L));
        assertEquals("kept", TestSupport.pointAt(app, "http://127.0.0.1:1").said);
        assertEquals("kept", SaidStorage.readSaid(app).said);
    }

    @Test
    public void otherActionShowsError() {
        // onReceive is called directly with an action the receiver does not handle, and it answers
        // with an error toast.
        Intent intent = new Intent("other.action");
        intent.putExtra("package", "other.app");
        new SyrupAdReceiver().onReceive(app, intent);
        assertEquals("error..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oldestBundleWinsAndTiesKeepTheFirst() {
        // b and c share the lowest timestamp, 10, and b is returned because it comes first. In the
        // second call, a (30) is older than the MAX_VALUE bundle, and the identity check shows
        // that the list element itself comes back.
        SaidBundle a = bundle("a", 30L), b = bundle("b", 10L), c = bundle("c", 10L);
        assertEquals("b", SdkUtils.getOldestSaidBundle(List.of(a, b, c)).said);
        assertTrue(SdkUtils.getOldestSaidBundle(List.of(bundle(null, Long.MAX_VALUE), a)) == a);
    }
}
