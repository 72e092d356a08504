/*
 * Tracks whether the device's Wi-Fi access point is on and enforces the access-point settings.
 * updateApState first refreshes apOn, then maps two settings flags to stateChanged, enabled and
 * blockPending. It then tries to switch the access point off if stateChanged is set. Finally it
 * shows or dismisses the block screen when blockPending differs from what AppsDetector reports as
 * shown. The access point is read and switched through WifiManager methods reached by reflection;
 * if switching fails, ApAirplaneToggle takes over. All state is static and shared by every caller.
 */
package app.hotspot;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import app.settings.AppSettings;
import app.settings.SettingsUpdater;

import app.log2.LogWorker;

import com.cyvifen.android.MyClassesHelper.ServiceHelper;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.BlockerPopupService;
import com.cyvifen.android.netsvpn.NetServiceHelper;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NsVpnService;

import java.lang.reflect.Method;

public abstract class ApManager {
    /**
     * Written through setEnabled, which also asks NsVpnService to refresh after every assignment.
     */
    public static boolean enabled = true;
    private static boolean apOn = false;
    /**
     * Result of the last setWifiApEnabled call; false sends setApEnabled to the Settings-screen
     * fallback.
     */
    private static Boolean setWifiApEnabledWorking = Boolean.TRUE;
    private static boolean blockPending = false;
    private static boolean stateChanged = false;
    private static WifiManager wifiManager = null;

    public synchronized static void updateApState() {
        try {
            // Called to refresh apOn, which applyApState reads next; its return value is not
            // needed here.
            isWifiApEnabled();

            // accessPointDisable takes priority over accessPointCanActivateApState.
            if (SettingsUpdater.isFlagSet(AppSettings.accessPointDisable)) {
                applyApState(true, false);
            } else if (SettingsUpdater.isFlagSet(AppSettings.accessPointCanActivateApState)) {
                applyApState(false, true);
            } else {
                applyApState(false, false);
            }

            refreshAp();
            showBlockerOrStart();
        } catch (Exception ignored) {
        }
    }

    private static synchronized void refreshAp() {
        if (stateChanged) {
            setApEnabled(false);
        }
    }

    private static synchronized void showBlockerOrStart() {
        // Acts only on a mismatch: if the block screen's shown state already equals blockPending,
        // there is nothing to do.
        if (!isStateChanged()) {
            return;
        }

        if (blockPending) {
            // BlockType 5 matches the value passed to dismissBlockScreen in the other branch.
            ServiceHelper.startService(new Intent(CyviFenApplication.instance, BlockerPopupService.class).putExtra("BlockType", 5));
        } else {
            // No block is wanted. The dismissal waits on its own thread so this synchronized
            // method returns at once.
            NetServiceHelper.interruptNetThread();
            Thread thread = new Thread() {
                @Override
                public synchronized void run() {
                    try {
                        // wait up to 20 seconds for the VPN interface before dismissing the block screen
                        for (int i = 0; i < 20; i++) {
                            SystemClock.sleep(1000);
                            if (NsVpnService.vpnInterface != null) {
                                break;
                            }
                        }

                        BlockerPopupService.dismissBlockScreen(5, null);
                    } catch (Exception ignored) {
                    }
                }
            };
            thread.start();
        }
    }

    private static boolean isStateChanged() {
        return blockPending != AppsDetector.isApBlockShown();
    }

    /**
     * Cases: with apOn true and z set, stateChanged and enabled are true and blockPending is
     * false. With apOn true and only z2 set, enabled is false and blockPending is true. With apOn
     * false, stateChanged and blockPending are false and enabled is true.
     */
    private static void applyApState(boolean z, boolean z2) {
        setStateChanged(z && apOn);
        setEnabled(!z2 || !apOn);
        setBlockPending(z2 && apOn);
    }

    public static void setApEnabled(boolean z) {
        try {
            // getMethod finds only public methods, and the configuration argument is passed as
            // null.
            Method method = getWifiManager().getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, Boolean.TYPE);
            setWorking((Boolean) method.invoke(getWifiManager(), null, z));
            LogWorker.logNormal("ApManager", "setting ap, : " + z + ", setWifiApEnabledWorking=: " + setWifiApEnabledWorking);
        } catch (Throwable th) {
            setWorking(false);
            LogWorker.logException2("ApManager", "configApState", th, 0);
        }
        // A false result and any throwable both end here and hand off to the Settings-screen loop.
        if (!setWifiApEnabledWorking) {
            ApAirplaneToggle.makeSureApIsOff();
        }
    }

    public static WifiManager getWifiManager() {
        // Cached after the first lookup; a failed lookup leaves null, and the reflection calls
        // then fail inside their own catch blocks.
        if (wifiManager == null) {
            try {
                wifiManager = (WifiManager) CyviFenApplication.instance.getSystemService(Context.WIFI_SERVICE);
            } catch (Exception ignored) {
            }
        }
        return wifiManager;
    }

    static boolean isWifiApEnabled() {
        try {
            // getDeclaredMethod with setAccessible reaches the method even when it is not public.
            Method method = getWifiManager().getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            // The access point counts as on only while the filter is also enabled. With the filter
            // off, every reader sees it as off, including ApAirplaneToggle's loop.
            Boolean isApOn = (Boolean) method.invoke(getWifiManager()) && CyviFenApplication.ProtectionController.isFilterEnabled();

            setApOn(isApOn);

            LogWorker.debug("ApManager", "detected ap: " + isApOn);

            return isApOn;
        } catch (Throwable th) {
            // Failure returns false, and apOn keeps its previous value because setApOn is skipped.
            LogWorker.logException2("ApManager", "isApOn", th, 0);
            return false;
        }
    }

    private static void setApOn(boolean z) {
        apOn = z;
    }

    private static void setWorking(Boolean bool) {
        setWifiApEnabledWorking = bool;
    }

    private static void setBlockPending(boolean z) {
        blockPending = z;
    }

    private static void setStateChanged(boolean z) {
        stateChanged = z;
    }

    private static void setEnabled(boolean z) {
        enabled = z;
        // Runs on every assignment, even when the value is unchanged.
        NsVpnService.refreshVpnState(false);
    }
}
