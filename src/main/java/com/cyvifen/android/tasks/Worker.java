/*
 * Runs as a background intent service that receives action strings and carries out app-management
 * work: updating this app, installing or removing other packages, plugin installs, update checks,
 * APK editing, store downloads, a settings refresh, log store calls and the periodic tasks named
 * in WorkerTasks. onHandleIntent is the single entry point: it switches on the action, reads the
 * extras and calls the matching helper. Most install and removal paths branch on canInstallSelf.
 * When it holds, a self path is taken and no screen is shown; otherwise a full-screen activity is
 * launched for the user. The static lastIntent and the EasyWorker checks tie each run to
 * BackgroundTaskRunner, which is told when the work finishes.
 */
package com.cyvifen.android.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import certificate.CertificateUtility;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.MyClassesHelper.MyIntentService;
import com.cyvifen.android.apps.AppsDatabase;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.RemovedApps;
import com.cyvifen.android.custom_rom.manufacturers.lg.LgFileStore;
import com.cyvifen.android.design.FloatIcon;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NewPackageInstalledReceiver;
import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.netsvpn.WebSite;
import com.cyvifen.android.screens.BackgroundForInstallApplication;
import com.cyvifen.android.screens.BackgroundForUpgradeApp;
import com.cyvifen.android.screens.BackgroungForCertificateMissing;
import com.cyvifen.android.utils.Utils;

import plugin.daughter.DaughterApp;

import device.ManufacturerFeaturesManager;

import editor.ApkEditor;

import filter.PackageFilter;

import cyvifen.install.AppInstallManager;
import cyvifen.install.MarketNotifier;

import app.log2.LogWorker;

import network.NetworkHelper;

import runner.BackgroundTaskRunner;

import app.server.ApiRequest;
import app.server.DownloadTask;
import app.server.ServerApi;

import app.settings.AppSettings;
import app.settings.SettingsUpdater;

import wallpaper.WallpaperHelper;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class Worker extends MyIntentService {

    /**
     * Epoch milliseconds of the last editing pre-screen. It stays -1 until updateLastEditingTime
     * runs, which also writes the value to Preferences under lastEditingAppsPreScreenShowed.
     */
    private static long lastEditingPreScreenTime = -1;
    /**
     * Set at the start of every onHandleIntent call and read in its finally block, so it holds the
     * intent being handled or the one handled most recently. Being static, it is shared by all
     * instances.
     */
    private static Intent lastIntent;

    /***
     * Checks that store services are enabled and that an install route is available
     */
    public static boolean isReadyToInstall() {
        // The order matters. The store-services flag is checked first, then a non-empty store
        // account, then the daughter app. Only when all of these fail is checkAndInstall called,
        // so this check can start an install as a side effect while still returning false.
        if (!SettingsUpdater.isFlagSet(AppSettings.activateStoreServices))
            return false;
        if (!Utils.isNullOrEmpty(NetworkHelper.getStoreAccount()))
            return true;
        if (DaughterApp.instance.isReadyAndInstalled(true))
            return true;
        DaughterApp.instance.checkAndInstall();
        return false;
    }

    /**
     * Fetches the image of definition type icon from the server and hands the resulting file to
     * FloatIcon. The wallpaper download uses the same request shape with a different type.
     */
    private void downloadFloatIcon() {
        File file = ServerApi.getInstance().fetchFileBytes(new ApiRequest(1, "get_user_uploaded_image_by_definition&type=icon", ""));
        FloatIcon.setIconFile(file);
    }

    /**
     * Stores the downloaded background image through WallpaperHelper and then applies it at once
     * through resetWallpaper, so a new file takes effect without waiting for a SetWallPaper run.
     */
    private void downloadWallpaper() {
        File file = ServerApi.getInstance().fetchFileBytes(new ApiRequest(1, "get_user_uploaded_image_by_definition&type=background_image", ""));
        WallpaperHelper.setWallpaperFile(file);
        resetWallpaper();
    }

    private void resetWallpaper() {
        WallpaperHelper.applyWallpaper();
    }

    /**
     * Starts UpdateApplicationRequest with FLAG_ACTIVITY_NEW_TASK, which a service needs because
     * it has no activity task of its own. Any failure to launch is swallowed.
     */
    private void openUpdateScreen() {
        try {
            Utils.startActivity(this, new Intent(this, UpdateApplicationRequest.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {}
    }

    /**
     * True only when the updateVia setting equals the exact string "Google". This decides between
     * market upgrades and server downloads in updateMyApplication and in the popRequestTask
     * branch.
     */
    private static boolean isGoogleInstaller() {
        return SettingsUpdater.getSettings().getValue(AppSettings.updateVia).equals("Google");
    }
    
    
    /**
     * Decides how a package is removed. ManufacturerFeaturesManager may consume the request first.
     * Otherwise, when canInstallSelf holds and skipInvisibleToUser is false, the self branch logs
     * the package, but only if the user allowed editing (or skipPreScreen is set) and the handler
     * allows the package. In every other case, including canInstallSelf with skipInvisibleToUser
     * true, control passes to uninstallPackage, which shows a screen to the user.
     */
    public static void removePackage(String packageName, Bundle extras, boolean force, boolean skipInvisibleToUser,
                                      boolean skipPreScreen) {
        if (ManufacturerFeaturesManager.isRemovalHandled(packageName, force)) return;
        if (canInstallSelf() && !skipInvisibleToUser) {
            if ((Preferences.getBoolean("userAllowEditingApp", false) || skipPreScreen) && ManufacturerFeaturesManager.handler.isAllowed(packageName)) {
                LogWorker.logImportant(Worker.class.getSimpleName(), "uninstalled package " + packageName + " by myself");
            }
        } else {
            uninstallPackage(packageName, extras, skipPreScreen);
        }
    }

    /**
     * Shows the user a removal screen in one of two styles. With needSinglePageNewUi set and
     * skipPreScreen false, the local HTML page replace_app gets the package name, label and icon
     * data URI as JSON. Otherwise BackgroundForInstallApplication is launched with the package to
     * uninstall. Every Throwable is swallowed, so a failure shows nothing.
     */
    private static void uninstallPackage(String packageName, Bundle extras, boolean skipPreScreen) {
        try {
            if (SettingsUpdater.isFlagSet(AppSettings.needSinglePageNewUi) && !skipPreScreen) {
                String appLabel;
                try {
                    appLabel = Utils.getAppLabel(packageName, Utils.ErrorFallback.EMPTY);
                } catch (Throwable ignored) {
                    // If the label lookup throws, the package name is shown in its place.
                    appLabel = packageName;
                }
                try {
                    final JSONObject params = new JSONObject();
                    try {
                        params.put("pkg_name", packageName)
                                .put("app_name", appLabel)
                                .put("iconLink", Utils.getAppIconDataUri(packageName));
                        WebSite.WebSiteScreen.openLocalHtml("replace_app", params);
                    } catch (JSONException e) {
                        LogWorker.logImportant("Worker", "popExplainScreen-screen server(pkgName: " + packageName + ") got JSONException: " + e);
                    }
                } catch (Throwable ignored) {
                }
            } else {
                Intent i = new Intent(CyviFenApplication.instance.getApplicationContext(), BackgroundForInstallApplication.class);
                i.putExtra("toSkipPreScreen", skipPreScreen);
                // The home screen is launched before the removal activity is started.
                CyviFenApplication.instance.launchHomeScreen();
                i.putExtra("EXTRA_UNINSTALL_PACKAGE", packageName);
                // Null extras select the default uninstall texts and the continue button. Extras
                // given by the caller are added instead of that set, so no default texts are
                // supplied in that case.
                if (extras == null) {
                    i.putExtra("EXTRA_CONTENT_TEXT", R.string.screen_content_uninstall_app)
                            .putExtra("EXTRA_CONTENT_SUB_TEXT", R.string.screen_content_uninstall_app_sub_text)
                            .putExtra("EXTRA_BUTTON_TEXT", R.string.button_continue);
                } else {
                    i.putExtras(extras);
                }
                // NEW_TASK together with CLEAR_TASK clears any existing task the activity would
                // start into, so an earlier install or uninstall screen does not remain beneath
                // the new one.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Utils.startActivity(CyviFenApplication.instance, i);
                LogWorker.logNormal("Worker", "uninstalling app " + packageName + " by user");
            }
        } catch (Throwable ignored) {
        }
    }

    public static String toMarketUri(String appUrl) {
        return !appUrl.startsWith("market://details?id=") ? "market://details?id=" + appUrl : appUrl;
    }
    /**
     * Self install and removal need the manufacturer manager to be active and the
     * samsungWithAndroid15AndAbove flag to be unset. Every self-versus-user branch in this class
     * goes through this check.
     */
    public static boolean canInstallSelf(){
        return ManufacturerFeaturesManager.getInstance().isManagerActive() && !SettingsUpdater.isFlagSet(AppSettings.samsungWithAndroid15AndAbove);
    }

    /**
     * Updates this app either through its market page or by downloading an APK whose location is
     * built by plain concatenation. With no path, the configured server path plus the fixed
     * default file name is used. With a path but no name, the fixed name is appended. For example,
     * path "dir/" with a null fileName gives "dir/" followed by that name. No separator is
     * inserted, so a path must already end with one.
     */
    private void updateMyApplication(String path, String packageName) {
        if (isGoogleInstaller()) {
            upgradeFromMarket(CyviFenApplication.getMyPackageName(), CyviFenApplication.instance);
        } else {
            String basePath = SettingsUpdater.getSettings().getValue(AppSettings.updateViaOurServerPath);
            if (path != null) {
                if (packageName == null) {
                    packageName = "canopy.apk";
                }
            } else {
                path = basePath;
                packageName = "canopy.apk";
            }
            String fullFileName = path + packageName;
            LogWorker.logImportant("Worker", "UpdateMyApplication -  fullFileName: " + fullFileName);
            AppInstallManager.startDownload(fullFileName, 3, false, "", CyviFenApplication.getMyPackageName(), false, false);
        }
    }
    
    /**
     * Synchronized, so two update checks on the same instance cannot overlap. It first blocks
     * until protection installation completes. For EasyWorker runs it then waits on condition 1
     * with arguments of 300000 ms and 10000 ms before AppsDatabase.checkForUpdates runs. Any error
     * is logged, not rethrown.
     */
    private synchronized void checkForUpdates() {
        try{
            LogWorker.logNormal("Worker","checking for updates on play apps");
            CyviFenApplication.ProtectionState.waitForInstallation();
            if(this instanceof EasyWorker)
                EasyWorker.waitUntilCondition(1, "",5*60*1000, 10000L);
            AppsDatabase.checkForUpdates();
        }catch(Throwable e){
            LogWorker.logImportant("Worker", "on checkForUpdates Error: "+e);
        }
    }

    /**
     * Opens the market page for packageName. From an Activity it uses startActivityForResultSafe
     * with request code 153124, so that activity can receive the result. From any other context it
     * starts the intent from the application. Failures are swallowed.
     */
    public static void upgradeFromMarket(String packageName, Context context) {
        try {
            LogWorker.debug("Worker", "UpgradeOnMarket " + packageName);
            Intent marketIntent = marketIntent(packageName);
            if (context instanceof Activity) {
                Utils.startActivityForResultSafe((Activity) context, marketIntent, 153124);
            } else {
                Utils.startActivity(CyviFenApplication.instance, marketIntent);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds a VIEW intent for the market URI. NEW_TASK is set because the intent may be started
     * from the application context rather than an activity.
     */
    private static Intent marketIntent(String packageName) {
        String str = toMarketUri(packageName);
        Uri uri = Uri.parse(str);
        return new Intent().setAction("android.intent.action.VIEW")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setData(uri);
    }

    /**
     * True when the current tracker reports the package com.android.vending as unavailable.
     */
    public static boolean isPlayStoreMissing() {
        return !AppsDetector.currentTracker.isPackageAvailable("com.android.vending", "");
    }

    /**
     * Shows the install-or-update screen for an APK file. EasyWorker runs first wait on condition
     * 1 with arguments of 60000 ms and 10000 ms. An already installed package gets the update
     * texts; a new one gets the install texts.
     */
    private void startInstallScreen(String apkPath, String packageName, boolean skipPreScreen) {
        try {
            if (this instanceof EasyWorker)
                EasyWorker.waitUntilCondition(1, "", 60000, 10000L);
            CyviFenApplication.instance.launchHomeScreen();
            int contentText;
            int contentSubText;
            if (Utils.isPackageInstalled(packageName)) {
                contentText = R.string.screen_content_update_app;
                contentSubText = R.string.screen_content_update_app_sub_text;
            } else {
                contentText = R.string.screen_content_install_app;
                contentSubText = R.string.screen_content_install_app_sub_text;
            }
            Intent i = new Intent(CyviFenApplication.instance.getApplicationContext(), BackgroundForInstallApplication.class)
                    .putExtra("EXTRA_APK_PATH", apkPath)
                    .putExtra("pn", packageName)
                    .putExtra("EXTRA_CONTENT_TEXT", contentText)
                    .putExtra("EXTRA_CONTENT_SUB_TEXT", contentSubText)
                    .putExtra("EXTRA_BUTTON_TEXT", R.string.button_continue)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The skip extra is added only when it is true, so in the normal case the screen
            // receives no extra rather than false.
            if (skipPreScreen)
                i.putExtra("toSkipPreScreen", true);
            Utils.startActivity(CyviFenApplication.instance, i);
            LogWorker.logNormal("Worker", "installing app from file " + apkPath +" by user");
        } catch (Throwable ignored) {
        }

    }

    /**
     * Handles an APK of this app itself. An excluded path stops here. When canInstallSelf holds
     * and the handler allows the file, the method logs and returns without showing a screen.
     * Otherwise BackgroundForUpgradeApp is started with the path so the user can act on it.
     */
    private void installAppBySelf(String apkPath) {
        if (PackageFilter.isExcluded(apkPath))
            return;
        try {
            if (canInstallSelf() && ManufacturerFeaturesManager.handler.isFileAllowed(new File(apkPath))) {
                LogWorker.logNormal("Worker", "installed app " + CyviFenApplication.getMyPackageName() + " by myself");
                return;
            }
            Utils.startActivity(this,
                    new Intent(getApplicationContext(), BackgroundForUpgradeApp.class).putExtra(
                            "PACKAGE_EXTRA_PATH", apkPath).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            LogWorker.logNormal("Worker", "installing app " + CyviFenApplication.getMyPackageName() + " by user");
        } catch (Exception ignored) {}
    }

    /**
     * Shows the plugin screen when isUpdate is true or when neither the plugin package nor the
     * manager package is installed. If either package is present and isUpdate is false, nothing
     * happens. A non-empty packageName sends the user to the market. Only when packageName is
     * empty is apkPath used, and that file is also recorded in LgFileStore.pluginFile.
     */
    public void showPluginInstallScreen(String packageName, String apkPath, boolean isUpdate) {
        try {
            boolean installed = true;
            if (!(Utils.isPackageInstalled(packageName) || Utils.isPackageInstalled(ManufacturerFeaturesManager.getInstance().getManagerPackage()))) {
                installed = false;
            }
            if (isUpdate || !installed) {
                CyviFenApplication.instance.launchHomeScreen();
                int contentText = installed ? R.string.lge_plugin_screen_update_plugin_content : R.string.lge_plugin_screen_install_plugin_content;
                Intent i = new Intent(CyviFenApplication.instance.getApplicationContext(), BackgroundForInstallApplication.class)
                        .putExtra("EXTRA_CONTENT_TEXT", contentText)
                        .putExtra("EXTRA_CONTENT_SUB_TEXT", R.string.lge_plugin_screen_install_plugin_sub_content)
                        .putExtra("EXTRA_BUTTON_TEXT", R.string.lge_plugin_screen_install_plugin_button)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                if (!Utils.isNullOrEmpty(packageName)) {
                    i.putExtra("EXTRA_APK_PACKAGE_FROM_MARKET", packageName);
                } else if (!Utils.isNullOrEmpty(apkPath)) {
                    i.putExtra("EXTRA_APK_PATH", apkPath);
                    LgFileStore.pluginFile = new File(apkPath);
                }
                Utils.startActivity(this, i);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Entry point for every queued intent. A null action skips the switch but still logs the
     * finish message. Cases that return early still run the finally block. Any Throwable is
     * reported at level 3 instead of propagating.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        lastIntent = intent;
        try {
            final String action = intent.getAction();
            if (action != null) {
                Utils.logWithLevel("Worker", "worker executing action " + action, 2);
                switch (action) {
                    case "update_application":
                    {
                        // Both extras may be null; updateMyApplication fills in the defaults.
                        updateMyApplication(intent.getStringExtra("path"), intent.getStringExtra("fileName"));
                        break;
                    }
                    case "ActionInstallMyPackageFromApk":
                    {
                        installAppBySelf(intent.getStringExtra("PACKAGE_EXTRA_PATH"));
                        break;
                    }
                    case "InstallApkFromPath":
                    {
                        String localPath = intent.getStringExtra("PACKAGE_EXTRA_PATH");
                        String packageName = intent.getStringExtra("PACKAGE_EXTRA_NAME");
                        // A missing or empty path is only logged at this point. A null path then
                        // skips the install and breaks. An empty or nonexistent path fails the
                        // exists check, which logs and returns.
                        if (localPath == null || localPath.length() == 0) {
                            LogWorker.logImportant("Worker", "worker got command " + action + " but could not get path");
                        }
                        if (localPath != null) {
                            File file = new File(localPath);
                            if (file.exists()) {
                                // The extra arrives as a string. Only the exact value "1" turns
                                // skipping on; any other value, or no extra at all, keeps the
                                // pre-screen.
                                String toSkipPreScreen = intent.hasExtra("toSkipPreScreen") ? intent.getStringExtra("toSkipPreScreen") : null;
                                installPackage2(file, packageName, toSkipPreScreen != null && toSkipPreScreen.equals("1"));
                            } else {
                                LogWorker.logImportant("Worker", action + ", file not exist. local path: " + localPath);
                                return;
                            }
                        }
                        break;
                    }
                    case "UninstallPackage":
                    {
                        String packageName = intent.getStringExtra("PACKAGE_EXTRA_NAME");
                        if (packageName == null || packageName.length() == 0) {
                            LogWorker.logImportant("Worker", "worker got command " + action + " but could not get path");
                        }
                        String popExplainScreen_inServer = intent.hasExtra("toSkipPreScreen") ? intent.getStringExtra("toSkipPreScreen") : null;
                        // Removals from this action always pass force true, no extras and
                        // skipInvisibleToUser false. The skip flag follows the same "1" rule as
                        // the install case.
                        removePackage(packageName, null, true, false,
                                popExplainScreen_inServer != null && popExplainScreen_inServer.equals("1"));
                        break;
                    }
                    case "ACTION_INSTALL_PLUGIN_PACKAGE":
                    case "ACTION_UPDATE_PLUGIN_PACKAGE":
                    {
                        // Both plugin actions share one handler; only the update action sets
                        // isUpdate.
                        showPluginInstallScreen(
                                intent.getStringExtra("PACKAGE_EXTRA_NAME"),
                                intent.getStringExtra("PACKAGE_EXTRA_PATH"),
                                action.equals("ACTION_UPDATE_PLUGIN_PACKAGE")
                        );
                        break;
                    }
                    case "CheckForUpdates":
                    {
                        checkForUpdates();
                        break;
                    }
                    case "EditApkToSupportUserCertificateAndReinstall":
                    {
                        String packageName = intent.getStringExtra("PACKAGE_EXTRA_NAME");
                        if (packageName == null || packageName.length() == 0) {
                            LogWorker.logImportant("Worker", "worker got command " + action + " but could not get package name");
                        }
                        String problematicBrother = intent.getStringExtra("PROBLEMATIC_BROTHER");
                        LogWorker.logNormal("Worker", "editing -" + packageName + ", problematic brother: " + problematicBrother);
                        // UpdateEditedPackage below makes the same ApkEditor call but with a null
                        // brother.
                        ApkEditor.editApk(this, packageName, problematicBrother, true);
                        break;
                    }
                    case "UpdateEditedPackage":
                    {
                        String packageName = intent.getStringExtra("PACKAGE_EXTRA_NAME");
                        if (packageName == null || packageName.length() == 0) {
                            LogWorker.logImportant("Worker", "worker got command " + action + " but could not get package name");
                        }
                        LogWorker.logNormal("Worker", "updating " + packageName);
                        ApkEditor.editApk(this, packageName, null, true);
                        break;
                    }
                    case "ACTION_INSTALL_PACKAGE_FROM_MARKET_BY_USER":
                    {
                        String packageName = intent.getStringExtra("PACKAGE_EXTRA_NAME");
                        // For EasyWorker runs, this waits on condition 1 before opening the market
                        // and on condition 2 for this package afterwards, each with arguments of
                        // 60000 ms and 10000 ms. Plain Worker runs open the market and move on.
                        if (this instanceof EasyWorker)
                            EasyWorker.waitUntilCondition(1, "", 60000, 10000L);
                        upgradeFromMarket(packageName, CyviFenApplication.instance);
                        if (this instanceof EasyWorker)
                            EasyWorker.waitUntilCondition(2, packageName, 60000, 10000L);
                        break;
                    }
                    case "ACTION_DOWNLOAD_APKFILE_FROM_GOOGLE_PLAY":
                    {
                        String packageName = intent.getStringExtra("PACKAGE_EXTRA_NAME");
                        if (this instanceof EasyWorker)
                            EasyWorker.waitUntilCondition(4, "", 60000, 10000L);
                        AppInstallManager.DownloadProcess process = AppInstallManager.getProcess(packageName);
                        try {
                            // A missing download process is turned into an exception so that the
                            // single catch logs it. setError2 is called only when a process
                            // exists, and the return still reaches the finally block.
                            if (process == null) {
                                throw new Exception("My Exception: getDownloadProcessItem(" + packageName + ") returned null");
                            }
                            process.startDownloadBy(DownloadTask.DownloadOrigin.PLAY_API);
                        } catch (Throwable e) {
                            LogWorker.logNormal("Worker", "Error downloading '" + (process != null ? process.owner : null) + "' - " + packageName + ": " + e);
                            if (process != null)
                                process.setError2(e, 1);
                            return;
                        }
                        break;
                    }
                    case "ACTION_UPDATE_ALL_SETTINGS":
                        // Starts the settings update thread with false and returns without waiting
                        // for it.
                        SettingsUpdater.startUpdateThread(false);
                        break;
                    // Each of these two actions makes one call on the LogWorker instance: RESEND
                    // opens its store and SHARE closes it.
                    case "RESEND_LOGS_ACTION":
                        LogWorker.getInstance().openStore();
                        break;
                    case "SHARE_LOGS_ACTION":
                        LogWorker.getInstance().closeStore();
                        break;
                    default:
                    {
                        // Actions not matched above are compared with the PeriodicTask names from
                        // WorkerTasks. An unknown action has no effect apart from the finish log.
                        if (action.equals(WorkerTasks.popRequestTask.name)) {
                            // When self install is possible and updates do not go through the
                            // market, the new APK is downloaded from the configured server path.
                            // Otherwise the user is shown the update request screen.
                            if (canInstallSelf() && !isGoogleInstaller()) {
                                String path2 = SettingsUpdater.getSettings().getValue(AppSettings.updateViaOurServerPath) + "canopy.apk";
                                AppInstallManager.startDownload(path2, 3, false, "", CyviFenApplication.getMyPackageName(), false, false);
                            } else {
                                openUpdateScreen();
                            }
                        } else if (action.equals(WorkerTasks.setWallPaperTask.name)) {
                            resetWallpaper();
                        } else if (action.equals(WorkerTasks.downloadFloatingIconTask.name)) {
                            downloadFloatIcon();
                        } else if (action.equals(WorkerTasks.downloadWallpaperTask.name)) {
                            downloadWallpaper();
                        } else if (action.equals(WorkerTasks.askUninstallTask.name)) {
                            RemovedApps.purgeRemovedApps();
                        } else if (action.equals(WorkerTasks.detectCertificateRemovalTask.name)) {
                            // The check returns a three-state Boolean. Null means the state is
                            // unknown: a fresh check starts, and a one-shot Timer re-tests the
                            // installed-and-updated flag after 330000 ms (5.5 minutes), showing
                            // the missing-certificate screen if the flag is still unset. False
                            // shows the screen at once, and true does nothing.
                            Boolean ans = CertificateUtility.isCertificateReallyInstalled(false);
                            if (ans == null) {
                                CertificateUtility.startCertificateCheck();
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        if (!CertificateUtility.isInstalledAndUpdatedFlagSet())
                                            BackgroungForCertificateMissing.show2();
                                    }
                                }, 330000L);
                            } else if (!ans) {
                                BackgroungForCertificateMissing.show2();
                            }
                        } else if (action.equals(WorkerTasks.checkUpdatesTask.name)) {
                            checkForUpdates();
                        }
                    }
                }
            }
            Utils.logWithLevel("Worker", "worker finished action " + action, 2);
        } catch (Throwable e) {
            Utils.logAndReport(e, "Worker", Worker.class.getCanonicalName() + ".onHandleIntent", 3);
        } finally {
            // For EasyWorker instances only, completion is reported to BackgroundTaskRunner with
            // the extras of the intent held in lastIntent.
            if (this instanceof EasyWorker)
                BackgroundTaskRunner.onWorkFinished(lastIntent.getExtras());
        }
    }

    /**
     * Installs a downloaded APK and keeps its download process status in step. After the file is
     * marked as sent, the self path (when canInstallSelf holds) records the package as recent,
     * sets INSTALL_START, checks the handler and sets INSTALL_FINISH before returning. If that
     * check throws, the error is stored with code 2 and control falls through to the user path:
     * status INSTALL_WAIT_USER and then the install screen. A null process only skips the status
     * updates.
     */
    public void installPackage2(File file, String packageName, boolean skipPreScreen) {
        try {
            AppInstallManager.markAppSentToInstall(file, packageName);
            String absolutePath = file.getAbsolutePath();
            AppInstallManager.DownloadProcess process = AppInstallManager.getProcess(packageName);
            if (canInstallSelf()) {
                NewPackageInstalledReceiver.addRecentPackage(packageName);
                if (process != null) {
                    process.setStatus2(MarketNotifier.DownloadStatus.INSTALL_START);
                }
                try {
                    boolean ans = ManufacturerFeaturesManager.handler.isFileAllowed(file);
                    LogWorker.debug("Worker", "installPackage("+file+","+packageName+","+skipPreScreen+") - install by self - ans: " + ans);
                    LogWorker.logImportant(Worker.class.getSimpleName(), "installed app (" + packageName + ") from file " + absolutePath + " by myself");
                    if (process != null) {
                        process.setStatus2(MarketNotifier.DownloadStatus.INSTALL_FINISH);
                    }
                    return;
                } catch (Throwable e) {
                    if (process != null) {
                        process.setError2(e, 2);
                    }
                }
            }
            if (process != null) {
                process.setStatus2(MarketNotifier.DownloadStatus.INSTALL_WAIT_USER);
            }
            startInstallScreen(absolutePath, packageName, skipPreScreen);
        } catch (Throwable ignored) {
        }
    }

    public static void updateLastEditingTime() {
        lastEditingPreScreenTime = System.currentTimeMillis();
        Preferences.getInstance().putLong("lastEditingAppsPreScreenShowed", lastEditingPreScreenTime);
    }

    /**
     * The default constructor uses the thread name Worker; the String constructor lets a caller
     * pick the name. Both set the inherited foregroundServiceType to 1024 on SDK 34 and later.
     */
    public Worker() {
        super("Worker");
        if (Build.VERSION.SDK_INT >= 34) {
            foregroundServiceType = 1024;
        }
    }

    public Worker(String name) {
        super(name);
        if (Build.VERSION.SDK_INT >= 34) {
            foregroundServiceType = 1024;
        }
    }

}
