/*
 * Broadcast receiver that, on any broadcast it gets, kills its own process if another Cyvifen app
 * was found. Otherwise it dismisses any block screen, logs when the device booted within the last
 * 3 minutes, and switches the package filter on and refreshes it.
 */
package com.cyvifen.android.netsvpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import app.log2.LogWorker;
import com.cyvifen.android.apps.BlockerPopupService;
import filter.PackageFilter;

public class VpnReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (CyviFenApplication.otherCyvifenAppFound) {
                // Killing the current process ends it, so the steps below run only when no other
                // Cyvifen app was found.
                android.os.Process.killProcess(android.os.Process.myPid());
            }

            BlockerPopupService.dismissBlockScreen(-1, null);
            if (SystemClock.elapsedRealtime() < 180000) // within 3 minutes of boot
                LogWorker.logImportant("VpnReceiver", "just booted");
            PackageFilter.active = true;
            PackageFilter.refresh("VpnReceiver");
        } catch (Exception e) {

        }
    }
}
