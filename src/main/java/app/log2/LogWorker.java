/*
 * Sends log lines as UDP datagrams to a log server and can also write them to a local store. The
 * static entry points print to logcat and pass each message to the single instance. Its enqueueLog
 * builds a numbered, space-separated line and runs the rest of the work on a thread pool. In a
 * sub-process the text is forwarded to the main process instead. The send path filters by level,
 * caps sends per minute, opens a VPN-protected socket when needed and queues messages while
 * offline. A connection listener drains that queue once the server address is known, and an idle
 * timer closes the socket after about two minutes without sends.
 */
package app.log2;

import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.cyvifen.android.interProcessCommunication.InterProcessSettings;
import com.cyvifen.android.interProcessCommunication.MessengerService;
import com.cyvifen.android.netsvpn.DeviceInfo;
import com.cyvifen.android.netsvpn.NetServiceHelper;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NsVpnClient;
import com.cyvifen.android.network.ConnectionManager;
import com.cyvifen.android.utils.Utils;
import app.settings.AppSettings;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LogWorker {
    /**
     * False in a sub-process: there no store, listener or socket is set up, and every message is
     * forwarded to the main process.
     */
    private final boolean active;
    private final String prefix;
    private String serverHost;
    /**
     * Address written into each line. loadVpnAddress replaces it and restores this default when
     * its lookup throws.
     */
    private String vpnAddress = "10.0.0.6";
    private final LogStore store;
    /**
     * Per-message counter. It resets to 0 once it passes 100000, so the numbers run from 1 to
     * 100001 before repeating.
     */
    private int sequence = 0;

    //config
    private int bufferLimit;
    /**
     * logLevel is the highest numeric level that is sent, and setLogLevel derives logEnabled and
     * verbose from it. bufferLimit above is both the per-minute send cap and the size cap of
     * pendingMessages.
     */
    private int logLevel;
    private boolean verbose;
    private boolean logEnabled;


    // time window based packet limiting
    private long windowStart = 0;
    /**
     * The window start is in elapsedRealtime milliseconds and the count covers sends attempted in
     * that window; see allowSend.
     */
    private int windowCount = 0;

    // connection related
    private volatile InetSocketAddress serverAddress;
    /**
     * serverAddress is volatile so sendMessage can read it outside lock before its double-checked
     * resolution. The listener is null in a sub-process.
     */
    private final ConnectionManager.ConnectionListener connectionListener;
    /**
     * Mirrors the connection manager's state. It is set at construction and by the listener
     * callbacks, and read by the send and drain paths.
     */
    private boolean connected;
    private DatagramSocket socket;

    // delay before socket closure
    private TimerTask flushTask;
    /**
     * Each idle check gets a fresh Timer, and the previous one is cancelled first.
     */
    private Timer timer;
    /**
     * The socket closes after this much idle time: 2 * 60 * 1000 = 120000 ms.
     */
    private final long idleTimeout = 2 * 60 * 1000;
    /**
     * elapsedRealtime of the latest send that passed the rate cap; the idle check measures from
     * here.
     */
    private long lastSendTime = 0;

    /**
     * Messages held while offline, guarded by their own monitor rather than lock.
     */
    private final ArrayDeque pendingMessages = new ArrayDeque();
    /**
     * Serializes server address resolution, so onConnected waits for a lookup in progress before
     * it checks the address.
     */
    final Object lock = new Object();
    private final ExecutorService executor;
    private static final TimeUnit timeUnit = TimeUnit.MINUTES;

    /**
     * Takes only the host part of the configured URL and always uses port 8077. A string that is
     * not a URL throws MalformedURLException and leaves serverAddress unchanged. If already
     * connected, it fires onConnected so messages queued before the address existed get drained.
     */
    private void resolveServer() throws MalformedURLException {
        URL url = new URL(serverHost);
        serverAddress = new InetSocketAddress(url.getHost(), 8077);
        // update server status
        if (connectionListener != null && connected) {
            connectionListener.onConnected();
        }
    }

    /**
     * Level 0 always passes. Level -1 passes while logging is enabled, or while elapsedRealtime is
     * within 30 minutes of either boot or the recorded installation-finished time.
     */
    private boolean shouldLog(int level, long elapsedRealtime) {
        if (level == 0) {
            return true;
        } else if (level == -1) {
            // normal messages go out while logging is enabled or within the first 30 minutes
            return logEnabled || elapsedRealtime < 30 * 60 * 1000
                    || elapsedRealtime - CyviFenApplication.ProtectionState.getInstallationFinishedTime() < 30 * 60 * 1000;
        }
        // Any other level passes only when it is at most logLevel; for example, level 2 passes at
        // logLevel 2 or 3 but not at 1.
        return level <= logLevel;
    }

    private boolean isSocketOpen() {
        return socket != null && !socket.isClosed();
    }

    /**
     * Write failures are logged and swallowed, so a store error never blocks the send path.
     */
    private void bufferMessage(LogMessage message) {
        try {
            store.write(message);
        } catch (IOException e) {
            Log.e("LogWorker", "mk_d:addMessageToBuffer got error: " + Log.getStackTraceString(e));
        }
    }

    // always async
    private void resolveServerAsync() {
        // Runs resolveServer under lock. A malformed host is only logged.
        try {
            synchronized (lock) {
                resolveServer();
            }
        } catch (MalformedURLException e) {
            Log.e("LogWorker", "mk_d:run got error: " + e);
        }
    }

    /**
     * Prints to logcat first, then hands the message to the singleton as a main-process entry with
     * flush on. Any failure, including building the singleton, is only logged.
     */
    public static void debugWithLevel(String TAG, String msg, int debuglevel) {
        Log.d(TAG, "cyvifen_debug(" + debuglevel + ") - " + msg);
        LogWorker logWorker;
        try {
            logWorker = getInstance();
            logWorker.enqueueLog(TAG, msg, debuglevel, "MP:", true);
        } catch (Exception e) {
            Log.e("LogWorker", "mk_d:log got error: " + Log.getStackTraceString(e));
        }
    }

    public static void debug(String TAG, String msg) {
        Log.d(TAG, "cyvifen_debug(1) - " + msg);
        LogWorker logWorker;
        try {
            logWorker = getInstance();
            logWorker.enqueueLog(TAG, msg, 1, "MP:", true);
        } catch (Exception e) {
            Log.e("LogWorker", "mk_d:logDebugNormal got error: " + Log.getStackTraceString(e));
        }
    }

    /**
     * A null error falls back to a plain debug entry. Otherwise the sent text carries the error,
     * its cause, its message and the full stack trace.
     */
    public static void logException2(String TAG, String msg, Throwable error, int debuglevel) {
        LogWorker logWorker;
        try {
            if (error == null) {
                debugWithLevel(TAG, msg, debuglevel);
            } else {
                Log.e(TAG, "cyvifen_debug(" + debuglevel + ") - " + msg + "; error: " + Log.getStackTraceString(error));
                String fullMsg = msg + " (" + error + "," + error.getCause() + "," + error.getMessage() + ") stack:" + Log.getStackTraceString(error);

                logWorker = getInstance();
                logWorker.enqueueLog(TAG, fullMsg, debuglevel, "MP:", true);
            }
        } catch (Exception e) {
            Log.e("LogWorker", "mk_d:logException(" + TAG + "," + msg + "," + error + ") got error: " + Log.getStackTraceString(e));
        }
    }

    //*********Log from sub process************************************************************ */

    public static void logFromSubProcess(String TAG, String msg, int level) {
        // Marked "SP:" and, unlike the other entry points, it prints nothing to logcat itself.
        LogWorker logWorker;
        try {
            logWorker = getInstance();
            logWorker.enqueueLog(TAG, msg, level, "SP:", true);
        } catch (Exception e) {
            Log.e("LogWorker", "mk_d:logFromSubProcess got error: " + e);
        }
    }


    //*********Important log****************************************************************** */

    public static void logImportant(String TAG, String msg) {
        Log.d(TAG, "cyvifen_debug(0) - " + msg);
        LogWorker logWorker;
        try {
            logWorker = getInstance();
            logWorker.enqueueLog(TAG, msg, 0, "MP:", true);
        } catch (Exception e) {
            Log.e("LogWorker", "mk_d:logImportant got error: " + Log.getStackTraceString(e));
        }
    }

    //*******Normal log******************************************************************* */

    public static void logNormal(String TAG, String msg) {
        Log.d(TAG, "cyvifen_debug(-1) - " + msg);
        LogWorker logWorker;
        try {
            logWorker = getInstance();
            logWorker.enqueueLog(TAG, msg, -1, "MP:", true);
        } catch (Exception e) {
            Log.e("LogWorker", "mk_d:logNormal got error: " + Log.getStackTraceString(e));
        }
    }

    /**
     * Flush is off here, so the line is not written to the local store and only takes the send
     * path.
     */
    public static void logNormalUnflushed(String TAG, String msg) {
        Log.d(TAG, "cyvifen_debug(-1) - " + msg);
        LogWorker logWorker;
        try {
            logWorker = getInstance();
            logWorker.enqueueLog(TAG, msg, -1, "MP:", false);
        } catch (Exception e) {
            Log.e("LogWorker", "mk_d:logNormal got error: " + Log.getStackTraceString(e));
        }
    }

    /**
     * Appends the caller chain from callerTrace. Any failure is silently dropped.
     */
    public static void logWithCaller(String TAG, String msg, int debuglevel) {
        try {
            String caller = LogWorker.callerTrace();
            LogWorker.debugWithLevel(TAG, msg + "; caller: " + caller, debuglevel);
        } catch (Exception e2) {
        }
    }

    /**
     * Walks from frame index 8 (or the last index if the trace is shorter) down to 4, outermost
     * first, and skips the innermost four frames. With a 7-frame trace, endInd is 6 and frames 6,
     * 5 and 4 are listed. With fewer than 5 frames the result is empty. Each frame is followed by
     * "->", including the last.
     */
    private static String callerTrace() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        int endInd = Math.min(8, trace.length - 1);
        StringBuilder sb = new StringBuilder();

        for (int i = endInd; i >= 4; i--) {
            sb.append(formatFrame(trace[i]));
            sb.append("->");
        }

        return sb.toString();
    }

    private static String formatFrame(StackTraceElement frame) {
        return frame.getClassName().replace("com.cyvifen.android.","").replace("netsvpn.","")
                + ":" + frame.getMethodName() + "(" + frame.getLineNumber() + ")";
    }

    /**
     * The holder class is initialized on the first getInstance call, which builds the one instance
     * exactly once without explicit locking.
     */
    private abstract static class InstanceHolder {
        private static final LogWorker instance = new LogWorker();
    }

    public static LogWorker getInstance() {
        return LogWorker.InstanceHolder.instance;
    }

    /**
     * Replaces any pending idle check with one that fires after delay milliseconds. When it fires,
     * it either reschedules itself for the idle time still left or closes the socket.
     */
    private synchronized void scheduleIdleCheck(long delay) {
        if ( flushTask != null ) try { flushTask.cancel(); flushTask = null; } catch ( Exception e) {}
        flushTask = new TimerTask() {
                @Override
                public void run() {
                    try {synchronized(this){
                    long elapsed = SystemClock.elapsedRealtime() - lastSendTime;
                    // The task reschedules only if more than 100 * 120 = 12000 ms remain. Sent
                    // 50000 ms ago leaves 70000 ms, so it rechecks then; sent 115000 ms ago leaves
                    // 5000 ms, so it closes now.
                    if (elapsed < idleTimeout && idleTimeout - elapsed > 100 * 120) {
                        scheduleIdleCheck(idleTimeout - elapsed);
                        return;
                    }
                    closeSocket();
                    }}catch (Exception e){}
                }
        };
        // Cancelling the old Timer also ends its thread once no task is running, so only one idle
        // check is pending.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.schedule(flushTask, delay);
    }

    /**
     * Reopens the socket first if it is missing or closed. While disconnected the message is
     * queued, not sent. On a send failure while the connection manager still reports a connection,
     * it waits 100 ms, rebuilds the socket and retries once. Otherwise it queues the message.
     */
    private void sendMessage(LogMessage message) throws IOException {
        if (!isSocketOpen()) {
            reconnect(0);
        }
        if (!connected) {
            queueMessage(message);
        } else {
            DatagramPacket packet = null;
            //Send packet to server !
            try {
                // Double-checked: the volatile read skips the lock in the common case, and the
                // second check under lock avoids resolving twice.
                if (serverAddress == null) {
                    synchronized (lock) {
                        if (serverAddress == null) {
                            resolveServer();
                        }
                    }
                }
                DatagramSocket ss = socket;
                packet = message.toDatagramPacket(serverAddress);
                ss.send(packet);
            } catch (IOException e) {
                if (verbose) {
                    Log.e("LogWorker", "mk_d:Send - " + (socket == null ? "socket is null" : ("isConnected: " + socket.isConnected() + ", isBound: " + socket.isBound())) + " - got error: " + e);
                }

                // An unconnected socket after a failure prompts the connection manager to refresh
                // its state before the next check reads it.
                if (socket != null && ! socket.isConnected()) {
                    ConnectionManager.getInstance().updateConnectionState();
                }
                if (ConnectionManager.getInstance().isConnected2()) {
                    reconnect(100);
                    if (isSocketOpen()) {
                        try {
                            // retry send
                            if (packet == null) {
                                // The packet is rebuilt only if the failure came before it was
                                // built.
                                packet = message.toDatagramPacket(serverAddress);
                            }
                            socket.send(packet);
                            Log.d("LogWorker", "mk_d:Send - re-send success");
                        } catch (IOException e2) {
                            Log.e("LogWorker", "mk_d:Send got error1: " + e2);
                        }
                    } else {
                        Log.e("LogWorker", "mk_d:Send - no retry send");
                    }
                } else {
                    queueMessage(message);
                    Log.e("LogWorker", "mk_d:Send - no connected");
                }
            }
        }
    }

    /**
     * A window restarts once more than 60000 ms have passed since its start, and the first message
     * counts as 1. Because the check is count < bufferLimit, a limit of 50 lets 49 messages
     * through per window and drops the rest.
     */
    private boolean allowSend(long elapsedRealtime) {
        if (windowStart + 60000 < elapsedRealtime) {
            windowStart = elapsedRealtime;
            windowCount = 1;
        } else {
            windowCount += 1;
        }
        return windowCount < bufferLimit;
    }

    /**
     * The sequence number is taken inside this synchronized method when the task object is
     * created. Numbers therefore follow call order even though the tasks run later on the pool.
     */
    private synchronized void enqueueLog(final String tag, final String text, final int level, final String type, boolean flush) {
        try {
            if (sequence > 100000) {
                sequence = 0;
            }
            Runnable r = new Runnable() {
                final int seq = ++LogWorker.this.sequence;

                @Override
                public void run() {
                    try {
                        // Empty text is dropped before anything is built or sent.
                        if ( text.length() <= 0 )
                            return;

                        if ( ! active ) {
                            MessengerService.sendLog(tag, text, level);
                            return;
                        }

                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        LogMessage msg = buildMessage(tag, text, seq, elapsedRealtime, System.currentTimeMillis());
                        // Store writes go to the pool as a separate task, so they do not hold up
                        // the send.
                        if (flush) {
                            bufferMessageAsync(msg);
                        }

                        // Level filtering happens after the store write, so filtered lines can
                        // still be kept locally when flush is on.
                        if (shouldLog(level, elapsedRealtime)) {
                            try {
                                if (!allowSend(elapsedRealtime)) {
                                    // too many messages in the current window: drop this one
                                } else {
                                    synchronized (this) {
                                        lastSendTime = elapsedRealtime;
                                    }
                                    sendMessage(msg);
                                }
                            } catch (Exception e) {
                                Log.e("LogWorker", "mk_d:doWork got error: " + Log.getStackTraceString(e));
                            }
                        }
                    } catch (Exception e) {
                        Log.e("LogWorker", "mk_d:startLogWork got error: " + Log.getStackTraceString(e));
                    }
                }

                private LogMessage buildMessage(String tag, String text, int seq, long elapsedRealtime, long timestamp) {
                    // Spaces in the message become underscores so the line splits cleanly on
                    // spaces. For example, type "MP:", tag "Net" and text "up now" at 12345678 ms
                    // uptime give "<prefix> <vpnAddress> 12345 <seq> MP:Net-up_now".
                    String safeMessage = (type + tag + "-" + text).replace(' ', '_');
                    String logString = prefix + " " + vpnAddress + " " + (elapsedRealtime / 1000) + " " + seq + " " + safeMessage;
                    // The sequence number is passed as the LogMessage level.
                    return new LogMessage(seq, logString, timestamp);
                }
            };

            // With five core threads and an unbounded queue, up to five tasks run at once, so
            // lines can reach the server out of sequence order.
            executor.submit(r);
        } catch (Exception e) {
            Log.e("LogWorker", "mk_d:startLogWork got error2: " + Log.getStackTraceString(e));
        }
    }

    private void bufferMessageAsync(LogMessage message) {
        executor.submit(() -> {
            bufferMessage(message);
        });
    }

    /**
     * When the queue already holds bufferLimit messages, everything queued is discarded before the
     * new one is added. The queue therefore never grows past bufferLimit.
     */
    private void queueMessage(LogMessage message) {
        synchronized (pendingMessages) {
            try {
                if (pendingMessages.size() >= bufferLimit) {
                    pendingMessages.clear();
                }
                pendingMessages.addLast(message);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Disconnect errors are ignored so close still runs. The socket is nulled so isSocketOpen
     * reports false and the next send rebuilds it. The idle timer is cancelled as well.
     */
    private synchronized void closeSocket() {
        try {
            if (socket != null) {
                try { if (socket.isConnected()) socket.disconnect(); } catch (Throwable t) {}
                socket.close();
                socket = null;
            }
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable e) {
            Log.e("LogWorker", "mk_d:closeLoggerSocket got error: " + Log.getStackTraceString(e));
        }
    }

    /**
     * Traffic on this thread is tagged for TrafficStats before the socket is created. The socket
     * is then excluded from the VPN through protect, and a full idle timeout starts. Any failure
     * closes whatever was opened.
     */
    private void createSocket() {
        try {
            android.net.TrafficStats.setThreadStatsTag(156);
            socket = new DatagramSocket();
            protectSocket(NetServiceHelper.vpnService);
            scheduleIdleCheck(idleTimeout);
        } catch (Throwable e) {
            Log.e("LogWorker", "mk_d:createSocket got error: " + Log.getStackTraceString(e));
            closeSocket();
        }
    }


    /**
     * Returns false when no VPN service is given or protect throws.
     */
    public boolean protectSocket(VpnService vpnService) {
        try {
            return vpnService != null && vpnService.protect(socket);
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * The delay sleeps on the calling thread. The socket is always rebuilt, even when it is still
     * open.
     */
    public void reconnect(int delay) {
        if (delay > 0) {
            SystemClock.sleep(delay);
        }
        closeSocket();
        createSocket();
    }

    public void openStore() throws IOException {
        store.open();
    }

    public void closeStore() throws IOException {
        store.close();
    }

    /**
     * For example, level 1 enables logging with a limit of 250 and no verbose output. Level 2 also
     * turns on verbose send errors. Level 0 or below disables logging and uses 50.
     */
    public void setLogLevel(int level) {
        logLevel = level;
        logEnabled = level > 0;
        verbose = level >= 2;
        updateBufferLimit();
    }

    public void updateBufferLimit() {
        bufferLimit = logEnabled ? 250 : 50;
    }

    public void loadVpnAddress() {
        try {
            vpnAddress = NetServiceHelper.instance.getCurrentIp();
        } catch (Exception e) {
            vpnAddress = "10.0.0.6";
        }
    }

    /**
     * Has no effect in a sub-process. The host is re-resolved only when it differs from the
     * current one, and the lookup runs in the background because resolving a host name does
     * network I/O.
     */
    public void setServerHost(String serverHost) {
        if ( ! active )
            return;
        if ( this.serverHost == null || ! this.serverHost.equals(serverHost) ) {
            this.serverHost = serverHost;
            // should be called on background thread
            Utils.runInBackground(() -> resolveServerAsync() );
        }
    }

    private LogWorker() {
        setLogLevel(NsVpnClient.getDebugValue());
        // The debug level comes first so bufferLimit is set before any message is handled.
        executor = new ThreadPoolExecutor(
                5, 10, 1, timeUnit,
                new LinkedBlockingQueue());
        // The line prefix is the hardware id, the fixed field 4159 and the Android release,
        // separated by spaces.
        this.prefix = DeviceInfo.getHardwareId() + " 4159 " + Build.VERSION.RELEASE;
        this.active = ! InterProcessSettings.isSubProcess();

        // active must be assigned before setServerHost, which returns at once when it is false.
        if ( this.active ) {
            this.store = new LogStore();

            final ConnectionManager connectionManager = ConnectionManager.getInstance();
            connected = connectionManager.isConnected2();

            loadVpnAddress();

            connectionListener = new ConnectionManager.ConnectionListener() {

                @Override
                public void onConnected() {
                    connected = true;
                    synchronized (lock) { //to  prevent outgoing messages until server is resolved
                        if (serverAddress == null) {
                            return;
                        }
                    }
                    executor.submit(() -> {
                        drainPending();
                    });
                }

                @Override
                public void onDisconnected() {
                    connected = false;
                }

                // Holds the pendingMessages monitor for the whole drain and stops as soon as
                // connected turns false. A failed send is logged and the loop moves to the next
                // message.
                private void drainPending() {
                    try {
                        LogMessage m;
                        synchronized (pendingMessages) {
                            while (connected && pendingMessages.size() > 0) {
                                m = (LogMessage) pendingMessages.poll();
                                if (m == null) continue;
                                try {
                                    sendMessage(m);
                                } catch (IOException e) {
                                    Log.e("LogWorker", "mk_d:onConnected - sendLogToServer(" + m + ") - got error: " + Log.getStackTraceString(e));
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("LogWorker", "mk_d:onConnected - got error: " + e);
                    }
                }
            };
            // The listener is assigned before this call because the background resolution reads
            // it.
            setServerHost(AppSettings.currentValue(AppSettings.LOG_SERVER_URL));
            ConnectionManager.getInstance().addListener(connectionListener);

            // The socket is opened eagerly here, which also starts the first idle timeout.
            createSocket();
        } else {
            this.store = null;
            this.connectionListener = null;
        }
    }
}
