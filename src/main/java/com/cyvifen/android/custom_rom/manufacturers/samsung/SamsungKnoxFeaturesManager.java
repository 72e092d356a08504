/*
 * Applies Samsung Knox device policies for the app's protection settings, either directly through
 * the Knox EnterpriseDeviceManager or by queuing named commands for a separate plugin package.
 * isPluginMode chooses the route: it is true only when the admin component is active, the ELM
 * licence is flagged as held by the plugin, and no KLM licence is recorded. In plugin mode, the
 * apply* helpers add entries to one shared command list, and onSetup sends that list to the
 * manager package in a single batch at the end. The ELM and KLM licence flags are static and
 * persisted in Preferences. The constructor reloads them without writing them back.
 */
package com.cyvifen.android.custom_rom.manufacturers.samsung;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.log2.LogWorker;
import app.settings.AppSettings;
import app.settings.SettingsUpdater;

import certificate.CertificateUtility;

import device.ManufacturerFeaturesManager;

import location.LocationClient;

import screenaction.ScreenAction;

import sysprops.SystemProps;

import tasks.RunTasks;

import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.network.ConnectionManager;
import com.cyvifen.android.netsvpn.AdminActivity;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NsVpnClient;
import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.security.certificate.CertInstallation;
import com.cyvifen.android.tcp_direct.TcpClient;
import com.cyvifen.android.tcp_direct.TcpDirectManagement;
import com.cyvifen.android.utils.Utils;
import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.samsung.android.knox.location.LocationPolicy;
import com.samsung.android.knox.multiuser.MultiUserManager;
import com.samsung.android.knox.net.apn.ApnSettings;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class SamsungKnoxFeaturesManager extends ManufacturerFeaturesManager {

    /**
     * Application context, set once in the constructor. getDeviceManager and getLicenseManager use
     * it to build their lazily cached instances.
     */
    private Context context = null;
    /**
     * Cached by getDeviceManager. It stays null if EnterpriseDeviceManager.getInstance throws, and
     * is then retried on the next call.
     */
    private EnterpriseDeviceManager deviceManager = null;
    private KnoxEnterpriseLicenseManager licenseManager = null;

    /**
     * Three states: null means not yet worked out. isKnoxConfigurator fills it from Preferences,
     * or computes it once and caches it in memory for the life of the process.
     */
    private static Boolean knoxConfiguratorFlag;
    /**
     * True when the ELM standard licence is recorded as held by the plugin. This is one of the
     * inputs to isPluginMode.
     */
    private static boolean elmStandardLicenceOnPlugin;
    /**
     * KLM licence flag. isLicenseActive returns it directly outside plugin mode, and while it is
     * true isPluginMode returns false.
     */
    private static boolean klmStandardLicence;

    /**
     * GPS bookkeeping shared by startGps and stopGps: 0 nothing to undo, 1 GPS started while the
     * provider was already on, 2 provider was switched on by startGps and must be switched off
     * again.
     */
    private int gpsState = 0;
    /**
     * Set only on the plugin path of applyAppRestrictions, to true when a protecting pass covers
     * this app's own package. needsReboot returns it when it cannot ask Knox directly.
     */
    private boolean allowedForCurrentApp = false;

    /**
     * elapsedRealtime of the last activateLicense call made by activateKlm. It stays -1 until that
     * call returns without throwing.
     */
    public long lastKlmActivationTime = -1;

    /**
     * Held by each onSetup worker thread for its whole pass, so two setup passes never build and
     * send command batches at the same time.
     */
    private final Object applyLock = new Object();

    /**
     * elapsedRealtime of the last admin restore done by checkWithPeriod. It limits that restore to
     * one run per five seconds.
     */
    private static long lastKnoxCheckTime = 0;


    public SamsungKnoxFeaturesManager() {

        // Hands the base class the plugin install source, package name, download path and
        // pre-screen URL from AppSettings.
        super(AppSettings.samsungInstallFromGooglePlay, AppSettings.samsungPluginPackageName, AppSettings.samsungApkPathForDownload, AppSettings.samsungPluginServerPreScreenUrl);

        // Any failure here is swallowed, leaving context null and the licence flags at their
        // defaults.
        try {
            context = CyviFenApplication.instance.getApplicationContext();
            // reset/saveToFile is false, so the stored values are only loaded into memory and not
            // written back to Preferences.
            setElmStandardLicence(Preferences.getBoolean("ElmStandardLicenceActive", false), false);
            setElmStandardLicenceOnPlugin(Preferences.getBoolean("ElmStandardLicenceActiveOnPlugin", false), false);
            setKlmStandardLicence(Preferences.getBoolean("KlmStandardLicenceActive", false), false);
        } catch (Throwable e2) {
        }
    }

    /**
     * Uses a fresh EnterpriseDeviceManager from the application instance rather than the cached
     * one. It only logs the outcome, and on failure it also logs the packages that currently hold
     * admin rights.
     */
    private void setPreventNewAdminActivation(boolean bNewVal) {
        try {
            EnterpriseDeviceManager knoxDeviceManager = EnterpriseDeviceManager.getInstance(CyviFenApplication.instance);
            if (knoxDeviceManager.getApplicationPolicy().preventNewAdminActivation(bNewVal)) {
                LogWorker.debug("PreventNewAdminActivation", "onEnabled preventNewAdminActivation OK, val=" + bNewVal);
            } else {
                LogWorker.debug("PreventNewAdminActivation", "onEnabled preventNewAdminActivation FAILED. current active admins=" + AdminActivity.AdminPolicy.getActiveAdminPackages());
            }
        } catch (Throwable e) {
            LogWorker.debug("PreventNewAdminActivation", "On 'PreventNewAdminActivation' " + e);
        }
    }

    private boolean isApiLevelAtLeast(int i) {
        return getApiLevel() >= i;
    }

    private void applyPreventNewAdminActivation() {

        // On devices flagged as Samsung with Android 15 or later, new admin activation is never
        // touched.
        if (SettingsUpdater.isFlagSet(AppSettings.samsungWithAndroid15AndAbove)) {
            return;
        }

        setPreventNewAdminActivation(isProtected(AppSettings.protectionGroup, AppSettings.preventNewAdminActivation));
    }

    /**
     * Protects (allow false) or releases (allow true) each listed package against clearing its
     * cache or data, force-stopping, and uninstalling. In plugin mode the work is queued into
     * commands. Otherwise each Knox call runs at once in its own try, so one failing call does not
     * stop the others.
     */
    private void applyAppRestrictions(ArrayList commands, List customPackages, boolean allow) {

        LogWorker.logNormal("SamsungKnoxFeaturesMana", "applyAppRestriction - on apps list: " + customPackages + ", Allow: " + allow);

        try {
            if (isPluginMode(this)) {
                // For example, a protecting pass whose list contains this app's own package sets
                // the flag to true, and a releasing pass always sets it to false.
                allowedForCurrentApp = !allow && customPackages.contains(CyviFenApplication.getMyPackageName());
                SendCommands.addCommand(commands, allow ? "removePackagesFromClearCacheBlackList" : "addPackagesToClearCacheBlackList", customPackages);
                SendCommands.addCommand(commands, allow ? "removePackagesFromClearDataBlackList" : "addPackagesToClearDataBlackList", customPackages);
                SendCommands.addCommand(commands, allow ? "removePackagesFromForceStopBlackList" : "addPackagesToForceStopBlackList", customPackages);
                // Uninstallation is switched per package, because the Knox calls used here take a
                // single package name while the blacklist calls take the whole list.
                Iterator it = customPackages.iterator();
                while (it.hasNext()) {
                    String pkg = (String) it.next();
                    SendCommands.addCommand(commands, allow ? "setApplicationUninstallationEnabled" : "setApplicationUninstallationDisabled", pkg);
                }
                return;
            }
            // A null device manager throws here and ends up in the outer catch, so nothing from
            // the direct path is applied.
            ApplicationPolicy appPolicy = getDeviceManager().getApplicationPolicy();
            if (allow) {
                try {
                    appPolicy.removePackagesFromForceStopBlackList(customPackages);
                } catch (Throwable e22) {
                    LogWorker.logImportant("SamsungKnoxFeaturesMana", "removePackagesFromForceStopBlackList " + e22);
                }
                try {
                    appPolicy.removePackagesFromClearDataBlackList(customPackages);
                } catch (Throwable e23) {
                    LogWorker.logImportant("SamsungKnoxFeaturesMana", "removePackagesFromClearDataBlackList " + e23);
                }
                try {
                    appPolicy.removePackagesFromClearCacheBlackList(customPackages);
                } catch (Throwable e4) {
                    LogWorker.logImportant("SamsungKnoxFeaturesMana", "removePackagesFromClearCacheBlackList " + e4);
                }
                Iterator it2 = customPackages.iterator();
                while (it2.hasNext()) {
                    String pkg2 = (String) it2.next();
                    try {
                        appPolicy.setApplicationUninstallationEnabled(pkg2);
                    } catch (Throwable e222) {
                        LogWorker.logImportant("SamsungKnoxFeaturesMana", "setApplicationUninstallationEnabled (for " + pkg2 + ") Error: " + e222);
                    }
                }
                return;
            }
            try {
                appPolicy.addPackagesToForceStopBlackList(customPackages);
            } catch (Throwable e224) {
                LogWorker.logImportant("SamsungKnoxFeaturesMana", "addPackagesToForceStopBlackList " + e224);
            }
            try {
                appPolicy.addPackagesToClearDataBlackList(customPackages);
            } catch (Throwable e2242) {
                LogWorker.logImportant("SamsungKnoxFeaturesMana", "addPackagesToClearDataBlackList " + e2242);
            }
            try {
                appPolicy.addPackagesToClearCacheBlackList(customPackages);
            } catch (Throwable e52) {
                LogWorker.logImportant("SamsungKnoxFeaturesMana", "addPackagesToClearCacheBlackList " + e52);
            }
            // When protecting on Android 15 or later, the blacklists above are still set but
            // uninstallation is left enabled. The releasing branch has no such check.
            boolean go = SettingsUpdater.isFlagSet(AppSettings.samsungWithAndroid15AndAbove);
            if (!go) {
                Iterator it3 = customPackages.iterator();
                while (it3.hasNext()) {
                    String pkg3 = (String) it3.next();
                    try {
                        appPolicy.setApplicationUninstallationDisabled(pkg3);
                    } catch (Throwable e2243) {
                        LogWorker.logImportant("SamsungKnoxFeaturesMana", "setApplicationUninstallationDisabled (for " + pkg3 + ") Error: " + e2243);
                    }
                }
            }
        } catch (Throwable e10) {
            LogWorker.logImportant("SamsungKnoxFeaturesMana", "ApplyAntiRemovalSettingsUsingAppRestrictions " + e10);
        }
    }

    /**
     * Queries with no arguments, queued last in onSetup so that the plugin reads the states only
     * after the preceding commands in the same batch.
     */
    private void addStatusQueries(ArrayList commands) {
        SendCommands.addCommand(commands, "isSafeModeAllowed");
        SendCommands.addCommand(commands, "multipleUsersAllowed");
        SendCommands.addCommand(commands, "isUsbDebuggingEnabled");
        SendCommands.addCommand(commands, "isDeveloperModeAllowed");
        SendCommands.addCommand(commands, "getAdminRemovable");
        SendCommands.addCommand(commands, "isElmStandardLicenceActive");
        SendCommands.addCommand(commands, "multipleUsersSupported");
    }

    // Sets the given state on every package of the first list that the second list does not contain.
    private void setApplicationStates(ApplicationPolicy appPolicy, ArrayList customPackages, ArrayList conflicts, boolean state) {

        // On Android 15 or later no application state is ever changed.
        if (SettingsUpdater.isFlagSet(AppSettings.samsungWithAndroid15AndAbove)) {
            return;
        }

        // Example: customPackages [a, b] and conflicts [b, c] give newList [a]. An empty result
        // makes no Knox call at all.
        ArrayList newList = new ArrayList();
        for (String s : (ArrayList<String>) customPackages) {
            if (!conflicts.contains(s)) {
                newList.add(s);
            }
        }
        if (!newList.isEmpty()) {
            // Short pause before each Knox state change. applyAppsSettings uses the same 100 ms
            // spacing around its own policy calls.
            SystemClock.sleep(100L);
            appPolicy.setApplicationStateList((String[]) newList.toArray(new String[0]), state);
        }
    }

    /**
     * Lazily creates and caches the Knox device manager. If creation fails it logs the error and
     * returns whatever is cached, which may be null, so callers that chain on the result fail
     * inside their own catch blocks.
     */
    private EnterpriseDeviceManager getDeviceManager() {
        try {
            if (deviceManager == null) {
                this.deviceManager = EnterpriseDeviceManager.getInstance(context);
            }
        } catch (Throwable e) {
            LogWorker.logImportant("features manager", "cannot get EnterpriseDeviceManager " + e);
        }
        return deviceManager;
    }

    /**
     * Lazily creates and caches the Knox licence manager, with the same null-on-failure behaviour
     * as getDeviceManager.
     */
    private KnoxEnterpriseLicenseManager getLicenseManager() {
        try {
            if (licenseManager == null) {
                licenseManager = KnoxEnterpriseLicenseManager.getInstance(context);
            }
        } catch (Throwable e) {
            LogWorker.logImportant("features manager", "cannot get EnterpriseLicenseManager " + e);
        }
        return licenseManager;
    }

    private int getApiLevel() {
        return EnterpriseDeviceManager.getAPILevel();
    }

    /**
     * Canonical name of the LicenseReceiver class, the same receiver type that
     * registerLicenseReceiver registers.
     */
    public static String getLicenseReceiverName() {
        return LicenseReceiver.class.getCanonicalName();
    }

    public static boolean isElmStandardLicenceOnPlugin() {
        return elmStandardLicenceOnPlugin;
    }

    /**
     * Decides whether the device is managed by Knox Configuration. A stored answer is used when
     * present. Otherwise it is true only on a Samsung device with com.sec.knox.kccagent installed
     * and listed among the comma-delimited active admin packages, and the answer is stored so the
     * check runs once.
     */
    public static boolean isKnoxConfigurator() {

        if (knoxConfiguratorFlag == null) {
            if (Preferences.hasKey("isKnoxConfiguratorKey")) {
                knoxConfiguratorFlag = Preferences.getBoolean("isKnoxConfiguratorKey", false);
            } else {
                knoxConfiguratorFlag = Boolean.FALSE;
                try {
                    if (ManufacturerFeaturesManager.isSamsung() && Utils.isPackageInstalled("com.sec.knox.kccagent")) {
                        // Utils.containsDelimited is given the comma-separated admin list, the
                        // package name and the "," delimiter.
                        knoxConfiguratorFlag = Boolean.valueOf(Utils.containsDelimited(AdminActivity.AdminPolicy.getActiveAdminPackages(), "com.sec.knox.kccagent", ","));
                    }
                    // If anything above throws, FALSE stays cached in memory but nothing is
                    // written, so the next process start computes the value again.
                    Preferences.getInstance().putBoolean("isKnoxConfiguratorKey", knoxConfiguratorFlag.booleanValue());
                } catch (Throwable th) {

                }
            }
        }

        return knoxConfiguratorFlag.booleanValue();
    }

    /**
     * In plugin mode, any mode other than ACTIVE_ON_APP counts an active admin component as an
     * active licence. Otherwise only the KLM flag decides.
     */
    public static boolean isLicenseActive(ActiveMode isActiveMode) {
        if (isPluginMode(ManufacturerFeaturesManager.getInstance()) && isActiveMode != ActiveMode.ACTIVE_ON_APP) {
            return AdminActivity.AdminPolicy.isComponentAdminActive(ManufacturerFeaturesManager.getAdminComponent());
        }
        return klmStandardLicence;
    }

    // True when the Knox commands have to be sent through the plugin (admin active, ELM on plugin, no KLM).
    public static boolean isPluginMode(ManufacturerFeaturesManager manufacturer) {

        // Any manager that is not a SamsungKnoxFeaturesManager, or one whose isAvailable is false,
        // is never in plugin mode and triggers no admin check.
        if (manufacturer instanceof SamsungKnoxFeaturesManager && manufacturer.isAvailable()) {
            boolean adminActive = AdminActivity.AdminPolicy.isComponentAdminActive(ManufacturerFeaturesManager.getAdminComponent());
            boolean hasLicense =  klmStandardLicence;

            // Example: admin active, ELM on plugin and KLM false give plugin mode. If KLM is true,
            // the result is false even when the other two hold.
            boolean isElmWithoutKlm = adminActive && isElmStandardLicenceOnPlugin() && !hasLicense;

            // Side effect: each call that does not resolve to plugin mode may trigger the
            // throttled admin cleanup in checkWithPeriod. Many methods here call isPluginMode, so
            // the throttle matters.
            if (!isElmWithoutKlm) {
                checkWithPeriod (manufacturer, adminActive);
            }

            return isElmWithoutKlm;
        }
        return false;
    }

    /**
     * Outside plugin mode, if the admin is still active, it asks the plugin at most once every
     * five seconds to make the admin removable and drop it. If the admin is gone, a stale
     * ELM-on-plugin flag is cleared and persisted.
     */
    private static void checkWithPeriod (ManufacturerFeaturesManager manufacturer, boolean adminActive) {
        try {

            if (adminActive) {
                // Example: with the last check at 6000 ms and now at 12000 ms, the gap of 6000 ms
                // is more than 5000 ms, so the restore runs. The timestamp is updated only after
                // restoreAdminState returns, so a failed restore is retried on the next call.
                if (android.os.SystemClock.elapsedRealtime() - lastKnoxCheckTime > 5*1000) {
                    ((SamsungKnoxFeaturesManager)manufacturer).restoreAdminState(2);
                    lastKnoxCheckTime = android.os.SystemClock.elapsedRealtime();
                }
            } else if (isElmStandardLicenceOnPlugin()){
                setElmStandardLicenceOnPlugin(false, true);
            }

        } catch (Throwable e) {
        }
    }

    /**
     * Builds a two-step batch, first making the admin removable and then removing it, and sends it
     * to the manager package. The order matters, because the removal step comes after removability
     * is granted in the same batch.
     */
    private void restoreAdminState(int toPluginSwitch) {

        ArrayList commands = new ArrayList();
        setAdminRemovable(true, commands, toPluginSwitch);
        removeActiveAdmin(commands, toPluginSwitch);
        SendCommands.sendCommands(commands, getManagerPackage());
    }

    public static void registerLicenseReceiver(Context c) {
        // Listens for both Knox licence status broadcast actions. Only senders holding the given
        // permission can reach the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");
        filter.addAction("com.samsung.android.knox.intent.action.LICENSE_STATUS");
        ContextCompat.registerReceiver(c, new LicenseReceiver(), filter, "com.cyvifen.supportlibclient.SUPPORT_PERMISSION", null, 2);
    }

    /**
     * toPluginSwitch 0 queues the removal only if isPluginMode says so and otherwise removes the
     * admin directly. Value 2 only queues. Value 1 queues and also removes directly.
     */
    private void removeActiveAdmin(ArrayList commands, int toPluginSwitch) {
        try {
            // With any value of 1 or more the condition short-circuits before isPluginMode, so
            // calls from checkWithPeriod do not re-enter isPluginMode and its throttled check.
            if (toPluginSwitch >= 1 || isPluginMode(this)) {
                SendCommands.addCommand(commands, "RemoveMyAdmin");
                if (toPluginSwitch != 1) {
                    return;
                }
            }
            AdminActivity.AdminPolicy.removeAdmin();
        } catch (Throwable e) {
            LogWorker.logImportant("SamsungKnoxFeaturesMana", "removeActiveAdmin (toPluginSwitch: " + toPluginSwitch + ") " + e);
        }
    }

    /**
     * Uses the same toPluginSwitch scheme as removeActiveAdmin. The plugin command is queued for
     * both the manager package and this app's own package.
     */
    private void setAdminRemovable(boolean adminRemovable, ArrayList commands, int toPluginSwitch) {
        try {
            if (toPluginSwitch >= 1 || isPluginMode(this)) {
                SendCommands.addCommand(commands, "setAdminRemovable", adminRemovable, getManagerPackage());
                SendCommands.addCommand(commands, "setAdminRemovable", adminRemovable, CyviFenApplication.getMyPackageName());
                if (toPluginSwitch != 1) {
                    return;
                }
            }

            // On Android 15 or later the admin is never made non-removable directly, but making it
            // removable is still allowed.
            if (!adminRemovable && SettingsUpdater.isFlagSet(AppSettings.samsungWithAndroid15AndAbove)) {
                return;
            }

            getDeviceManager().setAdminRemovable(adminRemovable);
        } catch (Throwable e) {
            LogWorker.logImportant("SamsungKnoxFeaturesMana", "setAdminRemovable (toPluginSwitch: " + toPluginSwitch + ") " + e);
        }
    }

    /**
     * The ELM flag is not kept in a field. It sets adminRemoval's enabled state to the opposite of
     * isActive and persists the flag only when reset is true.
     */
    static void setElmStandardLicence(boolean isActive, boolean reset) {

        try {
            adminRemoval.setEnabled(!isActive);
            if (reset) {
                Preferences.getInstance().putBoolean("ElmStandardLicenceActive", isActive);
            }
        } catch (Throwable th) {
        }
    }

    static void setElmStandardLicenceOnPlugin(boolean isActive, boolean reset) {

        try {
            // The new value takes effect in memory right away, before it is persisted, so
            // isPluginMode sees it at once.
            elmStandardLicenceOnPlugin = isActive;
            if (reset) {
                Preferences.getInstance().putBoolean("ElmStandardLicenceActiveOnPlugin", elmStandardLicenceOnPlugin);
            }

            // Only a change to active triggers a protection update notification. Clearing the flag
            // does not.
            if (isActive) {
                CyviFenApplication.ProtectionController.notifyProtectionUpdated();
            }
        } catch (Throwable th) {
        }

    }

    static void setKlmStandardLicence(boolean isActive, boolean saveToFile) {
        try {
            klmStandardLicence = isActive;
            if (saveToFile) {
                Preferences.getInstance().putBoolean("KlmStandardLicenceActive", klmStandardLicence);
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Releases the packages returned by getPackagesToUnprotect. A null commands list in plugin
     * mode gets its own batch, which is sent here, while a list passed in by the caller is left
     * for the caller to send.
     */
    private void applyAppUninstallRestrictions(ArrayList commands) {
        boolean sendCommands = false;
        if (commands == null && isPluginMode(this)) {
            commands = new ArrayList();
            sendCommands = true;
        }
        Set packages = ManufacturerFeaturesManager.getPackagesToUnprotect();
        // An empty set returns before anything is queued or sent, even when this method created
        // its own batch.
        if (packages.size() <= 0) {
            return;
        }
        List packages2 = new ArrayList(packages);
        applyAppRestrictions(commands, packages2, true);
        if (isPluginMode(this)) {
            // After a 100 ms pause the plugin is asked for each package's uninstallation state, so
            // the plugin reports back whether the release took effect.
            SendCommands.addCommand(commands, "SleepMs", 100);
            Iterator it = packages2.iterator();
            while (it.hasNext()) {
                SendCommands.addCommand(commands, "getApplicationUninstallationEnabled", (String) it.next());
            }
        } else {
            ApplicationPolicy appPolicy = getDeviceManager().getApplicationPolicy();
            Iterator it2 = packages.iterator();
            while (it2.hasNext()) {
                // Packages whose uninstallation is now enabled are removed, through the iterator,
                // from the set that getPackagesToUnprotect returned. Packages that are still
                // blocked remain for a later pass before the set is saved.
                boolean enabled = appPolicy.getApplicationUninstallationEnabled((String) it2.next());
                if (enabled) {
                    it2.remove();
                }
            }
            ManufacturerFeaturesManager.savePackagesToUnprotect();
        }
        if (sendCommands) {
            SendCommands.sendCommands(commands, null);
        }
    }

    /**
     * Derives each restriction from the protection settings. In plugin mode it queues both the
     * setters and the matching state queries. In direct mode it calls Knox at once and reads the
     * states back into the shared feature-state objects.
     */
    private void applyRestrictions(ArrayList commands) {

        try {
            boolean isAdminUnprotected = !isProtected(AppSettings.protectionGroup, AppSettings.adminProtection);
            CyviFenApplication.ProtectionState.isInstallationFinished();
            // Example: with the disableOtaUpdates flag set and the admin protected,
            // allowOtaUpgrade is !true || false, which is false. Unprotecting the admin always
            // allows OTA upgrades.
            boolean allowOtaUpgrade = !SettingsUpdater.isFlagSet(AppSettings.disableOtaUpdates) || isAdminUnprotected;
            boolean allowFactoryReset = !isProtected(AppSettings.protectionGroup, AppSettings.factoryResetProtection);
            // Developer mode is allowed in two cases: NsVpnClient.isDebugValueTwo() is true, or
            // admin protection is off.
            boolean allowDeveloperMode = NsVpnClient.isDebugValueTwo() || isAdminUnprotected;
            boolean allowMultiWindow = isAdminUnprotected || !SettingsUpdater.isFlagSet(AppSettings.disableMultiWindowByKnox);

            // Passing 0 lets setAdminRemovable decide for itself between queuing and a direct
            // call. Admin protection on means the admin is made non-removable.
            setAdminRemovable(isAdminUnprotected, commands, 0);
            if (isPluginMode(this)) {
                SendCommands.addCommand(commands, "allowFactoryReset", allowFactoryReset);
                SendCommands.addCommand(commands, "allowFirmwareRecovery", isAdminUnprotected);
                SendCommands.addCommand(commands, "allowOTAUpgrade", isAdminUnprotected);
                SendCommands.addCommand(commands, "allowVpn", isAdminUnprotected);
                SendCommands.addCommand(commands, allowMultiWindow);
                SendCommands.addCommand(commands, "allowDeveloperMode", allowDeveloperMode);
                SendCommands.addCommand(commands, "setUsbDebuggingEnabled", allowDeveloperMode);
                SendCommands.addCommand(commands, "allowSafeMode", isAdminUnprotected);
                SendCommands.addCommand(commands, "allowMultipleUsers", isAdminUnprotected);
                SendCommands.addCommand(commands, "isDeveloperModeAllowed");
                SendCommands.addCommand(commands, "isUsbDebuggingEnabled");
                SendCommands.addCommand(commands, "isSafeModeAllowed");
                SendCommands.addCommand(commands, "multipleUsersSupported");
                SendCommands.addCommand(commands, "multipleUsersAllowed");
                // The last argument is 0 when the admin is unprotected and 1 otherwise. The
                // permissions argument is null.
                SendCommands.addCommand(commands, "applyRuntimePermissions", new AppIdentity(CyviFenApplication.getMyPackageName(), null), null, isAdminUnprotected ? 0 : 1);
                return;
            }
            RestrictionPolicy restrictionPolicy = getDeviceManager().getRestrictionPolicy();
            try {
                restrictionPolicy.allowFactoryReset(allowFactoryReset);
            } catch (Throwable e) {
                LogWorker.logImportant("SamsungKnoxFeaturesMana", "allowFactoryReset " + e);
            }
            try {
                restrictionPolicy.allowFirmwareRecovery(isAdminUnprotected);
            } catch (Throwable e2) {
                LogWorker.logImportant("SamsungKnoxFeaturesMana", "allowFirmwareRecovery " + e2);
            }
            try {
                restrictionPolicy.allowOTAUpgrade(allowOtaUpgrade);
            } catch (Throwable e3) {
                LogWorker.logImportant("SamsungKnoxFeaturesMana", "allowOTAUpgrade " + e3);
            }
            try {
                restrictionPolicy.allowVpn(isAdminUnprotected);
            } catch (Throwable e4) {
                LogWorker.logImportant("SamsungKnoxFeaturesMana", "allowVpn " + e4);
            }
            try {
                getDeviceManager().getKioskMode().allowMultiWindowMode(allowMultiWindow);
            } catch (Throwable th2) {
                LogWorker.logImportant("SamsungKnoxFeaturesMana", "allowMultiWindowMode " + th2);
            }
            Boolean developerModeAllowed;
            try {
                restrictionPolicy.allowDeveloperMode(allowDeveloperMode);
                // The state is read back rather than assumed. UnsupportedOperationException is
                // recorded as true (allowed), and any other failure as null (unknown), before the
                // value is passed to update.
                developerModeAllowed = Boolean.valueOf(restrictionPolicy.isDeveloperModeAllowed());
            } catch (UnsupportedOperationException e5) {
                LogWorker.logImportant("SamsungKnoxFeaturesMana", "allowDeveloperMode UnsupportedOperationException" + e5);
                developerModeAllowed = true;
            } catch (Throwable e6) {
                LogWorker.logImportant("SamsungKnoxFeaturesMana", "allowDeveloperMode " + e6);
                developerModeAllowed = null;
            }

            // The value passed here is the state read back after the change, not the value that
            // was requested.
            ManufacturerFeaturesManager.developerOptions.update(developerModeAllowed);


            Boolean usbDebuggingEnabled;
            try {
                restrictionPolicy.setUsbDebuggingEnabled(allowDeveloperMode);
                usbDebuggingEnabled = Boolean.valueOf(restrictionPolicy.isUsbDebuggingEnabled());
            } catch (UnsupportedOperationException e7) {
                LogWorker.logImportant("SamsungKnoxFeaturesMana", "setUsbDebuggingEnabled UnsupportedOperationException" + e7);
                usbDebuggingEnabled = true;
            } catch (Throwable e8) {
                LogWorker.logImportant("SamsungKnoxFeaturesMana", "setUsbDebuggingEnabled " + e8);
                usbDebuggingEnabled = null;
            }

            ManufacturerFeaturesManager.adbDebugging.update(usbDebuggingEnabled);


            Boolean safeModeAllowed;
            try {
                restrictionPolicy.allowSafeMode(isAdminUnprotected);
                safeModeAllowed = Boolean.valueOf(restrictionPolicy.isSafeModeAllowed());
            } catch (UnsupportedOperationException e9) {
                LogWorker.logImportant("SamsungKnoxFeaturesMana", "allowSafeMode UnsupportedOperationException" + e9);
                safeModeAllowed = true;
            } catch (Throwable th3) {
                LogWorker.logImportant("SamsungKnoxFeaturesMana", "allowSafeMode " + th3);
                safeModeAllowed = null;
            }

            ManufacturerFeaturesManager.safeMode.update(safeModeAllowed);

            AdminActivity.SafeModeState.updateSafeModeState();


            // Starts as null, so a failure other than UnsupportedOperationException leaves the
            // multi-user state unknown.
            Boolean multipleUsersAllowed = null;
            try {
                MultiUserManager multiUserManager = getDeviceManager().getMultiUserManager();
                multiUserManager.allowMultipleUsers(isAdminUnprotected);
                // The switch-user feature follows whether multiple users are supported on the
                // device, not whether they are allowed.
                AppsDetector.setSwitchUserEnabled(multiUserManager.multipleUsersSupported());
                multipleUsersAllowed = Boolean.valueOf(multiUserManager.multipleUsersAllowed());
            } catch (UnsupportedOperationException e10) {
                multipleUsersAllowed = true;
                LogWorker.logImportant("SamsungKnoxFeaturesMana", "allowMultipleUsers UnsupportedOperationException" + e10);
            } catch (Throwable e11) {
                LogWorker.logImportant("SamsungKnoxFeaturesMana", "allowMultipleUsers " + e11);
            }

            ManufacturerFeaturesManager.multiUser.update(multipleUsersAllowed);
        } catch (Throwable e12) {
            LogWorker.logImportant("SamsungKnoxFeaturesMana", "ApplyAntiRemovalSettings 2  " + e12);
        }
    }

    private void applyAppRestrictionsFromList(ArrayList commands) {
        try {
            // Protected packages are released when app-removal protection is off. The copy into a
            // new ArrayList keeps the loops inside applyAppRestrictions off the shared set.
            applyAppRestrictions(commands, new ArrayList(ManufacturerFeaturesManager.getProtectedRemovalSet()), !isProtected(AppSettings.protectionGroup, AppSettings.appRemovalProtection));
        } catch (Throwable e) {
            LogWorker.debug("SamsungKnoxFeaturesMana", "ApplyAntiRemovalSettingsUsingAppRestrictions - Error: " + e);
        }

        // Runs after the protected list, so a package that is in both sets ends this step
        // released.
        applyAppUninstallRestrictions(commands);
    }

    /**
     * Always talks to Knox directly and has no plugin path. getIntegerSetting is the base class's
     * setting: with 1 the prevent-start blacklist is filled, and with 2 extra packages are
     * blocked. synchronized keeps two passes from computing the state differences at the same
     * time.
     */
    private synchronized void applyAppsSettings() {

        int setting = getIntegerSetting();
        try {
            ApplicationPolicy appPolicy = getDeviceManager().getApplicationPolicy();
            if (isApiLevelAtLeast(11)) {
                SystemClock.sleep(100L);
                // The blacklist is cleared on every pass before any refill, so packages dropped
                // from the tracker do not stay blocked.
                appPolicy.clearPreventStartBlackList();
                if (setting == 1) {
                    if (!SettingsUpdater.isFlagSet(AppSettings.samsungWithAndroid15AndAbove)) {
                        appPolicy.addPackagesToPreventStartBlackList(AppsDetector.currentTracker.getPreventStartPackages());
                        SystemClock.sleep(100L);
                    }
                }
            }
            // Packages whose Knox application state is currently false. A null answer is treated
            // as an empty list.
            String[] appStateList = appPolicy.getApplicationStateList(false);
            if (appStateList == null) {
                appStateList = new String[0];
            }
            ArrayList oldBlocked = new ArrayList(Arrays.asList(appStateList));
            ArrayList list2 = AppsDetector.currentTracker.getBlockedPackages();
            ArrayList blocked = new ArrayList(list2);
            if (setting == 2) {
                blocked.addAll(AppsDetector.currentTracker.getExtraBlockedPackages());
            }
            // First restores packages that were disabled but are no longer meant to be blocked.
            // Then it disables newly blocked packages that were not disabled yet. Packages in both
            // lists are left untouched.
            setApplicationStates(appPolicy, oldBlocked, blocked, true);
            setApplicationStates(appPolicy, blocked, oldBlocked, false);
            // Removal requests are copied into a new map before being handled, so
            // handleRemovalRequests works on a snapshot.
            HashMap map = new HashMap(AppsDetector.currentTracker.getRemovalRequests());

            // INSTALL_SHORTCUT clicks are permitted before the removal requests are handled.
            ScreenAction.permitCategories(ScreenAction.ClickCategory.INSTALL_SHORTCUT);
            handleRemovalRequests(map);
            SystemClock.sleep(100L);
        } catch (Throwable th) {
            LogWorker.debug("SamsungKnoxFeaturesMana", "ApplyAppsSettings " + th);
        }
    }

    /**
     * Tethering follows tethering protection: enabled means USB, Wi-Fi and Bluetooth tethering are
     * all allowed. In direct mode, USB and Wi-Fi failures are ignored one by one, while a
     * Bluetooth failure only ends in the outer catch.
     */
    private void applyTetheringRestrictions(ArrayList commands) {
        boolean enabled = !isProtected(AppSettings.protectionGroup, AppSettings.tetheringProtection);
        if (isPluginMode(this)) {
            SendCommands.addCommand(commands, "setUsbTethering", enabled);
            SendCommands.addCommand(commands, "setWifiTethering", enabled);
            SendCommands.addCommand(commands, "setBluetoothTethering", enabled);
            return;
        }
        try {
            RestrictionPolicy restrictionPolicy = getDeviceManager().getRestrictionPolicy();
            try {
                restrictionPolicy.setUsbTethering(enabled);
            } catch (Throwable e) {
            }
            try {
                restrictionPolicy.setWifiTethering(enabled);
            } catch (Throwable e2) {
            }
            restrictionPolicy.setBluetoothTethering(enabled);
        } catch (Throwable e3) {
        }
    }

    /**
     * When date/time protection is on, automatic time is set before the manual change setting is
     * switched off. Every failure is silently ignored.
     */
    private void applyDateTimeRestrictions(ArrayList commands) {

        boolean enabled = !isProtected(AppSettings.protectionGroup, AppSettings.dateTimeProtection);
        if (isPluginMode(this)) {
            if (!enabled) {
                SendCommands.addCommand(commands, "setAutomaticTime", true);
            }
            SendCommands.addCommand(commands, "setDateTimeChangeEnabled", enabled);
            return;
        }
        try {
            DateTimePolicy dateTimePolicy = getDeviceManager().getDateTimePolicy();
            if (!enabled) {
                try {
                    dateTimePolicy.setAutomaticTime(false);
                } catch (Throwable e) {
                }
            }
            dateTimePolicy.setDateTimeChangeEnabled(enabled);

        } catch (Throwable e2) {
        }
    }

    /**
     * Returns 1 when both warranty-bit system properties parse to values above zero, 0 when either
     * one is zero or below, and -1 when either one is missing or not a number. Example: "1" and
     * "0" give 0.
     */
    public static int getWarrantyBit() {

        try {
            String bootWarrantyBit = SystemProps.get("ro.boot.warranty_bit");
            // A missing property throws here, which the catch turns into -1.
            Objects.requireNonNull(bootWarrantyBit);
            int parseInt = Integer.parseInt(bootWarrantyBit);
            String warrantyBit = SystemProps.get("ro.warranty_bit");
            Objects.requireNonNull(warrantyBit);
            int parseInt2 = Integer.parseInt(warrantyBit);
            boolean broken = parseInt > 0 && parseInt2 > 0;
            return broken ? 1 : 0;
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * Only on API level 23. It scans the Knox iptables dump for the mangle table's INPUT chain and
     * reports whether a rule mentioning tun0 appears once an rmnet0 or wlan0 rule has been seen.
     * It returns null when nothing matching is found, on any other API level, or on error.
     */
    public synchronized Boolean getTun0Status() {

        if (Build.VERSION.SDK_INT != 23) {
            return null;
        }
        Boolean tun0InRules = null;
        try {
            EnterpriseDeviceManager deviceManager = getDeviceManager();
            boolean inMangleTable = false;
            String[] iptablesRules = deviceManager.getFirewall().listIptablesRules();
            tables:
            for (String string : iptablesRules) {
                LogWorker.debug("SamsungKnoxFeaturesMana", "listIptablesRules " + string);
                if (string.contains(" TABLE ************")) {
                    if (string.contains("************ MANGLE TABLE ************")) {
                        inMangleTable = true;
                        continue;
                    }
                    inMangleTable = false;
                }
                if (inMangleTable) {
                    // The chain and interface flags restart for each block, so a match must fall
                    // within a single block.
                    boolean inInputChain = false;
                    boolean interfaceFound = false;
                    for (String line : string.split("\n")) {
                        // A Chain line switches the INPUT state. The Chain INPUT line itself is
                        // skipped, and any other chain ends the INPUT section.
                        if (line.contains("Chain ")) {
                            if (line.contains("Chain INPUT")) {
                                inInputChain = true;
                                continue;
                            }
                            inInputChain = false;
                        }
                        if (inInputChain) {
                            if (line.contains("rmnet0") || line.contains("wlan0")) {
                                interfaceFound = true;
                            }
                            // Example: the lines Chain INPUT, then a wlan0 rule, then a tun0 rule
                            // give false and then true. Reaching true stops both loops.
                            if (interfaceFound) {
                                tun0InRules = false;
                                if (line.contains("tun0")) {
                                    tun0InRules = true;
                                    break tables;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            LogWorker.debug("SamsungKnoxFeaturesMana", "listIptablesRules " + e);
        }
        LogWorker.logImportant("SamsungKnoxFeaturesMana", "testing with knox IsTun0ExistOnIptables = " + tun0InRules);
        return tun0InRules;
    }

    /**
     * Runs the full apply pass on a new thread, so the Knox calls and sleeps do not block the
     * caller.
     */
    @Override
    public void onSetup() {

        try {
            new Thread() {
                @Override
                public void run() {
                    try {
                        // In plugin mode, the steps that take commands only queue.
                        // applyAppsSettings and applyPreventNewAdminActivation always call Knox
                        // directly. The capability request goes first so that it heads the batch.
                        synchronized (applyLock) {
                            LogWorker.logNormal("features manager", "applying all features");
                            ArrayList commands = new ArrayList();
                            SendCommands.addCommand(commands, "gainAdminAndKnoxCapabilitiesIfNeeded");
                            applyTetheringRestrictions(commands);
                            applyRestrictions(commands);
                            applyCertificateInstall(commands);
                            applyAppsSettings();
                            applyDateTimeRestrictions(commands);
                            applyAppRestrictionsFromList(commands);
                            addStatusQueries(commands);
                            applyPreventNewAdminActivation();
                            // One send at the end delivers the whole batch, status queries
                            // included, to the manager package.
                            SendCommands.sendCommands(commands, getManagerPackage());
                            LogWorker.logNormal("features manager", "finished applying all features");
                        }
                    } catch (Throwable exl) {
                        LogWorker.logNormal("features manager", "doApplying " + exl);
                    }
                }
            }.start();
        } catch (Throwable e) {
            LogWorker.debug("SamsungKnoxFeaturesMana", "doApplying - Error: " + Log.getStackTraceString(e));
        }
    }

    /**
     * Reports the Knox API level as a string, or an empty string if reading it throws.
     */
    @Override
    public String getVersionString() {
        try {
            return String.valueOf(getApiLevel());
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Manager commands are forwarded to the base class only in plugin mode.
     */
    @Override
    public void sendManagerCommands() {
        if (isPluginMode(this)) {
            super.sendManagerCommands();
        }
    }

    /**
     * Polls connectivity for up to about five seconds and then requests KLM activation with the
     * product key either way. activateLicense does not return the result here. The receivers set
     * up by registerLicenseReceiver listen for the licence status broadcasts.
     */
    public synchronized void activateKlm() {
        try {
            LogWorker.logNormal("features manager", "on activateKLM");

            // The loop makes five passes without breaking out and sleeps one second only while
            // disconnected, so once connected the remaining passes return at once.
            for (int i = 0; i < 5; i++) {
                if (!ConnectionManager.isConnected()) {
                    SystemClock.sleep(1000L);
                }
            }

            if (!ConnectionManager.isConnected()) {
                LogWorker.logNormal("features manager", "on activateKLM network is not connected yet. trying anyway");
            }
            KnoxEnterpriseLicenseManager licenceManager = getLicenseManager();
            if (licenceManager == null) {
                LogWorker.debug("SamsungKnoxFeaturesMana", "getKnoxEnterpriseLicenseManager return null");
                return;
            }
            licenceManager.activateLicense(Utils.getProductKey());

            lastKlmActivationTime = SystemClock.elapsedRealtime();
            LogWorker.logNormal("features manager", "trying to activate klm");
        } catch (Throwable e) {
            LogWorker.logImportant("features manager", "on  activateKLM " + e);
        }
    }

    /**
     * Registration is delegated to the base class only in plugin mode.
     */
    @Override
    public void registerManagerPackage() {
        if (isPluginMode(this)) {
            super.registerManagerPackage();
        }
    }

    /**
     * Tries a silent CA certificate install through Knox and falls back to the base dialog when
     * that is not possible. A plugin with version code 2600000 or higher gets a queued command and
     * never falls back here, because the plugin's result is not known at this point.
     */
    @Override
    public void showCertificateDialog(Activity activity, int dialogReturnCode, ArrayList commands) {
        boolean certFailed = true;
        try {
            if (isManagerActive()) {
                if (isPluginMode(this) && getVersionCode() >= 2600000) {
                    boolean sendAndReleaseConnection = false;
                    // A caller that passes null gets a one-command batch that is sent right away.
                    // A caller that passes a list is left to send it.
                    if (commands == null) {
                        sendAndReleaseConnection = true;
                    }
                    if (sendAndReleaseConnection) {
                        commands = new ArrayList(1);
                    }

                    SendCommands.addCommand(commands, "installCertificateToKeystore", "CERT", CertificateUtility.getCertificateFile(), CyviFenApplication.Branding.getAppName() + "_cert", null, 1);

                    if (sendAndReleaseConnection) {
                        SendCommands.sendCommands(commands, null);
                    }
                    return;
                }

                // Direct install, used when not in plugin mode or when the plugin's version code
                // is too low. Only a true result prevents the fallback.
                boolean certSuccess = deviceManager.getCertificateProvisioning().installCertificateToKeystore("CERT", CertificateUtility.getCertificateFile(), CyviFenApplication.Branding.getAppName() + "_cert", null, 1);
                LogWorker.debug("SamsungKnoxFeaturesMana", "installCaCert - certSuccess: " + certSuccess);
                if (certSuccess) {
                    certFailed = false;
                }
            } else {
                LogWorker.debug("SamsungKnoxFeaturesMana", "installCaCert - no manager active");
            }
        } catch (Exception e) {
            LogWorker.debug("SamsungKnoxFeaturesMana", "installCaCert get error: " + e);
        }
        if (certFailed) {
            // Reached when the manager is inactive, when the install returned false, or when it
            // threw an Exception. The base dialog gets null commands.
            super.showCertificateDialog(activity, dialogReturnCode, null);
        }
    }

    /**
     * Always installs directly through Knox, with no plugin path. Failures are logged and
     * rethrown, not turned into false.
     */
    @Override
    public boolean installApk(File file) {
        try {
            LogWorker.logImportant("features manager", "trying to install apk " + file.getAbsolutePath());
            return getDeviceManager().getApplicationPolicy().installApplication(file.getAbsolutePath(), false);
        } catch (Throwable e) {
            LogWorker.logImportant("features manager", "tryied to install apk but got exception " + e);
            throw e;
        }
    }

    /**
     * restoreAdminState(1) both queues the plugin commands and removes the admin directly. Then
     * the ELM, ELM-on-plugin and KLM flags are all cleared and persisted. Any error stops the
     * remaining steps without notice.
     */
    public void resetLicenseState() {
        try {
            restoreAdminState(1);
            setElmStandardLicence(false, true);
            setElmStandardLicenceOnPlugin(false, true);
            setKlmStandardLicence(false, true);
        } catch (Throwable th) {
        }
    }

    /**
     * In plugin mode it makes sure the plugin is installed. Otherwise it asks for KLM activation.
     */
    @Override
    protected void onCapabilitiesActivated() {
        if (isPluginMode(this)) {
            if (!super.isManagerInstalled()) {
                super.installOrUpdatePlugin(false);
            }
            return;
        }
        activateKlm();
    }

    /**
     * Wi-Fi and cellular data stay allowed when the caller allows the network or when the
     * protection group is not protected. Only the direct path then calls rebootAfterVpnRevoke when
     * both are blocked.
     */
    @Override
    public synchronized void onStateChanged(boolean allowNetwork) {

        boolean allowWifiAndNetwork;
        boolean followVpnState = !isProtected(AppSettings.protectionGroup, null);
        if (allowNetwork || followVpnState) {
            allowWifiAndNetwork = true;
        } else {
            allowWifiAndNetwork = false;
        }
        try {
            if (isPluginMode(this)) {
                ArrayList commands = new ArrayList();
                SendCommands.addCommand(commands, "allowWiFi", allowWifiAndNetwork);
                SendCommands.addCommand(commands, "setCellularData", allowWifiAndNetwork);
                SendCommands.sendCommands(commands, null);
                return;
            }
            RestrictionPolicy restrictionPolicy = getDeviceManager().getRestrictionPolicy();
            try {
                restrictionPolicy.allowWiFi(allowWifiAndNetwork);
            } catch (Throwable e) {
            }
            try {
                restrictionPolicy.setCellularData(allowWifiAndNetwork);
            } catch (Throwable e2) {
            }
            if (!allowWifiAndNetwork) {
                rebootAfterVpnRevoke();
            }
        } catch (Throwable e3) {
        }
    }

    /**
     * Runs the root check first, then disables all feature states if Knox is unavailable, or if no
     * manager is active and none should be activated. Otherwise it may activate capabilities
     * before starting the asynchronous onSetup.
     */
    @Override
    public void applyAllFeatures() {

        try {
            RunTasks.treatRoot();
        } catch (Throwable e1) {
            LogWorker.logImportant("SamsungKnoxFeaturesMana", "fail to call to  RunTasks.treatRoot: " + e1);
        }

        LogWorker.debug("SamsungKnoxFeaturesMana", "on ApplyAllFeatures");
        if (!isAvailable()) {
            ManufacturerFeaturesManager.disableAllFeatureStates();
            return;
        }
        if (!isManagerActive()) {
            // shouldActivateManager here returns false once a licence is active, so an inactive
            // manager with a licence disables all features instead of activating.
            if (!shouldActivateManager(true, false)) {
                ManufacturerFeaturesManager.disableAllFeatureStates();
                return;
            }
            onCapabilitiesActivated();
        }
        onSetup();
    }

    /**
     * The return value is only isManagerActive(), whatever the wipe's outcome. A SecurityException
     * from the direct wipe is ignored.
     */
    @Override
    public boolean removeRecentTasks() {
        LogWorker.logImportant("SamsungKnoxFeaturesMana", "removeRecentTasks called");

        if (isPluginMode(this)) {
            ArrayList commands = new ArrayList();
            SendCommands.addCommand(commands, "wipeRecentTasks");
            SendCommands.sendCommands(commands, null);
            return isManagerActive();
        }

        KioskMode kioskMode = getDeviceManager().getKioskMode();
        try {
            kioskMode.wipeRecentTasks();
        } catch (SecurityException e) {

        }
        return isManagerActive();
    }

    /**
     * Maps level 1 to IP, 2 to IPV6 and 3 to IPV4V6, and writes the result to both protocol and
     * roaming protocol of the preferred APN. Level 0 returns false without any call, and any other
     * level passes null.
     */
    @Override
    public boolean setApnProtocol(int level) {

        if (level != 0) {
            String str;
            if (level == 1) {
                str = "IP";
            } else if (level == 2) {
                str = "IPV6";
            } else if (level == 3) {
                str = "IPV4V6";
            } else {
                str = null;
            }

            LogWorker.debug("SamsungKnoxFeaturesMana", "setApnProtocol called turn on " + str);
            ApnSettingsPolicy apnPolicy = deviceManager.getApnSettingsPolicy();
            try {
                ApnSettings params = apnPolicy.getPreferredApnSettings();
                if (params != null) {
                    params.protocol = str;
                    params.roamingProtocol = str;
                    // The result of updateApnSettings is returned. A missing preferred APN or any
                    // Exception gives false.
                    return apnPolicy.updateApnSettings(params);
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * The base class decides first. Its yes is then withdrawn when a licence counts as active in
     * any mode, and any error gives false.
     */
    @Override
    public boolean shouldActivateManager(boolean needLookup, boolean ignoreCertFlag) {

        boolean shouldActivate = false;
        try {

            shouldActivate = super.shouldActivateManager(needLookup, ignoreCertFlag);
            if (shouldActivate) {

                if (isLicenseActive(ActiveMode.ACTIVE_ANY_WAY)) {
                    shouldActivate = false;
                }
            }
        } catch (Throwable th) {

        }
        return shouldActivate;
    }

    /**
     * The debug level is only ever sent to the plugin, and nothing happens outside plugin mode.
     */
    @Override
    public void setPluginDebugMode(int level) {
        if (isPluginMode(this)) {
            ArrayList commands = new ArrayList();
            SendCommands.addCommand(commands, "setPluginDebugMode", level);
            SendCommands.sendCommands(commands, null);
        }
    }

    /**
     * Active means Knox is available and a licence counts as active for the given mode. Any error
     * gives false.
     */
    @Override
    public boolean isActive(ActiveMode activeMode) {

        try {

            if (isAvailable() && isLicenseActive(activeMode)) {
                return true;
            }
        } catch (Throwable th) {
        }
        return false;
    }

    @Override
    public void startGps(int requestDuration) {

        try {
            LogWorker.debug("SamsungKnoxFeaturesMana", "startGPS");

            // The plugin is given LocationClient.getRequestDuration() as the duration.
            if (isPluginMode(this)) {
                ArrayList commands = new ArrayList();
                SendCommands.addCommand(commands, "startGPS", LocationClient.getRequestDuration());
                SendCommands.sendCommands(commands, null);
                return;
            }

            // Turns the GPS provider on only if it was off and records that in gpsState. It then
            // starts GPS and schedules stopGps on a new Timer after
            // LocationClient.getRequestDuration() milliseconds.
            LocationPolicy locationPolicy = getDeviceManager().getLocationPolicy();
            // 1: GPS already on, 2: GPS was turned on here and is turned off again when stopping
            gpsState = 1;
            if (!locationPolicy.getLocationProviderState("gps")) {
                gpsState = 2;
                locationPolicy.setLocationProviderState("gps", true);
            }
            locationPolicy.startGPS(true);
            try {
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        stopGps();
                    }
                }, LocationClient.getRequestDuration());
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } catch (Throwable th) {
            LogWorker.debug("SamsungKnoxFeaturesMana", "ERROR: " + th);
        }
    }

    /**
     * Available means both Knox managers can be obtained and the Knox API level is at least 6.
     * Checking this may create the cached managers.
     */
    @Override
    public boolean isAvailable() {
        boolean available = false;
        try {
            if (!(getLicenseManager() == null || getDeviceManager() == null || !isApiLevelAtLeast(6))) {
                available = true;
            }
        } catch (Throwable th) {
        }
        return available;
    }

    /**
     * In plugin mode one stopApp command is queued per package and sent at once. In direct mode
     * nothing is stopped on Android 15 or later, and each package is stopped in its own try.
     */
    @Override
    protected void stopPackages(List pkgs) {
        LogWorker.logImportant("SamsungKnoxFeaturesMana", "stopApp called. pkgs: " + pkgs);

        if (isPluginMode(this)) {
            ArrayList commands = new ArrayList();
            Iterator it = pkgs.iterator();
            while (it.hasNext()) {
                SendCommands.addCommand(commands, "stopApp", (String) it.next());
            }
            SendCommands.sendCommands(commands, null);
            return;
        }

        if (!SettingsUpdater.isFlagSet(AppSettings.samsungWithAndroid15AndAbove)) {
            try {
                for (String pkg2 : (List<String>) pkgs) {
                    try {
                        getDeviceManager().getApplicationPolicy().stopApp(pkg2);
                    } catch (Throwable th) {
                    }
                }
            } catch (Throwable th2) {
            }
        }
    }

    /**
     * Reads gpsState and resets it to 0 before acting, so a second call, such as the timer firing
     * after a manual stop, does nothing. The provider is switched off only when startGps switched
     * it on.
     */
    @Override
    public synchronized void stopGps() {
        try {
            LogWorker.debug("SamsungKnoxFeaturesMana", "stopGPSIfNeeded");

            if (isPluginMode(this)) {
                ArrayList commands = new ArrayList();
                SendCommands.addCommand(commands, "stopGPSIfNeeded");
                SendCommands.sendCommands(commands, null);
                return;
            }

            int state = gpsState;
            if (state != 0) {
                gpsState = 0;
                LocationPolicy locationPolicy = getDeviceManager().getLocationPolicy();
                if (state == 2) {
                    locationPolicy.setLocationProviderState("gps", false);
                }
                locationPolicy.startGPS(false);
            }
        } catch (Throwable e) {
            e.printStackTrace();

        }
    }

    /**
     * Always uninstalls directly through Knox, with no plugin path. An Exception is logged and
     * gives false.
     */
    @Override
    public boolean uninstallPackage(String pkg) {
        try {
            LogWorker.logImportant("features manager", "trying to uninstall package '" + pkg + "'");
            if (getDeviceManager().getApplicationPolicy().uninstallApplication(pkg, false)) {
                LogWorker.logImportant("features manager", "success uninstalling package '" + pkg + "'");
                return true;
            }
            LogWorker.logImportant("features manager", "failed to uninstall package '" + pkg + "'");
            return false;
        } catch (Exception e) {
            LogWorker.logImportant("features manager", "tryied to uninstall package '" + pkg + "' but got exception " + e);
            return false;
        }
    }

    /**
     * Permissions are applied with 1 when allow is true and 0 otherwise, through the plugin or
     * directly.
     */
    @Override
    public void applyRuntimePermissions(String packageName, boolean allow, List permissions) {
        AppIdentity appIdentity = new AppIdentity(packageName, null);
        if (isPluginMode(this)) {
            ArrayList commands = new ArrayList();
            SendCommands.addCommand(commands, "applyRuntimePermissions", appIdentity, permissions, allow ? 1 : 0);
            SendCommands.sendCommands(commands, null);
        } else {
            getDeviceManager().getApplicationPolicy().applyRuntimePermissions(appIdentity, permissions, allow ? 1 : 0);
        }
    }

    /**
     * When Knox cannot be queried directly, it returns the flag set by the last plugin-mode
     * restriction pass. Otherwise it returns true when this app's package is in neither the
     * force-stop blacklist nor the whitelist.
     */
    @Override
    public boolean needsReboot() {
        if (isPluginMode(this) || !isManagerActive()) {
            return allowedForCurrentApp;
        }
        ApplicationPolicy applicationPolicy = getDeviceManager().getApplicationPolicy();
        List forceStopBlackList = applicationPolicy.getPackagesFromForceStopBlackList();
        // Example: own package absent from the blacklist but present in the whitelist gives false.
        // Absent from both gives true.
        if (!forceStopBlackList.contains(CyviFenApplication.getMyPackageName())) {
            forceStopBlackList = applicationPolicy.getPackagesFromForceStopWhiteList();
        }
        return !forceStopBlackList.contains(CyviFenApplication.getMyPackageName());
    }

    @Override
    public void onPostInit() {

        try {
            // Only in home-router mode before the user's home connection is up, every package
            // whose Knox application state is false is set back to true after a 500 ms pause.
            if (TcpDirectManagement.homeRouterMode && !TcpClient.userHomeConnected) {
                ApplicationPolicy appPolicy = getDeviceManager().getApplicationPolicy();
                String[] list = appPolicy.getApplicationStateList(false);
                SystemClock.sleep(500L);
                appPolicy.setApplicationStateList(list, true);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Silent install needs an active manager, no plugin below version code 2600000, and an API
     * level below 35. The result is published in CertInstallation.silentInstallSupported before
     * the certificate checks run.
     */
    void applyCertificateInstall(ArrayList commands) {

        boolean supported = true;
        if (!isManagerActive() || (isPluginMode(this) && getVersionCode() < 2600000) || android.os.Build.VERSION.SDK_INT >= 35) {
            supported = false;
        }
        CertInstallation.silentInstallSupported = supported;
        // The install is attempted only when the certificate is not found and neither the
        // installed nor the installed-and-updated flag is set. It uses no activity and return code
        // -1.
        if (supported && !CertificateUtility.isCertificateInstalled(CyviFenApplication.ProtectionState.isInstallationFinished(), false) && !CertificateUtility.isInstalledFlagSet()) {
            if (!CertificateUtility.isInstalledAndUpdatedFlagSet()) {
                showCertificateDialog(null, -1, commands);
            }
        }
    }

    /**
     * Always forwards the package name and change id as a changeCMD command, without checking
     * isPluginMode.
     */
    @Override
    public void onPackageEvent(String packageName, long changeId) {
        ArrayList commands = new ArrayList();
        SendCommands.addCommand(commands, "changeCMD", packageName, changeId);
        SendCommands.sendCommands(commands, null);
    }
}
