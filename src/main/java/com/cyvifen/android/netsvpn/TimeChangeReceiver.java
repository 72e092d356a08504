/*
 * Reacts to clock and time zone broadcasts while the main loop is active. On a clock change it
 * compares how far the wall clock moved with how far elapsed realtime moved since the previous
 * change. When ReliableTime is not synced it corrects by that difference; when synced it re-bases
 * ReliableTime's diff on the new system time. Both clock readings are then stored and saved to
 * Preferences from a background thread. A time zone change sets the center's next reliable time
 * check to 0.
 */
package com.cyvifen.android.netsvpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.cyvifen.android.apps.ReliableTime;

public class TimeChangeReceiver extends BroadcastReceiver {
    /**
     * Clock readings at the previous ACTION_TIME_CHANGED, used as the baseline for the next one.
     */
    static long lastChangeElapsed;
    static long lastChangeSystemTime;
    public static void saveChangeTimes() {
        try {
            Preferences.getInstance()
                    .putLong("lastChangeTimeSystemClock", lastChangeElapsed)
                    .putLong("lastChangeTimeSystem", lastChangeSystemTime);
        } catch (Throwable e) {
        }
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (!CyviFenApplication.mainLoopActive)
                return;
            String action = intent.getAction();
            if (action == null)
                return;
            if (action.equals(Intent.ACTION_TIME_CHANGED)) {
                long elapsedRealtime = SystemClock.elapsedRealtime();
                long systemTime = System.currentTimeMillis();
                if (!ReliableTime.isSynced()) {
                    long elapsedSystemDiff = 0;
                    // Example: since the last change 60,000 ms passed on the monotonic clock but
                    // the wall clock moved 3,660,000 ms, giving 60,000 − 3,660,000 = −3,600,000,
                    // far beyond 900, so ReliableTime is adjusted by it.
                    elapsedSystemDiff = (elapsedRealtime - lastChangeElapsed) - (systemTime - lastChangeSystemTime);
                    if (Math.abs(elapsedSystemDiff) > 900) { // big difference found
                        ReliableTime.adjustDiffTime(elapsedSystemDiff);
                    }
                } else
                    ReliableTime.updateDiffTime(ReliableTime.reliableElapsedRealtime(), systemTime);
                lastChangeElapsed = elapsedRealtime;
                lastChangeSystemTime = systemTime;

                // wait up to 10 seconds for the preferences editor before saving
                new Thread() {
                    @Override
                    public void run() {
                        int counter = 0;
                        // At most ten one-second waits, about 10 seconds, before saving whether or
                        // not the editor is ready.
                        while (!Preferences.getInstance().isEditorReady() && counter++ < 10) {
                            SystemClock.sleep(1000);
                        }
                        saveChangeTimes();
                    }
                }.start();
            } else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                NsVpnCenter.setNextCheckReliableTime(0);
            }
        } catch (Throwable t) {
        }
    }
}
