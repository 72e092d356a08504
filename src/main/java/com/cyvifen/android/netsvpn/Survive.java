/*
 * Broadcast receiver that keeps the filtering services running and records that they are alive.
 * Each broadcast, unless another Cyvifen app was found, spawns a thread that first calls startAll
 * to start the VPN service, the VPN center and the apps detector when missing, or when enabled and
 * their worker thread is dead. If the main loop is not active, that thread then raises the
 * UserNotPermitted screen repeatedly while the screen is interactive and stops. Otherwise it saves
 * an alive timestamp at most once a minute, sends an hourly device report when enabled, and runs
 * periodicCheck. The static flags set through setFlags decide which services count as enabled.
 */
package com.cyvifen.android.netsvpn;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import app.log2.LogWorker;
import com.cyvifen.android.MyClassesHelper.ServiceHelper;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.ReliableTime;
import com.cyvifen.android.apps.UserNotPermitted;
import com.cyvifen.android.utils.Utils;

public class Survive extends BroadcastReceiver {
    public static boolean vpnServiceEnabled = false;
    public static boolean appsDetectorEnabled = false;
    public static boolean vpnCenterEnabled = false;
    public static long lastReportTime = -100000000L; // far in the past so the first hourly report is sent at once

    /**
     * Reliable time after which CurrentTimeAlive is saved again; a save at T blocks further saves
     * until reliable time passes T + 60000.
     */
    public static long aliveTimeCheckpoint = 0;
    /**
     * Static, so only the first startAll in the process pauses 500 ms between the VPN service and
     * the center.
     */
    public static boolean firstStart = true;
    public static long unusedTime = 0;
    /**
     * Elapsed realtime of the last ok_file write; only advanced when all threads were alive.
     */
    public static long lastOkFileTime = 0;
    public static long lastFirewallLogTime = 0;

    /**
     * Checks the three worker threads regardless of the enabled flags; a thread that was never
     * created counts as dead.
     */
    public static boolean allServicesAlive() {
        return isThreadAlive(NsVpnCenter.centerThread) &&
               isThreadAlive(NetServiceHelper.netThread) &&
                isThreadAlive(AppsDetector.workerThread);
    }
    public static void notifyFirewallLog(long time) {
        try {
            // Times are elapsed realtime and the field starts at 0, so the first log needs 3 hours
            // of uptime; after a log at 1,000,000 ms the next is allowed from 11,800,000 ms.
            if (lastFirewallLogTime + 10800000L > time) // 3 hours
                return;
            lastFirewallLogTime = time;
            String log = Utils.readInternalFileString("status_file");
            // Keeps only the last 400 characters; a shorter string is kept whole.
            log = log.substring(Math.max(0, log.length() - 400));
            LogWorker.logNormal("Survive", "notify firewall drop log: '" + log + "'");
        } catch (Exception e) {
        }
    }
    /**
     * Nothing runs until the profile is cached. The 20-second throttle restarts only after a
     * successful write, so while a thread is dead every call checks again.
     */
    public static void periodicCheck(long time) {
        try {
            if (!CyviFenApplication.ProtectionController.profileCached)
                return;
            if (lastOkFileTime + 20000L > time) // 20 seconds
                return;
            byte[] dataToWrite = new byte[1];
            // A one-byte ok_file is written only while every worker thread is alive.
            if (allServicesAlive()) {
                lastOkFileTime = time;
                dataToWrite[0] = (byte)(57);
                Utils.writeInternalFile(0, "ok_file", dataToWrite);
            }
            notifyFirewallLog(time);
        } catch (Throwable e) {
        }
    }
    public static boolean isThreadAlive(Thread t) {
        return t != null && t.isAlive();
    }
    public static void setFlags(boolean vpnService, boolean appsDet, boolean center)
    {
        setVpnServiceFlag(vpnService);
        setAppsDetectorFlag(appsDet);
        setVpnCenterFlag(center);
    }

    public static void setAppsDetectorFlag(boolean val) {
        appsDetectorEnabled = val;
    }
    public static void setVpnCenterFlag(boolean val) {vpnCenterEnabled = val;}
    public static void setVpnServiceFlag(boolean val) {
        vpnServiceEnabled = val;
    }

    /**
     * Synchronized on this receiver object, so threads spawned by it run startAll one at a time.
     */
    synchronized void startAll()
    {        // start center and service if necessary
        try {
            LogWorker.debug("Survive", "on survive start all");
            startServiceIfNeeded(NsVpnService.instance, vpnServiceEnabled, NetServiceHelper.netThread, NsVpnService.class);
            if (firstStart)
            {
                firstStart = false;
                SystemClock.sleep(500);
            }
            startServiceIfNeeded(NsVpnCenter.instance, vpnCenterEnabled, NsVpnCenter.centerThread, NsVpnCenter.class);
            startServiceIfNeeded(AppsDetector.instance, appsDetectorEnabled, AppsDetector.workerThread, AppsDetector.class);
        }
        catch (Throwable e) {
            LogWorker.debug("Survive", "On 'StartAll' " + e);
        }

    }
    /**
     * The admin app never starts services here. Otherwise a service starts when it has no
     * instance, whatever its flag, or when it is enabled and its thread is missing or dead; with
     * an instance present and the flag false, a dead thread is left alone.
     */
    void startServiceIfNeeded(Service service, boolean enabled, Thread serviceThread , Class serviceClass) {
        if (CyviFenApplication.ProtectionController.isAdminApp()) {
            return;
        }
        try {
            if (service == null || (enabled && (serviceThread == null || !serviceThread.isAlive()))) {
                Intent intent = new Intent(CyviFenApplication.instance, serviceClass);
                ServiceHelper.startService(intent);
                LogWorker.logNormal("Survive", "starting service " + serviceClass.getSimpleName());
            }
        } catch (Throwable e) {
            LogWorker.debug("Survive", "StartServiceIfNeeded got error: " + Log.getStackTraceString(e));
        }
    }

    @Override
    public synchronized void onReceive(final Context context, Intent intent) {
        try {
            // The whole broadcast is ignored when another Cyvifen app was found.
            if (CyviFenApplication.otherCyvifenAppFound) {
                return;
            }
            // The work sleeps, 500 ms in startAll and up to 7 seconds below, so it runs on its own
            // thread instead of in onReceive.
            new Thread() {
                @Override
                public synchronized void run() {
                    try {
                        startAll();

                        if (!CyviFenApplication.mainLoopActive) {
                            PowerManager pm = (PowerManager) CyviFenApplication.instance.getSystemService(Context.POWER_SERVICE);

                            // 14 rounds of 500 ms, about 7 seconds, relaunching the screen in each
                            // round where the device is interactive.
                            for (int i = 0; i < 14; i++) {
                                if (pm != null && pm.isInteractive())
                                    Utils.startActivity(CyviFenApplication.instance,
                                            new Intent(CyviFenApplication.instance, UserNotPermitted.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                SystemClock.sleep(500);
                            }
                            return;
                        }
                        CyviFenApplication.ProtectionController.setExpiredAndSave();
                        long currentReliableTime = ReliableTime.getReliableTime();
                        // The checkpoint limits preference writes to about one per minute of
                        // reliable time.
                        if (Survive.aliveTimeCheckpoint < currentReliableTime) {
                            Survive.aliveTimeCheckpoint = currentReliableTime + 60000L;
                            Preferences.getInstance().putLong("CurrentTimeAlive", currentReliableTime);
                        }
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        // Sends at most one report per hour of elapsed realtime, containing uptime
                        // in seconds, the force-reboot mode, counters and times, and the device
                        // build fields.
                        if (CyviFenApplication.checkDeviceModels && elapsedRealtime > lastReportTime + 3600000L) {
                            lastReportTime = elapsedRealtime;
                            LogWorker.logImportant("Survive", "442 report:" + (int) (SystemClock.elapsedRealtime() / 1000) + ":" + (NetServiceHelper.forceRebootMode ? "1" : "0") + ":" + NetServiceHelper.forceRebootStartTime + ":" + NetServiceHelper.forceRebootCounter + ":" + ((int) (SystemClock.elapsedRealtime() / 1000) - NetServiceHelper.forceRebootTime) + ":" + 4159 + ":" + Build.MANUFACTURER + ":" + Build.MODEL + ":" + Build.PRODUCT + ":" + Build.VERSION.RELEASE + ":" + Build.VERSION.SDK_INT);
                        }

                        // Passes elapsed realtime, the clock lastOkFileTime and
                        // lastFirewallLogTime are kept in.
                        periodicCheck(elapsedRealtime);
                    } catch (Throwable e) {
                        LogWorker.debug("Survive", "On 'run' onReceive Survive " + e);
                    }
                }
            }.start();
        } catch (Throwable e) {
        }
    }
}
