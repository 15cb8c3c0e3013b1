package com.skplanet.tad;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.skplanet.tad.common.DeviceInfo;
import com.skplanet.tad.stub.AdServerStub;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Starts the ad-server stand-in and points a fresh DeviceInfo at it. */
public final class TestSupport {
    private TestSupport() {
    }

    public static AdServerStub startServer(Context context) throws Exception {
        // Port 0 goes to the stub. The address in use is read back through baseUrl.
        AdServerStub server = new AdServerStub(0).start();
        pointAt(context, server.baseUrl());
        return server;
    }

    /** DeviceInfo keeps one instance per process: each test starts with a new one. */
    public static DeviceInfo pointAt(Context context, String baseUrl) throws Exception {
        Field instance = DeviceInfo.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance makes getInstance build a new one, running its first-use
        // work again, such as the SAID sync.
        instance.set(null, null);
        DeviceInfo info = DeviceInfo.getInstance(context);
        // All three servers share the stub's base URL and are told apart by path: /ad, /policy,
        // /event.
        info.adServerUrl = baseUrl + "/ad";
        info.policyServerUrl = baseUrl + "/policy";
        info.eventServerUrl = baseUrl + "/event";
        return info;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock limit, because work also runs on background threads. The loop idles the main
        // looper and sleeps 10 ms between checks.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The first view of the given type in the tree under v, or null. */
    public static <T> T find(View v, Class<T> type) {
        // Depth first, checking each parent before its children.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
