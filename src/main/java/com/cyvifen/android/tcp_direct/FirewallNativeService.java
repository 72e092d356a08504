/*
 * Bridges the app to the native "direct_tcp" library, which is loaded when the class is first
 * used, and remembers the status it last pushed there. startMainNdkLoop starts the Skap reconnect
 * timer, then gives the native main loop the VPN service, a descriptor and new Skap and
 * TcpDomainDecide callback objects. setNativeVpnStatus stores the new status, optionally records
 * the home mode, and passes the status to native code. When the status goes from on to off, it
 * waits, clears native sessions and stops the Skap timer. Native failures are logged instead of
 * thrown.
 */
package com.cyvifen.android.tcp_direct;

import android.os.SystemClock;

import com.cyvifen.android.utils.Utils;

import app.log2.LogWorker;

public abstract class FirewallNativeService {
    /**
     * Stays null until a status change arrives with sessionsChanged set; TcpDirectManagement reads
     * null as "mode unknown" and forces a change.
     */
    private static Boolean homeMode = null;
    /**
     * Holds -1 before any status is set, then 1 for on and 0 for off. Only a previous value of 1
     * leads to the delayed session clean in setNativeVpnStatus.
     */
    private static int nativeVpnStatus = -1;

    static {
        System.loadLibrary("direct_tcp");
    }

    /**
     * Wraps cleanAllSessions so that a native error, including an Error such as
     * UnsatisfiedLinkError, is logged and does not stop the shutdown sequence.
     */
    private static void cleanSessionsSafely() {
        try {
            cleanAllSessions();
        }
        catch (Throwable t) {
            LogWorker.debug("FirewallNativeService", "On 'CleanAllSessions' " + t);
        }
    }

    private static void updateMobiwallStatus(boolean status, boolean sessionsChanged) {
        try {
            if (sessionsChanged) {
                // Home mode is recorded only when sessions changed, so a plain status push leaves
                // getHomeMode untouched.
                setHomeMode(status == true);
            }
            nativeVpnStatus = status == true ? 1 : 0;
            // nativeVpnStatus is set before the native call, so it shows the requested status even
            // if mobiwallStatus throws.
            mobiwallStatus(status == true ? 1 : 0);
        } catch (Throwable t) {
            LogWorker.debug("FirewallNativeService", "On 'MobiwolStatus' " + t);
        }
    }

    public static native int cleanAllSessions();

    public static native int mobiwallStatus(int newStatus);

    public static native int startMainLoop(Object vpnService, int offlineFd, int readTimeout4g, Skap skapBotNdk, TcpDomainDecide tcpDomainDecideNdk, boolean onlyLogNetspeak);

    public static void startMainNdkLoop(Object vpnService, int offlineFd, int readTimeout4g, boolean onlyLogNetspeak) {
        try {
            Skap.startSkapTcpClientTimerIfNeeded();
            startMainLoop(vpnService, offlineFd, readTimeout4g, new Skap(), new TcpDomainDecide(), onlyLogNetspeak);
        }
        catch (Throwable t) {
            LogWorker.debug("FirewallNativeService", "On 'StartMainNdkLoop' " + t);
        }
    }

    public static Boolean getHomeMode() {
        return homeMode;
    }

    private static void setHomeMode(boolean onHomeMode) {
        // Mirrors the mode into a crash-report key before updating the field.
        Utils.CrashlyticsHelper.setKeyBool("isRimon3", onHomeMode);
        homeMode = onHomeMode;
    }

    //////////////////////////// State Changing ////////////////////////////////

    public synchronized static void setNativeVpnStatus(boolean startOrStopTcpDirect, boolean sessionChanged) {
        try {
            LogWorker.debug("FirewallNativeService", "setStatusOfNativeVpn " + (startOrStopTcpDirect ? "starting" : "stopping") + " tcp direct");
            // The old status is read before updateMobiwallStatus overwrites it, so the check below
            // can tell whether native code was on before this call.
            int oldStatus = nativeVpnStatus;
            updateMobiwallStatus(startOrStopTcpDirect, sessionChanged);
            if (!startOrStopTcpDirect && oldStatus == 1) {
                LogWorker.debug("FirewallNativeService", "setStatusOfNativeVpn waiting before clean");
                // Blocks the calling thread for 3.5 s. Because the method is synchronized, other
                // status changes also wait until cleaning and timer shutdown finish.
                SystemClock.sleep(3500);
                cleanSessionsSafely();
                Skap.stopSkapTcpClientTimer();
            }
        } catch (Throwable t) {
            LogWorker.debug("FirewallNativeService", "On 'setStatusOfNativeVpn' " + t);
        }
    }
}
