/*
 * Decides whether the current network reaches the servers only over IPv6 by sending small UDP
 * probes to the configured IPv4 and IPv6 addresses and counting the replies. startCheck gathers
 * four addresses and hands them to startTesting, which reloads the tuning string from settings and
 * starts a single TesterThread. That thread waits, skips the test when a tunnel is already alive,
 * then runs rounds of send, sleep and receive through two SocketsSuccessCounter objects, one per
 * address family. Each round's verdict from currentIpType is stored through setTypeIp and, once
 * definite, pushed through updateIpVersion into the static isV6 flag and the per-network set.
 * onNetworkChanged later restores isV6 from that set without probing.
 */
package com.cyvifen.android.netsvpn;

import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.SystemClock;
import android.text.TextUtils;

import app.settings.AppSettings;
import app.settings.SettingsUpdater;

import app.log2.LogWorker;

import com.cyvifen.android.network.ConnectionManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import static android.os.SystemClock.elapsedRealtime;

public class IpVersionChecker {
    private static final String TAG = "CheckIPVersion";

    private static IpVersionChecker instance;
    /**
     * Keys of networks found to be IPv6-only; it is created by the constructor, so
     * isNetworkSavedAsV6 checks for null in case it runs before getInstance.
     */
    private static HashSet<String> savedNetworks;

    /**
     * Set in startTesting and cleared in the thread's finally block; together with isAlive it
     * keeps a second test from starting while one runs.
     */
    private boolean testerRunning = false;

    /**
     * Last settings string that was parsed; it starts empty, so the first non-empty settings value
     * triggers parseEntry.
     */
    private String entry = "";

    private boolean testAllowed;
    /**
     * Maximum probe rounds per check; parseEntry raises it to at least thresholdV6Suspicion so the
     * suspicion threshold can always be reached.
     */
    private int numTries = 3;
    private int thresholdV6Suspicion = 3;
    private long initialSleepMs;
    private int probeTimeoutMs;
    private int trafficThreshold;
    /**
     * Not a true constant: parseEntry may overwrite it from the seventh settings field.
     */
    private static int MAX_SAVE_NETWORKS = 100;
    private long delayBetweenRestartVpnSec = 10;

    /**
     * The wait between sending and receiving starts here and grows by 500 ms per round, capped at
     * maxSleepForTraffic.
     */
    private int sleepForTraffic = 500;
    private int maxSleepForTraffic = 3000;

    private String[] testServerIps;
    private TesterThread testerThread;

    private long checkStartTime;
    private long lastRestartTime;

    /**
     * Every address is probed on both ports, so each address gets two sockets.
     */
    private static final int[] testPorts = new int[]{8000, 53};
    private SocketsSuccessCounter v4Counter;
    private SocketsSuccessCounter v6Counter;
    private SocketsSuccessCounter[] counters;

    private ArrayList<String> v4Ips;
    private ArrayList<String> v6Ips;

    /**
     * Process-wide result read through isV6(); it only changes through applyIsV6.
     */
    private static boolean isV6 = false;
    /**
     * Null until a definite verdict is set or getTypeIp(true) loads it from preferences.
     */
    private static IpType typeIp = null;

    private IpVersionChecker() {
        if (savedNetworks == null) {
            savedNetworks = new HashSet<>();
        }
    }

    private boolean isRestartDelayPassed() {
        // lastRestartTime starts at 0, so the first restart is allowed as soon as uptime exceeds
        // the delay; with the default 10 s the gap must exceed 10000 ms.
        return (elapsedRealtime() - lastRestartTime) > (delayBetweenRestartVpnSec * 1000);
    }

    private static void saveNetwork(NetworkInfo networkInfo, boolean isV6) {
        try {
            // The set is wiped whole once it grows past the limit; because the check runs before
            // the add, it can hold one key more than the limit.
            if (savedNetworks.size() > MAX_SAVE_NETWORKS) {
                savedNetworks.clear();
            }
            String networkKey = ConnectionManager.getNetworkKey(networkInfo);
            boolean contains = savedNetworks.contains(networkKey);
            // Presence of the key means IPv6-only, so an IPv4 result removes it and an IPv6 result
            // adds it.
            if (isV6) {
                if (!contains) {
                    savedNetworks.add(networkKey);
                }
            } else if (contains) {
                savedNetworks.remove(networkKey);
            }
        } catch (Exception e) {
            LogWorker.debug(TAG, "saveNetwork got error: " + e);
        }
    }

    private static void applyIsV6(boolean isV6) {
        // Addresses are refreshed only when the flag actually flips; the assignment below runs
        // either way.
        if (isV6 != IpVersionChecker.isV6) {
            LogWorker.logNormal(TAG, "setIsV6 - old: " + IpVersionChecker.isV6 + ", new: " + isV6);
            NetServiceHelper.refreshAddresses2(isV6);
        }
        IpVersionChecker.isV6 = isV6;
    }

    private void markRestartTime() {
        lastRestartTime = elapsedRealtime();
    }

    enum IpType {
        BOTH_CONNECTED,
        SUSPECT_IPV6,
        IPV4,
        IPV6,
        NO_CONNECTION
    }

    public static void setTypeIp(IpType ipType) {
        // Only definite outcomes are stored, so SUSPECT_IPV6 and NO_CONNECTION leave both the
        // preference and the field at the last definite value.
        if (ipType == IpType.IPV4 || ipType == IpType.IPV6 || ipType == IpType.BOTH_CONNECTED) {
            LogWorker.debug(TAG, "setTypeIp called - typeIp: " + ipType);
            Preferences.getInstance().putString("ipType", ipType.name());
            IpVersionChecker.typeIp = ipType;
        }
    }

    private synchronized void startTesting(int from, String... ips) {
        // A thread that is alive and flagged as running blocks a new test; a thread that was
        // created but never started (still NEW) is reused.
        if (testerThread == null) {
            testerThread = new TesterThread();
        } else if (testerRunning && testerThread.isAlive()) {
            return;
        }

        // The flag is set before testAllowed is checked.
        testerRunning = true;
        refreshEntry();

        if (!testAllowed) {
            LogWorker.debug(TAG, "startCheck called - testAllowed is false");
            return;
        }
        checkStartTime = elapsedRealtime();
        // A terminated Thread cannot be started again (start would throw
        // IllegalThreadStateException), so a fresh object replaces it.
        if (testerThread.getState() == Thread.State.TERMINATED) {
            testerThread = new TesterThread();
        }

        LogWorker.debug(TAG, "start checking (from " + from + ") - ips: " + Arrays.toString(ips));

        if (!org.spongycastle.util.Arrays.areEqual(ips, IpVersionChecker.instance.testServerIps)) {
            IpVersionChecker.instance.testServerIps = ips;
            int capacity = ips.length / 2;
            v4Ips = new ArrayList<>(capacity);
            v6Ips = new ArrayList<>(capacity);
            for (String ip : ips) {
                if (ip.contains(".")) {
                    v4Ips.add(ip);
                } else {
                    v6Ips.add(ip);
                }
            }
        }

        testerThread.start();
    }

    private void refreshEntry() {
        String s = SettingsUpdater.getSettings().getValue(AppSettings.checkIpVersionProperties);
        // Settings are parsed again only when the raw string differs from the last one parsed.
        if (!entry.equals(s)) {
            LogWorker.logNormal(TAG, "treatEntry called - entry changed (" + "old:" + entry + ", " + "new:" + s + ")");
            entry = s;
            parseEntry();
        }
    }

    private synchronized void updateIpVersion(IpType type) {
        // Any type other than IPV6 counts as not IPv6; returning early when nothing changed leaves
        // the saved set and allTestStartTime untouched.
        boolean isV6 = type == IpType.IPV6;
        if (IpVersionChecker.isV6 == isV6)
            return;

        applyIsV6(isV6);
        saveNetwork(ConnectionManager.getInstance().getActiveNetworkInfo(), isV6);
        NetServiceHelper.allTestStartTime = checkStartTime;
    }

    /**
     * Success counts build up across all rounds of one check. Examples: v4=0, v6=0 gives
     * NO_CONNECTION; v4=0, v6=1 gives SUSPECT_IPV6; v4=0, v6=2 gives IPV6; v4=2, v6=0 gives IPV4;
     * v4=1, v6=1 gives BOTH_CONNECTED.
     */
    private IpType currentIpType() {
        int countSuccessV6 = v6Counter.getSuccessCount();
        int countSuccessV4 = v4Counter.getSuccessCount();
        IpType ipType = IpType.BOTH_CONNECTED;
        if (countSuccessV4 < 1) {
            if (countSuccessV6 == 1) {
                ipType = IpType.SUSPECT_IPV6;
            } else if (countSuccessV6 > 1) {
                ipType = IpType.IPV6;
            } else {
                ipType = IpType.NO_CONNECTION;
            }
        } else if (countSuccessV6 < 1) {
            ipType = IpType.IPV4;
        }
        return ipType;
    }

    public static synchronized IpVersionChecker getInstance() {
        if (instance == null) {
            instance = new IpVersionChecker();
        }
        return instance;
    }

    /**
     * With init false this returns null until a verdict is set; with init true a missing
     * preference falls back to BOTH_CONNECTED.
     */
    public static IpType getTypeIp(boolean init) {
        if (typeIp == null) {
            if (init) {
                typeIp = IpType.valueOf(Preferences.getString("ipType", IpType.BOTH_CONNECTED.name()));
                LogWorker.debug(TAG, "getTypeIp - init typeIp: " + typeIp);
            }
        }
        return typeIp;
    }

    public static void onNetworkChanged(NetworkInfo networkInfo) {
        // Restores the flag from the saved set for the new network without running probes.
        applyIsV6(isNetworkSavedAsV6(networkInfo));
    }

    /**
     * Create one socket for each ip and port
     *
     * @throws SocketException if cannot create socket
     */
    private long createSockets() throws SocketException {
        // Building new counters opens one socket per address and port, for example four per family
        // for a main and a backup address, and starts each success count at zero for this check;
        // the return value is the time spent in ms.
        long start = elapsedRealtime();
        v4Counter = new SocketsSuccessCounter(v4Ips);
        v6Counter = new SocketsSuccessCounter(v6Ips);
        counters = new SocketsSuccessCounter[2];
        counters[0] = v4Counter;
        counters[1] = v6Counter;
        return elapsedRealtime() - start;
    }

    static boolean isV6() {
        return isV6;
    }

    private boolean isVpnConnected() {
        NetServiceHelper instance = NetServiceHelper.instance;
        // The VPN counts as connected if either tunnel passes the traffic threshold.
        return instance != null && (isConnectionUp(instance.mainTunnel) || isConnectionUp(NetServiceHelper.instance.backupTunnel));
    }

    private boolean isConnectionUp(VpnTunnel tunnel) {
        return tunnel != null && tunnel.isConnectionAlive(trafficThreshold);
    }

    private static boolean isNetworkSavedAsV6(NetworkInfo networkInfo) {
        boolean networkIsSavedAsV6;
        String networkKey = ConnectionManager.getNetworkKey(networkInfo);
        networkIsSavedAsV6 = savedNetworks != null && savedNetworks.contains(networkKey);
        LogWorker.debug(TAG, "networkIsSavedAsV6 returned " + networkIsSavedAsV6);
        return networkIsSavedAsV6;
    }

    private void parseEntry() {
        // Expected form: allowed;initialSleepMs;probeTimeoutMs;trafficThreshold followed by
        // optional
        // numTries;thresholdV6Suspicion;MAX_SAVE_NETWORKS;delayBetweenRestartVpnSec;sleepForTraffic;maxSleepForTraffic.
        // For example, 1;2000;300;50 enables testing with a 2000 ms initial sleep. String.split
        // drops trailing empty fields, so 1;2000;300;50;; still has length 4.
        String[] params = entry.split(";");
        int length = params.length;
        if (length < 4) { // invalid string - not all required params exists
            LogWorker.logImportant(TAG, "parseEntry - invalid entry (length: " + length + ", entry: " + entry + ")");
            testAllowed = false;
        } else {
            try { //get the required params
                String[] finalParams = params;
                // Only the exact text 1 enables testing.
                testAllowed = finalParams[0].equals("1");
                initialSleepMs = Long.parseLong(finalParams[1]);
                probeTimeoutMs = Integer.parseInt(finalParams[2]);
                trafficThreshold = Integer.parseInt(finalParams[3]);
            } catch (Throwable err) {
                LogWorker.logImportant(TAG, "Invalid value in required portion: " + entry + ", error: " + err);
                testAllowed = false;
                return;
            }

            // Cases fall through: a length of n parses optional fields from index n-1 down to 4,
            // and lengths of 10 or more enter at default. Empty fields are skipped, bad values are
            // only logged, and any field not given keeps its previous value.
            switch (length) {
                //in case there are un-required params at the end
                default:
                    try {
                        if (!params[9].isEmpty()) {
                            maxSleepForTraffic = Integer.parseInt(params[9]);
                        }
                    } catch (Throwable err) {
                        LogWorker.debug(TAG, "Invalid value in un-required portion(maxSleepForTraffic): " + entry + ", error: " + err);
                    }
                    //FALL
                case 9:
                    try {
                        if (!params[8].isEmpty()) {
                            sleepForTraffic = Integer.parseInt(params[8]);
                        }
                    } catch (Throwable err) {
                        LogWorker.debug(TAG, "Invalid value in un-required portion(sleepForTraffic): " + entry + ", error: " + err);
                    }
                    //FALL
                case 8:
                    try {
                        if (!params[7].isEmpty()) {
                            delayBetweenRestartVpnSec = Long.parseLong(params[7]);
                        }
                    } catch (Throwable err) {
                        LogWorker.debug(TAG, "Invalid value in un-required portion(delayBetweenRestartVpnSec): " + entry + ", error: " + err);
                    }
                    //FALL
                case 7:
                    try {
                        if (!params[6].isEmpty()) {
                            MAX_SAVE_NETWORKS = Integer.parseInt(params[6]);
                        }
                    } catch (Throwable err) {
                        LogWorker.debug(TAG, "Invalid value in un-required portion(MAX_SAVE_NETWORKS): " + entry + ", error: " + err);
                    }
                    //FALL
                case 6:
                    try {
                        if (!params[5].isEmpty()) {
                            thresholdV6Suspicion = Integer.parseInt(params[5]);
                        }
                    } catch (Throwable err) {
                        LogWorker.debug(TAG, "Invalid value in un-required portion(thresholdToDeterminingV6onlyOnSuspicion): " + entry + ", error: " + err);
                    }
                    //FALL
                case 5:
                    try {
                        if (!params[4].isEmpty()) {
                            numTries = Integer.parseInt(params[4]);
                        }
                    } catch (Throwable err) {
                        LogWorker.debug(TAG, "Invalid value in un-required portion(NUM_TRIES): " + entry + ", error: " + err);
                    }
            }
            // With a threshold of 5 and numTries 3, numTries becomes 5 so five suspect rounds are
            // possible.
            if (numTries < thresholdV6Suspicion) {
                numTries = thresholdV6Suspicion;
            }
        }
    }

    void restartVpnIfAllowed() {
        boolean vpnConnected = isVpnConnected();
        boolean restartDelayPassed = isRestartDelayPassed();
        // A restart happens only when no tunnel is alive and the delay window has passed;
        // markRestartTime then opens a new window.
        boolean restartAllowed = !vpnConnected && restartDelayPassed;
        LogWorker.debug(TAG, "restartVPNIfAllowed - " + (restartAllowed ? "" : "not ") + "allowed (" + vpnConnected + "," + restartDelayPassed + ")");
        if (restartAllowed) {
            NetServiceHelper.setRestartNeeded(3);
            markRestartTime();
        }
    }

    public synchronized void startCheck(int from) {
        try {
            LogWorker.debug(TAG, "startCheck called - from: " + from);
            // Stored addresses are loaded first, and the server is asked only if they are still
            // empty; testing goes ahead either way with whatever values are present.
            if (TextUtils.isEmpty(NetServiceHelper.mainAddress4)) {
                NetServiceHelper.loadAddresses();
                if (TextUtils.isEmpty(NetServiceHelper.mainAddress4)) {
                    LogWorker.debug(TAG, "startCheck - main address is empty - do getVpn");
                    NetServiceHelper.refreshVpnsFromServer("0");
                }
            }

            // Argument order is main v4, main v6, backup v4, backup v6; startTesting splits them
            // by family.
            startTesting(from, NetServiceHelper.mainAddress4, NetServiceHelper.mainAddress6, NetServiceHelper.backupAddress4, NetServiceHelper.backupAddress6);
        } catch (Throwable e) {
            LogWorker.debug(TAG, "startCheck got error: " + e);
        }
    }

    /**
     * Holds one address family's probe sockets, keyed by the packet each one sends; successCount
     * totals the replies over every round of one check.
     */
    private static class SocketsSuccessCounter {
        HashMap<DatagramPacket, DatagramSocket> socketsByPacket;
        private int successCount;

        SocketsSuccessCounter(ArrayList<String> ips) throws SocketException {
            TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
            successCount = 0;
            TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
            socketsByPacket = new HashMap<>(ips.size());
            for (String ip : ips)
                for (int port : testPorts) {
                    InetSocketAddress addr = new InetSocketAddress(ip, port);
                    // Each probe sends 6 bytes whose first byte is 1; receiveReplies counts a
                    // reply only if its first byte is also 1.
                    DatagramPacket packet = new DatagramPacket("\1test ".getBytes(), 6, addr);
                    DatagramSocket socket = new DatagramSocket();
                    FirewallProbe.protectSocket(socket);

                    socketsByPacket.put(packet, socket);
                }
        }

        /**
         * Each socket gets one blocking receive with the given timeout, so one call can take up to
         * sockets × timeout, for example 4 × 300 ms = 1.2 s.
         */
        void receiveReplies(int timeoutMs) {
            for (DatagramSocket socket : socketsByPacket.values()) {
                try {
                    DatagramPacket res = new DatagramPacket(new byte[10], 10);
                    socket.setSoTimeout(timeoutMs);
                    socket.receive(res);
                    // Only a reply whose first byte is 1 counts; any other datagram is ignored.
                    if (res.getData()[0] == 1) {
                        incrementSuccess();
                    }
                } catch (IOException e) {
                    // no reply within the timeout
                }
            }
        }

        /**
         * A failed disconnect is ignored so that close still runs.
         */
        void closeAllSockets() {
            for (DatagramSocket socket : socketsByPacket.values()) {
                if (socket != null) {
                    try {
                        socket.disconnect();
                    } catch (Exception ignore) {
                    }
                    try {
                        socket.close();
                    } catch (Exception e) {
                        LogWorker.debug(TAG, "closeAllSockets got error: " + e);
                    }
                }
            }
        }

        /**
         * A failed send is swallowed; that socket then just times out in receiveReplies.
         */
        void sendProbes() {
            for (Map.Entry<DatagramPacket, DatagramSocket> entry : socketsByPacket.entrySet()) {
                try {
                    entry.getValue().send(entry.getKey());
                } catch (IOException e) {
                }
            }
        }

        int getSuccessCount() {
            return successCount;
        }

        void incrementSuccess() {
            successCount++;
        }

        @Override
        public String toString() {
            return "SocketsSuccessCounter{" +
                    "sockets=" + socketsByPacket.size() +
                    ", countSuccess=" + successCount + '}';
        }
    }

    private class TesterThread extends Thread {
        String logPrefix;

        TesterThread() {
            super("test ip version");
        }

        /**
         * attempt is the receive timeout in ms passed to every counter; the return value is the
         * total wait across both families.
         */
        private long awaitReplies(int attempt) {
            long start = elapsedRealtime();
            for (SocketsSuccessCounter counter : counters) {
                counter.receiveReplies(attempt);
            }
            long checkTime = elapsedRealtime() - start;
            return checkTime;
        }

        private void doChecking() throws SocketException {
            long startCheck = elapsedRealtime();
            LogWorker.debug(TAG, logPrefix + "doChecking called");
            try {
                StringBuilder sb = new StringBuilder();
                long initTime = createSockets();
                sb.append("initTime:").append(initTime).append(';');

                // A floor of 10 ms keeps the timeout from being 0, which setSoTimeout treats as
                // waiting forever, or negative, which it rejects.
                int attempt = Math.max(10, probeTimeoutMs);
                int suspectCount = 0;
                // The loop ends after numTries rounds or as soon as finish is set by a definite
                // verdict.
                for (int i = 0, finish = 0; i < numTries && finish == 0; i++) {
                    sb.append(i);
                    long doReqTime = 0, checkReqTime = 0;
                    try {
                        //send request for each of the ips
                        doReqTime = sendAllProbes();
                        // With defaults the waits are 500, 1000, 1500 ms and so on, capped at 3000
                        // ms.
                        SystemClock.sleep(Math.min(maxSleepForTraffic, sleepForTraffic + i * 500));
                        checkReqTime = awaitReplies(attempt);
                    } catch (Throwable e) {
                        LogWorker.logImportant(TAG, logPrefix + "doChecking got error: " + e);
                    } finally {
                        // The verdict is taken in finally so that a failed round still updates the
                        // result; NO_CONNECTION sets no finish flag, so another round follows.
                        IpType ipType = currentIpType();
                        setTypeIp(ipType);
                        if (ipType == IpType.SUSPECT_IPV6) {
                            suspectCount++;
                            // With a threshold of 3, three suspect rounds are taken as IPv6-only.
                            if (suspectCount >= thresholdV6Suspicion) {
                                updateIpVersion(IpType.IPV6);
                                finish = 1;
                            }
                        } else if (ipType == IpType.IPV4 || ipType == IpType.IPV6) {
                            updateIpVersion(ipType);
                            finish = 1;
                        } else if (ipType == IpType.BOTH_CONNECTED) {
                            // Both families answering ends the check without changing isV6.
                            finish = 1;
                        }
                        sb.append("-ans:").append(ipType).append(";doReqTime:").append(doReqTime).
                                append(";checkReqTime:").append(checkReqTime).
                                append(";v4:").append(v4Counter).append(";v6:").append(v6Counter);
                    }
                    sb.append(";");
                }

                long testTime = elapsedRealtime() - startCheck;
                LogWorker.logNormal(TAG, logPrefix + "doChecking - test time: " + testTime + " ms, summary test: " + sb.toString());
            } finally {
                // Sockets are closed even when a round throws.
                for (SocketsSuccessCounter counter : counters) {
                    counter.closeAllSockets();
                }
            }
        }

        /**
         * Returns the ms spent sending every probe of both families.
         */
        private long sendAllProbes() {
            long start = elapsedRealtime();
            for (SocketsSuccessCounter counter : counters)
                counter.sendProbes();
            return elapsedRealtime() - start;
        }

        @Override
        public synchronized void run() {
            super.run();
            logPrefix = "tid(" + this.getId() + "): ";
            try {
                LogWorker.debug(TAG, logPrefix + "go to sleep " + initialSleepMs + " ms");
                // Waits initialSleepMs first, then skips probing entirely when a tunnel is already
                // passing traffic.
                SystemClock.sleep(initialSleepMs);
                if (isVpnConnected()) {
                    LogWorker.debug(TAG, logPrefix + "TesterThread - isVpnConnected - return");
                } else {
                    doChecking();
                }
            } catch (Throwable e) {
                LogWorker.logNormal(TAG, "TesterThread - run got error: " + e);
            } finally {
                // Clearing the flag here lets the next startTesting call create and start a new
                // thread.
                testerRunning = false;
            }
        }
    }
}
