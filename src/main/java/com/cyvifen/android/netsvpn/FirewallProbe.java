package com.cyvifen.android.netsvpn;

import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.SystemClock;

import com.cyvifen.android.network.ConnectionManager;
import com.cyvifen.android.utils.Utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedByInterruptException;
import java.util.HashMap;

import static logging.AppLog.logException2;
import static logging.AppLog.logImportant;
import static logging.AppLog.logNormal;

public class FirewallProbe {
    private static final FirewallProbe instance = new FirewallProbe();
    private static volatile int failCount;
    private static volatile boolean testing;
    private static volatile long testStartTime;
    private static volatile long lastTestEndTime;
    private static DatagramSocket firewallSocket;
    private static InetSocketAddress probeAddress;
    private static volatile Thread testThread = null;
    private static HashMap portCache;

    static class PortEntry {
        private int port;

        PortEntry(int port) {
            this.setPort(port);
        }

        private void setPort(int port) {
            this.port = port;
        }
    }


    private static void resetTestState() {
        lastTestEndTime = testStartTime = failCount = 0;
    }


    private FirewallProbe() {
        portCache = new HashMap();
    }


    public static FirewallProbe getInstance() {
        return instance;
    }


    static DatagramSocket getSocket() {
        if (firewallSocket == null)
            resetSocket();
        return firewallSocket;
    }

    private static boolean isFirewallBlocked() {
        return failCount >= 3;
    }


    static synchronized void resetSocket() {
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
        try {
            if (firewallSocket != null && firewallSocket.isConnected()) {
                try {
                    firewallSocket.disconnect();
                } catch (Exception e) {
                }
            }
            Utils.closeQuietly(firewallSocket);
            firewallSocket = null;
            firewallSocket = new DatagramSocket();
            protectSocket(firewallSocket);
        } catch (Exception e) {
            logException2("ProblematicNetworks", "connecting firewall sock", e, 0);
            Utils.closeQuietly(firewallSocket);
            firewallSocket = null;
        }
    }


    private synchronized void startTest() {
        if (!(testing && testThread != null && testThread.isAlive())) {
            testing = true;
            testThread = new Thread() {
                @Override
                public synchronized void run() {
                    try {
                        try {
                            resetTestState();
                            if (firewallSocket == null) {
                                resetSocket();
                            }
                            logImportant("ProblematicNetworks", "starting firewall test on host " + NetServiceHelper.currentServerAddress + ":" + FirewallProbe.alternatePort(NetServiceHelper.port));
                            testStartTime = SystemClock.elapsedRealtime();
                            while (true) {
                                if (testStartTime + 20000 <= SystemClock.elapsedRealtime()) {
                                    break;
                                }
                                logImportant("ProblematicNetworks", "sending firewall test packet on host " + NetServiceHelper.currentServerAddress + ":" + FirewallProbe.alternatePort(NetServiceHelper.port));
                                probeAddress = new InetSocketAddress(NetServiceHelper.currentServerAddress, FirewallProbe.alternatePort(NetServiceHelper.port));
                                firewallSocket.setSoTimeout(3000);
                                protectSocket(firewallSocket);
                                byte[] stringAsBytes = "\u0001test ".getBytes();
                                firewallSocket.send(new DatagramPacket(stringAsBytes, 6, probeAddress));
                                DatagramPacket packet = new DatagramPacket(new byte[10], 10);
                                try {
                                    firewallSocket.receive(packet);
                                } catch (IOException e) {
                                    logNormal("ProblematicNetworks", "while on test of " + NetServiceHelper.currentServerAddress + ":" + FirewallProbe.alternatePort(NetServiceHelper.port) + ", trying to receive from firewall socket" + e);
                                }
                                if (packet.getData()[0] == '\u0001') {
                                    if (++failCount >= 3)
                                        break;
                                }
                                Thread.sleep(Math.max(1, 2) * 1000);
                            }
                        } catch (InterruptedException | ClosedByInterruptException e) {
                            // interrupted: clear the test state
                            resetTestState();
                        }
                    } catch (Exception e) {
                        logNormal("ProblematicNetworks", "got exception while testing firewall " + e);
                    } finally {
                        try {
                            if (firewallSocket != null) {
                                firewallSocket.disconnect();
                            }
                            Utils.closeQuietly(firewallSocket);
                            firewallSocket = null;

                        } catch (Exception e) {
                        }
                        if (testStartTime != 0) {
                            lastTestEndTime = SystemClock.elapsedRealtime();
                        }
                        testing = false;
                    }
                }
            };
            testThread.start();
        }
    }


    void stopTest() {
        try {
            if (testThread != null) {
                testThread.interrupt();
            }
            resetTestState();
        } catch (Exception e) {
        }

    }


    private static int alternatePort(int firstOption) {
        return firstOption == 8000 ? 53 : 8000;

    }


    void switchPort(int currentPort) {
        try {
            int newPort = alternatePort(currentPort);
            logImportant("ProblematicNetworks", "switching to  port " + newPort);
            NetworkInfo activeNetworkInfo = ConnectionManager.getInstance().getActiveNetworkInfo();
            PortEntry portEntry = (PortEntry) portCache.get(ConnectionManager.getNetworkKey(activeNetworkInfo));
            if (portEntry != null) {
                portEntry.setPort(newPort);
            } else {
                cachePort(activeNetworkInfo, newPort);
            }
        } catch (Exception e) {
        }
        NsVpnService.setInterfaceReleased(true);
    }


    private synchronized void cachePort(NetworkInfo currentNetwork, int currentPort) {
        if (currentPort == 8000)
            return;
        try {
            if (portCache.size() > 100)
                portCache.clear();
            String networkKey = ConnectionManager.getNetworkKey(currentNetwork);
            portCache.put(networkKey, new PortEntry(currentPort));
        } catch (Exception e) {
        }

    }

    static synchronized void protectSocket(DatagramSocket customFirewallSocket) {
        try {
            if (!NetServiceHelper.vpnService.protect(customFirewallSocket)) {
                logNormal("ProblematicNetworks", "cannot protect problematic network socket");
            }

        } catch (Exception e) {
            logException2("ProblematicNetworks", "cannot protect problematic network socket", e, 0);
        }
    }


    synchronized boolean isFirewallOk() {
        CyviFenApplication.lastDiagnosticTime = SystemClock.elapsedRealtime() / 1000;
        if (testStartTime == 0 || (lastTestEndTime != 0 && lastTestEndTime + 20000 < SystemClock.elapsedRealtime())) {
            this.startTest();
            return false;
        }
        return isFirewallBlocked();
    }


    synchronized boolean isFirewallOkSince(long timeLimit) {
        if (timeLimit > CyviFenApplication.lastDiagnosticTime + 300)
            return this.isFirewallOk();
        return isFirewallBlocked();
    }


    int getCachedPort(NetworkInfo currentInfo) {
        try {
            PortEntry portEntry = (PortEntry) portCache.get(ConnectionManager.getNetworkKey(currentInfo));
            if (portEntry == null)
                return 8000;
            return portEntry.port;
        } catch (Exception e) {
            return 8000;
        }
    }
}
