/*
 * Watches whether developer options and ADB debugging are switched on and turns the readings into
 * a three-level state, locking and reporting the device when that state escalates. refresh() reads
 * both global settings through isDeveloperSettingEnabled, records when developer options are seen
 * off, and then calls updateState, which picks the state and publishes developerDetected. The
 * state stays NOT_DEVELOPER while the VPN client is started, while prevention is inactive, or
 * while the manufacturer developer mode and developer options features are both enabled. The
 * server command "adb_protection" toggles prevention, and both setters persist their flag in the
 * shared data store.
 */
package protect;

import android.content.Intent;
import android.provider.Settings;

import com.cyvifen.android.apps.AppListUpdater;
import com.cyvifen.android.apps.BlockerPopup;
import com.cyvifen.android.netsvpn.AdminActivity;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.CyviFenRequests;
import com.cyvifen.android.netsvpn.NsVpnClient;
import com.cyvifen.android.netsvpn.SharedDataStore;
import com.cyvifen.android.utils.Utils;
import device.ManufacturerFeaturesManager;

/**
 * Protection of android developer features
 */
public class DeveloperGuard
{
    private static final DeveloperGuard instance = new DeveloperGuard();

    /**
     * Master switch: when false, updateState yields NOT_DEVELOPER and isDeveloperSettingEnabled
     * returns false unless its caller forces the read.
     */
    public static boolean adbPreventionActive = false;
    public static boolean developerDetected = false;
    /**
     * Armed by refresh when developer options read as off, and cleared by warnAdbEnabled before it
     * locks, so each arming allows at most one ADB lock.
     */
    public static boolean developerEverDisabled = false;

    // Developer settings flags: developer options and ADB debugging
    private Boolean developerSettingsEnabled = null;
    /**
     * Null until the first refresh; updateState treats null the same as disabled.
     */
    private Boolean adbEnabled = null;

    /**
     * Declaration order matters because isDeveloper compares ordinals: NOT_DEVELOPER 0,
     * IS_DEVELOPER 1, IMMEDIATE_DANGER 2, and both of the last two count as developer.
     */
    public enum DeveloperState
    {
        NOT_DEVELOPER,
        IS_DEVELOPER,
        IMMEDIATE_DANGER
    }

    private static DeveloperState state;

    static AppListUpdater.ServerCommand observer;

    // singleton
    private DeveloperGuard()
    {
    }

    /**
     * Branches are checked in priority order, so enabled ADB wins over developer options. The home
     * screen and the lock run only when the state changes into IS_DEVELOPER. Example: the state is
     * NOT_DEVELOPER, developer options are on and ADB is off, so the code launches home, locks and
     * moves to IS_DEVELOPER. A later refresh with the same readings only sets the state again.
     */
    private void updateState()
    {
        try
        {
            boolean isDeveloperFeatures = false;
            if (ManufacturerFeaturesManager.manufacturerDeveloperMode.isEnabled() && ManufacturerFeaturesManager.developerOptions.isEnabled())
                isDeveloperFeatures = true;

            if (NsVpnClient.started || !adbPreventionActive || isDeveloperFeatures)
            {
                setState(DeveloperState.NOT_DEVELOPER);
            }
            else if (adbEnabled != null && adbEnabled)
            {
                setState(DeveloperState.IMMEDIATE_DANGER);
                warnAdbEnabled();
            }
            else if (developerSettingsEnabled != null && developerSettingsEnabled)
            {
                if (state != DeveloperState.IS_DEVELOPER)
                {
                    CyviFenApplication.instance.launchHomeScreen();

                    AdminActivity.AdminPolicy.LockData lockData = new AdminActivity.AdminPolicy.LockData();
                    lockData.lockAndReport("CausedeveloperEnabled", "", "developer flag detected", false);
                }
                setState(DeveloperState.IS_DEVELOPER);
            }
            else
                setState(DeveloperState.NOT_DEVELOPER);

            // If anything above throws, the exception is swallowed and developerDetected keeps its
            // previous value.
            developerDetected = isDeveloper();

        }
        catch (Exception ignore)
        {
        }
    }

    private static void setState(DeveloperState state)
    {
        DeveloperGuard.state = state;
    }

    private static boolean isDeveloper()
    {
        return getState().ordinal() >= DeveloperState.IS_DEVELOPER.ordinal();
    }

    private static void warnAdbEnabled()
    {
        // All three conditions must hold, and the armed flag is cleared first, so no further ADB
        // lock happens until refresh again sees developer options off.
        if (developerEverDisabled && adbPreventionActive && AdminActivity.AdminPolicy.isEligibleForBlock())
        {
            setDeveloperEverDisabled(false);
            AdminActivity.AdminPolicy.lockData.lockAndReport("CauseAdbEnabled", "",
                    "ChangeAndLock - changed device sis not supported", false);
            Utils.startActivityWithCode(CyviFenApplication.instance, new Intent(CyviFenApplication.instance, BlockerPopup.class).putExtra("Cause", "adb").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -2);
        }
    }

    // Setter
    public synchronized static void setAdbPreventionActive(boolean active)
    {
        // maybeStartPlugin is evaluated on every call, before active. If it returns true,
        // prevention is forced off whatever the server sent.
        adbPreventionActive = !CyviFenApplication.maybeStartPlugin() && active;

        SharedDataStore.getInstance().putBoolean("AdbPreventionActive", adbPreventionActive);
    }

    // Setter
    private synchronized static void setDeveloperEverDisabled(boolean serviceStatus)
    {
        developerEverDisabled = serviceStatus;

        SharedDataStore.getInstance().putBoolean("DeveloperEverDisabled", developerEverDisabled);
    }

    /**
     * adbEnabledByForced selects the setting to read: true reads ADB_ENABLED and false reads
     * DEVELOPMENT_SETTINGS_ENABLED. forced skips the VPN and prevention gate. Only a value of
     * exactly 1 counts as enabled; a missing setting or any error gives false.
     */
    public static boolean isDeveloperSettingEnabled(boolean adbEnabledByForced, boolean forced)
    {
        if (!forced && (NsVpnClient.started || !adbPreventionActive))
            return false;

        try
        {
            String setting = adbEnabledByForced ? Settings.Global.ADB_ENABLED : Settings.Global.DEVELOPMENT_SETTINGS_ENABLED;
            if (Settings.Global.getInt(CyviFenApplication.instance.getContentResolver(), setting) == 1)
            {
                return true;
            }

        }
        catch (Exception ignore)
        {
        }

        return false;
    }

    private static DeveloperState getState()
    {
        return state;
    }

    public static DeveloperGuard getInstance()
    {
        return instance;
    }

    public static void registerObserver(String _cmdName)
    {
        if (observer == null)
        {
            // Any value other than "1" turns prevention off.
            observer = new AppListUpdater.ServerCommand("adb_protection")
            {
                @Override
                public void onResponse(CyviFenRequests.ServerResponse response)
                {
                    setAdbPreventionActive(value.equals("1"));
                }
            };
        }
    }

    public synchronized void refresh()
    {
        try
        {
            adbEnabled = isDeveloperSettingEnabled(true, false);
            developerSettingsEnabled = isDeveloperSettingEnabled(false, false);
            // Both readings are freshly boxed non-null values here, so unboxing them cannot fail.
            if (!developerEverDisabled && !developerSettingsEnabled)
                setDeveloperEverDisabled(true);
            updateState();
        }
        catch (Exception ignore)
        {
        }
    }
}
