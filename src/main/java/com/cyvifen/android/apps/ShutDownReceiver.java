/*
 * Broadcast receiver that acts only while the main loop is running. It marks the process as
 * shutting down, logs data usage and writes one important log line holding a colon-separated
 * report. Every error is caught, so the receiver never throws.
 */
package com.cyvifen.android.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import app.log2.LogWorker;

import com.cyvifen.android.netsvpn.NetServiceHelper;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.VpnTunnel;

public class ShutDownReceiver extends BroadcastReceiver {

    public static boolean shuttingDown = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            if(!CyviFenApplication.mainLoopActive){
                return;
            }
            // Set first, so it stays set even if the logging below throws.
            shuttingDown = true;
            VpnTunnel.logDataUsage(ShutDownReceiver.class.getSimpleName());
            String message = "shutting down: \n";

            try{
                // Fields, in order: uptime in seconds, force-reboot flag as 1 or 0, its start and
                // end time, seconds since forceRebootTime, the constant 4159, then manufacturer,
                // model, product, release and SDK level. For example, an uptime of 3600 s with
                // forceRebootTime 3000 gives 600 in the fifth field.
                message = message + "442 report:"
                        + (int)(SystemClock.elapsedRealtime() / 1000) + ":"
                        + (NetServiceHelper.forceRebootMode ? "1" : "0") + ":"
                        + NetServiceHelper.forceRebootStartTime + ":"
                        + NetServiceHelper.forceRebootEndTime + ":"
                        + ((int)(SystemClock.elapsedRealtime() / 1000) - NetServiceHelper.forceRebootTime) + ":"
                        + 4159 + ":"
                        + Build.MANUFACTURER + ":"
                        + Build.MODEL + ":"
                        + Build.PRODUCT + ":"
                        + Build.VERSION.RELEASE + ":"
                        + Build.VERSION.SDK_INT + "\n";
            }
            catch (Throwable t){}


            // If building the report throws, only the "shutting down" header is logged.
            LogWorker.logImportant(ShutDownReceiver.class.getSimpleName(), message);
        }catch (Throwable e){}
    }
}
