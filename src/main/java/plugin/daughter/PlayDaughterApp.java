/*
 * Configures the shared app object for one package whose name comes from settings, and adds
 * commands and a removal request addressed to it. init fills in labels, resource ids and keys
 * before the base init registers the object. Each command method returns the long from
 * sendCommand.
 */
package plugin.daughter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.screens.BackgroundForInstallApplication;
import com.cyvifen.android.utils.Utils;

import app.settings.AppSettings;
import app.settings.SettingsUpdater;
import screenaction.ScreenAction;
import screenaction.ScreenDetection;

public class PlayDaughterApp extends DaughterApp {

    PlayDaughterApp() {
        // Passes the install-path and wanted-version setting keys read by getInstallSource and
        // isPluginOutdated.
        super(AppSettings.installShopDaughterAppPath, AppSettings.shopDaughterAppWantedVersion);
    }

    public long getPackageInstallDetails(String packageName) {
        return sendCommand("getPackageInstallDetailsFromPlayApi", packageName);
    }

    public long requestUpdateCheck() {
        return sendCommand("checkForUpdates");
    }

    public long getPackageInstallUrl(String packageName, int code, int type, boolean flag) {
        return sendCommand("getPackageInstallUrlFromPlayApi", packageName, Integer.valueOf(code), Integer.valueOf(type), Boolean.valueOf(flag));
    }

    /**
     * Needs the package installed at version 13 or higher, with the finished-installation check
     * waived; otherwise it calls checkAndInstall and returns false. It also returns true when the
     * target name is empty or not installed and nothing is launched. Screen detection starts
     * before the launch, and with a parent activity the result comes back under
     * installRequestCode.
     */
    public boolean requestPackageRemoval(String packageName, Activity parentActivity) {
        if (!isReadyAndInstalled(true) || super.getInstalledVersion() < 13) {
            checkAndInstall();
            return false;
        }

        if (!Utils.isNullOrEmpty(packageName) && Utils.isPackageInstalled(packageName)) {
            final Intent intent = new Intent("REMOVE_APP")
                    .setComponent(new ComponentName(getPackageName(), getPackageName() + ".activities.ForPackage"))
                    .putExtra("pkg", packageName);
            ScreenDetection.startScreens(true, true, true, ScreenAction.packageRemoval);

            if (parentActivity != null) {
                Utils.startActivityForResultSafe(parentActivity, intent, BackgroundForInstallApplication.installRequestCode);
            } else {
                Utils.startActivity(CyviFenApplication.instance, intent);
            }
        }

        return true;
    }

    @Override
    public void init() {
        String packageName = SettingsUpdater.getSettings().getValue(AppSettings.installShopDaughterAppPackageName);

        if (!Utils.isNullOrEmpty(packageName)) {
            // body_before becomes the message when toInstall is true and body_after when it is
            // false. If the setting is empty, nothing is set and super.init skips registration.
            setParams(R.string.shop_app_label,
                    packageName,
                    false,
                    false,
                    R.string.shop_app_explain_dialog_title,
                    R.string.shop_app_explain_dialog_body_before,
                    R.string.shop_app_explain_dialog_body_after,
                    AppSettings.installShopDaughterAppServerPreScreenUrl);
        }

        super.init();
    }

}
