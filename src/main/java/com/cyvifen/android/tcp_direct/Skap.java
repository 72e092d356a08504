/*
 * Serves as the callback object the native loop uses to map a connection to the app that owns it.
 * sendDskp receives raw addresses and byte-swapped ports, finds the owning uid, then the package
 * and its list type. In home router mode it also sends a notification packet through TcpClient. A
 * static timer calls ConnectIfNeeded at once and then every 60 s, from
 * startSkapTcpClientTimerIfNeeded until stopSkapTcpClientTimer. Static address and packet buffers
 * are reused across calls instead of being allocated per connection.
 */
package com.cyvifen.android.tcp_direct;

import android.os.Build;
import android.os.SystemClock;

import com.cyvifen.android.apps.AppEntry;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.netsvpn.NsVpnService;

import app.log2.LogWorker;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class Skap {
	/**
	 * 16 bytes is the length of an IPv6 address.
	 */
	private static final ByteBuffer sourceAddressBuffer = ByteBuffer.allocate(16);
	private static final ByteBuffer destinationAddressBuffer = ByteBuffer.allocate(16);
    private static final ByteBuffer skapBuffer = ByteBuffer.allocate(NsVpnService.maxLogLength);
    private static Timer clientTimer = null;

    public static void ConnectIfNeeded()
    {
        try {
            // In home router mode the client reconnects if needed; otherwise it is stopped so no
            // connection is held open.
            if( TcpDirectManagement.refreshHomeRouterMode())
            {
                TcpClient.getInstance().connectIfNeeded();
            }
            else
                TcpClient.getInstance().stopClient(); // Make sure the client is not connected when not in home router mode
        }
        catch (Throwable t) {
            LogWorker.debug("Skap", "on Skap ConnectIfNeeded: got error " + t);
        }
    }

    private void SendSocketToPackageNotification(int procId, short destport, byte[] destaddr, byte[] procname, int listType)
    {
        // An empty process name sends nothing.
        if (procname.length < 1)
            return;
        // buildPacket fills the shared buffer, and sendBytes then flips it and writes exactly the
        // filled part.
        NsVpnService.buildPacket(true, getSkapBuffer(), destport, procId, destaddr, procname, listType);
        TcpClient.getInstance().sendBytes(getSkapBuffer());
    }

    private static ByteBuffer getSkapBuffer() {
        return skapBuffer;
    }

    private static Timer getTimer() { return clientTimer;}

    private static TimerTask getTimerTaskConnect() {
        return new TimerTask() {
            public void run() {
                ConnectIfNeeded();
            }
        };
    }

    private static void setTimer(Timer timer) {
        clientTimer = timer;
    }

  static  void startSkapTcpClientTimerIfNeeded()
    {
        try{
            // Only one timer exists at a time; repeated calls while it exists do nothing. Stopping
            // sets it back to null so the next start creates a new Timer, because a cancelled
            // java.util.Timer cannot take new tasks.
            if (clientTimer == null) {
                setTimer(new Timer());
                // Runs first with no delay, then every 60000 ms.
                getTimer().schedule(getTimerTaskConnect(),0, 60000);
            }
        }
        catch (Throwable t) {
            LogWorker.debug("Skap", "on Skap startSkapTcpClientTimerIfNeeded: got error " + t);
        }
    }

    static  void stopSkapTcpClientTimer()
    {
        if(getTimer() != null)
            getTimer().cancel();
        setTimer(null);
    }

    public synchronized String sendDskp(int version, byte[] sourceAddressCyviFen, short sourcePortCyviFen, byte[] destinationAddressCyviFen, short destinationPortCyviFen) {
        String packageName = "";
        try {
            // Try to reconnect to server if needed - only within 20 sec of the last send
            if (TcpDirectManagement.refreshHomeRouterMode())
                if (SystemClock.elapsedRealtime() - TcpClient.getInstance().getLastSendTime() < 1000 * 20) // 20 sec
                    TcpClient.getInstance().connectIfNeeded();

            // Lookup also runs outside home router mode, because the package name is still
            // returned to the native caller.
            if (!TcpDirectManagement.refreshHomeRouterMode() || TcpClient.getInstance().isConnected())
            {
                int uid;
                // Ports arrive in the opposite byte order, e.g. 0x5000 becomes 0x0050 (80).
                short sourcePort = Short.reverseBytes(sourcePortCyviFen);
                short destinationPort = Short.reverseBytes(destinationPortCyviFen);

                // From API 29 the uid is found from the full connection tuple; older versions look
                // it up by source port alone.
                if (Build.VERSION.SDK_INT >= 29)
                {
                    // Position is reset so put writes from index 0; array() then passes the whole
                    // 16-byte backing array.
                    sourceAddressBuffer.position(0);
                    destinationAddressBuffer.position(0);
                    sourceAddressBuffer.put(sourceAddressCyviFen);
                    destinationAddressBuffer.put(destinationAddressCyviFen);
                    uid = NsVpnService.getUidOfConnection(version, sourceAddressBuffer.array(), sourcePort, destinationAddressBuffer.array(), destinationPort);
                }
                else
                {
                    uid = NsVpnService.getUidForAddress(version, sourcePort);
                }
                // One-element array used as an out parameter that resolvePackageForUid fills with
                // the app name.
                String[] appName = {""};
                packageName = NsVpnService.resolvePackageForUid(uid, appName);
                // Stays -1 when the package is not among the tracked apps.
                int listType = -1;
                AppEntry ae = (AppEntry) AppsDetector.currentTracker.appsByPackage.get(packageName);
                if (ae !=null)
                    listType = ae.getListType();

                if (TcpDirectManagement.refreshHomeRouterMode())
                {
                    NsVpnService.resolvePackageForUid(uid, appName);
                    SendSocketToPackageNotification(uid, destinationPort, destinationAddressCyviFen, appName[0].getBytes(), listType);
                }
            }
        }
        catch (Throwable t) {
            LogWorker.debug("Skap", "on Skap run: got error " + t);
        }
        // A null package becomes "". After an exception, the method returns whatever package was
        // resolved before the failure.
        return packageName == null ? "" : packageName;
    }
}
