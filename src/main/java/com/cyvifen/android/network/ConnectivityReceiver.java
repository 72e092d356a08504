package com.cyvifen.android.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NetServiceHelper;
import com.cyvifen.android.netsvpn.NsVpnService;

import app.log2.LogWorker;

public class ConnectivityReceiver extends BroadcastReceiver
{
    private static boolean lastConnected = true;
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try{
            if (CyviFenApplication.ProtectionState.isInstallationFinished() &&
                "android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                // Only a VPN network change while this service holds a tunnel interface is acted
                // on; other network types fall through to the general handling below.
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_VPN &&
                NsVpnService.vpnInterface != null) {
                        boolean connected = networkInfo.isConnected();
                        // lastConnected is static, so the edge is tracked across receiver
                        // instances; starting at true means the first report of a disconnected VPN
                        // already counts as a change.
                        if (connected != lastConnected) {
                            if (!connected) {
                                NsVpnService.closeVpnIfIdle();
                            }
                            lastConnected = connected;
                        }
                    }
            }
        }catch (Exception ex) {
            LogWorker.logException2("ConnectivityReceiver", "onReceive got error: ", ex, 0);
        }

        // An intent carrying USER_IN_APP only records the flag and rearms the one-time handling in
        // onConnectivityChanged; it never runs the connectivity work below.
        if (intent.hasExtra("USER_IN_APP")) {
            ConnectionManager.initialChangeHandled = false;
            ConnectionManager.userInApp = intent.getBooleanExtra("USER_IN_APP", false);
            return;
        }
        // From API 24 the registered network callback drives updates, so this broadcast path stops
        // here.
        if (android.os.Build.VERSION.SDK_INT >= 24)
            return;
        ConnectionManager.getInstance().updateConnectionState();
        try {
            if (!CyviFenApplication.mainLoopActive) {
                return;
            }
            try {
                // Both fields may be unset early on; failure is ignored so the change is still
                // delivered.
                NetServiceHelper.sleepInterval = 50;
                NetServiceHelper.instance.activeTunnel.setLastPingTime(0);
            } catch (Exception ex) {}
            NetworkInfo activeNetworkInfo = ConnectionManager.getInstance().getActiveNetworkInfo();
            if (activeNetworkInfo == null) {

                LogWorker.logNormal("ConnectivityReceiver", "got connectivity change: no active network");
                return;
            }
            ConnectionManager.getInstance().onConnectivityChanged(context, activeNetworkInfo);
        } catch (Throwable th) {}

    }
}
