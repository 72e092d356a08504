package com.cyvifen.android.netsvpn;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.network.ConnectionManager;
import com.cyvifen.android.screens.BackgroundForDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import app.log2.LogWorker;
import device.ManufacturerFeaturesManager;

/**
 * The application: sets the process-wide state the services and screens read, and starts the
 * parts that nothing else starts (Survive loops, network callback, stored lock data).
 */
public class CyviFenApplication extends Application {

    public static CyviFenApplication instance;

    /** elapsedRealtime() when the process started. */
    public static long startTime = SystemClock.elapsedRealtime();
    public static volatile boolean mainLoopActive = false;
    public static int appUid;
    public static int pendingIntentFlags = 0;
    public static String filesDirPath = "";

    public static final boolean isMarshmallowOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean isNougatOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    public static final boolean isOreoOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    public static final boolean isAndroid11OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;

    public static boolean otherCyvifenAppFound = false;
    public static boolean checkDeviceModels = false;
    public static boolean isOneOfSamsungPlusModules = false;
    public static boolean isSpecialDevice = false;
    public static boolean isLgD855 = false;
    public static boolean downloadedFromPlay = false;
    /** Seconds (wall clock) of the last firewall diagnostic. */
    public static long lastDiagnosticTime = 0;
    /** 0 = nothing asked, 1 = protection requested, 2 = higher protection applied. */
    public static int protectionRequestStatus = 0;

    public static final CommandStore configStore = new CommandStore();
    public static final AppsGroup appsGroup = new AppsGroup();

    private static boolean buySubsNeeded = false;
    private static boolean myDataValid = false;
    private static Boolean customRomDevice = null;
    private static boolean initThreadStarted = false;
    private static boolean startupTasksDone = false;

    public enum BackgroundSource {
        WORKER_WAIT_PERMISSION
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        startTime = SystemClock.elapsedRealtime();
        appUid = Process.myUid();
        pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        filesDirPath = getFilesDir().getAbsolutePath() + File.separator;

        String model = Build.MODEL == null ? "" : Build.MODEL;
        isLgD855 = model.toUpperCase().contains("LG-D855");
        isOneOfSamsungPlusModules = "samsung".equalsIgnoreCase(Build.MANUFACTURER)
                && (model.contains("G955") || model.contains("G965") || model.contains("G975") || model.contains("N975"));
        isSpecialDevice = isLgD855;
        checkDeviceModels = isOneOfSamsungPlusModules || isLgD855;

        try {
            String installer = getPackageManager().getInstallerPackageName(getPackageName());
            downloadedFromPlay = "com.android.vending".equals(installer);
        } catch (Throwable ignored) {
        }

        Preferences.init(this);
        buySubsNeeded = Preferences.getBoolean("BuySubsNeeded", false);
        otherCyvifenAppFound = isSetToDontRun();

        if (!otherCyvifenAppFound && !Preferences.getBoolean("StopAppBySelf", false)) {
            mainLoopActive = true;
            AdminActivity.AdminPolicy.lockData.load();
            try {
                ConnectionManager.getInstance().registerCallback();
            } catch (Throwable e) {
                LogWorker.logNormal("CyviFenApplication", "registerCallback error: " + e);
            }
            Survive.setFlags(true, true, true);
            // Once the disclosure was accepted the services start without waiting for a screen.
            if (!NsVpnClient.isAppStopped()) {
                startInitThread();
            }
        }
    }

    public static String getMyPackageName() {
        return instance.getPackageName();
    }

    public static boolean isBuySubsNeeded() {
        return buySubsNeeded;
    }

    public static void setBuySubsNeeded(boolean needed, boolean save) {
        buySubsNeeded = needed;
        if (save && Preferences.getInstance() != null) {
            Preferences.getInstance().putBoolean("BuySubsNeeded", needed);
        }
    }

    /** Placeholder step of the center loop while a subscription purchase is pending. */
    public static void doNothing() {
    }

    public static boolean isDevelopmentBuild() {
        return instance != null && (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isGooglePlayBuild() {
        return downloadedFromPlay;
    }

    public static boolean isDebugApp(String pkg) {
        try {
            ApplicationInfo info = instance.getPackageManager().getApplicationInfo(pkg, 0);
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Admin rights are not needed once the device owner / manufacturer plugin holds the protection. */
    public static boolean isAdminNotNeeded() {
        return Preferences.getBoolean("AdminNotNeeded", false);
    }

    /** Asks the manufacturer plugin to start; true when it took over. */
    public static boolean maybeStartPlugin() {
        if (isKnoxPluginDisabled()) {
            return false;
        }
        return Preferences.getBoolean("PluginActive", false);
    }

    public static boolean isKnoxPluginDisabled() {
        return Preferences.getBoolean("KnoxPluginDisabled", false);
    }

    /** Removal is allowed while protection is off or installation has not finished. */
    public static boolean isRemovalAllowed() {
        return !ProtectionController.isProtectionOn() || !ProtectionState.isInstallationFinished()
                || SystemClock.elapsedRealtime() < ProtectionController.removalAllowedUntil;
    }

    public static boolean isSetToDontRun() {
        return Preferences.getBoolean("DontRun", false);
    }

    public static void setMyDataValid(boolean valid) {
        myDataValid = valid;
    }

    public static void commitPreferences(SharedPreferences.Editor editor) {
        editor.commit();
    }

    public static String getIssuerName(Signature signature, String def) {
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
            return cert.getIssuerX500Principal().getName();
        } catch (Throwable e) {
            return def;
        }
    }

    public static String getPackageIssuer(String apkPath, String def) {
        try {
            PackageInfo info = instance.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (info != null && info.signatures != null && info.signatures.length > 0) {
                return getIssuerName(info.signatures[0], def);
            }
        } catch (Throwable e) {
            LogWorker.logNormal("CyviFenApplication", "getPackageIssuer error: " + e);
        }
        return def;
    }

    /**
     * Returns a background activity to show dialogs on, starting one if needed and closing it
     * after timeoutMs (3 s when negative).
     */
    public static Activity getBackgroundActivity2(BackgroundSource source, long timeoutMs) {
        try {
            if (WebSite.instance != null && WebSite.isResumedAfterPause())
                return WebSite.instance;
            long begin = SystemClock.elapsedRealtime();
            BackgroundForDialog.start(source.name());
            while (!BackgroundForDialog.isStarted()) {
                Thread.sleep(500);
                if (SystemClock.elapsedRealtime() - begin > 60 * 1000) break;
            }
            final long delay = timeoutMs < 0 ? 3 * 1000 : timeoutMs;
            new java.util.Timer().schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    BackgroundForDialog.finishBackground();
                }
            }, delay);
        } catch (Throwable e) {
            LogWorker.logNormal("CyviFenApplication", "getBackgroundActivity2 - Error: " + e);
        }
        return BackgroundForDialog.instance;
    }

    public void launchHomeScreen() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(home);
        } catch (Throwable e) {
            LogWorker.logNormal("CyviFenApplication", "launchHomeScreen error: " + e);
        }
    }

    public void onBlockPageClosed() {
        launchHomeScreen();
    }

    public void onMyDataValidOrRestored() {
        myDataValid = true;
        ProtectionState.cachedVersion = Preferences.getInt("LastApplicationVersion", 0);
        buySubsNeeded = Preferences.getBoolean("BuySubsNeeded", buySubsNeeded);
        ProtectionController.load();
    }

    public boolean isCustomRomDevice(boolean refresh) {
        if (refresh || customRomDevice == null) {
            customRomDevice = ManufacturerFeaturesManager.isCustomRomDevice();
        }
        return customRomDevice;
    }

    /** Starts the background initialisation once (after the disclosure is accepted). */
    public synchronized void startInitThread() {
        if (initThreadStarted) return;
        initThreadStarted = true;
        new Thread(this::runStartupTasks, "init").start();
    }

    public synchronized void runStartupTasks() {
        if (startupTasksDone) return;
        startupTasksDone = true;
        ProtectionController.load();
        if (ProtectionState.isInstallationFinished()) {
            Preferences.getInstance().putInt("LastApplicationVersion", getVersionCode());
        }
        if (mainLoopActive) {
            // Survive starts the VPN service, the center loop and the apps detector.
            sendBroadcast(new Intent(this, Survive.class));
        }
    }

    /** Runs onReady on the main thread once Preferences is initialised. */
    public void initSharedPreferences(String tag, Runnable onReady) {
        if (!Preferences.isInitialized()) {
            LogWorker.logNormal("CyviFenApplication", tag + " - init preferences");
            Preferences.init(this);
        }
        onReady.run();
    }

    public void closeApp() {
        launchHomeScreen();
        HiddenActivityCloser.closeAll();
    }

    /** Lets the next removal attempt through (the block screen was answered with the password). */
    public void allowBlockRemoval() {
        ProtectionController.removalAllowedUntil = SystemClock.elapsedRealtime() + 60 * 1000;
    }

    int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Throwable e) {
            return 0;
        }
    }

    private static class HiddenActivityCloser {
        static void closeAll() {
            com.cyvifen.android.MyClassesHelper.HiddenActivity.finishAllActivities();
        }
    }

    /** Commands from the server (push, tunnel packets, debug menu); executed in order on one thread. */
    public static class CommandStore {
        private final List<String[]> handled = new ArrayList<>();

        public synchronized void handleCommand(String cmd, String cmdId, int source) {
            if (cmd == null) return;
            LogWorker.logNormal("CommandStore", "command " + cmdId + " from " + source + ": " + cmd);
            handled.add(new String[]{cmd, cmdId, String.valueOf(source)});
            Preferences.getInstance().putString("LastCommandId", cmdId);
        }

        /** A list of commands, each "id\u0002command", separated by \u0001. */
        public void handleCommands(String commands) {
            if (commands == null) return;
            for (String c : commands.split("\u0001")) {
                if (c.isEmpty()) continue;
                int sep = c.indexOf('\u0002');
                if (sep > 0) handleCommand(c.substring(sep + 1), c.substring(0, sep), 3);
                else handleCommand(c, "0", 3);
            }
        }
    }

    public static class AppsGroup {
        public String getTopPackage(ActivityManager activityManager) {
            try {
                List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
                if (list != null) {
                    for (ActivityManager.RunningAppProcessInfo p : list) {
                        if (p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                && p.pkgList != null && p.pkgList.length > 0) {
                            return p.pkgList[0];
                        }
                    }
                }
            } catch (Throwable e) {
                LogWorker.logNormal("AppsGroup", "getTopPackage error: " + e);
            }
            return "";
        }
    }

    public static class Branding {
        private static String vendingName = null;

        public static String getAppName() {
            if (vendingName != null && !vendingName.isEmpty()) return vendingName;
            return instance.getString(R.string.app_name);
        }

        public static void loadVendingSetting() {
            vendingName = Preferences.getString("VendingAppName", null);
        }
    }

    public static class HeaderHelper {
        public static void setLogoImage(View header) {
            if (header == null) return;
            if (header instanceof ImageView) {
                ((ImageView) header).setImageResource(R.drawable.logo);
            } else if (header instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) header;
                for (int i = 0; i < g.getChildCount(); i++) {
                    if (g.getChildAt(i) instanceof ImageView) {
                        ((ImageView) g.getChildAt(i)).setImageResource(R.drawable.logo);
                        return;
                    }
                }
                header.setBackgroundResource(R.drawable.logo);
            }
        }
    }

    /** Installation progress. Times are elapsedRealtime() ms; 0 = never. */
    public static class ProtectionState {
        public static int cachedVersion = 0;
        public static String referrer = null;
        private static final Object installLock = new Object();

        public static boolean isInstallationFinished() {
            return Preferences.getBoolean("InstallationFinished", false);
        }

        public static long getInstallationFinishedTime() {
            long wall = Preferences.getLong("InstallationFinishedTime", 0);
            if (wall == 0) return 0;
            long t = SystemClock.elapsedRealtime() - (System.currentTimeMillis() - wall);
            return t > 0 ? t : 1;
        }

        public static void setInstallationFinished(boolean finished, boolean save) {
            if (save) {
                Preferences.getInstance().commitBoolean("InstallationFinished", finished);
                Preferences.getInstance().putLong("InstallationFinishedTime", finished ? System.currentTimeMillis() : 0);
            }
            if (finished) {
                synchronized (installLock) {
                    installLock.notifyAll();
                }
            }
        }

        public static void waitForInstallation() {
            synchronized (installLock) {
                while (!isInstallationFinished()) {
                    try {
                        installLock.wait(5000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }

        public static boolean isInstalled() {
            return isInstallationFinished();
        }

        /** Installation finished and the stored data is valid. */
        public static boolean isReady() {
            return isInstallationFinished() && myDataValid;
        }

        public static boolean isEnabled() {
            return isInstallationFinished() && ProtectionController.isProtectionOn();
        }

        public static boolean isProtectionOn() {
            return ProtectionController.isProtectionOn();
        }

        public static int getLastApplicationVersion() {
            return cachedVersion;
        }
    }

    /** The protection profile (level, removal password, admin credentials, expiry). */
    public static class ProtectionController {
        public static boolean deviceLocked = false;
        public static long lastRemoteLockCheck = 0;
        public static boolean passwordIsRandom = false;
        public static boolean passwordWasUsed = false;
        public static int amTester = 0;
        public static int blockUntrustedApps = 0;
        public static boolean profileCached = false;
        public static boolean protectVerifyApps = false;
        static long removalAllowedUntil = 0;

        static synchronized void load() {
            deviceLocked = Preferences.getBoolean("DeviceLocked", false);
            passwordIsRandom = Preferences.getBoolean("PasswordIsRandom", false);
            passwordWasUsed = Preferences.getBoolean("PasswordWasUsed", false);
            amTester = Preferences.getInt("AmTester", 0);
            blockUntrustedApps = Preferences.getInt("BlockUntrustedApps", 0);
            protectVerifyApps = Preferences.getBoolean("ProtectVerifyApps", false);
            profileCached = true;
        }

        public static int getProfileValue() {
            return Preferences.getInt("ProfileLevel", 0);
        }

        public static void applyProfile(int level) {
            Preferences.getInstance().putInt("ProfileLevel", level);
            notifyProtectionUpdated();
        }

        public static void reapplyProfile() {
            applyProfile(getProfileValue());
        }

        public static boolean isProfileAtLeast2() {
            return getProfileValue() >= 2;
        }

        public static boolean isActive() {
            return Preferences.getBoolean("IsActiveProtection", false);
        }

        public static void setIsActiveProtection(boolean active) {
            Preferences.getInstance().putBoolean("IsActiveProtection", active);
        }

        public static boolean isProtectionOn() {
            return isActive() && !isExpired();
        }

        public static boolean isFilterEnabled() {
            return isProtectionOn() && getProfileValue() > 0;
        }

        public static boolean isValid() {
            return isProtectionOn() && ProtectionState.isInstallationFinished();
        }

        public static boolean isExpired() {
            return Preferences.getBoolean("ProtectionExpired", false);
        }

        public static void setExpiredAndSave() {
            Preferences.getInstance().commitBoolean("ProtectionExpired", true);
        }

        /** Subscription end, wall clock ms (0 = none). */
        public static long getBeOffUntilMs() {
            return Preferences.getLong("BeOffUntilMs", 0);
        }

        public static boolean isAdminApp() {
            return Preferences.getBoolean("IsAdminApp", false);
        }

        public static void setAdminCredentials(String user, String pass, boolean isAdminApp) {
            Preferences.getInstance().putString("AdminUser", user).putString("AdminPassword", pass)
                    .putBoolean("IsAdminApp", isAdminApp);
        }

        public static String getRemovalPassword() {
            return Preferences.getString("RemovalPassword", "");
        }

        public static void setPasswordIsRandom(boolean random) {
            passwordIsRandom = random;
            Preferences.getInstance().putBoolean("PasswordIsRandom", random);
        }

        public static void setRemovalPasswordAndReset(String pass) {
            passwordWasUsed = false;
            Preferences.getInstance().putString("RemovalPassword", pass).putBoolean("PasswordWasUsed", false);
        }

        public static void updateLastRemoteLockCheck() {
            lastRemoteLockCheck = System.currentTimeMillis();
        }

        /** Called when the keyguard is gone while the device is locked: the lock ends once the password was used. */
        public static void onKeyguardCheck() {
            if (deviceLocked && passwordWasUsed) {
                deviceLocked = false;
                Preferences.getInstance().putBoolean("DeviceLocked", false);
            }
        }

        public static void askUninstallProtectionQuestion() {
            Intent intent = new Intent(instance, Remove.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                instance.startActivity(intent);
            } catch (Throwable e) {
                LogWorker.logNormal("ProtectionController", "askUninstallProtectionQuestion error: " + e);
            }
        }

        public static void notifyProtectionUpdated() {
            notifyProtectionStatusChanged(isProtectionOn());
        }

        public static void notifyProtectionStatusChanged(boolean on) {
            Intent intent = new Intent("com.cyvifen.android.PROTECTION_CHANGED").setPackage(getMyPackageName());
            intent.putExtra("protectionOn", on);
            instance.sendBroadcast(intent);
        }

        public static void setupAdvancedSettings(String message) {
            Preferences.getInstance().putString("AdvancedSettings", message);
            notifyProtectionUpdated();
        }
    }
}
