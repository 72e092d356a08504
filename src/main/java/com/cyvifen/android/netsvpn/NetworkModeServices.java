/*
 * Static helpers that switch Wi-Fi through WifiManager, each public entry point holding the class
 * lock. Airplane and mobile state are always reported as off, and the start and end hooks around
 * each change do nothing. applyNetworkState applies only the wifi flag of a NetworkStatusRecord,
 * restoreNetworkState turns Wi-Fi off, and waitForNetworkReady turns it on and then polls.
 * getNetworkState takes a snapshot of the current flags.
 */
package com.cyvifen.android.netsvpn;

import android.net.wifi.WifiManager;
import android.os.SystemClock;

import app.log2.LogWorker;
import com.cyvifen.android.network.ConnectionManager;
import netstatus.NetworkStatusRecord;

public abstract class NetworkModeServices {
    public static synchronized void applyNetworkState(NetworkStatusRecord status) {
        try {
            resetNetworkStateStart();
            setWifiState(status.wifi);
            resetNetworkStateEnd();
            LogWorker.logNormal("NetworkModeServices", "setting network status: airplane=" + status.airplane + ", wifi=" + status.wifi + ", mobile=" + status.mobile);
        } catch (Exception e) {
        }
    }

    public static synchronized void restoreNetworkState() {
        try {
            resetNetworkStateStart();
            setWifiState(false);
            resetNetworkStateEnd();
        } catch (Throwable th) {
        }
    }

    private static void resetNetworkStateStart() {
    }

    private static void resetNetworkStateEnd() {
    }

    /**
     * Turns Wi-Fi on, waits 500 ms, then checks every 500 ms until
     * ConnectionManager.onDisconnected returns true or 5 seconds have passed since start. The
     * first check comes at about 1 second; errors end the wait silently.
     */
    static synchronized void waitForNetworkReady() {
        try {
            resetNetworkStateStart();
            setWifiState(true);
            resetNetworkStateEnd();
            long start = SystemClock.elapsedRealtime();
            Thread.sleep(500);
            do {
                if (start + 5000 <= SystemClock.elapsedRealtime()) {
                    return;
                }
                Thread.sleep(500);
            } while (!ConnectionManager.onDisconnected());
        } catch (Exception e) {
        }
    }


    private static void setWifiState(boolean enable) {
        setWifiStateWithDelay(enable, true);
    }

    /**
     * Does nothing when Wi-Fi is already in the requested state. Otherwise it requests the change
     * and, when delay is true, waits 1 second.
     */
    private static void setWifiStateWithDelay(boolean enable, boolean delay) {
        try {
            if (isWifiEnabled2() == enable) {
                return;
            }

            ((WifiManager) CyviFenApplication.instance.getSystemService("wifi")).setWifiEnabled(enable);

            if (delay) {
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
        }
    }

    private static boolean isAirplaneEnabled() {
        return false;
    }

    /**
     * Any failure reading the state counts as disabled.
     */
    private static boolean isWifiEnabled2() {
        try {
            return ((WifiManager) CyviFenApplication.instance.getSystemService("wifi")).isWifiEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isMobileEnabled() {
        return false;
    }


    public static NetworkStatusRecord getNetworkState() {
        NetworkStatusRecord status = new NetworkStatusRecord();
        status.setFlags(isWifiEnabled2(), isAirplaneEnabled(), isMobileEnabled());
        return status;
    }
}
