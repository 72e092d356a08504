/*
 * Defines a named setting whose value is shared between the app's main process and a sub-process
 * whose name ends in ':separated'. Every instance registers itself in SettingsPool under an
 * 'IPC'-prefixed name. In the sub-process, reads go to settings storage, and writes go to storage
 * and are also sent as code 4. In the main process the in-memory value is used, and storage is
 * written only after setMainProcessReady(true), which also copies every pooled value into storage
 * and sends code 3. Static helpers forward permission, command and block messages to
 * MessengerService.
 */
package com.cyvifen.android.interProcessCommunication;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import app.settings.AppSettings;
import app.settings.DbUtils;
import app.settings.SettingsUpdater;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class InterProcessSettings extends AppSettings.Entry implements Serializable {

    public static String keyPrefix = "IPC";

    /**
     * The default validator accepts every value. SettingValidator extends Serializable because the
     * setting itself is put in a Bundle as a Serializable in code 4 messages, and the validator is
     * serialized with it.
     */
    private SettingValidator validator = (setting, newVal) -> acceptAnySetting(setting, newVal);
    private static Boolean cachedIsSubProcess = null;
    private boolean notifyMainProcess = false;
    private static boolean isSynced = false;
    private static final Object processCheckLock = new Object();

    /**
     * Computed once per process and cached under processCheckLock. On an error it returns false
     * without caching, so the next call tries again. API 28 and later read the name directly;
     * older versions look it up in the running process list.
     */
    public static boolean isSubProcess() {

        synchronized (processCheckLock) {

            if (cachedIsSubProcess == null) {
                try {


                    String procName = "";
                    if (android.os.Build.VERSION.SDK_INT >= 28)
                        procName = Application.getProcessName();
                    else
                        procName = getCurrentProcessName();


                    cachedIsSubProcess = procName != null && procName.endsWith(":separated");

                } catch (Throwable e) {
                    Utils.logAndReport(e, "IPSettings", "isSubProcess got error: " + e, 3);
                    return false;
                }
            }
            return cachedIsSubProcess;
        }
    }

    /**
     * Matches this process's pid against the running app processes. Returns null when no entry
     * matches, which isSubProcess treats as not a sub-process.
     */
    private static String getCurrentProcessName() throws Exception {
        int pid = android.os.Process.myPid();

        ActivityManager manager = (ActivityManager) CyviFenApplication.instance.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            throw new Exception("IPSettings - getCurrentProcessName: manager == null");
        }
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        String processInfo = null;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == pid) {
                processInfo = process.processName;
                break;
            }
        }
        return processInfo;
    }

    public interface SettingValidator extends Serializable {
        boolean validate(InterProcessSettings setting, String newValue);
    }

    private static boolean acceptAnySetting(InterProcessSettings s, String newValue) {
        return true;
    }


    public static void requestPermission(String permissionToRequest, boolean takeByAccessibility) {
        MessengerService.sendPermissionRequest(permissionToRequest, takeByAccessibility);
    }

    public static void sendCommands(ArrayList commands, String packageToSendTo) {
        MessengerService.sendCommands(commands, packageToSendTo);
    }

    public static void sendActivePermanentBlock(boolean isActive) {
        MessengerService.sendActivePermanentBlock(isActive);
    }

    public static void sendAppBlocked(String executedBlockRule) {
        MessengerService.sendAppBlocked(executedBlockRule);
    }

    /**
     * Acts only in the main process. Turning ready on writes every pooled setting's in-memory
     * value into storage and then sends code 3 (UPDATED). Turning it off makes later setValue
     * calls in the main process update memory only.
     */
    static void setMainProcessReady(boolean ready) {
        if (!isSubProcess()) {
            isSynced = ready;
            if (ready) {
                DbUtils settingsUpdater = SettingsUpdater.getSettings();
                Collection<InterProcessSettings> allSettings = SettingsPool.getSettings().values();
                for (InterProcessSettings interProcessSettings : allSettings) {
                    settingsUpdater.saveSetting(interProcessSettings, String.valueOf(interProcessSettings.currentValue));
                }
                MessengerService.sendMessageInsist(3, null, false);
            }
        }
    }

    /**
     * Takes the value of any setting already pooled under the same prefixed name, otherwise the
     * default, and then replaces the pool entry with this instance. For example, new
     * InterProcessSettings("Foo", true) becomes 'IPCFoo' with '1' unless 'IPCFoo' was already
     * pooled. This initial value is checked by the accept-all validator, since setValidator can
     * only run after construction.
     */
    public InterProcessSettings(String name, String defaultValue) {
        super(keyPrefix + name, defaultValue, false);
        try {
            String settingValue = "";
            if (SettingsPool.containsSetting(this.name)) {
                settingValue = SettingsPool.getSettingValue(this.name);

            } else {
                settingValue = defaultValue;
            }
            setValueFromStorage(settingValue);
            SettingsPool.putSetting(this);

        } catch (Throwable e) {
            Utils.logWithLevel("IPSettings", "IPSettings get error: " + e, 3);
        }
    }

    public InterProcessSettings(String name, boolean defaultValue) {
        this(name, defaultValue ? "1" : "0");
    }

    private void sendSettingUpdate() {
        // The third argument decides whether the message is kept in MessengerService's pending
        // list when no remote messenger exists; with false it is not kept.
        MessengerService.sendMessageInsist(4, this, notifyMainProcess);
    }

    /**
     * The sub-process reads the value back from storage on every call; the main process uses its
     * in-memory copy.
     */
    public String getValue() {
        return isSubProcess() ? SettingsUpdater.getSettings().readSettingValue(this) : currentValue;
    }

    public InterProcessSettings setValidator(SettingValidator val) {
        this.validator = val;
        return this;
    }

    public InterProcessSettings setNotifyMainProcess(boolean b) {
        this.notifyMainProcess = b;
        return this;
    }

    /**
     * A rejected value leaves everything unchanged and still returns this for chaining. An
     * accepted value always updates memory. It reaches storage in the sub-process or once the main
     * process is synced, and only the sub-process sends it on as code 4.
     */
    public InterProcessSettings setValue(String newValue) {
        if (this.validator.validate(this, newValue)) {


            currentValue = newValue;
            if (isSubProcess() || isSynced) {
                SettingsUpdater.getSettings().writeSettingValue(this, newValue);
                if (isSubProcess()) {
                    sendSettingUpdate();
                }
            }
        }
        return this;
    }

    public void setIntValue(int value) {
        setValue(String.valueOf(value));
    }

    public void setLongValue(long value) {
        setValue(String.valueOf(value));
    }

    /**
     * Booleans are stored as '1' and '0', matching the boolean constructor.
     */
    public void setBooleanValue(boolean value) {
        setValue(value ? "1" : "0");
    }

    public String toString() {
        return "InterProcessSettings{" + this.name + ": " + this.currentValue + "}";
    }

    /**
     * Updates memory only after validation, with no storage write and no message;
     * SettingsPool.updateSetting uses it as well.
     */
    void setValueFromStorage(String newVal) {
        if (validator.validate(this, newVal)) {
            currentValue = newVal;
        }
    }


}
