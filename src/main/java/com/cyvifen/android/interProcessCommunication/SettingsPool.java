/*
 * Keeps one InterProcessSettings per prefixed name in a lazily created static map.
 * InterProcessSettings fills the map from its constructor and reads it in setMainProcessReady when
 * copying values to storage.
 */
package com.cyvifen.android.interProcessCommunication;

import app.log2.LogWorker;

import java.util.HashMap;

abstract public class SettingsPool {
    private static HashMap settings = null;

    public static boolean containsSetting(String key) {
        return getSettings().containsKey(key);
    }

    /**
     * An unknown key gives an empty string; a known one goes through getValue, so in the
     * sub-process it reads storage.
     */
    public static String getSettingValue(String key) {
        InterProcessSettings setting = (InterProcessSettings) getSettings().get(key);
        return setting == null ? "" : setting.getValue();
    }

    static HashMap getSettings() {
        if (settings == null) {
            settings = new HashMap();
        }
        return settings;
    }

    public static void putSetting(InterProcessSettings setting) {
        try {
            getSettings().put(setting.name, setting);
        } catch (Throwable e) {
            LogWorker.debug("IPSPool", "put {" + setting + "} to {" + settings + "} got error: " + e);
        }
    }

    /**
     * An unknown name is added as given. A known name keeps its existing object, which only takes
     * the new value through its validator, without any storage write or message.
     */
    public static void updateSetting(InterProcessSettings newValue) {
        try {
            InterProcessSettings old = (InterProcessSettings) getSettings().get(newValue.name);
            if (old == null) {
                putSetting(newValue);
            } else {
                old.setValueFromStorage(newValue.getCurrentValue());
            }
        } catch (Throwable e) {
            LogWorker.debug("IPSPool", "update (" + newValue + ") got error: " + e);
        }
    }
}
