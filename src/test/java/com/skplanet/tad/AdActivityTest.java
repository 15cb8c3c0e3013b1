/*
 * Robolectric tests of AdActivity as a landing trampoline. Each test launches it with a landing
 * type and extras, checks what it opened (a browser, an installed app or a DetailDialog), and then
 * checks the order of its present, leave and dismiss reports. setUp gives AdActivity three
 * messages of one main-looper Handler, so each report lands in reported as its what value. install
 * and installBrowser must fill the shadow package manager before a launch. comeBack plays the
 * user's return, and the reports are read after it.
 */
package com.skplanet.tad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.skplanet.tad.view.DetailDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The landing screen: each landing type opens its target and reports present, leave and dismiss (video and calendar: MraidViewTest). */
@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {
    static final int PRESENT = 1, DISMISS = 2, LEAVE = 3;
    private final List<Integer> reported = new ArrayList<>();

    @Before
    public void setUp() {
        // Reports are queued on the main looper, so the tests idle it before reading the list.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> reported.add(msg.what));
        AdActivity.setOnPresentScreen(handler.obtainMessage(PRESENT));
        AdActivity.setOnDismissScreen(handler.obtainMessage(DISMISS));
        AdActivity.setOnLeaveApplication(handler.obtainMessage(LEAVE));
    }

    /** Installs a package whose one activity takes the filter. */
    public static ComponentName install(String pkg, long firstInstallTime, IntentFilter filter) {
        // The first test expects OLDEST to pick the package with the smaller firstInstallTime.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "2.5";
        info.firstInstallTime = firstInstallTime;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        // The pkg.Main activity gets the filter, so intents it matches resolve to this component.
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, filter);
        return component;
    }

    public static ComponentName installBrowser(String pkg, long firstInstallTime) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        return install(pkg, firstInstallTime, filter);
    }

    private static Intent landing(int type) {
        return new Intent(RuntimeEnvironment.getApplication(), AdActivity.class).putExtra(AdActivity.LANDING_TYPE, type);
    }

    private static AdActivity launch(Intent intent) {
        return Robolectric.buildActivity(AdActivity.class, intent).setup().get();
    }

    /** The user comes back to the trampoline after its 250 ms start-up window. */
    public static void comeBack(AdActivity activity) throws InterruptedException {
        // Sleeps in real time past the 250 ms window, so the focus gain that follows counts as the
        // return; idling then delivers the queued reports.
        Thread.sleep(300);
        activity.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensLandingInTheBrowserThePreferredListPicks() throws Exception {
        ComponentName newer = installBrowser("com.browser.a", 2000), older = installBrowser("com.browser.b", 1000);
        // Each list is paired with the component expected for it. A named package picks that
        // browser, PREFERRED picks com.browser.a in this setup, and OLDEST picks the one installed
        // first. An uninstalled name is passed over for the next entry, and a list that matches
        // nothing, or null, leaves the intent without a component.
        String[][] lists = {{"com.browser.b"}, {"PREFERRED"}, {"OLDEST"}, {"com.none", "com.browser.a"}, {"com.none"}, null};
        ComponentName[] picked = {older, newer, older, newer, null, null};
        AdActivity activity = null;
        for (int i = 0; i < lists.length; i++) {
            activity = launch(landing(AdActivity.LANDING_OPEN).putExtra(AdActivity.LANDING_URL, "http://127.0.0.1/x")
                    .putExtra(AdActivity.LANDING_BROWSER, lists[i]));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals("http://127.0.0.1/x", opened.getDataString());
            assertEquals(picked[i], opened.getComponent());
        }
        // Only the last of the six launches is brought back, and one present, leave and dismiss
        // are expected, in that order.
        comeBack(activity);
        assertEquals(List.of(PRESENT, LEAVE, DISMISS), reported);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startsAnInstalledApp() throws Exception {
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName shop = install("com.example.shop", 1, launcher);
        AdActivity activity = launch(landing(AdActivity.RUN_APP).putExtra(AdActivity.LANDING_RUN_PACKAGE, "com.example.shop"));
        assertEquals(shop, shadowOf(activity).getNextStartedActivity().getComponent());
        comeBack(activity);
        assertEquals(List.of(PRESENT, LEAVE, DISMISS), reported);
    }

    @Test
    public void showsTheDetailPage() throws Exception {
        AdActivity activity = launch(landing(AdActivity.SHOW_DETAIL).putExtra(AdActivity.LANDING_URL, "http://127.0.0.1/detail"));
        DetailDialog dialog = (DetailDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The WebView is the first child of the dialog's content frame.
        WebView page = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1/detail", shadowOf(page).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
        dialog.dismiss();
        comeBack(activity);
        // A detail page reports present and dismiss but no leave.
        assertEquals(List.of(PRESENT, DISMISS), reported);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void landingsThatCannotStartFinishWithoutReporting() throws Exception {
        // Without a landing type the activity finishes at once.
        assertTrue(Robolectric.buildActivity(AdActivity.class).setup().get().isFinishing());
        // From here startActivity throws for an intent that nothing resolves, instead of just
        // recording it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // A market URL with no handler and a package that is not installed both finish the
        // activity at start.
        assertTrue(launch(landing(AdActivity.LANDING_OPEN).putExtra(AdActivity.LANDING_URL, "market://details?id=x")).isFinishing());
        assertTrue(launch(landing(AdActivity.RUN_APP).putExtra(AdActivity.LANDING_RUN_PACKAGE, "com.not.installed")).isFinishing());
        // Idling delivers anything queued; no report may have been sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), reported);
    }
}
