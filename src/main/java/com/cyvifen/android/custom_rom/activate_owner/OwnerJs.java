/*
 * Bridges the activation web pages to the app: an instance is registered as a JavaScript
 * interface, and its callbacks move the user among the web page, the first and second stage
 * screens and the home screen. Static state records whether the owner activation process is
 * running, when that flag was last set and whether it was canceled. Each flag is held in memory
 * and also written to Preferences when sync is true. The getters reload the stored value only when
 * refresh is requested, so stored changes are seen only then.
 */
package com.cyvifen.android.custom_rom.activate_owner;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import app.log2.LogWorker;
import app.settings.SettingsUpdater;
import com.cyvifen.android.accessibility.MyAccessibilityService;
import com.cyvifen.android.interProcessCommunication.InterProcessSettings;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.utils.Utils;

public class OwnerJs {
    private final Activity activity;
    /**
     * Created lazily by getOnActivateOwnerProcess and read through SettingsUpdater.isFlagSet
     * rather than directly.
     */
    private static InterProcessSettings processFlag;
    /**
     * Stamped on every setOnActivateOwnerProcess call, whether turning on or off; it is not
     * persisted, so after a restart it stays 0 and elapsed checks measure from boot.
     */
    private static long activationStartTime;
    private static boolean activationCanceled;

    public OwnerJs(Activity activity) {
        this.activity = activity;
    }

    /**
     * The synced set also clears the canceled flag and notifies the protection and accessibility
     * code before the settings update thread starts.
     */
    static void finishOwnerActivationProcess() {
        setOnActivateOwnerProcess(false, true);
        SettingsUpdater.startUpdateThread(false);
    }

    private static InterProcessSettings getOnActivateOwnerProcess() {
        if (processFlag == null)
            processFlag = new InterProcessSettings("OnActivateOwnerProcess", false);
        return processFlag;
    }

    @SuppressWarnings("SameParameterValue")
    public static boolean isActivateOwnerProcessCanceled(boolean isRefresh) {
        if (isRefresh)
            activationCanceled = Preferences.getBoolean("ActivateOwnerProcessCanceled", activationCanceled);
        return activationCanceled;
    }

    /**
     * Same refresh rule as the canceled flag: the stored value falls back to the current in-memory
     * flag.
     */
    static public boolean isOnActivateOwnerProcess(boolean isRefresh) {
        InterProcessSettings processFlag = getOnActivateOwnerProcess();
        if (isRefresh)
            processFlag.setBooleanValue(Preferences.getBoolean("OnActivateOwnerProcess", SettingsUpdater.isFlagSet(processFlag)));
        return SettingsUpdater.isFlagSet(processFlag);
    }

    /**
     * True only while the process is on and more than the given time has passed since the last
     * set; e.g. with 3600000 ms, a stamp 61 minutes old gives true and 59 minutes gives false.
     */
    public static boolean isPassedEnoughTimeFromOwnerProcessActivation(long durationFromActivationProcessMaxAllowedMs) {
        return isOnActivateOwnerProcess(false) && (SystemClock.elapsedRealtime() - activationStartTime) > durationFromActivationProcessMaxAllowedMs;
    }

    static public void setActivateOwnerProcessCanceled(boolean canceled, boolean sync) {
        activationCanceled = canceled;
        if (sync)
            Preferences.getInstance().putBoolean("ActivateOwnerProcessCanceled", activationCanceled);
    }

    /**
     * The time is stamped even when turning off. With sync the order is store the flag, notify
     * protection status, reconfigure the accessibility service, then reset the canceled flag to
     * false in memory and storage.
     */
    static public void setOnActivateOwnerProcess(boolean isOn, boolean sync) {
        getOnActivateOwnerProcess().setBooleanValue(isOn);
        activationStartTime = SystemClock.elapsedRealtime();
        if (sync) {
            Preferences.getInstance().putBoolean("OnActivateOwnerProcess", isOn);
            CyviFenApplication.ProtectionController.notifyProtectionStatusChanged(false);
            MyAccessibilityService.configureServiceInfo(false);
            setActivateOwnerProcessCanceled(false, true);
        }
    }

    /**
     * Page script calls this when the PC step is done; the screen switch is posted to the UI
     * thread because JavaScript interface calls arrive on a WebView background thread.
     */
    @JavascriptInterface
    public void deviecOwnerActionInPcComplete() {
        try {
            activity.runOnUiThread(() -> {
                try {
                    OwnerSecondScreen.start(activity);
                } catch (Exception ignored) {
                }
            });
            LogWorker.logImportant("OwnerJs", "ado server js deviecOwnerActionInPcComplete");
        } catch (Throwable ignored) {
        }
    }

    /**
     * With developer settings off it opens device info settings; with them on but ADB off it opens
     * developer settings; only when both are on does it move to the first screen.
     */
    @JavascriptInterface
    public void deviecOwnerAdbExplainEnableFinished() {
        try {
            if (ActivationSteps.isDevelopmentSettingsEnabled()) {
                if (ActivationSteps.isAdbEnabled())
                    activity.runOnUiThread(() -> {
                        OwnerFirstScreen.start(activity);
                    });
                else
                    ActivationSteps.openDeveloperSettings(activity);
            } else
                Utils.startActivity(activity, new Intent(new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Ends the process and shows the home screen before closing this activity and its task on the
     * UI thread; any exception before that is logged with its text.
     */
    @JavascriptInterface
    public void deviecOwnerFinishPageComplete() {
        try {
            finishOwnerActivationProcess();
            CyviFenApplication.instance.launchHomeScreen();
            LogWorker.logImportant("OwnerJs", "ado server js deviecOwnerFinishPageComplete");
            activity.runOnUiThread(() -> {
                try {
                    activity.finishAndRemoveTask();
                    activity.onBackPressed();
                } catch (Throwable ignored) {
                }
            });
        } catch (Throwable e) {
            LogWorker.logImportant("OwnerJs", "ado server js deviecOwnerFinishPageComplete " + e);
        }
    }

    /**
     * A next of 1 starts the process and opens the first screen; any other value turns the process
     * off. In both cases the calling activity is finished and the settings update thread starts.
     */
    @JavascriptInterface
    public void deviecOwnerPrePageComplete(int next) {
        try {
            if (next == 1) {
                setOnActivateOwnerProcess(true, true);
                activity.runOnUiThread(() -> {
                    OwnerFirstScreen.start(activity);
                });
            } else {
                setOnActivateOwnerProcess(false, true);
            }
            activity.runOnUiThread(() -> {
                try {
                    activity.finish();
                } catch (Throwable ignored) {
                }
            });
            SettingsUpdater.startUpdateThread(false);
            LogWorker.logImportant("OwnerJs", "ado server js deviecOwnerPrePageComplete continue=" + next);
        } catch (Throwable ignored) {
        }
    }

}
