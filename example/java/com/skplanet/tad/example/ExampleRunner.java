/*
 * Runs ExampleActivity under Robolectric against AdServerStub, with slots 2, 3 and 103 serving
 * mraid and slot 7 serving native, and the library pointed at the stub's base URL. After setup it
 * runs 300 rounds. Each round idles the main looper and finishes any new creative page: the
 * MraidView fields of the banner and floating ad, and the view in the latest dialog. Then it
 * sleeps 10 ms. Finally it drives the activity to destroy and prints how many requests and events
 * the server saw.
 */
package com.skplanet.tad.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.skplanet.tad.TestSupport;
import com.skplanet.tad.mraid.view.MraidView;
import com.skplanet.tad.stub.AdServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/**
 * Runs ExampleActivity with Robolectric as its host, against the ad-server stand-in:
 * mvn -B -q test -Dtest=ExampleRunner -Dsurefire.failIfNoSpecifiedTests=false
 * The runner does the host's part only: it points the library at the stand-in, and lets each
 * creative page finish loading, which Robolectric's WebView does not do by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {
    /**
     * Pages already finished, so each page gets onPageFinished at most once.
     */
    private final Set<MraidView> loaded = new HashSet<>();

    @Test
    public void run() throws Exception {
        AdServerStub server = new AdServerStub(0).start();
        // Slots 2, 3 and 103 match the slot numbers the activity gives its banner, interstitial
        // and floating ad.
        server.putSlot("2", "mraid").putSlot("3", "mraid").putSlot("103", "mraid").putSlot("7", "native");
        TestSupport.pointAt(RuntimeEnvironment.getApplication(), server.baseUrl());
        System.out.println("ad server stand-in at " + server.baseUrl());

        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        // 300 rounds of at least 10 ms each give the background sends and loads roughly three
        // seconds or more to finish.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            finishPages(activity.banner);
            finishPages(activity.floating);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null) {
                finishPage(TestSupport.find(dialog.getWindow().getDecorView(), MraidView.class));
            }
            Thread.sleep(10);
        }
        // Destroying the activity runs onDestroy, which destroys the ads while the server is still
        // up.
        controller.pause().stop().destroy();
        System.out.println("requests the stand-in answered: " + server.requests().size()
                + ", events it recorded: " + server.events().size());
        server.stop();
    }

    private void finishPages(Object ad) throws Exception {
        // getDeclaredFields sees only the ad's own class, not its superclasses; a null field is
        // skipped by finishPage.
        for (Field f : ad.getClass().getDeclaredFields()) {
            if (f.getType() == MraidView.class) {
                f.setAccessible(true);
                finishPage((MraidView) f.get(ad));
            }
        }
    }

    private void finishPage(MraidView page) {
        // loaded.add is false for a page seen before, so its scripts are injected and onLoaded is
        // reported only once.
        if (page != null && loaded.add(page)) {
            System.out.println("host: creative page loaded " + shadowOf(page).getLastLoadedUrl());
            // Robolectric's WebView never calls onPageFinished itself, so the runner calls it with
            // the page's last loaded URL.
            shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        }
    }
}
