/*
 * Chooses one device-management back end for the running device, keeps it in a static instance,
 * and supplies default behaviour that the subclasses assigned to that instance override.
 * createInstance checks plugin mode, custom ROM, Samsung Knox, LG MDM and the Xiaomi plugin
 * settings in that order and falls back to a disabled base object; getInstance creates one on
 * first use. Static sets track packages protected from removal and packages to unprotect; both are
 * stored in Preferences and reconciled with a server setting. applyAllFeatures runs the four apply
 * hooks in a fixed order on a background thread under applyLock, and each FeatureState keeps a
 * three-valued state under a "FAP_" preference key.
 */
package device;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import app.settings.AppSettings;
import app.settings.SettingsUpdater;

import com.canopy.vpn.filter.R;
import com.lge.mdm.LGMDMManager;
import com.cyvifen.android.custom_rom.activate_owner.AppStatus;
import com.cyvifen.android.custom_rom.manufacturers.lg.LgFileStore;
import com.cyvifen.android.custom_rom.manufacturers.samsung.SamsungKnoxFeaturesManager;
import com.cyvifen.android.custom_rom.manufacturers.samsung.SendCommands;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.netsvpn.WebSite;
import com.cyvifen.android.screens.BackgroundForDialog;
import com.cyvifen.android.screens.NeedToDoRebootAfterVpnRevoke;
import com.cyvifen.android.security.certificate.CertInstallation;
import com.cyvifen.android.tasks.Manager;
import com.cyvifen.android.tasks.Worker;
import com.cyvifen.android.utils.Utils;

import app.features.XiaomiFeaturesManager;
import app.log2.LogWorker;
import cyvifen.install.AppInstallManager;
import plugin.daughter.AppRecordBase;
import plugin.daughter.DaughterApp;
import runtasks.RunTasks;
import screenaction.ScreenActionRegistry;
import screenaction.ScreenDetection;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements AppRecordBase so that registerManagerPackage can register this object in the
 * DaughterRegistry under the manager package name.
 */
public class ManufacturerFeaturesManager implements AppRecordBase {


    /**
     * a lock held while the feature appliers run
     */
    private final Object applyLock = new Object();
    /**
     * True only for objects built by the four-argument constructor. When false,
     * activateCapabilitiesIfNeeded returns at once and createInstance does not call
     * registerManagerPackage.
     */
    private final boolean enabled;
    /**
     * When null, getManagerPackage returns "----", and hasNoPackage treats that value as having no
     * manager package.
     */
    private final AppSettings.Entry packageSetting;
    private final AppSettings.Entry targetSetting;
    private final AppSettings.Entry enabledSetting;
    /**
     * Each name becomes part of a "FAP_" preference key, so changing a string here abandons the
     * value already saved under the old key. Each state is loaded from Preferences when the class
     * is initialized.
     */
    public final static ManufacturerFeaturesManager.FeatureState adminRemoval = new ManufacturerFeaturesManager.FeatureState("AdminRmoval");
    public final static ManufacturerFeaturesManager.FeatureState developerOptions = new ManufacturerFeaturesManager.FeatureState("DeveloperOptions");
    public final static ManufacturerFeaturesManager.FeatureState adbDebugging = new ManufacturerFeaturesManager.FeatureState("AdbDebugging");
    public final static ManufacturerFeaturesManager.FeatureState multiUser = new ManufacturerFeaturesManager.FeatureState("MultiUser");
    public final static ManufacturerFeaturesManager.FeatureState safeMode = new ManufacturerFeaturesManager.FeatureState("SafeMode");
    /**
     * Replaced on every createInstance call. getInstance fills it only while it is null.
     */
    public static ManufacturerFeaturesManager instance;
    /**
     * Built lazily by initProtectedLists from defaultProtected plus the saved
     * "PACKAGES_TO_PROTECT_REMOVAL" set.
     */
    private static Set protectedRemoval;
    /**
     * Loaded lazily by getPackagesToUnprotect and written back by savePackagesToUnprotect after
     * each change.
     */
    private static Set unprotectedPackages;
    /**
     * Built once. Later changes to the instance or manufacturer checks do not rebuild it.
     */
    private static Set defaultProtected;
    private final AppSettings.Entry webSiteSetting;
    /**
     * holds keys that are currently waiting to be added
     */
    Set pendingKeys = new HashSet();

    /**
     * Builds the disabled base object used as the fallback and in plugin mode: no settings
     * entries, so there is no manager package.
     */
    private ManufacturerFeaturesManager() {
        enabled = false;
        targetSetting = null;
        packageSetting = null;
        enabledSetting = null;
        webSiteSetting = null;
    }

    public static void applyConfiguredLevel() {
        // The apnSettingsProtocols setting must hold an integer string, or parseInt throws to the
        // caller. The base applyLevel does nothing and returns false.
        getInstance().applyLevel(Integer.parseInt(SettingsUpdater.getSettings().currentValue(AppSettings.apnSettingsProtocols)));
    }

    public static boolean isRecentlyConfigured() {
        try {
            // Only LG or Samsung devices with an active manager qualify. Any exception inside
            // makes the result false.
            if (getInstance().isManagerActive() && (isLgDevice() || isSamsung())) {
                int i = CyviFenApplication.ProtectionState.getLastApplicationVersion();
                // Example: a last version of 4100 passes, 0 (no version) fails, and 4159 or higher
                // fails.
                boolean disabled = i > 0 && i < 4159;
                // Thirty minutes is 1,800,000 ms. For example, 10 minutes after startTime with
                // version 4100 gives true, and 31 minutes gives false.
                return SystemClock.elapsedRealtime() - CyviFenApplication.startTime < 1000 * 60 * 30 && disabled;

            }
        } catch (Exception ignore) {
        }
        return false;
    }

    public static Set getPackagesToUnprotect() {
        if (unprotectedPackages == null) {
            // Loads the saved set once. Later calls return the same set, which addToUnprotect and
            // addAllToUnprotect change in place before saving.
            new HashSet(unprotectedPackages = Preferences.getStringSet("PACKAGES_TO_UNPROTECT", new HashSet()));
        }
        return unprotectedPackages;
    }

    /**
     * Lazy creation with no locking. If createInstance swallows a failure and assigns nothing,
     * this can return null.
     */
    public static ManufacturerFeaturesManager getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    public static String getManufacturerName() {
        // "not_init" marks that no instance exists yet. Otherwise the result is the subclass's
        // simple name, which is logged and sent as a crash key.
        if (instance == null)
            return "not_init";
        else
            return instance.getClass().getSimpleName();
    }

    protected static Set getProtectedRemovalSet() {
        initProtectedLists();
        return protectedRemoval;
    }

    public static ComponentName getAdminComponent() {
        ManufacturerFeaturesManager to = getInstance();
        if (to.hasNoPackage()) {
            return null;
        }
        String s = to.getManagerPackage();
        // Example: manager package "a.b" gives component class "a.b.sec.SetAdmin$MyAdmin".
        return new ComponentName(s, s + ".sec.SetAdmin$MyAdmin");
    }

    public static boolean isRemovalProtected(String p, boolean isVpnOn) {
        // A listed package counts as protected only while protection is on or the VPN is off. With
        // protection off and the VPN on, the result is false even for a listed package.
        return (CyviFenApplication.ProtectionController.isProtectionOn() || !isVpnOn) && getProtectedRemovalSet().contains(p);
    }

    private boolean hasNoPackage() {
        return getManagerPackage().equals("----");
    }

    public static boolean isLgDevice() {
        // Needs both the "lge" manufacturer string and loadable LG MDM classes, so an LG device
        // without the library returns false.
        return Build.MANUFACTURER.equalsIgnoreCase("lge") && isLgMdmAvailable();
    }

    public static boolean isLgManager() {
        return isLgDevice() && getInstance() instanceof LgFileStore && LgFileStore.isMdmEnabled();
    }

    public static boolean isManufacturer(String s) {
        // Compares the lower-cased manufacturer with s exactly, so s must already be lower case to
        // ever match.
        return Build.MANUFACTURER.toLowerCase().equals(s);
    }

    public static boolean isOppo() {
        return Build.MANUFACTURER.equalsIgnoreCase("oppo");
    }

    public static boolean isCustomRomDevice() {
        return AppStatus.isCustomRom();
    }

    public static boolean isGoogle() {
        return Build.MANUFACTURER.equalsIgnoreCase("google");
    }

    public static boolean isSamsung() {
        return Build.MANUFACTURER.equalsIgnoreCase("samsung");
    }

    public static boolean isXiaomi() {
        return Build.MANUFACTURER.equalsIgnoreCase("xiaomi");
    }

    private static void initAllManagers() {
        // Runs onSetup on new, throwaway objects of each back end. createInstance calls this only
        // when it creates the first instance in plugin mode.
        CyviFenApplication.ProtectionController.reapplyProfile();
        new AppStatus().onSetup();
        new SamsungKnoxFeaturesManager().onSetup();
        new LgFileStore().onSetup();
        new XiaomiFeaturesManager().onSetup();
    }

    /**
     * Assumes unprotectedPackages is already loaded. The callers in this class reach it through
     * getPackagesToUnprotect first.
     */
    public static void savePackagesToUnprotect() {
        if (unprotectedPackages.size() > 0) {
            Preferences.getInstance().putStringSet("PACKAGES_TO_UNPROTECT", unprotectedPackages);
        } else {
            // An empty set is stored by removing the key, so the next load falls back to the empty
            // default.
            Preferences.getInstance().removeKey("PACKAGES_TO_UNPROTECT");
        }
    }

    public static void disableAllFeatureStates() {
        // Passing true stores 0, which is not 1, so isOff becomes true for every listed feature.
        adminRemoval.setStateFromBoolean(true);
        developerOptions.setStateFromBoolean(true);
        adbDebugging.setStateFromBoolean(true);
        multiUser.setStateFromBoolean(true);
        safeMode.setStateFromBoolean(true);
    }

    /**
     * The first matching branch wins, so the plugin-mode check overrides every manufacturer check.
     * Any Throwable is swallowed; if a constructor throws, instance keeps its previous value.
     */
    public static void createInstance() {
        try {
            if (CyviFenApplication.maybeStartPlugin()) {
                // Records whether this is the first instance, so repeated createInstance calls in
                // plugin mode run initAllManagers only once.
                boolean isCreatePlugin = instance == null;
                instance = new ManufacturerFeaturesManager();
                if (isCreatePlugin) {
                    initAllManagers();
                }
            } else if (isCustomRomDevice()) {
                instance = new AppStatus();
            } else if (isSamsung() && new SamsungKnoxFeaturesManager().isAvailable()) {
                instance = new SamsungKnoxFeaturesManager();
            } else if (isLgDevice()) {
                instance = new LgFileStore();
            } else if (isXiaomi() && XiaomiFeaturesManager.isFeatureEnabled() && (SettingsUpdater.isFlagSet(AppSettings.xiaomiPromptUserToInstallPlugin)
                    || Utils.isPackageInstalled(SettingsUpdater.getSettings().currentValue(AppSettings.xiaomiPluginPackageName)))) {
                instance = new XiaomiFeaturesManager();
            } else {
                instance = new ManufacturerFeaturesManager();
            }
            try {
                String manufacturerName = getManufacturerName();
                LogWorker.logImportant("ManufacturerFeaturesMan", "new instance of ManufacturerFeaturesManager is " + manufacturerName);
                Utils.CrashlyticsHelper.setKey("manufacturarName", manufacturerName);
            } catch (Throwable ignore) {
            }
            // Only objects from the four-argument constructor have enabled set, so the plain
            // fallback never registers a manager package.
            if (instance.enabled) {
                instance.registerManagerPackage();
            }
        } catch (Throwable ignore) {
        }
    }

    private static void initProtectedLists() {
        // defaultProtected always contains this app's own package.
        if (defaultProtected == null) {
            defaultProtected = new HashSet();
            defaultProtected.add(CyviFenApplication.getMyPackageName());
            ManufacturerFeaturesManager to = getInstance();
            // && binds tighter than ||, so this reads as (Samsung and shouldProtectManager) or LG
            // manager or any Xiaomi device.
            if (isSamsung() && SamsungKnoxFeaturesManager.shouldProtectManager(to) || isLgManager() || isXiaomi()) {
                defaultProtected.add(to.getManagerPackage());
            }
        }
        if (protectedRemoval == null) {
            protectedRemoval = new HashSet();
            protectedRemoval.addAll(defaultProtected);
            // Saved entries are merged into the defaults, so the default packages are present even
            // if they are missing from the saved set.
            Set set = Preferences.getStringSet("PACKAGES_TO_PROTECT_REMOVAL", new HashSet());
            protectedRemoval.addAll(set);
        }
    }

    public static void stopAppIfManagerActive(String packageName) {
        try {
            // Does nothing unless the manager is active. Errors are only logged.
            if (getInstance().isManagerActive()) {
                // Never stops an empty name, this app, the manager package or the daughter app's
                // package.
                if (Utils.isNullOrEmpty(packageName) ||
                        packageName.equals(CyviFenApplication.getMyPackageName()) ||
                        packageName.equals(getInstance().getManagerPackage()) ||
                        packageName.equals(DaughterApp.instance.getPackageName())) return;
                List toStop = Collections.singletonList(packageName);
                getInstance().stopPackages(toStop);
            }
        } catch (Throwable ignor) {
            LogWorker.debug("ManufacturerFeaturesMan", "on ManufacturerFeaturesManager stopAppIfManagerActive: got error " + ignor);
        }
    }

    public static void stopApps(List packagesNamesToStop) {
        // Moves Chrome to the end of the stop order by changing the caller's list, so that list
        // must be modifiable. Example: [chrome, a, b] becomes [a, b, chrome].
        if (packagesNamesToStop.contains("com.android.chrome")) {
            packagesNamesToStop.remove("com.android.chrome");
            packagesNamesToStop.add(packagesNamesToStop.size(), "com.android.chrome");
        }
        getInstance().stopPackages(packagesNamesToStop);
    }

    private static void addToUnprotect(String packageName) {
        getPackagesToUnprotect().add(packageName);
        savePackagesToUnprotect();
    }

    private static void addAllToUnprotect(Collection packages) {
        if (packages != null) {
            getPackagesToUnprotect().addAll(packages);
            savePackagesToUnprotect();
        }
    }

    /**
     * Runs in two phases: it drops entries that are not defaults, not registered daughter packages
     * and not in the server's ";"-separated list, then adds every non-empty server entry. Example:
     * a set of {own, x, y} with server "y;z" gives {own, y, z}, and x is also recorded for
     * unprotection.
     */
    public static void updateProtectedRemovalFromServer() {

        String pkgNamesFromServer = SettingsUpdater.getSettings().currentValue(AppSettings.packageToProtect);
        // Calling getProtectedRemovalSet here initializes protectedRemoval and defaultProtected,
        // which the loop and updateProtectedRemovalList read directly.
        Collection protectedRemovalAppsSet = getProtectedRemovalSet();
        LogWorker.debug("ManufacturerFeaturesMan", "updatePkgToProtectRemovalByEntry - protected apps list before: " + protectedRemovalAppsSet + ", get from server: " + pkgNamesFromServer);
        Collection pkgNamesToRemove = new HashSet();
        try {
            for (String curr : (Collection<String>) protectedRemovalAppsSet) {
                if (!defaultProtected.contains(curr) && !DaughterApp.DaughterRegistry.getInstance().getPackageNames()
                        .contains(curr) && !Utils.containsDelimited(pkgNamesFromServer, curr, ";")) {
                    pkgNamesToRemove.add(curr);
                }
            }
            if (!pkgNamesToRemove.isEmpty()) {
                updateProtectedRemovalList(pkgNamesToRemove, false);
                // The same collection is reused to gather the packages to add, so it is emptied
                // after the removal phase.
                pkgNamesToRemove.clear();
            }
        } catch (Throwable e) {
            LogWorker.debug("ManufacturerFeaturesMan", "updatePkgToProtectRemovalByEntry - Error in removing (" + pkgNamesToRemove + "): " + e);
        }
        // With an empty server value only the removal phase runs, so every entry that is neither a
        // default nor a daughter package is dropped.
        if (pkgNamesFromServer.isEmpty()) {
            return;
        }
        try {
            // Splitting "a;;b" yields an empty middle entry, which the isNullOrEmpty check skips.
            String[] split = pkgNamesFromServer.split(";");
            for (String currPkgToAdd : split) {
                if (!Utils.isNullOrEmpty(currPkgToAdd)) {
                    pkgNamesToRemove.add(currPkgToAdd);
                }
            }

            if (!pkgNamesToRemove.isEmpty()) {
                updateProtectedRemovalList(pkgNamesToRemove, true);
            }

        } catch (Throwable e) {
            LogWorker.debug("ManufacturerFeaturesMan", "updatePkgToProtectRemovalByEntry - Error in adding (" + pkgNamesToRemove + "): " + e);
        }
        LogWorker.debug("ManufacturerFeaturesMan", "updatePkgToProtectRemovalByEntry - protected apps list after: " + protectedRemovalAppsSet);
    }

    public static void setProtectedRemoval(String packageName, boolean protect) {
        // An empty or null name changes nothing and saves nothing.
        if (Utils.isNullOrEmpty(packageName))
            return;
        if (protect) {
            getProtectedRemovalSet().add(packageName);
        } else {
            // Unprotecting also records the name in the unprotect list, which is saved on its own.
            addToUnprotect(packageName);
            getProtectedRemovalSet().remove(packageName);
        }
        // Uses the field directly; the getProtectedRemovalSet calls above have already initialized
        // it.
        Preferences.getInstance().putStringSet("PACKAGES_TO_PROTECT_REMOVAL", protectedRemoval);
    }

    /**
     * Reads protectedRemoval without initializing it, so callers must first call
     * getProtectedRemovalSet.
     */
    private static void updateProtectedRemovalList(Collection packages, boolean setToTrue) {
        if (setToTrue) {
            protectedRemoval.addAll(packages);
        } else {
            addAllToUnprotect(packages);
            protectedRemoval.removeAll(packages);
        }
        Preferences.getInstance().putStringSet("PACKAGES_TO_PROTECT_REMOVAL", protectedRemoval);
    }

    private static boolean isLgMdmAvailable() {
        try {
            // Only NoClassDefFoundError is caught. It is raised when the LG MDM library is absent
            // from the device, while other errors reach the caller.
            LGMDMManager.getInstance();
            return true;
        } catch (NoClassDefFoundError ignored) {
        }
        return false;
    }

    protected void onSetup() {
    }

    public final int getVersionCode() {
        // Returns -1 when the manager is not installed or its package info cannot be found.
        if (!isManagerInstalled()) {
            return -1;
        }
        try {
            return Utils.getPackageInfo2(getManagerPackage()).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return -1;
    }

    public String getVersionString() {
        return Preferences.getString("ManufacturerVersionString", "");
    }

    public final String getManagerPackage() {
        return packageSetting == null ? "----" : SettingsUpdater.getSettings().currentValue(packageSetting);
    }

    /**
     * Tells the manager plugin the tester (debug) status, as DaughterApp does for its plugin.
     */
    public long setDebugMode(int status) {
        // Builds a one-command batch and returns what SendCommands.sendCommands returns for the
        // manager package.
        ArrayList commands = new ArrayList();
        SendCommands.addCommand(commands, "setPluginDebugMode", status);
        return SendCommands.sendCommands(commands, getManagerPackage());
    }

    public void sendManagerCommands() {
        // Does nothing without an installed manager. The hello request is sent with a null target
        // package.
        if (!isManagerInstalled()) {
            return;
        }
        SendCommands.sendCommands(DaughterApp.buildHelloRequest(), null);
    }

    public void registerManagerPackage() {
        if (isManagerInstalled()) {
            return;
        }
        DaughterApp.DaughterRegistry.getInstance().register(getManagerPackage(), this);
        sendManagerCommands();
    }

    public void requestCertificate(Activity _this, int requestCode) {
        showCertificateDialog(_this, requestCode, null);
    }

    public void showCertificateDialog(Activity _this, int requestCode, ArrayList tiles) {
        // Only requestCode is used. The tiles argument is ignored here.
        CertInstallation.installCaCert(_this, requestCode);
    }

    public boolean isFileAllowed(File file) {
        // The base allows every file; subclasses may restrict this.
        return true;
    }

    protected void installOrUpdatePlugin(boolean update) {
        try {
            String pn = getManagerPackage();
            // Checks for the "----" sentinel before any settings lookup, so back ends without a
            // package setting never try to install.
            if (hasNoPackage()) {
                return;
            }
            boolean enabled = SettingsUpdater.isFlagSet(enabledSetting);
            boolean installed = isManagerInstalled();
            // Acts only for an explicit update or when the manager is missing. Otherwise an
            // installed manager is left alone.
            if (update || !installed) {
                String url = SettingsUpdater.getSettings().currentValue(targetSetting);
                String webSiteTarget = SettingsUpdater.getSettings().currentValue(webSiteSetting);
                // A configured web page takes priority: the install is handed to that page, and
                // neither the command nor the download path runs.
                if (!TextUtils.isEmpty(webSiteTarget)) {
                    Map arg = new HashMap(1);
                    arg.put("close_web_page", "1");
                    WebSite.WebSiteScreen.launchPageActivity(webSiteTarget, pn, url, enabled, installed, null,
                            false, arg, null);
                    return;
                }
                // Without the Play Store, and with the enabled flag set, the request goes through
                // Manager as an update or install command carrying the package name.
                if (Worker.isPlayStoreMissing() && enabled) {
                    HashMap extras = new HashMap();
                    extras.put("PACKAGE_EXTRA_NAME", pn);
                    Manager.sendCommand(update ? "ACTION_UPDATE_PLUGIN_PACKAGE" : "ACTION_INSTALL_PLUGIN_PACKAGE", extras);
                } else if (CyviFenApplication.isDevelopmentBuild()) {
                    Utils.showToastRes(R.string.open_google_play_to_install_plugin, CyviFenApplication.instance);
                } else {
                    // Passes 5 for an update and 4 for a first install. Any exception in this
                    // method is swallowed.
                    AppInstallManager.startDownload(url, update ? 5 : 4, false, "", pn, false, false);
                }
            }
        } catch (Exception ignored) { }
    }

    protected final boolean isManagerInstalled() {
        return Utils.isPackageInstalled(getManagerPackage());
    }

    protected void onCapabilitiesActivated() {
    }

    public void activateCapabilitiesIfNeeded(boolean vpnSupport) {
        // The disabled base object never activates. Only enabled back ends reach
        // shouldActivateManager.
        if (!enabled) {
            return;
        }
        try {
            LogWorker.logNormal("features manager", "ActivateManagerCapabilitiesIfNeeded starting");
            // Passes false for vpnStarted and calls onCapabilitiesActivated only when activation
            // is allowed.
            if (shouldActivateManager(vpnSupport, false)) {
                onCapabilitiesActivated();
            }
        } catch (Throwable ignor) {
            LogWorker.logNormal("features manager", "ActivateManagerCapabilitiesIfNeeded " + ignor);
        }
    }

    public synchronized void onStateChanged(boolean startService) {
    }

    public void refreshManagerState() {
        DaughterApp.instance.checkAndInstall();
    }

    public synchronized void applyAllFeatures() {
        LogWorker.logNormal("features manager", "on Apply All Features");
        // treatRoot runs before the active check, and its failure is only logged, so it does not
        // block the rest.
        try {
            RunTasks.treatRoot();
        } catch (Throwable t) {
            LogWorker.logImportant("ManufacturerFeaturesMan", "fail to call to  RunTasks.treatRoot: " + t);
        }
        // When the manager is inactive, every FeatureState is stored as off and no hooks run.
        if (!isManagerActive()) {
            LogWorker.debug("ManufacturerFeaturesMan", "NOT ManagerActive");
            disableAllFeatureStates();
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    // Holding applyLock makes runs from overlapping calls execute one after
                    // another. The synchronized method itself returns as soon as the thread
                    // starts.
                    synchronized (applyLock) {
                        LogWorker.logNormal("features manager", "applying all features");
                        // Hooks run in the order primary, startup, secondary, extra. An exception
                        // stops the remaining hooks and is only logged.
                        applyPrimaryFeatures();
                        applyStartupFeatures();
                        applySecondaryFeatures();
                        applyExtraFeatures();
                        LogWorker.logNormal("features manager", "finished applying all features");
                    }
                } catch (Throwable ignor) {
                    LogWorker.logNormal("features manager", "ApplyAllFeatures " + ignor);
                }
            }
        }.start();
    }

    public void applyStartupFeatures() {
    }

    public void removeListedKeys(HashMap<String, String> keys, ArrayList listedKeys) {
        // Removes through the iterator, because removing from the key set while looping over it
        // otherwise throws ConcurrentModificationException.
        Iterator it = keys.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            if (listedKeys.contains(key)) {
                it.remove();
            }
        }
    }

    public void applyExtraFeatures() {
    }

    public boolean isFeatureSupported() {
        return false;
    }

    public void applyPrimaryFeatures() {
    }

    public void applySecondaryFeatures() {
    }

    protected int getIntegerSetting() {
        try {
            // Returns 0 when admin screen protection is off or protection is off. If this check
            // throws, the method falls through to the setting below.
            if (!SettingsUpdater.isFlagSet(AppSettings.adminScreenProtection) || !CyviFenApplication.ProtectionController.isProtectionOn()) {
                return 0;
            }
        } catch (Throwable ignor) {
        }
        // knoxRestrictApps must hold an integer string, or parseInt throws to the caller.
        return Integer.parseInt(SettingsUpdater.getSettings().currentValue(AppSettings.knoxRestrictApps));
    }

    public boolean applyLevel(int level) {
        return false;
    }

    public boolean isSettingEnabled(AppSettings.Entry check, AppSettings.Entry also) {
        try {
            // Returns false when the check flag or protection is off. An exception here skips the
            // test and continues.
            if (!SettingsUpdater.isFlagSet(check) || !CyviFenApplication.ProtectionController.isProtectionOn()) {
                return false;
            }
        } catch (Throwable ignor) {
        }
        // A null second entry means only the first flag matters.
        if (also == null) {
            return true;
        }
        return SettingsUpdater.isFlagSet(also);
    }

    public boolean shouldActivateManager(boolean isVpnSupport, boolean vpnStarted) {
        // During an unfinished installation, a request with VPN support is refused before anything
        // else is checked.
        if (!CyviFenApplication.ProtectionState.isInstallationFinished() && isVpnSupport) {
            return false;
        }
        try {
            // Plugin mode and custom ROM devices never activate this way. Otherwise both the admin
            // flag and isAvailable must be true.
            if (CyviFenApplication.maybeStartPlugin())
                return false;
            if (AppStatus.isCustomRom())
                return false;
            return SettingsUpdater.isFlagSet(AppSettings.adminScreenProtection) && isAvailable();
        } catch (Throwable ignor) {
        }
        return false;
    }

    public boolean isManagerActive() {
        // Uses ACTIVE_ANY_WAY. The base isActive returns false, so the base object is never
        // active.
        return isActive(ActiveMode.ACTIVE_ANY_WAY);
    }

    public void onLevelChanged(int value) {
    }

    public boolean isActive(ActiveMode activeMode) {
        return false;
    }

    public void startGps(int flags) {
        LogWorker.debug("ManufacturerFeaturesMan", "startGPS");
    }

    public boolean isAvailable() {
        return false;
    }

    protected void stopPackages(List packageNameToStop) {
    }

    protected void rebootAfterVpnRevoke() {
        try {
            Intent intent = new Intent(CyviFenApplication.instance.getApplicationContext(), NeedToDoRebootAfterVpnRevoke.class);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context, not from an activity.
            Utils.startActivity(CyviFenApplication.instance, intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable ignor) {
        }
    }

    public void stopGps() {
        LogWorker.debug("ManufacturerFeaturesMan", "stopGPSIfNeeded");
    }

    public boolean isAllowed(String s) {
        return true;
    }

    public void applyRuntimePermissions2(String p, boolean on, List permissions) {
        LogWorker.debug("ManufacturerFeaturesMan", "applyRuntimePermissions");
        // Requests permissions only when turning them on for this app's own package. Other
        // packages only produce the log line.
        if (on && p.equals(CyviFenApplication.getMyPackageName())) {
            try {
                BackgroundForDialog.PermissionRequester.requestPermissions((String[]) permissions.toArray(new String[0]));
            } catch (Throwable t) {
                LogWorker.debug("ManufacturerFeaturesMan", t.toString());
            }
        }
    }

    public boolean needsReboot() {
        return false;
    }

    public void onPostInit() {
    }

    public void onPackageEvent(String pkgName, long delayBeforeStop) {
    }

    protected void handleRemovalRequests(HashMap<String, String> keys) {
        // keys maps shortcut ids to values, and listedKeys holds the ids already pinned.
        ArrayList listedKeys = Utils.getPinnedShortcutIds();
        /* check if all is added , if not create or maybe there is nothing to create now*/
        if (!keys.isEmpty() && !keys.keySet().equals(new HashSet(listedKeys))) {
            try {
                // Drops keys that are already pinned, so only missing shortcuts are processed.
                // Example: keys {a, b} with pinned {a} leaves {b}.
                removeListedKeys(keys, listedKeys);
                for (Map.Entry<String, String> entry : keys.entrySet()) {
                    String key = entry.getKey();
                    // The pendingKeys check and add happen together under the lock, so a second
                    // caller skips a key that is already being created.
                    synchronized (ManufacturerFeaturesManager.this) {
                        if (pendingKeys.contains(key)) {
                            continue;
                        }
                        pendingKeys.add(key);
                    }
                    long start = System.currentTimeMillis();
                    ScreenDetection.startScreens(false, false, true, ScreenActionRegistry.keepAlive);
                    if (Utils.getPinnedShortcutIds().contains(key)) {
                        continue;
                    }
                    Utils.createPinnedShortcut(key, entry.getValue());
                    // Polls every 5 s for up to 60 s, about twelve checks, until the shortcut
                    // shows as pinned. A call can therefore block for about a minute per key and
                    // must not run on the main thread.
                    while (System.currentTimeMillis() < start + (1000L * 60)) {
                        SystemClock.sleep(5000);
                        if (Utils.getPinnedShortcutIds().contains(key)) {
                            break;
                        }
                    }
                    pendingKeys.remove(key);
                }
            } catch (Exception e) {
                LogWorker.debug("ManufacturerFeaturesMan", "There is a problem in the Thread" + e);
            }
        }
    }

    /**
     * Creating an object this way marks it enabled, and the given entries supply the enabled flag,
     * package name, download target and web-site target.
     */
    public ManufacturerFeaturesManager(AppSettings.Entry enabled, AppSettings.Entry pkg, AppSettings.Entry target, AppSettings.Entry webSiteTarget) {
        this.enabledSetting = enabled;
        this.packageSetting = pkg;
        this.targetSetting = target;
        this.enabled = true;
        this.webSiteSetting = webSiteTarget;
    }

    /**
     * Selects which kind of activity isActive should test.
     */
    public enum ActiveMode {
        ACTIVE_ON_APP, ACTIVE_ON_PLUGIN, ACTIVE_ANY_WAY
    }

    /**
     * Holds one feature's state as -1 (unknown), 1 (isOn) or any other value (off), and saves each
     * change at once under "FAP_" plus the name.
     */
    public static class FeatureState {
        String featureName;
        /**
         * Stays -1 when nothing is saved or loading fails.
         */
        private int state = -1;

        FeatureState(String featureName) {
            this.featureName = featureName;
            loadState();
        }

        private int getState() {
            return state;
        }

        private void saveState() {
            Preferences.getInstance().putInt("FAP_" + featureName, state);
        }

        public boolean isOn() {
            return state == 1;
        }

        public boolean isOff() {
            return state != 1;
        }

        public String getStateString() {
            // Maps -1 to "-1", 1 to "0" and any other state to "1". Example: a state of 0 gives
            // "1".
            return String.valueOf(getState() == -1 ? -1 : getState() == 1 ? 0 : 1);
        }

        public synchronized void setState(int state) {
            this.state = state;
            saveState();
        }

        public void setStateFromObject(Object value) {
            try {
                // A non-Boolean value fails the cast and is caught, and a null value matches
                // neither constant; both store -1. Only Boolean.TRUE and Boolean.FALSE themselves
                // match.
                Boolean state = (Boolean) value;
                if (state == Boolean.TRUE)
                    setState(0);
                else if (state == Boolean.FALSE)
                    setState(1);
                else
                    this.setState(-1);
            } catch (Throwable ignored) {
                setState(-1);
            }
        }

        public void setStateFromBoolean(boolean state) {
            try {

                // true stores 0 and false stores 1, so setStateFromBoolean(true) makes isOn false.
                if (state)
                    setState(0);
                else
                    setState(1);
            } catch (Throwable ignored) {
            }
        }

        void loadState() {
            try {
                // A missing key yields the default -1, and a failing read is also mapped to -1.
                this.state = Preferences.getInt("FAP_" + featureName, -1);
            } catch (Throwable e) {
                this.state = -1;
            }
        }
    }
}
