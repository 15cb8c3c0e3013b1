/*
 * Receives broadcasts from other apps on the device and reconciles the SAID held in three copies:
 * the received intent, the preferences and the storage. syncSaid reads all three, picks one with
 * SdkUtils.getOldestSaidBundle, and rewrites each local copy whose timestamp differs from that
 * pick, rebroadcasting only when the sender's copy was not picked.
 */
package com.skplanet.tad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.skplanet.tad.common.Logger;
import com.skplanet.tad.common.SaidStorage;
import com.skplanet.tad.common.SdkUtils;
import com.skplanet.tad.content.SaidBundle;

import java.util.ArrayList;

/**
 * SyrupAdReceiver is a receiver that shares SAID generated in applications running inside a device.
 */
public class SyrupAdReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            return;
        }

        Logger.logDebug("[SYNC] received " + intent.getAction() + " " + intent.getStringExtra("package") + " => " + context.getPackageName());

        // A broadcast whose "package" extra names this app came from this app, so it is dropped
        // rather than synced against itself.
        if (context.getPackageName().equals(intent.getStringExtra("package"))) {
            return;
        }

        if (intent.getAction().equals("com.skplanet.syrupad.action.SAID_CHANGED")) {
            syncSaid(context, intent);
        } else {
            // Any action other than SAID_CHANGED only shows a short toast.
            Toast.makeText(context, "error..", Toast.LENGTH_SHORT).show();
        }
    }

    private void syncSaid(final Context context, final Intent intent) {
        SaidBundle receivedSaidBundle = SdkUtils.getSaidBundleFromIntent(intent);

        // A received bundle with a Long.MAX_VALUE timestamp or an empty SAID is ignored, leaving
        // both local copies untouched.
        if (receivedSaidBundle.timestamp == Long.MAX_VALUE || TextUtils.isEmpty(receivedSaidBundle.said)) {
            return;
        } else {
            Logger.logDebug("[SYNC] Id : " + receivedSaidBundle.said + ", time : " + receivedSaidBundle.timestamp);
        }

        SaidBundle saidBundleFromPreference = SdkUtils.getSaidBundleFromPreference(context);
        SaidBundle saidBundleFromStorage = SdkUtils.getSaidBundleFromStorage(context);

        Logger.logSaidBundle("[SYNC] SAID ls : ", saidBundleFromPreference);
        Logger.logSaidBundle("[SYNC] SAID es : ", saidBundleFromStorage);
        Logger.logSaidBundle("[SYNC] SAID rv : ", receivedSaidBundle);

        ArrayList<SaidBundle> saidList = new ArrayList<>();
        saidList.add(receivedSaidBundle);
        saidList.add(saidBundleFromPreference);
        saidList.add(saidBundleFromStorage);

        SaidBundle saidBundleOfOldest = SdkUtils.getOldestSaidBundle(saidList);

        Logger.logSaidBundle("[SYNC] SAID oldest : ", saidBundleOfOldest);

        // Copies are compared to the pick by timestamp only, so a copy with an equal timestamp but
        // a different SAID is not rewritten.
        if (saidBundleFromPreference.timestamp != saidBundleOfOldest.timestamp) {
            SdkUtils.writeSaidAndTimestampToPreference(context, saidBundleOfOldest);
        }

        if (saidBundleFromStorage.timestamp != saidBundleOfOldest.timestamp) {
            SaidStorage.writeSaid(context, saidBundleOfOldest);
        }

        // When the received copy has the picked timestamp, no broadcast is sent back, so two apps
        // that agree do not keep echoing each other.
        if (receivedSaidBundle.timestamp != saidBundleOfOldest.timestamp) {
            SdkUtils.sendBroadcastSaid(context, saidBundleOfOldest);
        }
    }
}
