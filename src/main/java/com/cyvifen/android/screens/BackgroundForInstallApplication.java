/*
 * Shows a confirmation screen for installing an APK or for handling a package flagged for
 * uninstall, then drives the chosen flow when the user presses the button. The mode comes from
 * getUninstallPackage: a non-empty EXTRA_UNINSTALL_PACKAGE means uninstall, otherwise install.
 * onCreate builds the screen from intent extras, and Next dispatches to installFromApkPath,
 * handleUninstall or installFromMarket. installApk hands the file to the system package installer
 * and registers a PackageInstallWatcher that closes this activity and reports failures. While the
 * uninstall target is still installed, results and back presses are counted so the screen only
 * closes on the third one.
 */
package com.cyvifen.android.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.BlockerPopupService;
import com.cyvifen.android.netsvpn.DynamicScreen;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NewPackageInstalledReceiver;
import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.tasks.Manager;
import com.cyvifen.android.tasks.Worker;
import com.cyvifen.android.utils.Utils;

import app.log2.LogWorker;
import app.settings.AppSettings;
import app.settings.SettingsUpdater;

import device.ManufacturerFeaturesManager;

import cyvifen.install.AppInstallManager;
import cyvifen.install.MarketNotifier;

import plugin.daughter.DaughterApp;
import plugin.daughter.PlayDaughterApp;

import screenaction.ScreenAction;
import screenaction.ScreenActions;
import screenaction.ScreenDetection;
import screenaction.ToDo;
import screenaction.ToDoFunc;

import java.io.File;
import java.util.HashMap;

public class BackgroundForInstallApplication extends HiddenActivity {


    /**
     * Results arriving with this request code go through the keep-open check in onActivityResult;
     * any other code finishes the activity at once.
     */
    public static int installRequestCode = 10;
    String appLabel;
    DynamicScreen screen;
    AppInstallManager.DownloadProcess installListener;
    /**
     * Counts delivered results; onActivityResult increments it before the check, so the third
     * result closes the screen.
     */
    int resultCount = 0;
    /**
     * Counts back presses the same way for onBackPressed.
     */
    int backPressCount = 0;

    public static Intent getInstallIntent(Context context, File apk) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType((CyviFenApplication.isNougatOrLater)
                            ? FileProvider.getUriForFile(context,
                            CyviFenApplication.getMyPackageName() + ".provider", apk)
                            : Uri.fromFile(apk),
                    "application/vnd.android.package-archive");
            if (CyviFenApplication.isNougatOrLater) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            return intent;
        } catch (Exception e) {
            LogWorker.logException2("BackgroundForInstallApp", "getIntentForPackageInstaller", e, 0);
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String packageName = null;
        String apkPath = null;
        try {

            super.onCreate(savedInstanceState);
            Intent mIntent = getIntent();

            // Skips building the screen and goes straight to the action, so screen and appLabel
            // stay null; if Next then fails, showOperationFailed throws on the null screen and
            // falls back to finish.
            if (mIntent.hasExtra("toSkipPreScreen") && mIntent.getBooleanExtra("toSkipPreScreen", false)) {
                Next(null);
                return;
            }

            // All three texts are resource ids; 0 is the default for a missing extra and makes the
            // screen close below.
            int messageText = mIntent.getIntExtra("EXTRA_CONTENT_TEXT", 0);
            int messageSubText = mIntent.getIntExtra("EXTRA_CONTENT_SUB_TEXT", 0);

            // With this particular subtext the editing time is recorded as soon as the screen
            // opens.
            if (messageSubText == R.string.screen_content_uninstall_app_edited_silently_subtext) {
                Worker.updateLastEditingTime();
            }
            int buttonText = mIntent.getIntExtra("EXTRA_BUTTON_TEXT", 0);

            if (messageText == 0 || messageSubText == 0 || buttonText == 0) {
                finish();
                return;
            }

            // An uninstall target takes precedence over the "pn" extra.
            packageName = getUninstallPackage();
            if (Utils.isNullOrEmpty(packageName)) { //this screen is for install
                packageName = mIntent.getStringExtra("pn");
            }

            apkPath = mIntent.getStringExtra("EXTRA_APK_PATH");
            boolean packageExist = Utils.isPackageInstalled(packageName);
            String packageFromMkarte = mIntent.getStringExtra("EXTRA_APK_PACKAGE_FROM_MARKET");
            // A package that is not installed and is not coming from the market needs an existing
            // APK file, otherwise there is nothing to show or install.
            if (!packageExist) {
                try {
                    if (Utils.isNullOrEmpty(packageFromMkarte)) {
                        if (Utils.isNullOrEmpty(apkPath) || !(new File(apkPath)).exists()) {
                            LogWorker.logImportant("BackgroundForInstallApp", "onCreate - package not installed and apk path is empty");
                            finish();
                            return;
                        }
                    }
                } catch (Throwable t) {
                    finish();
                    return;
                }
            }

            screen = new DynamicScreen(this);
            // apkPath now holds the package name, so the label and icon lookups below use the
            // installed package instead of a file.
            if (packageExist) apkPath = packageName;
            appLabel = Utils.getAppLabel(apkPath, Utils.ErrorFallback.EMPTY);
            // Falls back to a generic text when no label is found; a found label is quoted, e.g.
            // My App becomes 'My App'.
            if (Utils.isNullOrEmpty(appLabel))
                appLabel = getString(packageExist ? R.string.new_app_def_text : R.string.update_app_def_text);
            else appLabel = "'" + appLabel + "'";

            screen.showTitles(Utils.getFormattedString(messageText, appLabel), Utils.getFormattedString(messageSubText, appLabel), buttonText);

            try {
                screen.addIconFromPath(apkPath);
            } catch (Throwable t) {
                LogWorker.debug("BackgroundForInstallApp", "onCreate - addIcoToLayout - got Error(" + apkPath + "): " + t);
            }

            // When neither the uninstall extra nor "pn" gave a name, the market package is shown
            // in the support text.
            if (packageName == null) packageName = packageFromMkarte;

            // Appends the responsible package on its own line, e.g. "com.a" becomes "com.a\n(by
            // com.b)".
            if (mIntent.hasExtra("PROBLEMATIC_BROTHER")) {
                String brother = mIntent.getStringExtra("PROBLEMATIC_BROTHER");
                if (brother != null) {
                    String brotherExplain = "\n(by " + brother + ")";
                    packageName += brotherExplain;
                }
            }

            screen.addSupportText(true, packageName);


        } catch (Throwable t) {
            // Any failure is only logged; the activity stays open with whatever part of the screen
            // was already built.
            LogWorker.debug("BackgroundForInstallApp", "onCreate - got Error: " + t);
        }
    }

    /**
     * Both reporters forward only when installListener is set, which happens only in
     * installFromApkPath when "pn" is present.
     */
    private void reportError(Throwable ex, int type) {
        if (installListener != null) installListener.setError2(ex, type);
    }

    private void reportStatus(MarketNotifier.DownloadStatus status) {
        if (installListener != null) installListener.setStatus2(status);
    }


    /**
     * Button handler, also called with null from onCreate. Any failure reports error type 2 to the
     * listener and replaces the screen with the failure text.
     */
    public void Next(View v) {
        String pkName = null;
        boolean installing = false;
        try {

            pkName = getUninstallPackage();
            installing = Utils.isNullOrEmpty(pkName);
            if (installing)
                installFromApkPath();
            else
                handleUninstall(pkName);
        } catch (Throwable t) {
            reportError(t, 2);
            showOperationFailed(installing);
        }


    }

    /**
     * Permits uninstall clicks first. When Worker.canInstallSelf is true the screen closes, and
     * the package is either handled by the manufacturer features or passed to installFromMarket;
     * otherwise it goes straight to installFromMarket.
     */
    private void handleUninstall(String pkName) {
        ScreenAction.ClickCategory uninstallCategory = ScreenAction.ClickCategory.UNINSTALL_OTHER_APPS;
        ScreenAction.permitCategories(uninstallCategory);

        if (Worker.canInstallSelf()) {
            int messageSubText = getIntent().getIntExtra("EXTRA_CONTENT_SUB_TEXT", 0);
            // Records the user's consent only for the silent-edit variant of the screen.
            if (messageSubText == R.string.screen_content_uninstall_app_edited_silently_subtext)
                Preferences.getInstance().putBoolean("userAllowEditingApp", true);

            finish();
            ManufacturerFeaturesManager manufacturerFeaturesTasks = ManufacturerFeaturesManager.instance;
            if (manufacturerFeaturesTasks.isAllowed(pkName))
                LogWorker.logImportant("BackgroundForInstallApp", "uninstalled package " + pkName + " by myself");
            else installFromMarket(pkName);
        } else {
            installFromMarket(pkName);
        }
    }

    /**
     * Permits install clicks first. A market package hands the whole job to
     * Worker.upgradeFromMarket; otherwise the listener for "pn" is attached, an empty path throws
     * into Next's catch, and the package is recorded as recent before the installer starts.
     */
    private void installFromApkPath() throws Exception {
        ScreenAction.ClickCategory installCategory = ScreenAction.ClickCategory.INSTALL_OTHER_APPS;
        ScreenAction.permitCategories(installCategory);

        Intent mIntent = getIntent();
        String packageFromMkarte = mIntent.getStringExtra("EXTRA_APK_PACKAGE_FROM_MARKET");
        if (packageFromMkarte != null) {
            Worker.upgradeFromMarket(packageFromMkarte, BackgroundForInstallApplication.this);
            return;
        }
        String packageName = mIntent.getStringExtra("pn");
        if (packageName != null)
            installListener = AppInstallManager.getProcess(packageName);
        String apkPath = mIntent.getStringExtra("EXTRA_APK_PATH");
        if (Utils.isNullOrEmpty(apkPath))
            throw new Exception("BackgroundForInstallApplication: get empty apk path to install");

        NewPackageInstalledReceiver.addRecentPackage(packageName);
        installApk(apkPath, packageName);
    }

    private void installFromMarket(String pkName) {
        // The daughter app gets the first chance to handle the request itself; only when it
        // declines does this method continue.
        PlayDaughterApp daughterApp = DaughterApp.instance;
        boolean requestPackageRemovalItself = daughterApp.requestPackageRemoval(pkName, this);
        if (!requestPackageRemovalItself) {

            // Without the Play Store the request goes to the task manager as a command; otherwise,
            // if checkAndInstall returns false, the user is told to open Google Play. When
            // checkAndInstall succeeds the activity stays open.
            if (Worker.isPlayStoreMissing()) {
                HashMap<String, String> arg = new HashMap<>();
                arg.put("PACKAGE_EXTRA_NAME", pkName);
                Manager.sendCommand("ACTION_INSTALL_PACKAGE_FROM_MARKET_BY_USER", arg);
                finish();

            } else {
                if (!daughterApp.checkAndInstall()) {
                    Toast.makeText(this, R.string.open_google_play_to_install_plugin, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }

    }



    /**
     * Rewrites the title as the report_app_operation text filled with the operation name, appLabel
     * and the failure word, clears the subtitle and turns the main button into "Done", which
     * closes the screen. Any exception closes it directly.
     */
    private void showOperationFailed(boolean install) {
        int operationID = (install) ? R.string.install_operation : R.string.uninstall_operation;
        try {
            View.OnClickListener listener = (v) -> finishOnClick(v);
            String operationDescription = CyviFenApplication.instance.getString(operationID);
            String operationStatus = CyviFenApplication.instance.getString(R.string.operation_fail);
            String text = Utils.getFormattedString(R.string.report_app_operation, operationDescription, appLabel, operationStatus);
            screen.setTextById(text, R.id.dynamic_screen_title_text);
            screen.setTextById("", R.id.dynamic_screen_sub_title_text);
            String finishText = "Done";
            screen.showMainButton(finishText, listener);

        } catch (Exception e) {
            finish();
        }
    }

    private void finishOnClick(View v) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        resultCount++;
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == installRequestCode) {
            try {
                String pkName = getUninstallPackage();
                // getUninstallPackage never returns null, so an empty name (install mode) goes
                // straight to finish. In uninstall mode with the package still present, the first
                // two results return and the third finishes.
                boolean packageExist = (pkName.length() != 0) && (!Utils.isPackageNotInstalled(pkName));
                if (packageExist && resultCount < 3) {
                    return;
                }
            } catch (Exception e) {
            }
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Same rule as onActivityResult: while the uninstall target is still installed, the first
        // two back presses are ignored and the third goes through.
        backPressCount++;
        try {
            String pkName = getUninstallPackage();
            boolean packageExist = (pkName.length() != 0) && (!Utils.isPackageNotInstalled(pkName));
            if (packageExist && backPressCount < 3) {
                return;
            }
        } catch (Exception e) {
        }

        super.onBackPressed();
    }

    /**
     * Rejects a missing file or one of 100 bytes or less. It registers the install-screen watcher
     * before launching the installer so the installer screen is caught when it appears.
     */
    public void installApk(String apkPath, String packageName) throws Exception {

        AppInstallManager.DownloadProcess process = AppInstallManager.getProcess(packageName);

        File apkFile = new File(apkPath);
        boolean success = (apkFile.exists() && apkFile.length() > 100);
        if (!success)
            throw new Exception("PopSystemScreenForInstallApplicationByPackageInstaller: File (" + apkFile.getAbsolutePath() + ") not created or too small");

        Intent installIntent = getInstallIntent(this.getApplicationContext(), apkFile);

        ScreenAction action = ScreenActions.buildAction(new PackageInstallWatcher(process, this), false);
        ScreenDetection.startScreens(true, true, true, ScreenActions.installScreen, action);

        reportStatus(MarketNotifier.DownloadStatus.INSTALL_START);
        // The setting is in seconds, e.g. "30" becomes 30000 ms; text that is not a number throws
        // and reaches Next's catch.
        String millSeconds = SettingsUpdater.getSettings().currentValue(AppSettings.temporaryPermitGpForInstallApp);
        long permitGpForInstallApp = Long.parseLong(millSeconds) * 1000;
        // Only a positive duration opens a temporary allowance for the Play Store, either
        // unconditional or limited to the foreground apps in the class list.
        if(permitGpForInstallApp>0) {
            String permitedClass = SettingsUpdater.getSettings().currentValue(AppSettings.temporaryPermitGpClassForInstallApp);
            if (Utils.isNullOrEmpty(permitedClass))
                BlockerPopupService.allowFor("com.android.vending", permitGpForInstallApp);
            else
                BlockerPopupService.addAllowance("com.android.vending", new BlockerPopupService.TemporaryAllowance(permitGpForInstallApp) {
                    @Override
                    protected boolean isActive() {
                        // The list is ';'-delimited with a ';' at both ends, e.g. ";com.a;com.b;"
                        // matches foreground app com.a.
                        return (permitedClass.contains(";" + AppsDetector.currentApp.packageName + ";"));
                    }
                });
        }
        Utils.startActivityForResultSafe(this,installIntent,0);
    }

    /**
     * Returns "" rather than null when the extra is missing or reading it fails, so callers can
     * call length() without a null check.
     */
    String getUninstallPackage() {
        String pn = "";
        try {
            Intent mIntent = getIntent();
            String uninstallPackageName = mIntent.getStringExtra("EXTRA_UNINSTALL_PACKAGE");
            if(uninstallPackageName!=null)
            pn=uninstallPackageName;
        } catch (Exception e) {
        }
        return pn;

    }

    /**
     * Screen-detection action for the package installer screen; it reports an installation failure
     * to the download process passed in.
     */
    private class PackageInstallWatcher implements ToDo {

        private final Activity activity;
        private final AppInstallManager.DownloadProcess installListener;

        PackageInstallWatcher(AppInstallManager.DownloadProcess installListener, Activity activity) {

            this.installListener = installListener;
            this.activity = activity;
        }

        @Override
        public void setCategory(ScreenAction.ClickCategory category) {

        }

        @Override
        public boolean runWithText(AccessibilityNodeInfo nodeInfo, String text) throws Exception {
            return ToDoFunc.runTextMatched(this, nodeInfo, text);
        }

        /**
         * Closes the hosting activity on every matching screen before inspecting it. Returns true
         * when there is no listener or when a failure phrase was found and reported as error type
         * 2; otherwise it returns false. A node without text throws inside the try and also yields
         * false.
         */
        @Override
        public boolean run3(AccessibilityNodeInfo node0) {

            try {
                activity.finish();
                if (installListener == null) return true;
                CharSequence sTxt = node0.getText();
                String text = sTxt.toString();
                if (text.contains("not installed") || text.contains("לא הותקנה")) {
                    String strError = "Installation '" + installListener.getPackageName() + "' failed (detect by PackageInstaller screen)";
                    try {
                        // Looks among the siblings for a text equal to the listener's owner and,
                        // when found, appends it to the error message.
                        AccessibilityNodeInfo node1 = node0.getParent();
                        if (node1 != null) {
                            for (int i = 0; i < node1.getChildCount(); i++) {
                                AccessibilityNodeInfo child = node1.getChild(i);
                                sTxt = child.getText();
                                if (node1.isClickable()) continue;
                                if (sTxt != null && sTxt.toString().equals(installListener.owner)) {
                                    String ownerDetection = " detect by label: " + installListener.owner;
                                    strError += ownerDetection;
                                    break;
                                }
                            }
                        }
                    } catch (Throwable t) {
                    }

                    installListener.setError2(new Exception(strError), 2);

                    return true;
                }
            } catch (Exception e) {
            }
            return false;
        }
    }
}
