/*
 * Opens the system package installer for an upgrade APK given in PACKAGE_EXTRA_PATH, with
 * install-screen detection set to the UPGRADE_APP category. When protection is on and the last
 * successful upgrade is under 24 hours old, a watchdog thread repeatedly restores network state.
 * If the installer has not come to the foreground after about eight seconds, the thread closes the
 * screen, returns home and resets the device policy. It then reapplies the network state captured
 * at start. The static upgradeRunning flag is shared with onActivityResult and onDestroy, which
 * clear it to stop the watchdog early.
 */
package com.cyvifen.android.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.apps.AppRegistry;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.interProcessCommunication.InterProcessSettings;
import com.cyvifen.android.netsvpn.DevicePolicyHelper;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NetworkModeServices;
import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.utils.Utils;

import app.log2.LogWorker;

import netstatus.NetworkStatusRecord;

import screenaction.ScreenAction;
import screenaction.ScreenActions;
import screenaction.ScreenDetection;

import java.io.File;

public class BackgroundForUpgradeApp extends HiddenActivity {
    /**
     * Created lazily by getLastUpgradeStore with default "0", so before any save every upgrade
     * counts as due.
     */
    public static InterProcessSettings lastUpgradeStore = null;
    private static int upgradeRunning = 0;

    static public InterProcessSettings getLastUpgradeStore() {
        if (lastUpgradeStore == null)
            lastUpgradeStore = new InterProcessSettings("lastUpgradeSuccess", "0");
        return lastUpgradeStore;
    }

    /**
     * E.g. hours 24 gives 86,400,000 ms; due when the last success plus that span is earlier than
     * now.
     */
    static public boolean isUpgradeDue(int hours) {
        long last = Long.parseLong(getLastUpgradeStore().getValue());
        long now = System.currentTimeMillis();
        long diffMillis = hours * 60L * 60L * 1000L;
        return (last + diffMillis) < now;
    }

    /**
     * Always updates the shared store; the preferences copy is written only when toSaveOnDisk is
     * true.
     */
    static public void saveLastUpgrade(long time, boolean toSaveOnDisk) {
        try {
            getLastUpgradeStore().setValue(String.valueOf(time));
            if (toSaveOnDisk)
                Preferences.getInstance().putLong("lastUpgradeSuccess", time);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 matches the installer launch in onCreate; a cancelled install also
        // stops the watchdog.
        if (requestCode == 100) {
            try {
                if (resultCode == Activity.RESULT_CANCELED)
                    upgradeRunning = 0;
                onBackPressed();
                CyviFenApplication.instance.launchHomeScreen();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        upgradeRunning = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            upgradeRunning = 0;
            // Captured before the watchdog changes anything, so the finally block can reapply it.
            NetworkStatusRecord networkSettings = NetworkModeServices.getNetworkState();
            Intent intent = getIntent();
            String path = intent.getStringExtra("PACKAGE_EXTRA_PATH");
            // A missing extra makes this throw, which the outer catch logs.
            File packageFile = new File(path);
            if (packageFile.exists()) {
                Intent installPackageIntent = BackgroundForInstallApplication.getInstallIntent(this.getApplicationContext(), packageFile);

                ScreenDetection.startScreens(true, true, true,
                        ScreenActions.installScreen.setCategory(ScreenAction.ClickCategory.UPGRADE_APP),
                        ScreenActions.buildAction(null, true));

                Utils.startActivityForResultSafe(this, installPackageIntent, 100);
                // The watchdog runs only when protection is on and an upgrade succeeded within the
                // last 24 hours.
                if (CyviFenApplication.ProtectionController.isProtectionOn() && !isUpgradeDue(24)) {

                    new Thread() {
                        public synchronized void run() {
                            try {
                                upgradeRunning = 1;
                                // Waits 3 s, then checks up to five times a second. An early
                                // return (flag cleared or installer in front) still runs the
                                // finally block and reapplies the network state.
                                SystemClock.sleep(3000);
                                for (int i = 0; i < 5; i++) {
                                    SystemClock.sleep(1000);
                                    if (upgradeRunning == 0) return;
                                    NetworkModeServices.restoreNetworkState();
                                    if (AppsDetector.currentApp.isSamePackage(AppRegistry.installerApp))
                                        return;
                                }

                                // Reached only when the installer never came to the front within
                                // the checks.
                                onBackPressed();
                                CyviFenApplication.instance.launchHomeScreen();
                                DevicePolicyHelper.resetPolicy();

                            } catch (Exception e1) {
                            } finally {
                                upgradeRunning = 0;
                                SystemClock.sleep(1000);

                                NetworkModeServices.applyNetworkState(networkSettings);
                                SystemClock.sleep(1000);
                            }

                        }
                    }.start();
                }

            }

        } catch (Exception e) {
            LogWorker.logImportant("BackgroundForUpgradeApp", "BackgroundForUpgradeApp " + e);
        }
    }

}
