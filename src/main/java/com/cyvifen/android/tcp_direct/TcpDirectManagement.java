/*
 * Holds the home router mode flags and applies mode changes. changeModeIfNeeded compares the mode
 * last recorded by FirewallNativeService with a freshly computed one. When they differ, or none
 * was recorded, it starts a thread that sets the native status with sessionsChanged true, which
 * also records the new mode, and then requests a restart.
 */
package com.cyvifen.android.tcp_direct;

import com.cyvifen.android.netsvpn.NetServiceHelper;

import app.log2.LogWorker;
import app.settings.AppSettings;
import app.settings.SettingsUpdater;

public abstract class TcpDirectManagement {
	public static boolean homeRouterMode = false;
    public static boolean modeChangePending = false;
	
	// **************** Home router mode ****************
	public static synchronized void changeModeIfNeeded() {
		try {
			// Prevent mode change in case it already changed, or just changes
			// Check the current available mode
			Boolean oldMode = FirewallNativeService.getHomeMode();
			boolean currentMode = refreshHomeRouterMode();
			// A null old mode means none was recorded yet, so the first call always starts a
			// change.
			if (oldMode == null || currentMode != oldMode) {
				// Runs on a new thread because setNativeVpnStatus can sleep 3.5 s and is
				// synchronized.
				new Thread() {

					@Override
					public synchronized void run() {
						setOnHomeMode(currentMode);
					}
				}.start();
			}
			else {
                LogWorker.debug("TcpDirectManagement", "changeModeFromHomeRouterToMobileOrOppositeIfNeeded no need to change VPN mode");
            }
		}
		catch (Throwable t)
		{
            LogWorker.debug("TcpDirectManagement", "On 'changeModeFromHomeRouterToMobileOrOppositeIfNeeded' " + t);
		}
	}

	private static synchronized void setOnHomeMode(boolean onHomeMode) {
		try {
			// Passing true for sessionsChanged makes FirewallNativeService record the mode, so the
			// next changeModeIfNeeded sees it as already applied.
			FirewallNativeService.setNativeVpnStatus(onHomeMode, true );
            NetServiceHelper.setRestartNeeded(1);
		}
		catch (Throwable t) {
            LogWorker.debug("TcpDirectManagement", "On 'setOnHomeMode' " + t);
		}
	}

	public static boolean refreshHomeRouterMode() {
        // A non-numeric setting value throws NumberFormatException to the caller.
        int uInt = Integer.parseInt(SettingsUpdater.getSettings().getString(AppSettings.isRimonHomeOnlyFiltration));
		homeRouterMode = uInt == 2; // 2 means filter ONLY home
		// Every refresh clears the pending flag.
		modeChangePending = false;
		return false;
	}

	public static boolean isProxyOrHomeRouter() {
		return TcpDomainDecide.proxyIsEnabled() || refreshHomeRouterMode();
	}
}
