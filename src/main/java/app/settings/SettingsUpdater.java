package app.settings;

import android.os.SystemClock;
import android.util.Log;

import com.cyvifen.android.accessibility.FlexibleDetection;
import com.cyvifen.android.accessibility.InspectActions;
import com.cyvifen.android.accessibility.MyAccessibilityService;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.ReliableTime;
import com.cyvifen.android.apps.reporting.AppsReport;
import com.cyvifen.android.custom_rom.manufacturers.lg.LgBackupManager;
import com.cyvifen.android.custom_rom.manufacturers.lg.LgFileStore;
import com.cyvifen.android.design.FloatIcon;
import com.cyvifen.android.interProcessCommunication.InterProcessSettings;
import com.cyvifen.android.netsvpn.HaganatHasara;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.CyviFenRequests;
import com.cyvifen.android.netsvpn.NsVpnService;
import com.cyvifen.android.netsvpn.SharedDataStore;
import com.cyvifen.android.netsvpn.VpnRoutes;
import com.cyvifen.android.netsvpn.VpnTunnel;
import com.cyvifen.android.netsvpn.WebSite;
import com.cyvifen.android.phone.MyBatteryReceiver;
import com.cyvifen.android.screens.SuggestInstallApp;
import com.cyvifen.android.special_apps.whatsapp.AccessibilityFeature;
import com.cyvifen.android.tasks.Manager;
import com.cyvifen.android.tasks.WorkerTasks;
import com.cyvifen.android.tcp_direct.Skap;
import com.cyvifen.android.tcp_direct.TcpDirectManagement;
import com.cyvifen.android.tcp_direct.TcpDomainDecide;
import com.cyvifen.android.utils.Utils;

import plugin.daughter.DaughterApp;

import device.ManufacturerFeaturesManager;

import app.features.XiaomiFeaturesManager;

import app.foreignuser.ForeignUserApps;

import java.util.Map;
import java.util.regex.Pattern;

import location.LocationClient;

import app.log2.LogWorker;

import maintenance.MaintenanceTasks;

import cyvifen.media.MediaGate;
import media.MediaSettings;

import netstatus.AccessibilityStubs;

import app.notifications.NotificationSender;

import org.json.JSONException;
import org.json.JSONObject;

import scheduling.PeriodicTask;

import storage.KeyValueStore;

import wallpaper.WallpaperHelper;

/**
 * Manages settings received from the server.
 */
public abstract class SettingsUpdater {
    private static Thread updateThread;
    private static InterProcessSettings lastUpdateRecord;
    private static DbUtils settings;

    /**
     * A flag counts as set only when its stored value is exactly "1"; "true", " 1" or any other
     * text reads as unset.
     */
    public static boolean isFlagSet(AppSettings.Entry e) {
        return getSettings().get(e).equals("1");
    }

    /**
     * Synchronized so that two callers cannot both see no live thread and start two updaters. A
     * thread that is still running is left alone, so a call made meanwhile is dropped rather than
     * queued, even when force is true. Any failure while starting is swallowed.
     */
    public static synchronized void startUpdateThread(boolean force) {
        try {
            if (updateThread == null || !updateThread.isAlive()) {
                updateThread = createUpdaterThread(force);
                updateThread.start();
            }
        } catch (Throwable t) {
        }
    }

    private static void refreshAllSettingsFull() {
        try {
            PeriodicTask.start(true, true, "update_all_settings");
        } catch (Throwable t) {
        }
    }

    private static void refreshAllSettingsLight() {
        try {
            PeriodicTask.start(true, false, "update_all_settings");
        } catch (Throwable t) {
        }
    }

    static void runHtmlUpdates() {
        applyHtmlUpdates();
    }

    /**
     * Light refresh first, then a full one. The sleeps are 2000 and 5000 ms, so this blocks the
     * calling thread for about 7 s.
     */
    public static void refreshAllSettings() {
        SystemClock.sleep(2000);
        refreshAllSettingsLight();
        SystemClock.sleep(5000);
        refreshAllSettingsFull();
    }

    private static InterProcessSettings getLastUpdateRecord() {
        if (lastUpdateRecord == null) {
            lastUpdateRecord = new InterProcessSettings("LastUpdateAllSettingsFromServer", "0");
        }
        return lastUpdateRecord;
    }

    public static long getLastUpdateTime() {
        return SharedDataStore.getLong("stringLastUpdateAllSettingsTime", 0);
    }

    public static DbUtils getSettings() {
        if (settings == null) {
            settings = new DbUtils(CyviFenApplication.instance);
        }
        return settings;
    }

    public static void updateAllSettings(boolean force) {
        updateAllSettingsTagged(force, "0");
    }

    public static void updateAllSettingsTagged(final boolean force, final String tag) {
            runUpdateSettings(force, null, tag);
    }

    /**
     * Runs on a fresh thread every call, with no guard against overlap; only startUpdateThread
     * limits concurrency. When jsonData is null the settings are fetched from the server.
     * Otherwise the given JSON is applied and no request is made.
     */
    public static void runUpdateSettings(final boolean force, final String jsonData, final String tag) {
        new Thread() {
            // -1 marks "no data at all", so it is kept apart from an empty string of length 0.
            // Neither is positive, so both skip applying settings, but the refresh steps below
            // still run.
            private static final int DATA_VALUE_NULL = -1;
            boolean gotData;
            private String errors = "";

            // Pretty-prints the "data" field with an indent of 3 for the request log. If it is not
            // valid JSON, the raw text, prefixed with tabs, is logged after the error note.
            private static void appendData(Map.Entry<String, String> entry, StringBuilder inflate) {
                String d= "\t\t\t" + entry.getValue();
                try {
                    d= new JSONObject(d).toString(3);
                } catch (JSONException e) {
                    inflate.append("\t\tdata got JSONException: ").append(e).append("\n");
                }
                inflate.append("data=\n").append(d).append("\n");
            }

            @Override
            public synchronized void run() {
                long t0 = SystemClock.elapsedRealtime();
                long t1 = 0, t2 = 0;
                CyviFenRequests.RequestInfo s = null;
                String jd = jsonData;
                int dataLen = DATA_VALUE_NULL;
                try {
                    // stays "failed" unless the server data overwrites the last param
                    AppSettings.lastParam.setValue("failed");

                    if (jd == null) {
                        s = new CyviFenRequests.RequestInfo("update_settings").setTag(tag).setVerbose(true);
                        s.setResponseParsers(new String[]{"data"}, new CyviFenRequests.RequestInfo.ResponseParser[]
                                {(e, inflate) -> appendData(e, inflate)});

                        LogWorker.debug("Updater", "getUpdateFromServer - "+s.describe(true));
                        t2 = SystemClock.elapsedRealtime();
                        CyviFenRequests.send(s);
                        LogWorker.debug("Updater", "getUpdateFromServer - S.connected? " + s.connected);

                        if (s.connected) {
                            t1 = SystemClock.elapsedRealtime();
                            jd = s.results.get("data");
                        }
                    }
                    dataLen = jd == null ? DATA_VALUE_NULL : jd.length();
                    // Only a positive length applies settings. A missing or empty response falls
                    // through to the refresh steps, so components still reload from the values
                    // already stored.
                    if (dataLen > 0) {
                        LogWorker.info("Updater", "getUpdateFromServer - Started update settings and got data from server (" + dataLen + ")");
                        SettingsPayload settingsPayload = null;
                        try {
                            settingsPayload = new SettingsPayload(jd);
                        } catch (Exception e) {
                            if (s != null) {
                                s.addError("\ngetUpdateFromServer - cast data (length:" + dataLen + ") to json got error: " + e);
                            }
                            LogWorker.info("Updater", "getUpdateFromServer - cast data (length:" + dataLen + ") to json got error: " + e);
                            // At most 300 characters from each end are logged. For example, with
                            // dataLen 1000 the head is characters 0 to 300 and the tail is 700 to
                            // 1000. With 300 or fewer, only the head is printed.
                            LogWorker.debug("Updater", "getUpdateFromServer - head of data: " + jd.substring(0, Math.min(dataLen, 300)));
                            if (dataLen > 300) {
                                LogWorker.debug("Updater", "getUpdateFromServer - tail of data: " + jd.substring(dataLen - 300));
                            }
                        }

                        if (settingsPayload != null) {
                            // lastParam is applied before anything else and acts as a completeness
                            // marker. Unless the payload sets it to "okokok", no other entry is
                            // written and the refresh steps are skipped. The finally block still
                            // runs either way.
                            settingsPayload.applyParam(AppSettings.lastParam);
                            if (!AppSettings.lastParam.getValue().equals("okokok")) {
                                if (s != null) {
                                    s.addError("\nupdate settings connected but failed to get last param data");
                                }
                                LogWorker.info("Updater", "update settings connected but failed to get last param data");
                                return;
                            }
                            gotData = true;
                            // Every registered entry is applied and its listener notified, even
                            // when applyParam returned false. A key missing from the payload keeps
                            // its stored value but still fires the listener.
                            for (AppSettings.Entry e : AppSettings.Entry.registry) {
                                settingsPayload.applyParam(e);
                                e.notifyListener();
                            }
                            // The last-update time is stored only after a full successful apply. A
                            // forced run also stores it in finally, even on failure.
                            setLastUpdateTime(ReliableTime.now());
                        } else {
                            // An unparsable payload returns without running the refresh steps. The
                            // finally block still finishes the request and logs the summary.
                            return;
                        }
                    }

                    // Each step has its own try so one failure does not stop the rest. Failures
                    // are collected into errors and reported once at the end.
                    try {
                        CyviFenApplication.ProtectionController.setExpiredAndSave();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }
                    try {
                        NsVpnService.loadSessionId();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }
                    try {
                        CyviFenApplication.ProtectionController.setIsActiveProtection(false);
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        if (SettingsUpdater.isFlagSet(AppSettings.scon)) {
                            VpnTunnel.buildConnectMessage();
                        }
                    } catch (Exception e) {
                        errors += describeException(e);
                    }

                    try {
                        ManufacturerFeaturesManager.applyConfiguredLevel();
                    } catch (Exception e) {
                        errors += describeException(e);
                    }

                    try {
                        AccessibilityFeature accessibilityFeature= AccessibilityFeature.getInstance();
                        if (accessibilityFeature != null) accessibilityFeature.start();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        // active must be assigned before updateAdminState reads it.
                        MyAccessibilityService.active= isFlagSet(AppSettings.disableUserWithoutAccessibility);
                        MyAccessibilityService.updateAdminState();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }
                    try {
                        HaganatHasara.dealAntiRemovalData(getSettings().get(AppSettings.globalAntiRemovalProtection));
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        // Zeroing the next-update times and resetting both download tasks comes
                        // before runDueTasks, so the wallpaper and icon downloads count as due in
                        // that same pass.
                        WallpaperHelper.setNextWallpaperUpdateTime(0);
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        FloatIcon.setNextIconUpdateTime(0);
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        Manager.resetTask(WorkerTasks.downloadWallpaperTask);
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        Manager.resetTask(WorkerTasks.downloadFloatingIconTask);
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }
                    try {
                        Manager.runDueTasks();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        FlexibleDetection.loadScreenElements();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        MyAccessibilityService.checkState(false);
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        VpnRoutes.update();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        // The proxy activation state is set first, because proxyIsEnabled depends
                        // on it.
                        TcpDomainDecide.setActivateClientProxy();
                        if (TcpDomainDecide.proxyIsEnabled()) {
                            TcpDomainDecide.setDomainToEdit();
                            TcpDomainDecide.updateDomainIfNeeded();
                        }
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }
                    try {
                        CyviFenRequests.ServerUrlSet.reload();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        // taking the current value stored in the app
                        SuggestInstallApp.urlPattern = Pattern.compile(SettingsUpdater.getSettings().get(AppSettings.detectMinus40Pattern));
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        // taking the current value stored in the app
                        KeyValueStore.setMode(Integer.parseInt(SettingsUpdater.getSettings().get(
                                AppSettings.specialMode)), true);
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        LgBackupManager.applySetting(AppSettings.updateSetBackupFiles);
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        ManufacturerFeaturesManager.getInstance().applyAllFeatures();
                        if (ManufacturerFeaturesManager.isLgDevice()) {
                            ((LgFileStore)ManufacturerFeaturesManager.instance).retryActivation();
                        }
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        MaintenanceTasks.run();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        CyviFenRequests.reloadServerList();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        CyviFenApplication.Branding.loadVendingSetting();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        NsVpnService.loadSettings();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        NsVpnService.TunnelBugDetector.loadIntervals();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        // The flag is cleared only when installation is finished and the shortcut
                        // flag is set. Otherwise only a debug line is written.
                        if (!CyviFenApplication.ProtectionState.isInstallationFinished()
                                || !SettingsUpdater.isFlagSet(AppSettings.toInstallCyvifenStoreShortcut)) {
                            LogWorker.debug("Updater", "cannot connect during update_settings");
                        } else {
                            Utils.setFlag(false);
                        }
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        DaughterApp.instance.init();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        ManufacturerFeaturesManager.updateProtectedRemovalFromServer();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        TcpDirectManagement.changeModeIfNeeded();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        ForeignUserApps.refreshPackageList();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        runHtmlUpdates();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        Utils.loadUseFlag();
                        AppsDetector.loadUsageStatsSetting();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        InspectActions.getInstance().loadParams();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        NotificationSender.update(false);
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        AppsDetector.loadExcludedPackages();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        MyBatteryReceiver.enableBatteryReceiverIfNeeded();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        MediaGate.start6();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        ReliableTime.sync();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        NsVpnService.updateServiceState();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        AccessibilityStubs.log("updater");
                        AccessibilityStubs.AccessibilityCallbacks.reset();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        if (isFlagSet(AppSettings.blockWhatAppProfileJoinGroupId)
                                && ManufacturerFeaturesManager.isXiaomi()) {
                            XiaomiFeaturesManager.applyWhatsappBlocking();
                        }
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        FloatIcon.updateIconListener();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        LocationClient.refresh();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        Utils.Housekeeping.update();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        Utils.Housekeeping.check();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        AppsReport.refresh();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        TcpDirectManagement.refreshHomeRouterMode();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        CyviFenRequests.RequestInfo.reloadSettings();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        Utils.refreshDeviceInfo();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    try {
                        MediaSettings.reload();
                    } catch (Throwable t) {
                        errors += describeException(t);
                    }

                    // All step failures are re-thrown as one Throwable. This makes them reach the
                    // single report call below instead of being reported step by step.
                    if (!Utils.isNullOrEmpty(errors)) {
                        throw new Throwable(errors);
                    }
                } catch (Throwable t) {
                    Utils.logAndReport(t, "Updater", "get error in update settings: " + t, 3);
                } finally {
                    if (s != null) s.finish();

                    // A forced run stamps the update time even when the fetch or apply failed.
                    // This stops setLastUpdateTime's zero-check from retrying.
                    if (force) {
                        setLastUpdateTime(ReliableTime.now());
                    }

                    long t3 = SystemClock.elapsedRealtime();

                    // t1 is set only after a connected server fetch. When jsonData was passed in,
                    // the summary shows connected=false with no con time.
                    String msg = "update settings summery: connected=" + (t1 != 0 ? true : false) + ", got data=" + gotData + ", total time=" + (t3 - t0);
                    if (t1 != 0) {
                        msg += ", con time=" + (t1 - t2) + ", actions time=" + (t3 - t1);
                    }
                    LogWorker.debug("Updater", msg);
                    // Runs after every attempt, whether it succeeded, failed or returned early.
                    Skap.ConnectIfNeeded();
                }
            }
        }.start();
    }

    /**
     * The sequence is sequential but not a wait for the server. updateAllSettings only starts its
     * own worker thread and returns at once. After that comes refreshAllSettings (2 s, then 5 s)
     * and another 5 s. The record is therefore written about 12 s after start, whether or not the
     * fetch has finished or succeeded.
     */
    private static Thread createUpdaterThread(final boolean force) {
        return new Thread() {
            @Override
            public synchronized void run() {
                try {
                    LogWorker.important("Updater", "update settings - all");
                    updateAllSettings(force);
                    refreshAllSettings();
                    SystemClock.sleep(5000);
                    // Stores elapsedRealtime, which counts from boot, so this value is only
                    // comparable with readings taken since the same boot.
                    getLastUpdateRecord().setLongValue(SystemClock.elapsedRealtime());
                    LogWorker.debug("Updater", "update settings - all - finished");
                } catch (Throwable t) {
                    LogWorker.debug("Updater", "on Updater run: got error " + t);
                }
            }
        };
    }

    /**
     * The record starts at "0", so before the first write this is overdue once uptime exceeds
     * max_millis. For example, with the record at 1000000, now at 5000000 and max_millis at
     * 3600000, the gap of 4000000 is greater than the limit, so the update is overdue.
     */
    public static boolean isUpdateOverdue(long max_millis) {
        return SystemClock.elapsedRealtime() - Long.parseLong(getLastUpdateRecord().getValue())
                > max_millis;
    }

    /**
     * The setting holds "name,time" pairs separated by ";", for example "a.html,120;b.html,0".
     * Here a.html is refreshed if its stored copy is stale against 120, while b.html is skipped
     * because its time is not positive.
     */
    private static void applyHtmlUpdates() {
        // Apply server changes to html screens after update all settings
        String settings = getSettings().get(AppSettings.htmlFilesUpdated);
        if (Utils.isNullOrEmpty(settings)) {
            return;
        }
        String[] files = settings.split(";");
        for (String f : files) {
            String[] params = f.split(",");
            String fileName = params[0];
            // Pairs with other than two parts, or with an empty name or time, are skipped
            // silently.
            if (params.length != 2 || Utils.isNullOrEmpty(fileName) || Utils.isNullOrEmpty(params[1])) {
                continue;
            }
            try {
                long timeVal = Long.parseLong(params[1]);
                if (timeVal > 0
                        && WebSite.WebSiteScreen.isServerFileStale(fileName, timeVal)) {
                    WebSite.WebSiteScreen.prepareServerScreen(fileName);
                }
            } catch (NumberFormatException nfe) {
                LogWorker.debug("Updater", "parseHtmlUpdates got error: " + Log.getStackTraceString(nfe));
            }
        }
    }

    /**
     * Builds a single-line trace. Every frame but the last is written as "Class
     * (File:line)/method(..)->", and the last as "Class:::line: " followed by the throwable and ";
     * ". For example, three frames give two arrow segments and then the final segment. Results are
     * concatenated directly in errors, so the trailing "; " separates them.
     */
    public static String describeException(Throwable t) {
        String ret = "";
        int length = t.getStackTrace().length;
        for (int i = 0; i < length - 1; i++) {
            StackTraceElement stackElement = t.getStackTrace()[i];
            ret += stackElement.getClassName() + " (" + stackElement.getFileName() + ":" + stackElement.getLineNumber() + ")"
                    + "/" + stackElement.getMethodName() + "(..)" + "->";
        }
        StackTraceElement stackElement = t.getStackTrace()[length - 1];
        ret += stackElement.getClassName() + ":::" + stackElement.getLineNumber()
                + ": " + t + "; ";
        return ret;
    }

    /**
     * If the store is not yet available nothing is saved, and no retry is scheduled.
     */
    public static void setLastUpdateTime(long value) {
        SharedDataStore store = SharedDataStore.getInstance();
        if (store == null) {
            return;
        }
        store.putLong("stringLastUpdateAllSettingsTime", value);
        // A zero time starts a one-minute watchdog. If no update has stamped a time by then, it
        // starts a non-forced update thread.
        if (value == 0) {
            new Thread() {
                @Override
                public synchronized void run() {
                    SystemClock.sleep(60000);
                    if (getLastUpdateTime() == 0) {
                        startUpdateThread(false);
                    }
                }
            }.start();
        }
    }

    private static class SettingsPayload {
        JSONObject json;

        SettingsPayload(String jsonData) throws JSONException {
            json = new JSONObject(jsonData);
        }

        /**
         * Returns false when the key is absent or cannot be read as a string. The stored value is
         * left unchanged in that case.
         */
        boolean applyParam(AppSettings.Entry param) {
            try {
                getSettings().set(param, json.getString(param.name));
            } catch (Exception e) {
                return false;
            }
            return true;
        }
    }
}
