/*
 * Wraps the private SharedPreferences file "SharedData" in a process-wide singleton built by init,
 * with static getters and instance setters that share one Editor. On construction it checks
 * whether the stored data belongs to the current install by comparing the package's
 * firstInstallTime with the stored install time or last settings-update time, clears everything on
 * a mismatch, then records the install time again. The static getters dereference the instance, so
 * init must run first; removeKeys alone tolerates a missing instance.
 */
package com.cyvifen.android.netsvpn;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.util.Log;

import com.cyvifen.android.apps.ReliableTime;
import com.cyvifen.android.custom_rom.manufacturers.lg.DataRestorer;
import com.cyvifen.android.custom_rom.manufacturers.lg.LgBackupManager;
import com.cyvifen.android.utils.Utils;

import java.util.HashMap;
import java.util.Set;

import com.google.gson.Gson;
import app.log2.LogWorker;
import com.google.gson.reflect.TypeToken;

public class Preferences {

    final private SharedPreferences prefs;
    /**
     * Created once and reused for every write, so each apply or commit also flushes any change
     * another method has queued on it.
     */
    final private SharedPreferences.Editor editor;
    private Preferences(Context c) {
        prefs = c.getSharedPreferences("SharedData", Context.MODE_PRIVATE);
        editor = prefs.edit();

        // Runs before LastApplicationVersion is read, so a store it has just cleared yields 0
        // below.
        validateData();

        CyviFenApplication.ProtectionState.cachedVersion = prefs.getInt("LastApplicationVersion", 0);
        // Data counts as valid only when no version is stored and the default 0 comes back, for
        // example right after validateData cleared the file.
        CyviFenApplication.setMyDataValid(CyviFenApplication.ProtectionState.cachedVersion == 0);
    }

    /**
     * Stores the package's firstInstallTime and raises stringLastUpdateAllSettingsTime to it. If
     * the package lookup throws, the install moment is estimated as reliable time minus the time
     * elapsed since app start, and only the settings time is updated.
     */
    private void saveInstallTime() {
        long launcherTime;
        try
        {
            PackageInfo packageInfo = Utils.getPackageInfo2(CyviFenApplication.getMyPackageName());
            launcherTime = packageInfo.firstInstallTime;
            putLong("FIRST_INSTALL_TIME", Utils.getPackageInfo2(CyviFenApplication.getMyPackageName()).firstInstallTime);
        }
        catch(Throwable err)
        {
            long elapsedRealTimeDelta = SystemClock.elapsedRealtime() - CyviFenApplication.startTime;
            launcherTime = ReliableTime.getReliableTime() - elapsedRealTimeDelta;
        }

        {
            long settingsTime = launcherTime;
            long lastUSTime = prefs.getLong("stringLastUpdateAllSettingsTime", settingsTime);
            // With no stored value the default equals launcherTime, so nothing is written; a
            // stored 1000 with launcherTime 2000 writes 2000.
            if(launcherTime > lastUSTime) {
                editor.putLong("stringLastUpdateAllSettingsTime", launcherTime).apply();
            }
        }
    }

    /**
     * Result codes are 0 to keep the data, 1 when the stored install time differs from the current
     * one, and 2 when the settings were last updated no later than the install. With neither key
     * stored, or if the lookup throws, the code stays 0 and nothing is cleared.
     */
    private synchronized void validateData() {
        int tDataIsValid = 0;

        String msg = "setIsValidData ";

        try {
            final long firstInstallTime = Utils.getPackageInfo2(CyviFenApplication.getMyPackageName()).firstInstallTime;
            msg += "firstInstallTime: " + firstInstallTime;
            if(prefs.contains("FIRST_INSTALL_TIME")) {
                //1 = the stored install time differs from the current one
                long pFit = prefs.getLong("FIRST_INSTALL_TIME", Long.MAX_VALUE);

                // For example, a stored 500 against a current 700 gives 1 and clears the store.
                tDataIsValid = (firstInstallTime == pFit)? 0: 1;
                msg += " - pFit: " + pFit +", tDataIsValid: " + tDataIsValid;
            }
            else if(prefs.contains("stringLastUpdateAllSettingsTime")) {
                //2 = the settings were last updated before the current install
                long lastUSTime = prefs.getLong("stringLastUpdateAllSettingsTime", firstInstallTime);
                // Equal times also count as stale: install 700 and last update 700 give 2.
                tDataIsValid = (firstInstallTime >= lastUSTime)? 2: 0;
                msg += " - lastUSTime: " + lastUSTime +", tDataIsValid: " + tDataIsValid;
            }

        }catch (Throwable e) {
            LogWorker.logImportant("SharedPreferencesManage", "setIsValidData - detect invalid data got error: "+ e);
        }
        finally {
            // Clearing happens before saveInstallTime, so the current install time is written into
            // the emptied store and the next launch compares equal.
            if(tDataIsValid > 0)
                editor.clear().apply();
            saveInstallTime();
        }

        if(tDataIsValid != 0)
            Utils.logWithLevel("SharedPreferencesManage", msg, Log.DEBUG);

    }

    public static void removeKeys(String... keyArr) {
        // Unlike the getters, this checks for a missing instance and then does nothing.
        Preferences c = instance;
        if (c != null) {
            c.removeKeysAndApply(keyArr);
        }
    }

    private void removeKeysAndApply(String... keyArr) {
        for(String k: keyArr)
            editor.remove(k);
        editor.apply();
    }

    public static boolean hasKey(String key) {
        return instance.prefs.contains(key);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return instance.prefs.getBoolean(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return instance.prefs.getInt(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return instance.prefs.getLong(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return instance.prefs.getString(key, defValue);
    }

    public static Set getStringSet(String key, Set defValues) {
        return instance.prefs.getStringSet(key, defValues);
    }

    private static Preferences instance;
    private static volatile boolean initialized = false;
    /**
     * Double-checked locking on the volatile flag makes sure only one instance is built. The cast
     * needs a CyviFenApplication; a failed cast or restore is caught and logged, and initialized
     * is still set to true.
     */
    public static void init(Application application) {
        if (!initialized) {
            synchronized (Preferences.class) {
                if (!initialized) {
                    instance = new Preferences(application);

                    try {
                        // The application callback runs only when restoreIfMissing returns false.
                        if (!DataRestorer.restoreIfMissing()) {
                            ((CyviFenApplication)application).onMyDataValidOrRestored();
                        }
                    } catch (Throwable e) {
                        LogWorker.logImportant("SharedPreferencesManage", "error onCreate: " + e);
                    }

                    initialized = true;
                }
            }
        }
    }

    public boolean isEditorReady() {
        return editor != null;
    }

    public static void migrateFromLegacy() {
        LgBackupManager.registerPrefsListener(instance.prefs, "SharedData", false);
    }

    public Preferences putBoolean(String key, boolean value) {
        editor.putBoolean(key, value).apply();
        return this;
    }

    public boolean commitBoolean(String key, boolean value) {
        return editor.putBoolean(key,value).commit();
    }

    public static Preferences getInstance() {
        return instance;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * A missing key gives a new empty map; otherwise the stored JSON is parsed as a HashMap of
     * String to Long.
     */
    public HashMap getHashMap(String key) {
        String data = instance.prefs.getString(key, null);
        if (data == null) {
            return new HashMap<>();
        }

        TypeToken<HashMap<String, Long>> typeRef = new TypeToken<HashMap<String,Long>>() {};
        return (HashMap) new Gson().fromJson(data, typeRef.getType());
    }

    public void putHashMap(String key, HashMap value) {
        String tTempVal = new Gson().toJson(value);
        // Uses commit, so the write finishes before the method returns, unlike the apply-based
        // setters.
        editor.putString(key, tTempVal).commit();
    }

    public Preferences putInt(String key, int value) {
        editor.putInt(key, value).apply();
        return this;
    }

    public Preferences putLong(String key, long value) {
        editor.putLong(key, value).apply();
        return this;
    }

    public Preferences putString(String key, String value) {
        editor.putString(key, value).apply();
        return this;
    }

    public boolean commitString(String key, String value) {
        return editor.putString(key, value).commit();
    }

    public Preferences putStringSet(String key, Set value) {
        editor.putStringSet(key, value).apply();
        return this;
    }

    public boolean commitStringSet(String key, Set value) {
        return editor.putStringSet(key, value).commit();
    }

    public Preferences removeKey(String key) {
        editor.remove(key).apply();
        return this;
    }
}
