/*
 * Drives a step-by-step device-owner activation wizard. buildStages fills the shared stages list
 * with StageInfo entries. runStage opens the system screen or login screen for the chosen stage
 * and starts a background poll, and checkStage tests the device condition that stage needs.
 * updateStageResult writes each check result into the matching StageInfo, but only while
 * OwnerMainScreen.contentLayout is non-null. waitAndAdvance polls checkStage every 500 ms for up
 * to 60 seconds and, once the check passes, opens the first or second owner screen.
 */
package com.cyvifen.android.custom_rom.activate_owner;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.canopy.vpn.filter.R;
import accessibility.AccessibilityApi;
import app.log2.LogWorker;
import com.cyvifen.android.accessibility.MyAccessibilityService;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.phone.MyBatteryReceiver;
import com.cyvifen.android.utils.Utils;

import java.util.ArrayList;

public abstract class ActivationStages {

    /**
     * Filled only by buildStages, which clears it first, so a second call does not duplicate
     * entries; findStage searches it in insertion order.
     */
    static final ArrayList<StageInfo> stages = new ArrayList<StageInfo>();
    /**
     * Set before the stage acts, so it holds the last stage started even when that stage's screen
     * failed to open.
     */
    public static ActivationStage currentStage = null;

    /**
     * Every branch except FinishOwnerActivation and ReverseProcess ends in waitAndAdvance, so the
     * wizard moves on by itself once the condition holds within a minute. Launch failures are
     * swallowed, so the poll still runs when no screen appeared.
     */
    static void runStage(ActivationStage stage, Activity activity) {

        currentStage = stage;

        switch (stage) {

            case EnableAdb:
                // If developer options are already on, the user goes straight to them to switch on
                // USB debugging; otherwise an explanation screen comes first.
                if (isDevelopmentSettingsEnabled()) {
                    openDeveloperSettings(activity);

                } else {
                    startLoginExplainAdb(activity);
                    // This poll runs beside the one started by waitAndAdvance. It only watches for
                    // developer options turning on, then goes home and opens developer settings so
                    // the user can continue to USB debugging.
                    new Thread() {

                        @Override
                        public void run() {

                            try {

                                // wait up to a minute for developer settings to be turned on
                                long counter = SystemClock.elapsedRealtime();
                                // With a start of 1000 ms, the loop runs while elapsed time is
                                // below 61000, which gives about 120 checks at 500 ms each.
                                while ((counter + 60000) > SystemClock.elapsedRealtime()) {

                                    SystemClock.sleep(500);

                                    if(isDevelopmentSettingsEnabled()) {

                                        // The one-second pause after going home gives the launcher
                                        // time to come up before the settings screen is started.
                                        AccessibilityApi.repeatGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
                                        SystemClock.sleep(1000);
                                        openDeveloperSettings(activity);
                                        return;

                                    }
                                }

                            } catch (Throwable e) {
                            }

                        }

                    }.start();
                }
                // popup is false, so no Back action is injected when the stage passes.
                waitAndAdvance(stage, activity, false);
                break;

            case EnableAccessibility:
                // The resource string is a format with one placeholder, which is filled with the
                // branded app name.
                Utils.showToast(String.format(
                        activity.getResources().getString(R.string.enable_accessibility_for_filtration), CyviFenApplication.Branding.getAppName()),
                        activity);
                try {
                    Utils.startActivity(activity, new Intent(AccessibilityApi.accessibilitySettingsIntent(false)));
                } catch (Exception e) {

                }
                waitAndAdvance(stage, activity, false);
                break;

            case ActivateOwnerByRunningPcSoftware:

                try {
                    Utils.startActivity(activity, new Intent(activity, OwnerLoginScreen.class)
                            .putExtra("INTENT_EXTRA_PC_INSTRUCTIONS", true));
                } catch (Exception e) {
                }
                waitAndAdvance(stage, activity, false);
                break;

            // No screen opens here; the user only has to plug in the cable, and the poll detects
            // it.
            case ConnectUsbCable:
                waitAndAdvance(stage, activity, false);
                break;

            case TurnDeveloperModeOff:
                try {
                    Utils.startActivity(activity, new Intent(new Intent(
                            "android.settings.APPLICATION_DEVELOPMENT_SETTINGS")));
                } catch (Exception e) {
                }
                waitAndAdvance(stage, activity, false);
                break;

            // Completes activation through OwnerJs and shows the login screen with the finish
            // extra; no poll follows, so moving on is left to that screen.
            case FinishOwnerActivation:
                OwnerJs.finishOwnerActivationProcess();
                startLoginForFinish(activity);
                break;

            // Marks the activation as canceled and returns straight to the second screen without
            // waiting for any check.
            case ReverseProcess:
                OwnerJs.setActivateOwnerProcessCanceled(true, true);
                OwnerSecondScreen.start(activity);
                break;
        }

    }

    /**
     * Returns whether the stage's condition holds and records the result on its StageInfo. Any
     * exception, including one from the USB check, yields false, so the polling thread sees "not
     * passed" instead of failing. RemoveAllAccounts falls to default and always returns false.
     */
    static boolean checkStage(ActivationStage stage) {
        try {
            switch (stage) {

                case EnableAdb:
                    return updateStageResult(stage, isAdbEnabled());

                case EnableAccessibility:
                    return updateStageResult(stage, isAccessibilityEnabled());

                case ActivateOwnerByRunningPcSoftware:
                    return updateStageResult(stage, isPcSoftwareActive());

                case TurnDeveloperModeOff:
                    // When the manufacturer string starts with "meizu", the ADB flag is tested in
                    // place of the developer-options flag; on other devices developer options must
                    // be off.
                    if (Build.MANUFACTURER.toLowerCase().startsWith("meizu")) {
                        return updateStageResult(stage, !isAdbEnabled());
                    } else {
                        return updateStageResult(stage, !isDevelopmentSettingsEnabled());
                    }

                case ConnectUsbCable:
                    return updateStageResult(stage, isUsbCablePlugged());

                // ReverseProcess passes under the same rule as TurnDeveloperModeOff.
                case ReverseProcess:
                    if (Build.MANUFACTURER.toLowerCase().startsWith("meizu")) {
                        return updateStageResult(stage, !isAdbEnabled());
                    } else {
                        return updateStageResult(stage, !isDevelopmentSettingsEnabled());
                    }

                case FinishOwnerActivation:
                    // Passes once OwnerJs no longer reports an ongoing activation.
                    return updateStageResult(stage, !OwnerJs.isOnActivateOwnerProcess(false));

                default:
                    return false;
            }
        } catch (Throwable e) {
            LogWorker.debug("Stages", "On 'CheckStage' " + e);
            return false;
        }
    }

    /**
     * The order of the additions is the listed order of the stages. The last two entries are
     * marked finished as soon as they are built. RemoveAllAccounts gets no entry, so
     * updateStageResult stores nothing for it.
     */
    static void buildStages() {

        stages.clear();

        stages.add(new StageInfo(ActivationStage.EnableAccessibility,
                R.string.stage_accessibility_header,
                R.string.stage_accessibility_desc, R.string.button_activate));

        stages.add(new StageInfo(ActivationStage.EnableAdb, R.string.stage_adb_header,
                R.string.stage_adb_desc, R.string.button_activate));

        stages.add(new StageInfo(ActivationStage.ConnectUsbCable,
                R.string.stage_cable_header, R.string.stage_cable_desc, R.string.button_no_action));

        stages.add(new StageInfo(ActivationStage.ActivateOwnerByRunningPcSoftware,
                R.string.stage_pcsoft_header, R.string.stage_pcsoft_desc, R.string.button_activate));

        stages.add(new StageInfo(ActivationStage.ReverseProcess,
                R.string.stage_reverse_header, R.string.stage_reverse_desc, R.string.button_cancel));

        StageInfo onlyPublish = new StageInfo(ActivationStage.TurnDeveloperModeOff,
                R.string.stage_adboff_header, R.string.stage_adboff_desc, R.string.button_continue);
        onlyPublish.markFinished();
        stages.add(onlyPublish);

        onlyPublish = new StageInfo(ActivationStage.FinishOwnerActivation,
                R.string.stage_finish_header, R.string.stage_finish_desc, R.string.button_finish);
        onlyPublish.markFinished();
        stages.add(onlyPublish);

    }

    private static boolean isAccessibilityEnabled() {
        return MyAccessibilityService.isEnabled();
    }

    public static boolean isAdbEnabled() {
        return isSettingEnabled(true);
    }

    static boolean isDevelopmentSettingsEnabled() {
        return isSettingEnabled(false);
    }

    static boolean isPcSoftwareActive() {
        return OwnerActivationState.isActive();
    }

    /**
     * All three must hold: the sticky USB_STATE broadcast says connected, the battery plug type is
     * USB rather than AC or wireless, and the battery receiver reports charging. A null receiver
     * makes registerReceiver return only the last sticky intent; if none exists, getExtras throws
     * and checkStage turns that into false.
     */
    private static boolean isUsbCablePlugged() {

        Intent usbIntent = ContextCompat.registerReceiver(CyviFenApplication.instance, null,
                new IntentFilter("android.hardware.usb.action.USB_STATE"), ContextCompat.RECEIVER_EXPORTED);
        boolean connected = usbIntent.getExtras().getBoolean("connected");

        Intent chargeIntent = MyBatteryReceiver.getBatteryStatusIntent();
        int plugType = chargeIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        boolean isUsb = plugType == BatteryManager.BATTERY_PLUGGED_USB;
        boolean charging = MyBatteryReceiver.isCharging();

        return connected && isUsb && charging;
    }

    private static void startLoginForFinish(Activity activity) {
        try {
            Utils.startActivity(activity, new Intent(activity, OwnerLoginScreen.class)
                    .putExtra("INTENT_EXTRA_FINISH", true));
        } catch (Exception e) {
        }
    }

    private static void startLoginExplainAdb(Activity activity) {
        try {
            Utils.startActivity(activity, new Intent(activity, OwnerLoginScreen.class)
                    .putExtra("INTENT_EXTRA_EXPLAIN_ENABLE_ADB", true));
        } catch (Exception e) {
        }
    }

    /**
     * Runs on its own thread, so the caller returns at once; after 60 seconds without a pass it
     * ends silently and the user stays where they are. When popup is true and accessibility is on,
     * a global Back is performed first to close the system screen that was opened.
     */
    private static void waitAndAdvance(final ActivationStage stage, final Activity activity, final boolean popup) {

        new Thread() {

            @Override
            public void run() {

                try {

                    // poll the stage for up to a minute, then move to the next screen once it passes
                    long counter = SystemClock.elapsedRealtime();
                    while ((counter + 60000) > SystemClock.elapsedRealtime()) {

                        SystemClock.sleep(500);

                        if(checkStage(stage)) {

                            if(popup && isAccessibilityEnabled()) {
                                AccessibilityApi.performAction(AccessibilityService.GLOBAL_ACTION_BACK,
                                        CyviFenApplication.ProtectionState.isInstallationFinished());
                            }

                            // From the first screen, every stage except the PC software stage
                            // reopens the first screen; in all other cases, including that stage,
                            // the second screen opens.
                            if(activity instanceof OwnerFirstScreen &&
                                    !stage.equals(ActivationStage.ActivateOwnerByRunningPcSoftware)){
                                OwnerFirstScreen.start(activity);

                            } else {
                                OwnerSecondScreen.start(activity);
                            }

                            return;
                        }
                    }

                } catch (Throwable e) {
                }

            }

        }.start();
    }

    /**
     * true reads Settings.Global ADB_ENABLED and false reads DEVELOPMENT_SETTINGS_ENABLED. Only a
     * value of exactly 1 counts as on; a missing setting or a read failure gives false.
     */
    public static boolean isSettingEnabled(boolean adbEnabled) {

        try {
            String adbOnText = adbEnabled ?  Settings.Global.ADB_ENABLED : Settings.Global.DEVELOPMENT_SETTINGS_ENABLED;
            if (Settings.Global.getInt(CyviFenApplication.instance.getContentResolver(),
                    adbOnText) == 1) {
                return true;
            }
        } catch (Exception e) { }

        return false;

    }

    /**
     * Refreshes the passed flags of six stages; ReverseProcess and RemoveAllAccounts are not
     * checked. Each result is stored only while the main screen's layout exists.
     */
    static void checkAllStages() {
        checkStage(ActivationStage.EnableAccessibility);
        checkStage(ActivationStage.EnableAdb);
        checkStage(ActivationStage.ConnectUsbCable);
        checkStage(ActivationStage.ActivateOwnerByRunningPcSoftware);
        checkStage(ActivationStage.TurnDeveloperModeOff);
        checkStage(ActivationStage.FinishOwnerActivation);
    }

    /**
     * Returns the first entry for the stage, or null when buildStages has not added one.
     */
    private static StageInfo findStage(ActivationStage stage) {
        for (StageInfo stageInfo : stages) {
            if (stageInfo.stage.equals(stage)) {
                return stageInfo;
            }
        }

        return null;
    }

    static void openDeveloperSettings(Activity activity) {
        Utils.startActivity(activity, new Intent(new Intent(
                "android.settings.APPLICATION_DEVELOPMENT_SETTINGS")));
    }

    /**
     * Always returns passed unchanged, so callers get the check result even when nothing is
     * stored.
     */
    private static boolean updateStageResult(ActivationStage stage, boolean passed) {
        try {
            if(OwnerMainScreen.contentLayout != null) {
                StageInfo stageInfo = findStage(stage);
                if (stageInfo != null) {
                    stageInfo.passed = passed;
                }
            }
        } catch(Exception e) {	}
        return passed;
    }

    /**
     * The order of the constants does not set the display order; buildStages does.
     */
    public enum ActivationStage {
        EnableAccessibility,
        EnableAdb,//Enable Adb
        RemoveAllAccounts,//Remove all accounts
        ConnectUsbCable,//Connect Usb Cable
        ActivateOwnerByRunningPcSoftware,//Run software at PC
        ReverseProcess,
        TurnDeveloperModeOff,//Turn developer mode off
        FinishOwnerActivation
    }

    /**
     * The strings are resolved once from resources at construction. The view fields start null and
     * are filled by whatever screen shows the stage.
     */
    public static class StageInfo {

        ActivationStage stage;
        public String header;
        String description;
        String buttonText;
        boolean passed = false;
        boolean hidden = false;
        TextView headerView = null;
        TextView descView = null;
        public Button actionButton = null;
        /**
         * Set only through markFinished; nothing here resets it.
         */
        private boolean finished = false;

        StageInfo(ActivationStage stage, int headerId, int descId, int buttonActionId) {
            Resources res = CyviFenApplication.instance.getResources();
            this.stage = stage;
            this.header = res.getString(headerId);
            this.description = res.getString(descId);
            this.buttonText = res.getString(buttonActionId);
        }

        void markFinished() {
            finished = true;
        }

        boolean isFinished() {
            return finished;
        }

    }
}
