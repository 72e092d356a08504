/*
 * Keeps one lazily created client that holds a single SSL socket to a fixed server on port 1007.
 * Connects run on the shared AppExecutors executor. The connecting flag prevents overlapping
 * attempts, and lastAttemptTime limits connectIfNeeded to one attempt per 10 s. If a connect fails
 * in home router mode while the user counts as home, one retry is scheduled after a delay taken
 * from settings. If that retry also fails, the user is marked as not home. A failed send closes
 * the socket, so isConnected turns false and the next connectIfNeeded reconnects.
 */
package com.cyvifen.android.tcp_direct;

import android.net.TrafficStats;
import android.os.SystemClock;

import app.log2.LogWorker;
import app.settings.AppSettings;
import app.settings.SettingsUpdater;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.utils.AppExecutors;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLSocketFactory;

public class TcpClient {
    public static final String TAG;

    private long lastAttemptTime;
    private long lastSendTime;
    private boolean connecting;
    /**
     * Set only after a successful connect and cleared by closeSocket; null means not connected.
     */
    private Socket socket;
    private static TcpClient instance;
    /**
     * Result of the most recent first connect attempt in connectOrScheduleRetry.
     */
    public static boolean connectionFailed;
    public static boolean userHomeConnected;

    static {
        TAG = "c";
        userHomeConnected = true;
    }

    /**
     * The first getInstance call starts an SSL connect right away. lastAttemptTime 0 makes a retry
     * due on the next connectIfNeeded.
     */
    private TcpClient() {
        lastAttemptTime = 0;
        lastSendTime = 0;
        connecting = false;
        socket = null;
        connectInBackground(true);
    }

    private void closeSocket() {
        try {
            if (getSocket() != null) {
                getSocket().close();
            }
            setSocket(null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private boolean tryConnect(Socket socket) {
        try {
            // Waits up to 5 s to connect; any exception counts as failure.
            socket.connect(new InetSocketAddress("tcpdirect.example", 1007), 5000);
            return socket.isConnected();
        } catch (Exception e) {
            LogWorker.debug(TAG, "connect got error: " + e);
            return false;
        }
    }

    private synchronized void connectInBackground(boolean useSSL) {
        // The flag is set before the task is submitted, so a connectIfNeeded call arriving before
        // the task runs already sees an attempt in progress.
        setConnecting(true);
        Runnable serialCall = () -> {
            TcpClient.this.createSocketAndConnect(useSSL);
        };
        AppExecutors.getExecutor().execute(serialCall);
    }

    public static  TcpClient getInstance() {
        // The first call creates the instance, and that also starts a background connect.
        if (instance == null) {
            instance = new TcpClient();
        }

        return instance;
    }

    private long getLastAttemptTime() { return lastAttemptTime; }
    private Socket getSocket() {
        return socket;
    }

    private boolean isConnecting() {
        return connecting;
    }
    private boolean isRetryDue() {
        // True when more than 10 s have passed since the last attempt, e.g. an attempt at 100000
        // ms and a check at 108000 ms gives false, at 111000 ms true.
        return SystemClock.elapsedRealtime() - getLastAttemptTime() > 1000 * 10;
    }

    private void createSocketAndConnect(boolean useSSL) {
        try {
            // Tags this thread's traffic with its thread id for TrafficStats accounting.
            TrafficStats.setThreadStatsTag((int)Thread.currentThread().getId());
            Socket socket;
            // Any earlier socket is closed first, so an old connection is never kept next to the
            // new one.
            closeSocket();
            if (useSSL) {
                socket = SSLSocketFactory.getDefault().createSocket();
            } else {
                socket = new Socket();
            }
            // Sets a 5 s read timeout on the socket.
            socket.setSoTimeout(5000); // in case of no server response
            socket.setKeepAlive(true);
            // The socket is stored only on success; after a failure getSocket stays null and
            // isConnected reports false.
            if (connectOrScheduleRetry(socket)) {
                updateLastSendTime();
                setSocket(socket);
            }
        } catch (Throwable t) {
            LogWorker.debug(TAG, "on TcpClient createNewTcpSocketAndConnectIt: got error " + t);
        }
        finally {
            // The flag is cleared in finally, so an exception cannot leave connecting stuck at
            // true, which would block every later connectIfNeeded.
            setConnecting(false);
        }
    }

    public boolean connectOrScheduleRetry(final Socket socket) {
        if (tryConnect(socket)) {
            connectionFailed = false;
            // A successful connect after the user was marked away restores the home status.
            if (TcpDirectManagement.homeRouterMode) {
                if (!userHomeConnected)
                    updateUserHomeStatus(true);
            }
        } else {
            connectionFailed = true;
            if(TcpDirectManagement.homeRouterMode) {
                if (userHomeConnected) {
                    // The delay is in milliseconds from settings. A non-numeric value throws, and
                    // createSocketAndConnect catches and logs it.
                    int delayForBlockingInternet = Integer.parseInt(SettingsUpdater.getSettings().getString(AppSettings.delayToTurnOffFilter));
                    (new Timer()).schedule(new TimerTask() {
                        public void run() {
                            // The retry runs on its own Timer thread and reuses the same socket
                            // object. Only a second failure marks the user as away.
                            if (!tryConnect(socket))
                                onConnectFailed();
                        }
                    }, delayForBlockingInternet);
                }
            }
            // Returns false so createSocketAndConnect does not store the socket.
            return false;
        }
        return true;
    }

    private void onConnectFailed() {
        SettingsUpdater.isFlagSet(AppSettings.blockInternetOutsideHomeForRimonHomeOnly);
        updateUserHomeStatus(false);
    }

    private void setSocket(Socket socket) {
        this.socket = socket;
    }
    private void updateLastSendTime() {
        lastSendTime = SystemClock.elapsedRealtime();
    }
    long getLastSendTime() { return lastSendTime;}
    private void updateLastAttemptTime() { lastAttemptTime = SystemClock.elapsedRealtime();}
    private void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }


    private void updateUserHomeStatus(boolean isUserConnectedToHomeNetwork) {
        // Has no effect until installation is finished. Otherwise it stores the flag, persists it
        // in preferences and switches protection on again.
        if(CyviFenApplication.ProtectionState.isInstallationFinished()) {
            LogWorker.logNormal(TcpClient.TAG, "updateUserHomeStatus called - isUserConnectedToHomeNetwork: " + isUserConnectedToHomeNetwork);
            userHomeConnected = isUserConnectedToHomeNetwork;
            Preferences.getInstance().putBoolean("IsRimonHomeConnected", isUserConnectedToHomeNetwork);
            CyviFenApplication.ProtectionController.setIsActiveProtection(true);
        }
    }

    synchronized void connectIfNeeded() {
        try {
            // Starts an attempt only when all three hold: no live socket, no attempt in progress,
            // and at least 10 s since the last attempt.
            if (!isConnected() && !isConnecting() && isRetryDue()) {
                updateLastAttemptTime();
                connectInBackground(true);
            }
        }
        catch (Throwable t) {
            LogWorker.debug(TAG, "on TcpClient Connect: got error " + t);
        }
    }

    boolean isConnected() {
        Socket s = getSocket();
        // A socket counts as connected only if it exists, has connected and is not closed.
        return ((s != null) && s.isConnected() && !s.isClosed());
    }

    void sendBytes(ByteBuffer buffer) {
        try {
            // flip sets the limit to the bytes written and the position to 0, so writing from 0 to
            // limit sends exactly the packet.
            buffer.flip();
            getSocket().getOutputStream().write(buffer.array(), 0, buffer.limit());
            updateLastSendTime();
        } catch (Throwable t) {
            // Any failure, including a null socket, closes the socket so the next connectIfNeeded
            // reconnects.
            closeSocket();
            LogWorker.debug(TAG, "on TcpClient sendBytes: got error " + t);
        }
    }

    void stopClient() {
        try {
            closeSocket();
        }
        catch (Throwable t) {
            LogWorker.debug(TAG, "on TcpClient stopClient: got error " + t);
        }
    }
}
