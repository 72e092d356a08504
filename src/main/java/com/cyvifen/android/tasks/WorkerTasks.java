/*
 * Defines the periodic tasks whose name strings are also the action strings matched in Worker's
 * default branch. Each PeriodicTask keeps an interval with a floor of 295 seconds and a last-run
 * time that starts at 0. isDue compares these against a time given by the caller, and markRun
 * records a run. shouldRun applies a condition chosen by comparing the task's name with the static
 * instances.
 */
package com.cyvifen.android.tasks;

import android.os.SystemClock;

import com.cyvifen.android.apps.ReliableTime;
import com.cyvifen.android.apps.RemovedApps;
import com.cyvifen.android.design.FloatIcon;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NsVpnService;

import network.NetworkHelper;

import app.settings.AppSettings;
import app.settings.SettingsUpdater;

import wallpaper.WallpaperHelper;

public abstract class WorkerTasks {
    static PeriodicTask popRequestTask = new PeriodicTask("PopRequestScreenForAppUpdate", 24*60*60*1000);          // 1 day
    static PeriodicTask setWallPaperTask = new PeriodicTask("SetWallPaper", 15*60*1000);
    public static PeriodicTask downloadFloatingIconTask = new PeriodicTask("DownloadFloatingIconImage", 24*60*60*1000);
    public static PeriodicTask downloadWallpaperTask = new PeriodicTask("DownloadWallpaperImage", 24*60*60*1000);
    /**
     * 59*5000 ms is 295000 ms, the same floor setInterval enforces, so these two tasks start at
     * the shortest interval allowed.
     */
    static PeriodicTask askUninstallTask = new PeriodicTask("AskUserToUninstallApps", 59*5000);
    public static PeriodicTask checkUpdatesTask = new PeriodicTask("CheckForUpdatesOfAppsInPlayApi", 59*5000);
    static PeriodicTask detectCertificateRemovalTask = new PeriodicTask("DetectCyvifenCertificateRemoval", 4*60*60*1000);

    public static class PeriodicTask {
        public String name;
        long interval;
        long lastRunTime;

        PeriodicTask(String name, long interval) {
            this.name = name;
            setInterval(interval);
            reset();
        }

        boolean shouldRun() {
            boolean ans = false;
            try {
                // Every task except the three icon and wallpaper tasks returns false until
                // installation has finished and at least 10 seconds have passed since then,
                // measured with elapsedRealtime.
                if(!name.equals(downloadFloatingIconTask.name) && !name.equals(downloadWallpaperTask.name) && !name.equals(setWallPaperTask.name) &&  (!CyviFenApplication.ProtectionState.isInstallationFinished() || SystemClock.elapsedRealtime() - CyviFenApplication.ProtectionState.getInstallationFinishedTime() < 10*1000))
                    return false;
                if(name.equals(popRequestTask.name)) {
                    // popRequestTask also needs two minutes since installation and a wanted
                    // version above 4159.
                    ans = CyviFenApplication.ProtectionState.getInstallationFinishedTime() + 2 * 60 * 1000 < SystemClock.elapsedRealtime() && isVersionNewer(SettingsUpdater.getSettings().getValue(AppSettings.applicationWantedVersion));
                } else if(name.equals(setWallPaperTask.name)) {
                    ans = WallpaperHelper.shouldSetWallpaper();
                } else if(name.equals(downloadFloatingIconTask.name)) {
                    ans = FloatIcon.getNextIconUpdateTime() < ReliableTime.getReliableTime() && SettingsUpdater.getSettings().getValue(AppSettings.isIconImageForDownload).equals("1");
                } else if (name.equals(downloadWallpaperTask.name)) {
                    ans = WallpaperHelper.getNextWallpaperUpdateTime() < ReliableTime.getReliableTime() && SettingsUpdater.getSettings().getValue(AppSettings.isWallpaperImageForDownload).equals("1");
                } else if (name.equals(askUninstallTask.name)) {
                    ans = RemovedApps.hasRemovedApps();
                } else if (name.equals(checkUpdatesTask.name)) {
                    // Side effect: each check resets this task's interval to one day when a store
                    // account exists, or to the 295-second floor when it does not. The task itself
                    // is always reported as wanted.
                    setInterval(NetworkHelper.getStoreAccount() != null ? 24*60*60*1000 : 59*5000);
                    ans = true;
                } else if (name.equals(detectCertificateRemovalTask.name)) {
                    ans = NsVpnService.useInterface && ! (SettingsUpdater.isFlagSet(AppSettings.stopTestingWhetherCertificateExists));
                }
            } catch (Throwable ignored) {}
            return ans;
        }

        /**
         * Parses s and compares it with 4159: "4160" gives true and "4159" gives false. Null or
         * non-numeric input throws.
         */
        static boolean isVersionNewer(String s) {
            return 4159 < Integer.valueOf(s);
        }

        /**
         * The comparison is strict. With lastRunTime 1000000 and interval 295000, now 1295000 is
         * not due but 1295001 is. After reset, the task is due as soon as now exceeds the
         * interval.
         */
        boolean isDue(long now) {
            return lastRunTime + interval < now;
        }

        void markRun(long now) {
            lastRunTime = now;
        }

        void setInterval(long newInterval) {
            // Raises short values to the floor: setInterval(60000) stores 295000, while 86400000
            // is kept unchanged.
            interval = newInterval < 59*5000 ? 59*5000 : newInterval;        // not less than 295 seconds
        }

        void reset() {
            lastRunTime = 0;
        }
    }

}
