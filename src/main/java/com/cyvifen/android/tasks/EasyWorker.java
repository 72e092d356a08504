/*
 * A Worker variant that runs its intent handling at lowered thread priority, plus static helpers
 * that poll for one of four coded conditions until it holds or a time limit passes.
 */
package com.cyvifen.android.tasks;

import android.content.Intent;
import android.os.SystemClock;

import app.log2.LogWorker;

import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.network.ConnectionManager;
import com.cyvifen.android.utils.Utils;

public class EasyWorker extends Worker {

    public EasyWorker() {
        super("EasyWorker");
    }

    public EasyWorker(String name) {
        super(name);

    }

    /**
     * Polls checkTrigger every sleepTime ms until it returns true or maxTimeToWait ms pass on the
     * elapsedRealtime clock, so wall-clock changes do not shorten the wait. With a limit of 5000
     * and a sleep of 1000, it checks about five times. Nothing is returned, so callers cannot tell
     * success from a timeout.
     */
    public static void waitUntilCondition(int trigger, String data, int maxTimeToWait, long sleepTime) {
        try {
            long startTime = SystemClock.elapsedRealtime();
            while ((SystemClock.elapsedRealtime() - startTime) < ((long) maxTimeToWait)) {
                if (checkTrigger(trigger, data)) {
                    return;
                }
                LogWorker.debug("EasyWorker", "SleepLoop trigger=" + trigger + ", param=" + data);
                SystemClock.sleep(sleepTime);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Code 1 means the screen is on and unlocked, 2 means the package in param is installed, 3
     * means it is not installed, and 4 means ConnectionManager.onDisconnected returns true. Any
     * other code returns false.
     */
    public static boolean checkTrigger(int trigger, String param) {
        if (trigger != 1) {
            if (trigger != 2) {
                if (trigger != 3) {
                    if (trigger == 4 && ConnectionManager.onDisconnected()) {
                        return true;
                    }
                } else if (Utils.isPackageNotInstalled(param)) {
                    return true;
                }
            } else if (!Utils.isPackageNotInstalled(param)) {
                return true;
            }
        } else if (AppsDetector.isScreenOnAndUnlocked()) {
            return true;
        }
        return false;
    }

    protected void onHandleIntent(Intent intent) {
        try {

            // Sets nice value 15 on the current thread, a low scheduling priority, before the
            // parent Worker handles the intent. A rejected value is only logged.
            android.os.Process.setThreadPriority(android.os.Process.myTid(), 15);
        } catch (IllegalArgumentException iae) {
            LogWorker.exception("EasyWorker", "EasyWorker failed to set priority", iae, 0);
        }
        super.onHandleIntent(intent);
    }
}
