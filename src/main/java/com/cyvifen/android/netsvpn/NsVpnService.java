package com.cyvifen.android.netsvpn;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.Settings;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.MyClassesHelper.ServiceHelper;
import com.cyvifen.android.apps.AppEntry;
import com.cyvifen.android.apps.AppRegistry;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.BlockerPopup;
import com.cyvifen.android.apps.BlockerPopupService;
import com.cyvifen.android.apps.OnScreenActivity;
import com.cyvifen.android.apps.blockpage.BlockWhenVpnOff;
import com.cyvifen.android.custom_rom.manufacturers.lg.LgFileStore;
import com.cyvifen.android.custom_rom.manufacturers.samsung.SamsungKnoxFeaturesManager;
import com.cyvifen.android.network.ConnectionManager;
import com.cyvifen.android.tcp_direct.FirewallNativeService;
import com.cyvifen.android.tcp_direct.TcpDirectManagement;
import com.cyvifen.android.tcp_direct.TcpDomainDecide;
import com.cyvifen.android.utils.Utils;
import app.settings.AppSettings;
import app.settings.SettingsUpdater;
import app.log2.LogWorker;
import app.aldavan.PopScreenManager;
import device.ManufacturerFeaturesManager;
import policy.FilterMode;
import features.FeatureFlags;
import api.UrlBuilder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint ( "NewApi" )
public class NsVpnService extends ImplVpnService implements Handler.Callback, Runnable, ServiceHelper.ServiceHost
{
    public static abstract class TunnelBugDetector
    {
        static Thread checkThread;
        private static synchronized void runBugCheck( BugCheckState state )
        {
            try
            {
                LogWorker.logDebug( "", "" + ( state == null ? "NULL" : (Object) Long.valueOf( state
                        .interfaceHash ) ) );
                PackageTrafficStats.trafficMap.clear();

                // Collect baseline apps
                for( int i = 0; i < 4; i++ )
                {
                    recordPackageUid();
                    sleepChecked( 1000 );
                }

                Boolean foundIssue = getSamsungStatus();
                if( foundIssue != null && foundIssue )
                {
                    if( isOriginalInterface( state.interfaceHash )
                            && reportBug( "REASON_TUN0_FAILURE", state ) )
                        return;
                }

                while( true )
                {
                    long now = SystemClock.elapsedRealtime();

                    if( !useInterface || wasPacketSent( state.lastPacketSent ) )
                        break;

                    if( !isOriginalInterface( state.interfaceHash ) )
                        break;

                    if( !ConnectionManager.onDisconnected() )
                    {
                        state.lastConnected = now;
                        sleepChecked( 3000 );
                        continue;
                    }

                    if( AppsDetector.screenInteractive )
                    {
                        state.lastScreenOn = now;
                        if( state.exceededMaxTest( now )
                                && reportBug( "REASON_TEST_MAX_TIME", state ) )
                            return;
                        recordPackageUid();
                        if( hasTrafficBug()
                                && reportBug( "REASON_APPS_USAGE", state ) )
                            return;
                        sleepChecked( 3000 );
                        continue;
                    }

                    state.lastScreenOff = now;
                    if( state.exceededScreenOffTest( now )
                            && reportBug( "REASON_TEST_MAX_TIME_SCREEN_OFF",
                                    state ) )
                        return;

                    sleepChecked( 3000 );
                }

                LogWorker
                        .logDebug(
                                "",
                                "TestVpnBug: CheckIfBugHappens finished OK  UseInterface="
                                        + useInterface
                                        + ", WasPacketSentFromDevice="
                                        + wasPacketSent( state.lastPacketSent )
                                        + ", isOriginalInterface="
                                        + isOriginalInterface( state.interfaceHash ) );
            }
            catch( Throwable ex )
            {
                LogWorker.logException2( "", "", ex, 0 );
            }
        }

        static boolean wasPacketSent( long lastPacket )
        {
            return lastPacket <= NetServiceHelper.lastPacketTime;
        }

        static synchronized boolean isOriginalInterface( long interfaceHash )
        {
            return interfaceHash == vpnInterface.hashCode();
        }

        static boolean sleepChecked( long wait )
        {
            try
            {
                Thread.sleep( wait );
                return false;
            }
            catch( InterruptedException e )
            {
                return true;
            }
        }

        static synchronized Boolean isTun0UpStatus()
        {
            Boolean up = null;
            try
            {
                NetworkInterface tun0 = NetworkInterface.getByName( "" );
                if( tun0 != null )
                    up = tun0.isUp();
            }
            catch( Throwable e )
            {
                LogWorker.logDebug( "", "CheckTun0StatusWithNull " + e );
            }
            return up;
        }

        static synchronized boolean isTun0Up()
        {
            return isTun0UpStatus() != null && isTun0UpStatus();
        }

        static synchronized Boolean getSamsungStatus()
        {
            try
            {
                ManufacturerFeaturesManager manager = ManufacturerFeaturesManager.instance;
                if( manager instanceof SamsungKnoxFeaturesManager )
                {
                    Boolean res = ( (SamsungKnoxFeaturesManager) manager )
                            .getTun0Status();
                    if( res == null )
                        return null;
                    return !res;
                }
            }
            catch( Throwable e )
            {
            }
            return null;
        }

        private static synchronized Thread createCheckThread(
                final BugCheckState state )
        {
            return new Thread()
            {
                final BugCheckState checkState = state;
                @Override
                public synchronized void run()
                {
                    try
                    {
                        runBugCheck( checkState );
                    }
                    catch( Throwable e )
                    {
                    }
                }
            };
        }

        private static int toSeconds( long millis )
        {
            return (int) ( millis / 1000L );
        }

        static synchronized void recordPackageUid()
        {
            try
            {
                String packageName = AppsDetector.currentApp.packageName;
                if( PackageTrafficStats.trafficMap.containsKey( packageName ) )
                    return;
                // Get UID and save the package traffic
                int uid = 0;
                try
                {
                    uid = Utils.getPackageManager().getApplicationInfo(
                            packageName,
                            0 ).uid;
                }
                catch( Throwable e )
                {
                }
                if( uid > 0 && isMonitorable( packageName ) )
                    PackageTrafficStats.trafficMap.put( packageName,
                            new PackageTrafficStats( packageName, uid ) );
            }
            catch( Throwable e )
            {
            }
        }

        static Boolean isMonitorable( String packageName )
        {
            try
            {
                if( packageName.equals( CyviFenApplication
                        .getMyPackageName() ) )
                    return Boolean.FALSE;
                try
                {
                    Utils.getPackageManager().getApplicationInfo( packageName, 0 );
                }
                catch( Exception e )
                {
                    return Boolean.FALSE;
                }
                try
                {
                    // Don't track apps that do not use VPN
                    if( shouldDisallowApp( (AppEntry) AppsDetector.currentTracker.apps.get( packageName ) ) )
                        return Boolean.FALSE;
                }
                catch( Throwable e )
                {
                    return Boolean.FALSE;
                }

                AbstractMap disallowedApps = disallowedApps2;
                if( disallowedApps != null
                        && disallowedApps.containsKey( packageName ) )
                    return Boolean.FALSE;
            }
            catch( Throwable e )
            {
            }
            return Boolean.TRUE;
        }

        static boolean hasTrafficBug()
        {
            try
            {
                if( CyviFenApplication.isNougatOrLater )
                    return false;

                for( PackageTrafficStats stats : (Collection<PackageTrafficStats>) PackageTrafficStats.trafficMap
                        .values() )
                {
                    stats.refreshTxBytes();
                    LogWorker.logDebug( "", "printing values: "
                            + stats.packageName + ", " + stats.startTime + ", "
                            + stats.initialTxBytes + ", " + stats.currentTxBytes );
                    if( stats.currentTxBytes > stats.initialTxBytes )
                    {
                        LogWorker.logDebug( "", "got bug by screen usage"
                                + "data changed:" + ( stats.currentTxBytes - stats.initialTxBytes ) );
                        return true;
                    }
                }
            }
            catch( Throwable ex )
            {
                LogWorker.logDebug( "", "LoopAllPackagesInMapAndCheckIfChanged " + ex );
            }
            return false;
        }

        private static synchronized boolean reportBug( String bugReason,
                BugCheckState state )
        {
            if( !canReport() )
                return false;

            try
            {
                long now = SystemClock.elapsedRealtime();
                LogWorker.logImportant(
                        "",
                        "" + state.interfaceHash + ";" + bugReason + ";"
                                + BugCheckState.elapsedSeconds( state.lastPacketSent, now ) + ";"
                                + BugCheckState.elapsedSeconds( state.lastConnected, now ) + ";"
                                + BugCheckState.elapsedSeconds( state.lastScreenOff, now ) + ";"
                                + BugCheckState.elapsedSeconds( state.lastScreenOn, now ) + ";"
                                + SettingsUpdater.getInstance().currentValue( AppSettings.isVerizon ) + ";" );
            }
            catch( Throwable e )
            {
            }

            try
            {
                setInterfaceReleased( true );
                NetServiceHelper.setRestartNeeded( 19 );
                markReport();
            }
            catch( Exception e )
            {
            }
            return true;
        }

        private static synchronized void startBugCheck()
        {
            try
            {
                int interfaceHash = vpnInterface.hashCode();
                BugCheckState state = new BugCheckState( SystemClock
                        .elapsedRealtime(), interfaceHash );

                stopBugCheck();

                ( checkThread = createCheckThread( state ) ).start();
            }
            catch( Throwable e )
            {
            }
        }

        static void stopBugCheck()
        {
            try
            {
                Thread thread = checkThread;
                if( thread != null )
                    thread.interrupt();
            }
            catch( Throwable e )
            {
            }
        }

        static class BugCheckState
        {
            long interfaceHash;
            long lastPacketSent;
            long lastConnected;
            long lastScreenOff;
            long lastScreenOn;

            BugCheckState( long now, int interfaceHash )
            {
                this.interfaceHash = interfaceHash;
                lastPacketSent = now;
                lastConnected = now;
                lastScreenOff = now;
                lastScreenOn = now;
            }

            static long elapsedSeconds( long since, long now )
            {
                return toSeconds( Math.max( 0L, now - since ) );
            }

            boolean exceededMaxTest( long now )
            {
                return now - lastPacketSent > maxTestSeconds
                        && now - lastConnected > maxTestSeconds
                        && now - lastScreenOff > maxTestSeconds;
            }

            boolean exceededScreenOffTest( long now )
            {
                return now - lastPacketSent > maxTestSeconds
                        && now - lastConnected > maxTestSeconds
                        && now - lastScreenOn > maxScreenOffSeconds;
            }
        }

        static boolean canReport()
        {
            boolean result = true;
            try
            {
                if( SystemClock.elapsedRealtime() - previousReport <= 180000L )
                    result = false;
            }
            catch( Throwable e )
            {
            }
            return result;
        }

        static void markReport()
        {
            previousReport = lastReport;
            lastReport = SystemClock.elapsedRealtime();
        }

        private static long lastReport;
        private static long previousReport;
        private static int maxTestSeconds;
        private static int maxScreenOffSeconds;
        public static void loadIntervals()
        {
            maxTestSeconds = Integer.parseInt( SettingsUpdater.getInstance()
                    .currentValue( AppSettings.testBugMaxTimeToRun ) );
            maxScreenOffSeconds = Integer.parseInt( SettingsUpdater.getInstance()
                    .currentValue( AppSettings.testBugMaxTimeToRunWithNoScreen ) );
        }

        static class PackageTrafficStats
        {
            static final HashMap trafficMap = new HashMap<>();
            String packageName;
            int uid;
            long startTime;
            long initialTxBytes;
            long currentTxBytes;

            PackageTrafficStats( String packageName, int uid )
            {
                this.packageName = packageName;
                this.uid = uid;
                startTime = SystemClock.elapsedRealtime();
                currentTxBytes = initialTxBytes = readTxBytes();
            }

            long readTxBytes()
            {
                try
                {
                    return TrafficStats.getUidTxBytes( uid );
                }
                catch( Throwable e )
                {
                    return 0L;
                }
            }

            void refreshTxBytes()
            {
                currentTxBytes = readTxBytes();
            }
        }
    }
    
    public static FileInputStream tunInputStream;

    // Interface to device
    public static volatile ParcelFileDescriptor vpnInterface = null;
    private boolean serviceRunning = false;

    // Packet buffer
    private ByteBuffer packetBuf = null;
    private final byte[] ipHeaderBuf = new byte[50];
    private final byte[] transportBuf = new byte[3000];
    boolean packetRead = false;
    private int localIpInt = -1;
    int checkEvery = -1;

    private void patchPacketChecksums( int packetSize, PacketInfo packet,
            int ipVersion )
    {
        boolean isIpv4 = ipVersion == 4;

        packetBuf
                .position( packetDirection == 0 ? ( isIpv4 ? 12
                        : 8 ) : ( isIpv4 ? 16 : 24 ) );

        if( isIpv4 )
        {
            // Put new addresses
            packetBuf.put( packetDirection == 0 ? tunnelManager.activeTunnel.ip4Bytes
                    .array() : packet.srcAddr4, 0, 4 );
            packetBuf.put( 10, (byte) 0 );
            packetBuf.put( 11, (byte) 0 );
            // Build checksum
            packetBuf.position( 0 );
            packetBuf.get( ipHeaderBuf, 0, 20 );
            long ipChecksum = Utils.ipChecksum( ipHeaderBuf );
            packetBuf.put( 10, (byte) ( ( ipChecksum >> 8 ) & 0xFF ) );
            packetBuf.put( 11, (byte) ( ipChecksum & 0xFF ) );
        }
        else
        {
            // Put new IPv6 addresses
            packetBuf.put( packetDirection == 0 ? tunnelManager.activeTunnel.ip6Bytes
                    .array() : packet.srcAddr6, 0, 16 );
        }

        // Calculate checksum
        int headerLength = isIpv4 ? packet.ipv4HeaderLength
                : packet.ipv6HeaderLength;
        int payloadLength = packetSize - headerLength;
        int checksumOffset;
        switch( packet.protocol )
        {
        // UDP
        case 17:
            checksumOffset = headerLength + 6;
            break;
        // TCP
        case 6:
            checksumOffset = headerLength + 16;
            break;
        default:
            return;
        }

        // Ignore existing checksum.
        packetBuf.put( checksumOffset, (byte) 0 );
        packetBuf.put( checksumOffset + 1, (byte) 0 );

        packetBuf.position( headerLength );
        packetBuf.get( transportBuf, 0, payloadLength );
        long checksum = Utils.tcpChecksum( packet.protocol,
                payloadLength,
                isIpv4 ? packet.srcAddr4 : packet.srcAddr6,
                isIpv4 ? packet.dstAddr4 : packet.dstAddr6,
                ( payloadLength % 2 ) == 1,
                transportBuf );
        packetBuf.put( checksumOffset, (byte) ( ( checksum >> 8 ) & 0xFF ) );
        packetBuf.put( checksumOffset + 1, (byte) ( checksum & 0xFF ) );
    }

    private static class PacketInfo
    {
        private boolean isSyn = false;
        private boolean ownUid = false;
        private boolean allowed = true;
        private String packageName = "";
        private boolean proxied = false;

        int ipVersion = 0;

        int ipv4HeaderLength = 0;
        int ipv6HeaderLength = 40;

        byte[] srcAddr4 = { 0, 0, 0, 0 };
        byte[] dstAddr4 = { 0, 0, 0, 0 };
        byte[] srcAddr6 = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        byte[] dstAddr6 = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

        byte protocol = 0;
        short srcPort = 0;
        short dstPort = 0;

        // Whether the source address differs from the tunnel's own address
        Boolean addressDiffers = null;
        long expiresAt = 0;
        String connectionKey = "";

        private int spare1 = 0;
        private int spare2 = 0;

    }

    private boolean treatPacket( int packetSize, boolean fromInterface )
    {
        PacketInfo packet = new PacketInfo();
        PacketInfo packetInfo = new PacketInfo();
        int version = parsePacketHeader( packetInfo );
        if( version >= 1 )
        {
            int ipVersion = version < 3 ? 4 : 6;
            PacketInfo cached = (PacketInfo) natTable.get( packetInfo.connectionKey );
            if( cached != null && !packetInfo.isSyn )
                packet = cached;
            else
            {
                try
                {
                    // Finding uid from host and port.
                    if( packetDirection == 0
                            && ( version == 2 || version == 4 ) )
                    {
                        int prot = packetInfo.protocol == 6 ? 1
                                : packetInfo.protocol == 17 ? 0 : -1;
                        packetInfo.packageName = "";
                        int uid;
                        if( Build.VERSION.SDK_INT >= 29 )
                        {
                            uid = getUidOfConnection(
                                    prot,
                                    ipVersion == 4 ?
                                            packetInfo.srcAddr4 : packetInfo.srcAddr6,
                                    packetInfo.srcPort,
                                    ipVersion == 4 ?
                                            packetInfo.dstAddr4 : packetInfo.dstAddr6,
                                    packetInfo.dstPort );
                        }
                        else
                        {
                            uid = getUidForAddress(
                                    prot,
                                    packetInfo.srcPort );
                        }

                        if( CyviFenApplication.appUid == uid )
                            packetInfo.ownUid = true;

                        String[] sResult = { "" };
                        packetInfo.packageName = resolvePackageForUid(
                                uid,
                                sResult );

                        AppEntry packageData = (AppEntry) AppsDetector.currentTracker.apps.get( packetInfo.packageName );

                        if( packageData.getListType() == 2
                                && TcpDomainDecide.proxyIsEnabled() )
                            packetInfo.proxied = true;

                        // Give decisions about next actions if needed.
                        AppsDetector.BlockDecision decision = new AppsDetector.BlockDecision();
                        decision.reset( packetInfo.packageName );
                        checkAppAllowed( packetInfo.ownUid, decision );
                        packetInfo.allowed = !decision.blocked;

                        if( packetInfo.allowed )
                            sendRawPacket(
                                    uid,
                                    packetInfo.srcPort,
                                    sResult[0].getBytes(),
                                    ipVersion );
                        else
                            dealInternalBlock(
                                    packetInfo.packageName,
                                    decision.cause );
                    }
                }
                catch( Exception ex )
                {
                    return packetInfo.allowed && !packetInfo.proxied;
                }

                packet = packetInfo;
            }

            try
            {
                if( packet.proxied )
                {
                    try
                    {
                        packetBuf.position( 0 );
                        packetBuf.limit( packetSize );
                        if( fromInterface )
                            pipeOutputStream.write( packetBuf.array(),
                                    0,
                                    packetSize );
                    }
                    catch( Exception ex )
                    {
                    }
                }
                else
                {
                    if( packet.addressDiffers == null )
                        packet.addressDiffers = compareLocalAddress(
                                ( ipVersion == 4 ?
                                packet.srcAddr4 : packet.srcAddr6 ),
                                ipVersion );

                    VpnTunnel.treatedPackets++;
                    Boolean addressDiffers = packet.addressDiffers;

                    if( addressDiffers != null && addressDiffers )
                    {
                        VpnTunnel.rewrittenPackets++;
                        patchPacketChecksums( packetSize, packet, ipVersion );
                    }
                }

                packet.expiresAt = SystemClock.elapsedRealtime() + 300000L;
                if( packet.ownUid )
                    VpnTunnel.ownUidBytes += (long) packetSize;
            }
            catch( Exception ex )
            {
                return packet.allowed && !packet.proxied;
            }
        }

        try
        {
            if( !packet.allowed )
            {
                try
                {
                    Long lastLogTime = (Long) blockLogTimes.get( packet.packageName );
                    long now = SystemClock.elapsedRealtime();
                    if( lastLogTime == null
                            || lastLogTime + 3600000L < now )
                    {
                        blockLogTimes.put( packet.packageName, now );
                        LogWorker.logNormal( "", "blocking packet from package "
                                + packet.packageName );
                    }
                }
                catch( Exception ex )
                {
                }
            }
            natTable.put( packet.connectionKey, packet );
        }
        catch( Exception ex )
        {
        }

        return packet.allowed && !packet.proxied;
    }

    private void checkAppAllowed( boolean ownUid, AppsDetector.BlockDecision decision )
    {
        try
        {
            if( !ownUid && decision.packageName.length() != 0 )
            {
                AppRegistry tracker = AppsDetector.currentTracker;
                AppEntry appEntry = (AppEntry) tracker.apps.get( decision.packageName );
                if( appEntry == null )
                {
                    decision.blocked = Boolean.FALSE;
                    return;
                }
                if( FilterMode.getMode() == 2 )
                {
                    decision.blocked = Boolean.TRUE;
                    return;
                }
                if( appEntry.contentBlockId != -1 && appEntry.isContentBlocked() )
                {
                    decision.blocked = Boolean.TRUE;
                    decision.cause = "content";
                    return;
                }
                AppRegistry.Restrictions restrictions = tracker.restrictions;
                decision.evaluate( appEntry,
                        restrictions.blockAll && !appEntry.isWhitelisted() && restrictions.isActive(),
                        restrictions.blockInternet && !appEntry.isWhitelisted() && restrictions.isActive(),
                        AppRegistry.defaultPolicy,
                        false );
            }
            else
            {
                decision.blocked = Boolean.FALSE;
            }
        }
        catch( Exception ex )
        {
        }
    }

    private int parsePacketHeader( PacketInfo p )
    {
        try
        {
            p.isSyn = false;

            int ipVersion = packetBuf.get( 0 ) / 16;
            p.ipVersion = ipVersion;

            if( ipVersion == 4 )
            {
                p.ipv4HeaderLength = ( packetBuf.get( 0 ) & 0xF ) * 4;

                if( p.ipv4HeaderLength < 20 )
                    return 0;

                if( packetDirection == 0 )
                {
                    packetBuf.position( 12 );
                    packetBuf.get( p.srcAddr4, 0, 4 );
                    packetBuf.position( 16 );
                    packetBuf.get( p.dstAddr4, 0, 4 );
                }
                else
                {
                    packetBuf.position( 16 );
                    packetBuf.get( p.srcAddr4, 0, 4 );
                    packetBuf.position( 12 );
                    packetBuf.get( p.dstAddr4, 0, 4 );
                }

                p.protocol = packetBuf.get( 9 );

                if( p.protocol != 6
                        && p.protocol != 17 )
                {
                    p.connectionKey = formatConnectionKey( p );
                    return 1;
                }

                int addrOff = packetDirection == 0 ? 0 : 2;
                int portOffset = addrOff + p.ipv4HeaderLength;

                p.srcPort = packetBuf.getShort( portOffset );
                p.dstPort = packetBuf.getShort( portOffset + 2 );

                p.isSyn = ( p.protocol == 6 )
                        && ( packetBuf.get( p.ipv4HeaderLength + 13 ) & 0x02 )
                                == 0x02;

                p.connectionKey = String.valueOf( ipv4PortKey( p.srcAddr4,
                        p.srcPort ) );

                return 2;
            }

            if( ipVersion == 6 )
            {
                if( !ipv6Supported )
                {
                    return 0;
                }

                if( packetDirection == 0 )
                {
                    packetBuf.position( 8 );
                    packetBuf.get( p.srcAddr6, 0, 16 );
                    packetBuf.position( 24 );
                    packetBuf.get( p.dstAddr6, 0, 16 );
                }
                else
                {
                    packetBuf.position( 24 );
                    packetBuf.get( p.srcAddr6, 0, 16 );
                    packetBuf.position( 8 );
                    packetBuf.get( p.dstAddr6, 0, 16 );
                }

                p.protocol = packetBuf.get( 6 );

                if( p.protocol != 6
                        && p.protocol != 17 )
                {
                    p.connectionKey = formatConnectionKey( p );
                    return 3;
                }

                int addrOff = packetDirection == 0 ? 0 : 2;
                int portOffset = addrOff + p.ipv6HeaderLength;

                p.srcPort = packetBuf.getShort( portOffset );
                p.dstPort = packetBuf.getShort( portOffset + 2 );

                p.isSyn = ( p.protocol == 6 )
                        && ( packetBuf.get( p.ipv6HeaderLength + 13 ) & 0x02 )
                                == 0x02;

                p.connectionKey = ipv6AddressString( p.srcAddr6, p.srcPort );

                return 4;
            }
        }
        catch( Exception e )
        {
            // Ignore corrupt packets
        }
        return 0;
    }

    private static byte[] toMappedIpv6( byte[] ipv4Bytes )
    {
        final byte[] ipv6Bytes = new byte[16];
        ipv6Bytes[10] = (byte) 0xff;
        ipv6Bytes[11] = (byte) 0xff;
        ipv6Bytes[12] = ipv4Bytes[0];
        ipv6Bytes[13] = ipv4Bytes[1];
        ipv6Bytes[14] = ipv4Bytes[2];
        ipv6Bytes[15] = ipv4Bytes[3];
        return ipv6Bytes;
    }

    private Boolean compareLocalAddress( byte[] packetIp, int ipVersion )
    {
        if( packetDirection == 1 )
            return null;

        byte[] clientAddress = ( ipVersion == 4 ?
                tunnelManager.activeTunnel.ip4Bytes : tunnelManager.activeTunnel.ip6Bytes ).array();
        for( int i = 0; i < clientAddress.length; i++ )
        {
            if( packetIp[i] != clientAddress[i] )
                return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    public String formatConnectionKey( PacketInfo p )
    {
        return bytesToString( p.ipVersion == 4 ? p.srcAddr4 : p.srcAddr6 )
                + ":"
                + bytesToString( p.ipVersion == 4 ? p.dstAddr4 : p.dstAddr6 );
    }

    private static FileOutputStream tunOutputStream;
    static FileOutputStream pipeOutputStream;
    private static String[] procNetPaths;
    private static File[] procNetFiles;
    private static long[] lastProcReadTimes;
    public static Intent vpnPrepareIntent;
    public static Intent popUpIntent;
    private static boolean canWaitBetweenBuildInterfaceTimes = true;
    private static NetServiceHelper tunnelManager;
    // 0 while treating packets read from the interface, 1 while treating packets written to it
    public static int packetDirection;
    private static Boolean supportsGrep;
    private static BackgroundReader[] procNetReaders;
    public static String ownerId = "0";
    public static String[] protocolNames = { "tcp", "tcp6", "udp", "udp6" };
    private static final String[] procNetContents;
    public static int notFoundValue = -1;
    public static boolean udpLookupFirst = true;
    public static boolean tcpLookupFirst = true;
    public static boolean procParserFailed = false;
    public static final List packetBag = new ArrayList<>();
    public static long packetBagTime = 0L;
    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    static
    {
        int length = protocolNames.length;
        procNetContents = new String[length];
        for( int i = 0; i < length; i++ )
        {
            procNetContents[i] = "";
        }
    }

    public static void closeVpnIfIdle()
    {
        if( !isMyVpnConnected() )
        {
            NsVpnService.setInterfaceReleased( true );
            NsVpnService.closeInterface();
        }
    }

    private static boolean isMyVpnConnected()
    {
        boolean result = false;
        try
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) CyviFenApplication.instance
                    .getSystemService( Context.CONNECTIVITY_SERVICE );

            Network[] networks = connectivityManager.getAllNetworks();
            // Get own UID
            int myUid = CyviFenApplication.instance
                    .getApplicationInfo().uid;

            // Iterate over all networks and check if VPN network is established with our UID
            for( Network network : networks )
            {
                NetworkCapabilities nci = connectivityManager.getNetworkCapabilities( network );
                // Check if network is VPN
                if( nci != null && nci.hasTransport( NetworkCapabilities.TRANSPORT_VPN ) )
                {
                    int vpnOwnerUid = 0;
                    if( Build.VERSION.SDK_INT >= 30 )
                    {
                        vpnOwnerUid = nci.getOwnerUid();
                        LogWorker.logNormal( "", "isMyVpnConnected vpnOwnerUid: " + vpnOwnerUid + " myUid: " + myUid );
                    }
                    if( vpnOwnerUid == myUid )
                    {
                        return true;
                    }
                }
            }
        }
        catch( Exception e )
        {
        }
        return result;
    }

    boolean ipv6Enabled;
    boolean ipv6Supported;

    public void ensureInterface( boolean dontCreate )
    {
        try
        {
            if( vpnInterface != null )
                return;
            buildInterface( dontCreate ? 1 : 0 );
        }
        catch( Exception ex )
        {
        }
    }

    // Set when VpnService.prepare() needs no user consent
    public static volatile boolean vpnPrepared;
    // Set when the user gave the VPN back to this app after another VPN had taken the interface (PopUpFromService)
    public static volatile boolean vpnStolen;
    public static boolean forceBypass;
    public static boolean alwaysOnVpn = false;

    public static synchronized boolean requestVpnPermission( VpnService service )
    {
        try
        {
            LogWorker.logNormal( "", "on PrepareVpnIntent" );
            if( ( vpnPrepareIntent = prepareVpn( service ) ) == null )
            {
                LogWorker.logNormal( "", "on PrepareVpnIntent got vs=null" );
                vpnPrepared = true;
                return false;
            }
            LogWorker.logNormal( "", "on PrepareVpnIntent got vs=Intent" );
            vpnPrepared = false;
            return true;
        }
        catch( Exception ex )
        {
            LogWorker.logNormal( "", "PrepareVpnIntent got execption:" + ex );
            return true;
        }
    }

    public static Intent prepareVpn( Context context )
    {
        Intent intent;
        try
        {
            intent = VpnService.prepare( context );
        }
        catch( Throwable ex )
        {
            LogWorker.logDebug( "", "prepareVPN got error: " + ex );
            intent = null;
        }
        return intent;
    }

    public static boolean isAnotherVpnAlwaysOn()
    {
        boolean result = false;
        try
        {
            if( alwaysOnVpn && Build.VERSION.SDK_INT >= 22 )
            {
                String alwaysOn = Settings.Secure.getString( CyviFenApplication.instance.getContentResolver(),
                        "always_on_vpn_app" );
                LogWorker.logNormal( "", "isAnotherVpnAlwaysOn - alwaysOn: " + alwaysOn );
                if( alwaysOn != null && !alwaysOn.isEmpty()
                        && !alwaysOn.equals( CyviFenApplication.Branding.getAppName() ) )
                    result = true;
            }
        }
        catch( Exception ex )
        {
        }
        return result;
    }

    public static boolean isIpv6Allowed()
    {
        int enableIp6 = -1;
        IpSupportTester.Result testResult = null;
        try
        {
            enableIp6 = Integer.parseInt( SettingsUpdater.getInstance().currentValue( AppSettings.enableIpv6 ) );
            if( enableIp6 == 2 )
                return true;
            if( enableIp6 < 1 )
                return false;
            testResult = IpSupportTester.test( true );
            return testResult != IpSupportTester.Result.IPV4;
        }
        finally
        {
            if( NsVpnClient.hasDebugValue() )
                LogWorker.logDebug( "", "ipV6isAllowed - enableIp6: " + enableIp6 + ",testResult: " + testResult );
        }
    }

    void sleepQuietly( Thread thread, long millis )
    {
        try
        {
            Thread.sleep( millis );
        }
        catch( InterruptedException ex )
        {
        }
    }

    public synchronized void insistOnVpnFd( boolean dontCreate )
    {
        if( !useInterface )
            return;

        if( isAnotherVpnAlwaysOn() )
        {
            setForceBypass( true );
            return;
        }

        if( forceBypass )
            setForceBypass( false );

        if( !requestVpnPermission( this ) )
            return;

        LogWorker.logNormal( "", "" );
        try
        {
            try
            {
                if( dontCreate )
                    LogWorker.logNormal( "", "vpn interface stolen" );
                PopUpFromService.restartCounters();
                while( true )
                {
                    if( PopScreenManager
                            .canShowScreen( PopScreenManager.ScreenId.popUpService )
                            && PopUpFromService.shouldRestart() )
                    {
                        if( !requestVpnPermission( this ) )
                        {
                            if( NsVpnClient.hasDebugValue() )
                                LogWorker.logImportant( "",
                                        "no need to pop service because FD id mine" );
                            break;
                        }

                        if( NsVpnClient.hasDebugValue() )
                            LogWorker.logImportant( "",
                                    "starting PopUpFromService" );
                        PopUpFromService.lastCheckTime = SystemClock
                                .elapsedRealtime();
                        PopUpFromService.intentWaitCount++;

                        Utils.startActivity( this, popUpIntent );
                    }

                    sleepQuietly( Thread.currentThread(), 1000L );
                    if( vpnPrepared )
                        break;
                }
            }
            catch( Throwable ex )
            {
                LogWorker.logImportant( "", "on InsistOnGettingVpnFd :" + ex );
            }
        }
        finally
        {
            if( dontCreate )
                LogWorker.logNormal( "", "returned vpn interface back" );
        }
    }

    public synchronized boolean buildInterface( int fake )
    {
        try
        {
            LogWorker.logDebug( "", "on BuildInterface, fake=" + fake
                    + ", TimesOfBuildInterface="
                    + NetServiceHelper.spareCounter );
            if( !needsRebuild() && vpnInterface != null )
            {
                LogWorker.logNormal( "", "not building interface because of flag" );
                return true;
            }
            setInterfaceReleased( true );

            closeInterface();
            resetNatSockets();
            if( CyviFenApplication.isOneOfSamsungPlusModules )
                SystemClock.sleep( 1500 );
            else if( canWaitBetweenBuildInterfaceTimes )
            {
                try
                {
                    long delay;
                    if( NetServiceHelper.spareCounter > 1 )
                        delay = Math.max(
                                2000L,
                                2000L - ( SystemClock.elapsedRealtime() - lastBuildTime2 ) );
                    else if( NetServiceHelper.spareCounter == 1 )
                        delay = 100L;
                    else
                        delay = 0L;

                    LogWorker.logNormal( "", "sleeping " + delay
                            + " ms between interface builds" );
                    SystemClock.sleep( delay );
                }
                catch( Throwable ex )
                {
                }
            }
            else
                canWaitBetweenBuildInterfaceTimes = true;

            if( !useInterface && !isVpnRecentlyStarted() )
            {
                LogWorker.logNormal( "", "not using interface because not needed" );
                LgFileStore.sendOkToPlugin( false );
                return true;
            }

            int mtu = 1400;
            int tunnelMtu;
            String vpnAddress;
            try
            {
                tunnelMtu = tunnelManager.activeTunnel.getMtu();
                vpnAddress = tunnelManager.activeTunnel.getVpnIp();
            }
            catch( Throwable ex )
            {
                LogWorker.logDebug( "",
                        "on NsVpnService BuildInterface got exception " + ex
                                + ", setting mtu and ip from historic values" );
                vpnAddress = VpnTunnel.loadIpv4Address();
                tunnelMtu = 1400;
            }

            if( fake == 3 )
                vpnAddress = "10.0.0.6";
            else
                mtu = tunnelMtu;
            LogWorker.logNormal( "", "building interface: "
                    + ( fake > 0 ? "fake (" + fake + ")" : "real" ) + ","
                    + vpnAddress + "," + mtu );

            ImplVpnService.TunnelBuilder builder = new ImplVpnService.TunnelBuilder()
                    .setMtu( mtu ).addAddress( vpnAddress, 32 )
                    .setSession( CyviFenApplication.Branding.getAppName() );
            localIpInt = ipStringToInt( vpnAddress );
            String debugIpv6 = "";
            try
            {
                ipv6Supported = SettingsUpdater
                        .isFlagSet( AppSettings.supportedIpv6 );
                ipv6Enabled = isIpv6Allowed();
                LogWorker.logDebug( "", "BuildInterface - enableIp6: "
                        + ipv6Enabled + ",supportIp6: " + ipv6Supported );
                if( ipv6Enabled )
                {
                    String vpnAddress6 = VpnTunnel.loadIpv6Address();
                    if( ipv6Supported )
                    {
                        try
                        {
                            vpnAddress6 = tunnelManager.activeTunnel.getVpnIp6();
                            debugIpv6 = vpnAddress6;
                        }
                        catch( Exception ex )
                        {
                            debugIpv6 = vpnAddress6 + " (exception: " + ex + ")";
                        }
                    }
                    else
                        debugIpv6 = vpnAddress6 + " (default address)";

                    LogWorker.logDebug( "", "BuildInterface - addAddress("
                            + debugIpv6 + ")" );
                    builder.addAddress( vpnAddress6, 128 );
                    setIpv6Addresses( vpnAddress6 );
                }
            }
            catch( Exception ex )
            {
                LogWorker.logDebug( "", "BuildInterface - addAddress("
                        + debugIpv6 + ") got error: " + ex );
            }

            try
            {
                addDnsServers(
                        builder,
                        AppSettings.listDnsServers );

                if( ipv6Enabled )
                {
                    addDnsServers(
                            builder,
                            AppSettings.listDnsServersRelatedIpv6 );
                }

                addRoutes( builder );

                if( !interactAcrossUsersDenied )
                {
                    boolean usingPrefStorage;
                    DisallowedAppsMap disallowedAppsMap = DisallowedAppsMap
                            .getInstance();
                    if( AppsDetector.currentTracker != null
                            && AppsDetector.currentTracker.apps != null )
                    {
                        disallowedAppsMap.clear();
                        for( AppEntry pd : (Collection<AppEntry>) AppsDetector.currentTracker.apps.values() )
                        {
                            if( shouldDisallowApp( pd ) )
                            {
                                builder.addDisallowedApplication(
                                        pd.packageName );
                                disallowedAppsMap.put(
                                        pd.packageName,
                                        Boolean.TRUE );
                            }
                        }

                        disallowedAppsMap.saveToPrefs();

                        usingPrefStorage = false;
                    }
                    else
                    {
                        disallowedAppsMap.ensureSelfEntry();
                        for( String packageName : (Set<String>) disallowedAppsMap.keySet() )
                            builder.addDisallowedApplication(
                                    packageName );
                        usingPrefStorage = true;
                    }

                    LogWorker.logImportant(
                            "",
                            "on NsVpnService, BuildInterface: counterOfDisallowedApps="
                                    + disallowedAppsMap.size()
                                    + ", fromPrefsStorage=" + usingPrefStorage );
                }
            }
            catch( Throwable ex )
            {
                LogWorker.logDebug( "",
                        "on NsVpnService BuildInterface got exception " + ex );
            }

            if( allowBypass || bypassTimerActive )
            {
                LogWorker.logDebug( "", "BuildInterface - allow bypass" );
                builder.allowBypass();
            }

            checkEvery = Integer.parseInt( AppSettings.getValue(
                    AppSettings.packetInvalidSourceBehavior ) );

            vpnInterface = builder.establish();
            NetServiceHelper.spareCounter++;
            if( vpnInterface == null )
            {
                LogWorker.logImportant( "", "tried to establish vpn interface but got null" );
                closeInterface();
                vpnPrepared = false;
                insistOnVpnFd( true );
                return false;
            }

            LogWorker.getInstance().reconnect();

            waitForTun0();

            BlockWhenVpnOff.onVpnUp();

            LgFileStore.sendOkToPlugin( false );

            if( fake == 1 )
            {
                LogWorker.logDebug( "", "BuildInterface: fake OK" );
                return true;
            }

            if( !vpnInterface.getFileDescriptor().valid() )
                throw new Exception( "not valid fd" );

            tunInputStream = new FileInputStream( vpnInterface.getFileDescriptor() );
            tunOutputStream = new FileOutputStream( vpnInterface.getFileDescriptor() );

            if( TcpDirectManagement.isProxyOrHomeRouter() )
            {
                Thread thread = createNdkThread();
                if( thread != null )
                    thread.start();
            }

            if( vpnInterface != null &&
                    tunInputStream != null &&
                    fake == 0 &&
                    !vpnAddress.equals( "10.0.0.6" ) )
                setInterfaceReleased( false );

            if( fake == 2 )
            {
                LogWorker.logDebug( "", "BuildInterface - fake with NDK thread" );
                return true;
            }

            try
            {
                if( !protect( tunnelManager.mainTunnel
                        .getSocket() ) )
                    LogWorker.logNormal( "",
                            "failed to protect main tunnel socket" );
            }
            catch( Exception ex )
            {
                LogWorker.logException2( "", "trying to protect main tunnel socket", ex, 0 );
            }

            try
            {
                if( !protect( tunnelManager.standbyTunnel
                        .getSocket() ) )
                    LogWorker.logNormal( "",
                            "failed to protect backup tunnel socket" );
            }
            catch( Exception ex )
            {
                LogWorker.logException2( "", "trying to protect backup tunnel socket", ex, 0 );
            }

            try
            {
                FirewallProbe.prepare();
                if( !protect( FirewallProbe.getSocket() ) )
                    LogWorker.logNormal( "", "failed to protect nat socket" );
            }
            catch( Exception ex )
            {
                LogWorker.logException2( "", "trying to protect nat socket", ex, 0 );
            }

            try
            {
                if( !LogWorker.getInstance().protectSocket( this ) )
                    LogWorker.logNormal( "",
                            "failed to protect logger socket" );
            }
            catch( Exception ex )
            {
                LogWorker.logException2( "", "trying to protect logger socket", ex, 0 );
            }

            LogWorker.logNormal( "", "new interface: my new ip " + vpnAddress );
            TunnelBugDetector.startBugCheck();

        }
        catch( Throwable ex )
        {
            setInterfaceReleased( true );
            LogWorker.logNormal( "", "got exception on build interface-"
                    + ex.getCause() + ","
                    + ex );
            if( ex.toString().contains(
                    "android.permission.INTERACT_ACROSS_USERS" ) )
            {
                interactAcrossUsersDenied = true;
            }
            else if( ex.toString().contains( "interface fwmark rule add tun0" )
                    && CyviFenApplication.isOneOfSamsungPlusModules )
            {
                NetServiceHelper.fwmarkRuleFailed = true;
            }

            closeInterface();
            return false;
        }
        finally
        {
            lastBuildTime2 = SystemClock.elapsedRealtime();
        }
        return true;
    }

    void addRoutes( ImplVpnService.TunnelBuilder builder )
    {
        try
        {
            String routeData = AppSettings.getValue(
                    AppSettings.routeAddressesIntoVpn );
            if( !TextUtils.isEmpty( routeData ) )
            {
                String[] routes = routeData.split( ";" );
                for( String route : routes )
                {
                    LogWorker.logDebug( "", "addRoutesToVpn - inset route into VPN: " + route );
                    try
                    {
                        String onlyIp = route.split( "/" )[0];
                        if( hasIpv6Separator( onlyIp ) && !ipv6Enabled )
                            continue;
                        builder.addRoute( onlyIp, Integer.parseInt( route.split( "/" )[1] ) );
                    }
                    catch( Exception e )
                    {
                        LogWorker.logDebug( "", "addRoutesToVpn - inset route into VPN got error (route: " + route + "): " + e );
                    }
                }
            }
        }
        catch( Exception ex )
        {
        }

        if( !ConnectionSettings.isRoutingEnabled() )
        {
            try
            {
                builder.addRoute( "0.0.0.0", 0 );
                LogWorker.logImportant( "",
                        "finally added the whole network to builder because no route exists" );
            }
            catch( Throwable ex )
            {
            }
            return;
        }

        boolean hasRoute = false;
        try
        {
            if( ConnectionSettings.routes == null )
                ConnectionSettings.routes = new ArrayList<>();
            if( ConnectionSettings.routes.isEmpty() )
            {
                ConnectionSettings.loadRoutes();
                if( ConnectionSettings.routes.isEmpty() )
                {
                    LogWorker.logDebug(
                            "",
                            "on NsVpnService, addRoutesToVpn cannot find vpn routes" );
                    return;
                }
            }
            int rules = 0;
            long time = SystemClock.elapsedRealtime();
            for( Object entry : ConnectionSettings.routes )
            {
                ConnectionSettings.Route route = (ConnectionSettings.Route) entry;
                try
                {
                    if( hasIpv6Separator( route.address ) && !ipv6Enabled )
                        continue;
                    builder.addRoute( route.address, route.prefix );
                    rules++;
                    hasRoute = true;
                }
                catch( Exception ex )
                {
                    LogWorker.logNormal( "", "tried to add route '"
                            + route.address + "'/" + route.prefix + " : "
                            + ex );
                }
            }

            LogWorker.logNormal( "", "rules added=" + rules + "/"
                    + ConnectionSettings.routes.size() + " duration ApplyRules="
                    + ( SystemClock.elapsedRealtime() - time ) );
        }
        catch( Throwable ex )
        {
            LogWorker
                    .logImportant( "", "addRoutesToVpn " + ex );
        }
        finally
        {
            try
            {
                // Force network traffic if routing is not assigned.
                if( hasRoute )
                {
                    if( SettingsUpdater
                            .isFlagSet( AppSettings.disableTetheringOnLowAndroidsByVpnRoutes ) )
                    {
                        builder.addRoute( "", 24 );
                        builder.addRoute( "", 24 );
                        builder.addRoute( "", 24 );
                        builder.addRoute( "", 24 );
                        builder.addRoute( "", 24 );
                        builder.addRoute( "", 24 );
                        builder.addRoute( "", 24 );
                    }
                }
                else
                {
                    builder.addRoute( "0.0.0.0", 0 );
                    LogWorker.logImportant( "",
                            "finally added the whole network to builder because no route exists" );
                }
            }
            catch( Throwable ex )
            {
            }
        }
    }

    void addDnsServers( ImplVpnService.TunnelBuilder builder,
            AppSettings.Entry dnsSettingsEntry )
    {
        String dnsSetsAsStrings = "";
        try
        {
            dnsSetsAsStrings = SettingsUpdater.getInstance()
                    .currentValue( dnsSettingsEntry );
            if( !dnsSetsAsStrings.isEmpty() )
            {
                String[] dnsAddresses = dnsSetsAsStrings
                        .split( ";" );
                for( String dnsAddress : dnsAddresses )
                    builder.addDnsServer( dnsAddress );
                LogWorker.logNormal( "", "added DNS servers "
                        + "'" + dnsSetsAsStrings + "'" );
            }
            else
            {
                LogWorker.logNormal( "", "not adding DNS servers because not needed" );
            }
        }
        catch( Exception ex )
        {
            LogWorker.logException2( "",
                    "trying to add dns servers to vpn '" + dnsSetsAsStrings
                            + "'",
                    ex, 0 );
        }
    }

    private void setIpv6Addresses( String address ) throws UnknownHostException
    {
        byte[] bytes = InetAddress.getByName( address ).getAddress();
        ByteBuffer bb = ByteBuffer.wrap( bytes );

        int[] intArray = new int[4];
        for( int i = 0; i < 4; ++i )
        {
            intArray[i] = bb.getInt();
        }
        tunnelIpv6Addresses = intArray;
    }

    private int[] tunnelIpv6Addresses = new int[0];

    private ByteBuffer outputBuffer;

    public static String getTun0Addresses()
    {
        StringBuilder ipValue = new StringBuilder();
        try
        {
            NetworkInterface networkInterface = NetworkInterface
                    .getByName( "" );
            if( networkInterface != null )
            {
                Enumeration<InetAddress> inetAddresses = networkInterface
                        .getInetAddresses();
                while( inetAddresses.hasMoreElements() )
                {
                    try
                    {
                        String text = inetAddresses.nextElement().toString();
                        int separatorIndex = text.indexOf( '%' );
                        if( separatorIndex < 0 )
                            separatorIndex = text.length();
                        ipValue.append( text.substring( 1, separatorIndex ) );
                        ipValue.append( ", " );
                    }
                    catch( Exception ex )
                    {
                        LogWorker.logImportant( "", "getTun0Addresses - parse inetAddress get error: " + ex );
                        ipValue.append( "parse inetAddress get error: " );
                        ipValue.append( ex );
                    }
                }
            }
            else
            {
                ipValue.append( "tun0 not found" );
            }
        }
        catch( Exception ex )
        {
            LogWorker.logImportant( "", "getTun0Addresses - got error: " + ex );
            ipValue = new StringBuilder( ex.toString() );
        }
        return ipValue.toString();
    }

    private void sendRawPacket( int sourceUid, short sourcePort,
            byte[] payload, int ipVersion )
    {
        if( payload.length < 1 )
            return;

        final ByteBuffer src = ipVersion == 4 ? tunnelManager.activeTunnel.ip4Bytes
                : tunnelManager.activeTunnel.ip6Bytes;
        outputBuffer = buildPacket( false,
                outputBuffer,
                sourcePort,
                sourceUid,
                src.array(),
                payload,
                -1 );
        ( (Buffer) outputBuffer ).flip();
        tunnelManager.activeTunnel.writePacket( outputBuffer );

        ( (Buffer) outputBuffer ).flip();
        tunnelManager.activeTunnel.writePacket( outputBuffer );
    }

    public void resetNatSockets()
    {
        try
        {
            FirewallProbe.prepare();
            FirewallProbe.reset();
        }
        catch( Exception ex )
        {
        }
    }

    private static synchronized int lookupUidFallback( int protocol,
            short port )
    {
        int uid = notFoundValue;
        try
        {
            boolean ipv6First = protocol == 1 ? tcpLookupFirst
                    : udpLookupFirst;
            uid = lookupUidInFiles( port, protocol, ipv6First );
            if( uid == notFoundValue )
                uid = lookupUidInFiles( port,
                        protocol,
                        !ipv6First );
        }
        catch( Throwable e )
        {
        }
        return uid;
    }

    public static synchronized int getUidForAddress( int protocol,
            short port )
    {
        int uid;
        if( procParserFailed )
            uid = lookupUidFallback( protocol, port );
        else
            try
            {
                uid = ProcNetParser.getUidForAddress( protocol,
                        port );
            }
            catch( Throwable ex )
            {
                LogWorker.logNormal( "", "at TreatPacket ProcNetParser.getUidForAddress " + ex );
                uid = lookupUidFallback( protocol,
                        port );
                procParserFailed = true;
            }
        return uid;
    }

    private static String buildLogEntry( String packageName, String packageLabel )
    {
        return packageName + '\u0002' + packageLabel + '\u0002'
                + String.valueOf( allowLogForPackage( packageName ) ?
                        formatAppLabel( packageName ) : "" )
                + "";
    }

    public static CharSequence formatAppLabel( String packageName )
    {
        return Utils.getAppLabel( packageName, Utils.ErrorFallback.EMPTY );
    }

    static OnScreenActivity.CacheEntry lastAppInfo = null;
    static String lastPackageName = "";
    static String lastAppLabel = "";

    public static String resolvePackageForUid( int dat_uid, String[] appList )
    {
        String firstPackageName = null;
        String logBuffer = "";
        try
        {
            if( dat_uid > 0 )
            {
                String[] appUids = Utils.getPackageManager().getPackagesForUid(
                        dat_uid );

                if( appUids != null && appUids.length > 0 )
                {
                    lastPackageName = "";
                    lastAppLabel = "";
                    lastAppInfo = null;
                    long mostRecent = 0L;

                    for( String packageName : appUids )
                    {
                        OnScreenActivity.CacheEntry appInfo = OnScreenActivity.getCached( packageName );
                        lastAppInfo = appInfo;
                        if( appInfo != null && appInfo.time > mostRecent )
                        {
                            lastPackageName = packageName;
                            lastAppLabel = appInfo.key;
                            mostRecent = appInfo.time;
                        }
                    }

                    if( lastPackageName.length() > 0 )
                        logBuffer = "" + buildLogEntry(
                                lastPackageName, lastAppLabel );
                    else
                        logBuffer = "";

                    for( String candidatePackage : appUids )
                    {
                        if( firstPackageName == null )
                            firstPackageName = candidatePackage;

                        if( !candidatePackage.equals( lastPackageName ) )
                        {
                            OnScreenActivity.CacheEntry appInfo = OnScreenActivity.getCached( candidatePackage );
                            lastAppInfo = appInfo;
                            logBuffer = logBuffer + buildLogEntry(
                                    candidatePackage,
                                    appInfo == null ? ""
                                            : appInfo.key );
                        }
                    }
                }
            }
            else
                logBuffer = "";

            if( logBuffer.length() > maxLogLength )
                logBuffer = logBuffer.substring( 0, maxLogLength );

            if( logBuffer.endsWith( "" ) )
                logBuffer = logBuffer.substring( 0, logBuffer.length() - 1 );
        }
        catch( Exception ex )
        {
        }
        finally
        {
            appList[0] = logBuffer;
        }
        return firstPackageName;
    }

    private static boolean allowLogForPackage( String packageName )
    {
        Integer count = 0;
        try
        {
            Integer value = (Integer) uidDecisionCounts.get( packageName );
            if( value != null )
                count = value;
            count = count + 1;
            uidDecisionCounts.put( packageName, count );
            if( uidDecisionCounts.size() > 1000 )
                uidDecisionCounts.clear();
        }
        catch( Exception ex )
        {
        }
        return count <= 10;
    }

    public static final HashMap uidDecisionCounts = new HashMap<>();
    public static int maxLogLength = 1400;

    public static synchronized int getUidOfConnection( int prot, byte[] readFrom,
            short fromPort,
            byte[] writeTo,
            short toPort )
    {
        int uid;
        try
        {
            // Ports are unsigned; widen through char
            InetSocketAddress local = new InetSocketAddress(
                    InetAddress.getByAddress( readFrom ), (char) fromPort );
            InetSocketAddress remote = new InetSocketAddress(
                    InetAddress.getByAddress( writeTo ), (char) toPort );
            int protnum = prot == 0 ? OsConstants.IPPROTO_UDP : OsConstants.IPPROTO_TCP;
            uid = ConnectionManager.getInstance()
                    .getConnectionOwnerUid(
                            protnum,
                            local,
                            remote );
        }
        catch( Throwable ex )
        {
            LogWorker.logDebug(
                    "",
                    "on NsVpnService getUserIdOfApplication: got error " + ex );
            uid = 0;
        }

        return uid;
    }

    public static byte[] packetBuffer = new byte[100000];
    public static InputStream procInputStream = null;
    public static int bytesRead = 0;

    public static boolean shouldDisallowApp( AppEntry pd )
    {
        return pd.getListType() >= 4
                && !pd.packageName
                        .equals( AppRegistry.ownPackage );
    }

    public static String packetToHex( ByteBuffer packetBuffer, int ipVersion,
            int headerSize )
    {
        int bufferBackup = packetBuffer.position();
        int headerLength = Math.min(
                headerSize,
                ipVersion == 4 ? (int) packetBuffer.getChar( 3 )
                        : packetBuffer.getChar( 4 ) + 40 );
        String hexData = bytesToHexString(
                packetBuffer.array(),
                headerLength );
        ( (Buffer) packetBuffer ).position( bufferBackup );
        return hexData;
    }

    public static String bytesToHexString( byte[] bytes, int maxLength )
    {
        int length;
        if( maxLength <= 0 )
            length = bytes.length;
        else
            length = Math.min( maxLength, bytes.length );
        char[] hexChars = new char[length * 2];
        for( int i = 0; i < length; i++ )
        {
            byte value = bytes[i];
            int pos = i * 2;
            hexChars[pos] = HEX_CHARS[( value & 0xff ) >>> 4];
            hexChars[pos + 1] = HEX_CHARS[value & 0xf];
        }
        return new String( hexChars );
    }

    public static boolean shouldSkipTunnel()
    {
        return !useInterface || TunnelBugDetector.isTun0Up();
    }

    private static final Map natTable = new HashMap<>();
    private static final Map blockLogTimes = new HashMap<>();

    public static boolean hasIpv6Separator( String addressStr )
    {
        return addressStr.contains( ":" );
    }

    public static int bytesToInt( byte[] bytes )
    {
        return bytes[0] * 16777216
                + bytes[1] * 65536
                + bytes[2] * 256
                + bytes[3];
    }

    private boolean networkNeedBeClosed()
    {
        boolean result = false;
        try
        {
            int revokeLimit = Integer.parseInt(
                    AppSettings.getValue(
                            AppSettings.timesRevokeVpnToPowerOffNetwork ) );
            if( revokeLimit != lastNetworkCheckValue )
                networkFailCount = 1;

            lastNetworkCheckValue = revokeLimit;
            if( revokeLimit <= 0 )
                return false;
            else
                result = networkFailCount >= revokeLimit;
        }
        catch( NumberFormatException ex )
        {
            LogWorker.logDebug( "", "networkNeedBeClosed got error: " + ex );
            result = false;
        }
        return result;
    }

    private static int networkFailCount;
    private static int lastNetworkCheckValue = Integer
            .parseInt( AppSettings.getValue(
                    AppSettings.timesRevokeVpnToPowerOffNetwork ) );

    @Override
    public boolean handleMessage( Message message )
    {
        int duration = 0;
        int what = -1;
        try
        {
            what = message.what;
            String text;
            if( what == R.string.background_data_restriction )
            {
                text = String.format( CyviFenApplication.instance.getResources().getString( R.string.background_data_restriction ),
                        CyviFenApplication.Branding.getAppName() );
                duration = 1;
            }
            else if( what != R.string.accessibility_protected_suspicious_activity )
            {
                if( what == 5001 )
                {
                    text = (String) message.obj;
                    duration = message.arg1;
                }
                else
                {
                    text = CyviFenApplication.instance.getResources().getString( what );
                }
            }
            else
            {
                long now = System.currentTimeMillis();
                int entryId = message.arg1;
                Long lastToast = (Long) lastSuspiciousToastTimes.get( entryId );
                if( lastToast != null && now <= lastToast + 10000L )
                    return true;

                lastSuspiciousToastTimes.put( entryId, now );
                text = String.format( CyviFenApplication.instance.getResources()
                        .getString( R.string.accessibility_protected_suspicious_activity ),
                        CyviFenApplication.Branding.getAppName(),
                        "" + message.arg1 );
                duration = 1;
            }
            Toast.makeText( this, text, duration ).show();
        }
        catch( Exception ex )
        {
            LogWorker.logDebug( "", "handleMessage(" + what + ") got error: " + ex );
        }
        return true;
    }

    public static HashMap lastSuspiciousToastTimes = new HashMap<>();

    public static NsVpnService instance = null;
    public static volatile ParcelFileDescriptor[] vpnPipes = null;

    @Override
    public void onCreate()
    {
        try
        {
            super.onCreate();
            instance = this;

            requestVpnPermission( this );
            if( Build.VERSION.SDK_INT < 29 )
                initProcNetFiles();
            TunnelBugDetector.loadIntervals();
        }
        catch( Throwable ex )
        {
            LogWorker.logDebug( "", "on NsVpnService onCreate got exception " + ex );
        }

        updateAllowBypassEntries();
    }

    private void releaseTunnelService()
    {
        try
        {
            NetServiceHelper manager = tunnelManager;
            if( manager != null )
                manager.release();
            tunnelManager = null;
        }
        catch( Exception ex )
        {
        }
    }

    // Converts an int to little-endian byte order.
    private static int toLittleEndian( int i )
    {
        return ByteBuffer.allocate( 4 ).putInt( i )
                .order( ByteOrder.LITTLE_ENDIAN )
                .getInt( 0 );
    }

    private static int ipStringToInt( String ipAddress )
    {
        int result = 0;
        String[] ipOctets = ipAddress.split( "\\." );
        for( int i = 3; i >= 0; i-- )
            result = (int) ( Long.parseLong(
                    ipOctets[3 - i] ) << ( i * 8 ) | result );
        return result;
    }

    private String bytesToString( byte[] addrBytes )
    {
        String ip = "";
        for( int i = 0; i < addrBytes.length; i += 4 )
            ip = ip + ( addrBytes[i] << 24
                    | addrBytes[i + 1] << 16
                    | addrBytes[i + 2] << ( addrBytes[i + 3] + 8 ) );
        return ip;
    }

    public static String ipv6AddressString( byte[] addr, short port )
    {
        String ip = "";
        for( int i = 0; i < 16; i += 4 )
            ip = ip + String.valueOf( bytesToInt( new byte[] { addr[i],
                    addr[i + 1],
                    addr[i + 2],
                    addr[i + 3] } ) );

        return ip;
    }

    public static long ipv4PortKey( byte[] addr, short port )
    {
        return bytesToInt( addr ) * 65536L + port;
    }

    static void restartVpn()
    {
        LogWorker.logDebug( "", "restartVpn called" );
        setInterfaceReleased( true );
        canWaitBetweenBuildInterfaceTimes = false;
        NetServiceHelper.setRestartNeeded( 16 );
    }

    public static void loadOwnerId()
    {
        ownerId = SettingsUpdater.getInstance().currentValue( AppSettings.ownerId );
    }

    private static void writeHeader( ByteBuffer vpnPacket, int port,
            int uid, byte[] sourceIp, byte[] payload, int flag )
    {
        vpnPacket.putInt( 0 );
        vpnPacket.put( "".getBytes() )
                .putInt( toLittleEndian( 2 ) )
                .put( sourceIp.length == 4 ?
                        toMappedIpv6( sourceIp ) : sourceIp )
                .putShort( (short) port )
                .putInt( toLittleEndian( Integer.parseInt( ownerId ) ) )
                .put( (byte) 1 )
                .put( (byte) flag )
                .put( payload )
                // Length prefix, excluding its own four bytes
                .putInt( 0, Integer.reverseBytes( vpnPacket.position() - 4 ) );
    }

    public static ByteBuffer buildPacket( boolean putHeader,
            ByteBuffer vpnPacket, int port, int uid,
            byte[] sourceIp,
            byte[] payload, int flag )
    {
        ( (Buffer) vpnPacket ).clear();

        if( putHeader )
            writeHeader( vpnPacket, port, uid,
                    sourceIp, payload, flag );
        else
        {
            vpnPacket.put( "".getBytes() )
                    .putInt( toLittleEndian( 1 ) )
                    .put( sourceIp.length == 4 ?
                            toMappedIpv6( sourceIp ) : sourceIp )
                    .putShort( (short) port );

            vpnPacket.put( payload );
        }

        return vpnPacket;
    }

    public static boolean useInterface = true;

    public static boolean needsRebuild()
    {
        return isInterfaceReleased() && !isVpnRecentlyStarted();
    }

    public static boolean isVpnRecentlyStarted()
    {
        if( SystemClock
                .elapsedRealtime() - CyviFenApplication.startTime < restartIntervalMs
                && !refreshScheduled )
        {
            refreshScheduled = true;
            ( new Timer( "refresh_vpn_state" ) ).schedule(
                    new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            refreshVpnState( true );
                            refreshScheduled = false;
                        }
                    },
                    restartIntervalMs + 20 );
        }

        return SystemClock
                .elapsedRealtime() - CyviFenApplication.startTime < restartIntervalMs;
    }

    public static int restartIntervalMs = 10000;
    static boolean refreshScheduled = false;

    private void initProcNetFiles()
    {
        setupSupportGrep();
        loadProcTimings();
        final int numProtocols = protocolNames.length;
        procNetPaths = new String[numProtocols];
        procNetFiles = new File[numProtocols];
        procNetReaders = new BackgroundReader[numProtocols];
        lastProcReadTimes = new long[numProtocols];
        for( int i = 0; i < numProtocols; i++ )
        {
            procNetPaths[i] = "/proc/net/" + protocolNames[i];
            procNetFiles[i] = new File( procNetPaths[i] );
            lastProcReadTimes[i] = -procCacheMs;
            procNetReaders[i] = new BackgroundReader( i );
        }
    }

    public static void setupSupportGrep()
    {
        if( supportsGrep == null )
        {
            try
            {
                supportsGrep = Utils.runShellCommand( "", true ).trim().toLowerCase().startsWith( "grep:" );
            }
            catch( Exception ex )
            {
                supportsGrep = Boolean.FALSE;
            }
            finally
            {
                LogWorker.logImportant( "", "setSupportGrep - set to: " + supportsGrep );
            }
        }
    }

    public static synchronized void refreshVpnState( boolean forceClose )
    {
        try
        {
            boolean previousUseInterface = useInterface;
            useInterface = ( !CyviFenApplication.isBuySubsNeeded()
                    || AppsDetector.BlockDecision.isBlockingEnabled() )
                    && CyviFenApplication.ProtectionState
                            .isInstallationFinished()
                    && CyviFenApplication.ProtectionController
                            .isFilterEnabled()
                    && FeatureFlags.enabled;
            try
            {
                if( TcpDirectManagement.refreshHomeRouterMode() )
                    FirewallNativeService.setEnabled( useInterface, true );
            }
            catch( Exception ex )
            {
                LogWorker.logDebug( "", "setRestartFromBeginingNeeded got error: " + ex );
            }

            setInterfaceReleased( true );

            if( previousUseInterface == useInterface
                    && !forceClose )
            {
                if( NsVpnClient.hasDebugValue() )
                {
                    LogWorker
                            .logNormal(
                                    "",
                                    "need to use interface: "
                                            + ( useInterface ? "yes"
                                                    : "no, but value hasnt changed. aborting..." ) );
                }
                return;
            }
            LogWorker.logNormal( "", "need to use interface: " + ( useInterface ? "yes" : "" ) );
            if( !useInterface )
            {
                closeInterface();

                try
                {
                    AppsDetector.pendingStatus.setStatus( 0 );
                }
                catch( Exception ex )
                {
                }
            }
            else
                try
                {
                    AppsDetector.pendingStatus.setStatus( 8 );
                }
                catch( Exception ex )
                {
                }
        }
        catch( Throwable ex )
        {
        }
    }

    public static void waitForTun0()
    {
        for( int checkTime = 0; checkTime < 50; checkTime++ )
        {
            try
            {
                if( !TunnelBugDetector.isTun0Up() )
                {
                    Thread.sleep( 10L );
                }
                else
                {
                    LogWorker.logImportant( "", "breaking CheckTun0Status loop. establish vpn: status=true loops=" + checkTime );
                    break;
                }
            }
            catch( Throwable ex )
            {
                LogWorker.logDebug( "", "breaking CheckTun0Status loop" + ex );
                break;
            }
        }
    }

    @Override
    public void onRevoke()
    {
        super.onRevoke();

        try
        {
            CyviFenApplication.instance.launchHomeScreen();
            vpnPrepared = false;
            setInterfaceReleased( true );
            NetServiceHelper.setRestartNeeded( 17 );
            closeInterface();
            NetServiceHelper.interruptNetThread();
            if( SystemClock.elapsedRealtime() > 120000L )
            {
                networkFailCount++;
                if( networkNeedBeClosed() )
                {
                    ServiceHelper.startService(
                            new Intent(
                                    CyviFenApplication.instance,
                                    BlockerPopupService.class )
                                            .putExtra(
                                                    "BlockType",
                                                    12 ) );

                    ManufacturerFeaturesManager.instance
                            .onStateChanged( false );
                    NetworkModeServices.restoreNetworkState();
                }
            }
            LogWorker.logNormal( "", "on revoke: vpn interface stolen" );
        }
        catch( Throwable ex )
        {
        }
    }

    public static boolean sendSettingPending = false;

    public static void clearNatTable()
    {
        try
        {
            natTable.clear();
        }
        catch( Exception ex )
        {
        }
    }

    public void cleanNatTable()
    {
        try
        {
            long now = SystemClock.elapsedRealtime();
            List toDelete = new ArrayList<>();
            for( Iterator i = natTable.entrySet()
                    .iterator(); i
                            .hasNext(); )
            {
                Map.Entry pair = (Map.Entry) i.next();
                PacketInfo p = (PacketInfo) pair
                        .getValue();
                if( p.expiresAt < now )
                    toDelete.add( (String) pair
                            .getKey() );
            }
            for( Iterator i = toDelete.iterator(); i.hasNext(); )
                natTable.remove( i.next() );

            if( NsVpnClient.hasDebugValue() )
                LogWorker.logNormal( "", "cleaned " + toDelete.size()
                        + " nat sockets. remained - " + natTable.size() );
        }
        catch( Exception ex )
        {
        }
    }

    static boolean allowBypass = false;
    private static HashMap allowBypassMap = null;
    private static boolean bypassTimerActive = false;

    public static void setForceBypass( boolean val )
    {
        AdminActivity.PermanentBlock.setPermanentBlock(
                val,
                false,
                false,
                false,
                null );

        forceBypass = val;
    }

    public static void updateAllowBypassEntries()
    {
        String entriesRaw = null;
        try
        {
            entriesRaw = AppSettings.getValue( AppSettings.allowBypass );
            LogWorker.logImportant( "", "updateAllowBypass - entryData: " + entriesRaw );
            allowBypass = entriesRaw.equals( "1" );
            allowBypassMap = null;
            if( allowBypass )
                return;

            if( TextUtils.isEmpty( entriesRaw ) || entriesRaw.startsWith( "0" ) )
                return;

            List<String> allow = Arrays.asList( entriesRaw.split( ";" ) );
            allowBypassUntil = new Date( System.currentTimeMillis() );
            allowBypassMap = new HashMap<>();
            for( String s : allow )
            {
                String[] spl = s.split( "," );
                if( !allowBypassMap.containsKey( spl[0] ) )
                    allowBypassMap.put( spl[0], new HashMap<>( 1 ) );
                HashMap has = (HashMap) allowBypassMap.get( spl[0] );
                has.put(
                        spl[1],
                        Integer.parseInt( spl[2] ) );
            }
        }
        catch( Exception e )
        {
            LogWorker.logImportant( "", "updateAllowBypass (entryData: " + entriesRaw + ") get error: " + e );
        }
    }

    private static Date allowBypassUntil = null;
    private static boolean bypassTimerScheduled = false;
    private static int bypassWaitMs = -1;
    private static String lastScreenPackage = "";
    public static synchronized void onScreenChanged( String aPackage,
            String aClass )
    {
        if( vpnInterface == null || allowBypassMap == null )
            return;

        lastScreenPackage = aPackage;
        try
        {
            if( !allowBypassMap.containsKey( aPackage ) )
                return;

            HashMap hashMap = (HashMap) allowBypassMap
                    .get( aPackage );
            if( !hashMap.containsKey( aClass ) )
                return;

            Integer dataObj = (Integer) hashMap
                    .get( aClass );
            if( dataObj == null )
                return;

            scheduleBypassTimer( aPackage, dataObj * 1000 );
        }
        catch( Exception ex )
        {
            LogWorker.logDebug( "", "screenChanged(map: " + allowBypassMap + ",aPackage: " + aPackage + ",aClass: " + aClass + ") got error: " + ex );
        }
    }

    private static void scheduleBypassTimer( String aPackage,
            int wait )
    {
        LogWorker.logDebug( "", "getAllowBypassTimer called - aPackage: " + aPackage + ",wait: " + wait );
        bypassTimerActive = true;
        if( wait > 0 )
        {
            allowBypassUntil = new Date( System.currentTimeMillis() + wait );
            bypassWaitMs = wait;
            if( !bypassTimerScheduled )
                restartVpn();
        }

        if( !bypassTimerScheduled )
        {
            Timer timer = new Timer( "timer_allow_bypass" );
            bypassTimerScheduled = true;
            timer.schedule(
                    new TimerTask()
                    {
                        final String packageName = aPackage;
                        final int waitMs = bypassWaitMs;

                        @Override
                        public void run()
                        {
                            bypassTimerScheduled = false;
                            long realNow = System.currentTimeMillis();
                            Date now = new Date( realNow );
                            if( lastScreenPackage.equals( packageName ) )
                            {
                                Date newTime = new Date(
                                        realNow + waitMs );
                                if( newTime.after( allowBypassUntil ) )
                                {
                                    allowBypassUntil = newTime;
                                    scheduleBypassTimer( packageName, -1 );
                                }
                                else if( allowBypassUntil.after( now ) )
                                    scheduleBypassTimer( packageName, -1 );
                            }
                            else if( allowBypassUntil.after( now ) )
                            {
                                LogWorker.logDebug( "", "getAllowBypassTimer - run - need to extend timer(pkg: " + packageName + ")" );
                                scheduleBypassTimer( lastScreenPackage, -1 );
                            }
                            else
                            {
                                bypassTimerActive = false;
                                restartVpn();
                            }
                        }
                    },
                    allowBypassUntil );
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        try
        {
            ServiceHelper.startForegroundIfNeeded( instance, intent, 1024 );
            LogWorker.logNormal( "", "NsVpnsService on start command" );
            tunnelManager = NetServiceHelper.getInstance( this );
            popUpIntent = new Intent( getApplicationContext(), PopUpFromService.class )
                    .addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            alwaysOnVpn = SettingsUpdater
                    .isFlagSet( AppSettings.disableUserWithAlwaysOnVpn );
        }
        catch( Throwable ex )
        {
            LogWorker.logDebug( "", "on NsVpnService onStartCommand got exception " + ex );
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        try
        {
            setRunning( false );
            releaseTunnelService();
            LogWorker.logNormal( "", "NsVpnService on destroy" );
        }
        catch( Exception ex )
        {
        }
    }

    public void addToPacketBag()
    {
        try
        {
            if( packetBagTime + 10L < NetServiceHelper.nowSeconds )
                packetBag.clear();
            if( packetBag.size() < 20 )
            {
                packetBag.add( (ByteBuffer) ( (Buffer) ByteBuffer.wrap( packetBuf.array()
                        .clone() ) ).position( 0 )
                                .limit( packetBuf.limit() ) );
                packetBagTime = NetServiceHelper.nowSeconds;
            }
        }
        catch( Exception ex )
        {
        }
        finally
        {
            packetRead = false;
        }
    }

    @Override
    public synchronized void run()
    {
        try
        {
            LogWorker.logNormal( "", "NsVpnService on run" );
            outputBuffer = ByteBuffer.allocate( 1500 );
            tunnelManager.run2();

            releaseTunnelService();
        }
        catch( Throwable ex )
        {
        }
    }

    public static boolean interactAcrossUsersDenied = false;

    public static class DisallowedAppsMap extends HashMap
    {
        String prefsKey = "AppsDisallowedFromVpnString";
        private final String separator = ";";

        public static DisallowedAppsMap getInstance()
        {
            if( disallowedApps2 == null )
                disallowedApps2 = new DisallowedAppsMap();
            return disallowedApps2;
        }

        void loadFromPrefs()
        {
            clear();
            String[] keys = SharedDataStore.getString( prefsKey, "" ).split( separator, 1000 );
            for( String key : keys )
            {
                if( !key.isEmpty() )
                    put( key, Boolean.TRUE );
            }
        }

        void ensureSelfEntry()
        {
            if( size() == 0 )
                loadFromPrefs();

            if( !containsKey( CyviFenApplication.getMyPackageName() ) )
                put( CyviFenApplication.getMyPackageName(), Boolean.TRUE );
        }

        void saveToPrefs()
        {
            SharedDataStore.getInstance().putString(
                    prefsKey,
                    serializeKeys() );
        }

        String serializeKeys()
        {
            StringBuilder values = new StringBuilder();
            for( String key : (Set<String>) disallowedApps2.keySet() )
            {
                values.append( key );
                values.append( separator );
            }
            return values.toString();
        }
    }

    public static DisallowedAppsMap disallowedApps2 = null;

    public static long lastBuildTime2 = 0L;

    public static void loadProcTimings()
    {
        procCacheMs = Long.parseLong(
                SettingsUpdater.getInstance().currentValue( AppSettings.procNetDelayBetweenFailure ) );
        procReadTimeoutMs = Long.parseLong(
                SettingsUpdater.getInstance().currentValue( AppSettings.procNetMaxTimeToRead ) );
    }

    private static long procCacheMs;
    private static long procReadTimeoutMs;

    public synchronized void handleBlockUrl( String fullUrl )
    {
        try
        {
            Uri uri = Uri.parse( fullUrl );
            String packageName = Utils.urlDecode( uri.getQueryParameter(
                    "package" ) );

            AppEntry pd = (AppEntry) AppsDetector.currentTracker.apps.get( packageName );
            if( pd == null || shouldSkipNotification( pd ) )
                return;

            String cause = Utils.urlDecode( uri.getQueryParameter( "cause" ) );
            showBlockNotification( fullUrl, pd, packageName, cause,
                    !cause.equals( "" ) ? getBlockCauseText( this, cause ) : "" );
        }
        catch( Exception ex )
        {
        }
    }

    public void showBlockNotification( String url, AppEntry appEntry, String packageName,
            String cause, String causeText )
    {
        try
        {
            if( url.length() > 0 && url.contains( "block-page.example" ) )
            {
                int queryIndex = url.indexOf( '?' );
                if( queryIndex != -1 )
                    url = ServerConfig.Hosts.baseUrl + "/mobile.php?" + url.substring( queryIndex );
            }
            PendingIntent pendingIntent;
            Intent popupIntent;
            if( SettingsUpdater.isFlagSet( AppSettings.disableBlockerPopup ) )
            {
                pendingIntent = null;
                popupIntent = null;
            }
            else
            {
                popupIntent = new Intent( this, BlockerPopup.class ).putExtra( "BlockedPackage", packageName )
                        .putExtra( "AppsData", "" ).putExtra( "Cause", cause ).putExtra( "Time", "" )
                        .putExtra( "Url", url + "&save_request=1&block_app=1" )
                        .setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                pendingIntent = PendingIntent.getActivity( this, 0, popupIntent,
                        0x10000000 | CyviFenApplication.pendingIntentFlags );
            }
            UserNotification.getInstance().recordNotification( this, appEntry, packageName, causeText, cause,
                    pendingIntent, popupIntent );
        }
        catch( Exception ex )
        {
        }
    }

    public static synchronized void closeInterface()
    {
        try
        {
            try
            {
                // erase interrupt flag
                Thread.interrupted();
            }
            catch( Exception ex )
            {
            }

            if( !needsRebuild() )
            {
                LogWorker.logNormal( "", "not closing interface because of flag" );
                return;
            }
            LogWorker.logNormal( "", "closing interface - "
                    + ( vpnInterface == null && tunInputStream == null
                            && tunOutputStream == null ? "already closed"
                                    : "done" ) );
            try
            {
                if( vpnInterface != null )
                {
                    BlockWhenVpnOff.onVpnDown();
                    vpnInterface.close();
                    vpnInterface = null;

                    if( vpnPipes != null )
                    {
                        vpnPipes[0].close();
                        vpnPipes[0] = null;

                        vpnPipes[1].close();
                        vpnPipes[1] = null;

                        vpnPipes = null;

                        FirewallNativeService.setEnabled( false, false );
                    }
                }
            }
            catch( Throwable ex )
            {
            }
            Utils.closeQuietly( tunInputStream );
            tunInputStream = null;

            Utils.closeQuietly( tunOutputStream );
            tunOutputStream = null;

            Utils.closeQuietly( pipeOutputStream );
            pipeOutputStream = null;

        }
        catch( Throwable ex )
        {
        }
        finally
        {
            ImplVpnService service = NetServiceHelper.vpnService;
            if( service != null )
                service.onInterfaceClosed();
        }
    }

    public static String getBlockCauseText( Context context, String cause )
    {
        if( cause.equals( "list" ) )
            return context.getString( R.string.block_cause_list_blocked );
        if( cause.contains( "content" ) )
            return context.getString( R.string.block_cause_web );
        if( cause.contains( "default" ) )
            return context.getString( R.string.block_cause_list_default );
        if( cause.contains( "user_list" ) )
            return context.getString( R.string.block_cause_list_black );
        if( cause.contains( "group_list" ) )
            return context.getString( R.string.block_cause_list_group );
        if( cause.contains( "time_table" ) )
            return context.getString( R.string.block_cause_timetable2 );
        return "";
    }

    public synchronized void dealInternalBlock( String packageName, String blockCause )
    {
        try
        {
            if( packageName.length() == 0 )
                return;

            AppEntry pd = (AppEntry) AppsDetector.currentTracker.apps.get( packageName );
            if( pd == null || shouldSkipNotification( pd ) )
                return;

            String url = UrlBuilder.buildUrl(
                    "block_app",
                    "block",
                    "uid",
                    "",
                    "cause",
                    blockCause,
                    "list",
                    "",
                    "level",
                    "",
                    "package",
                    packageName );

            showBlockNotification( url,
                    pd,
                    packageName,
                    blockCause,
                    getBlockCauseText( this, blockCause ) );
        }
        catch( Exception ex )
        {
            LogWorker.logDebug( "", "DealInternalSocketBlockData " + ex );
        }
    }

    private static int lookupUidInFiles( short sourcePort,
            int protocol, boolean ipv6 )
    {
        // tcp, tcp6, udp, udp6
        int index = protocol == 1 ? 0 : 2;
        if( ipv6 )
            index++;
        try
        {
            final String portText = String.format( "", Short.valueOf( sourcePort ) );
            int result = lookupInProcNet( protocol, portText, ipv6, index );

            if( result > notFoundValue )
                return result;

            if( SystemClock.elapsedRealtime()
                    - lastProcReadTimes[index] > procCacheMs )
            {
                if( readProcFile( index, supportsGrep ) )
                    return lookupInProcNet( protocol, portText, ipv6, index );
                lastProcReadTimes[index] = SystemClock.elapsedRealtime();
            }

            procNetReaders[index].start();
            return grepProcNet( protocol, portText, ipv6, index );
        }
        catch( Throwable ex )
        {
            LogWorker.logDebug( "", "on NsVpnService, getFileAndSearchInIt: " + ex );
            return notFoundValue;
        }
    }

    private static int lookupInProcNet( int protocol,
            String portText,
            boolean ipv6,
            int arrayIndex )
    {
        String[] contents = procNetContents;
        if( Utils.isNullOrEmpty( contents[arrayIndex] ) )
            return notFoundValue;

        try
        {
            return parseProcNetLine( contents[arrayIndex],
                    ":" + portText + " ",
                    protocol,
                    ipv6 );
        }
        catch( Exception e )
        {
            return notFoundValue;
        }
    }

    private static int parseProcNetLine( String procNet,
            String pattern, int protocol,
            boolean ipv6 )
    {
        int startOffset = 0;
        int entryOffset;
        int uidOffset;
        if( ipv6 )
        {
            entryOffset = 38;
            uidOffset = 86;
        }
        else
        {
            entryOffset = 14;
            uidOffset = 62;
        }

        int count = 0;
        while( count++ < 5 )
        {
            int found = procNet.indexOf(
                    pattern,
                    startOffset );

            if( found == -1 )
                break;

            if( procNet.charAt( found + entryOffset ) == ':' )
            {
                found += uidOffset;
                try
                {
                    int n = Integer.parseInt( procNet.substring(
                            found,
                            found + 5 ).trim() );
                    if( protocol == 1 )
                        tcpLookupFirst = false;
                    else
                        udpLookupFirst = false;
                    return n;
                }
                catch( Exception e )
                {
                }
            }
            startOffset = found + 1;
        }
        if( protocol == 1 )
            tcpLookupFirst = !ipv6;
        else
            udpLookupFirst = !ipv6;

        return notFoundValue;
    }

    private static int grepProcNet( int protocol,
            String portText,
            boolean ipv6,
            int arrayIndex )
    {
        try
        {
            final String pattern = ":" + portText + " ";
            final String grepOutput = Utils.runShellCommand(
                    "grep \"" + pattern + "\" "
                            + procNetPaths[arrayIndex],
                    false );

            return parseProcNetLine( grepOutput,
                    pattern,
                    protocol,
                    ipv6 );
        }
        catch( Exception e )
        {
            return notFoundValue;
        }
    }

    static boolean readProcFile( int arrayIndex, boolean shouldTimeout )
    {
        try
        {
            InputStream inputPipe = new BufferedInputStream(
                    new FileInputStream( procNetFiles[arrayIndex] ) );
            procNetContents[arrayIndex] = "";
            long startTime = SystemClock.elapsedRealtime();
            while( ( bytesRead = inputPipe.read( packetBuffer ) ) != -1 )
            {
                procNetContents[arrayIndex] += new String(
                        packetBuffer,
                        0,
                        bytesRead );

                if( shouldTimeout
                        && SystemClock.elapsedRealtime() - startTime
                                > procReadTimeoutMs )
                    return false;
            }
            if( !shouldTimeout && SystemClock.elapsedRealtime() - startTime < procReadTimeoutMs )
                lastProcReadTimes[arrayIndex] = 0L;
            return true;
        }
        catch( Throwable e )
        {
            return false;
        }
    }

    static class BackgroundReader extends Thread
    {
        private boolean waiting = false;
        private final int index;

        BackgroundReader( int index )
        {
            super( "BackgroundReading" );
            this.index = index;
        }

        private void readLoop( int fileIndex )
        {
            while( true )
            {
                try
                {
                    Thread.interrupted();
                    NsVpnService.readProcFile( fileIndex, false );
                }
                catch( Throwable e )
                {
                }
                try
                {
                    waiting = true;
                    // Sleeps until start() interrupts it to request another read
                    Thread.sleep( 2147483647L );
                }
                catch( Throwable e )
                {
                }
                waiting = false;
            }
        }

        @Override
        public void run()
        {
            try
            {
                readLoop( index );
            }
            catch( Throwable e )
            {
                LogWorker.logDebug( "", "on BackgroundReading run got exception " + e );
            }
        }

        @Override
        public void start()
        {
            try
            {
                if( !isAlive() )
                {
                    super.start();
                    return;
                }
                if( waiting )
                    interrupt();
            }
            catch( Throwable e )
            {
                LogWorker.logDebug( "", "on BackgroundReading start got exception " + e );
            }
        }
    }

    public Boolean readFromTunnelLoop()
    {
        if( packetBuf == null )
            packetBuf = ByteBuffer.allocate( 3000 );
        packetDirection = 0;
        int tunnelVersion = -1;
        boolean tunnelWritable = true;
        for( int i = 0; i < 20; i++ )
        {
            try
            {
                ( (Buffer) packetBuf ).clear();
                packetRead = false;

                int length;
                if( tunnelWritable && packetBag.size() > 0
                        && packetBagTime + 10L > NetServiceHelper.nowSeconds )
                {
                    if( i == 0 )
                        LogWorker.logNormal( "", "taking packets ("
                                + packetBag.size()
                                + ")from bag to resend them" );
                    packetBuf = (ByteBuffer) packetBag.get( 0 );
                    length = packetBuf.limit();
                    packetBag.remove( 0 );
                }
                else
                {
                    try
                    {
                        length = tunInputStream.read( packetBuf.array() );
                        tunnelVersion = packetBuf.get( 0 ) / 16;

                        if( length > 0 )
                        {
                            if( checkEvery > 0 )
                            {
                                try
                                {
                                    boolean addressMatches;
                                    int currentLocalIp = -1;
                                    int[] packetIps = null;

                                    if( tunnelVersion == 4 )
                                    {
                                        currentLocalIp = packetBuf.getInt( 12 );
                                        addressMatches = currentLocalIp == localIpInt;
                                    }
                                    else if( tunnelVersion == 6 )
                                    {
                                        packetIps = new int[4];
                                        packetBuf.position( 8 );
                                        addressMatches = true;
                                        for( int i1 = 0; i1 < 4; i1++ )
                                        {
                                            packetIps[i1] = packetBuf.getInt();

                                            if( tunnelIpv6Addresses[i1] != packetIps[i1] )
                                            {
                                                addressMatches = false;
                                            }
                                        }
                                    }
                                    else
                                        addressMatches = true;

                                    if( !addressMatches )
                                    {
                                        if( checkEvery % 2 == 1 || tunnelVersion == 6 )
                                        {
                                            String packetIpDebug;
                                            String localIpDebug;
                                            if( tunnelVersion == 4 )
                                            {
                                                packetIpDebug = "packetIpToInt: " + currentLocalIp;
                                                localIpDebug = "" + localIpInt;
                                            }
                                            else
                                            {
                                                packetIpDebug = "" + Arrays.toString( packetIps );
                                                localIpDebug = "" + Arrays.toString( tunnelIpv6Addresses );
                                            }
                                            LogWorker.logNormal( "",
                                                    "ReadFromInterface - " + packetIpDebug + ", " + localIpDebug + ", tunnel addresses: {" + getTun0Addresses() +
                                                            "}, packet: " + packetToHex( packetBuf, tunnelVersion, 100 ) );
                                        }
                                        // Drop packets whose source is not the tunnel address
                                        if( checkEvery > 1 )
                                            continue;
                                    }
                                }
                                catch( Exception ex )
                                {
                                    Log.e( "", "ReadFromInterface got error: " + ex );
                                }
                            }

                            ( (Buffer) packetBuf ).position( 0 )
                                    .limit( length );
                            packetRead = true;
                        }
                    }
                    catch( Exception ex )
                    {
                        setInterfaceReleased( true );
                        LogWorker.logException2( "", "exception on interface read:", ex, 0 );
                        closeInterface();
                        return null;
                    }
                }
                if( length == 0 )
                    return i > 0;

                if( tunnelWritable )
                {
                    if( tunnelVersion < 0 )
                        tunnelVersion = packetBuf.get( 0 ) / 16;

                    if( treatPacket( length, true ) && ( tunnelVersion != 6
                            || ipv6Supported ) )
                    {
                        ( (Buffer) packetBuf ).position( 0 )
                                .limit( length );
                        if( sendSettingPending )
                        {
                            sendSettingPending = false;
                            tunnelManager
                                    .activeTunnel
                                    .sendPing( NetServiceHelper
                                            .networkFailCheck() ? "1" : "0" );
                        }

                        if( !tunnelManager.activeTunnel
                                .writePacket( packetBuf ) )
                        {
                            ( (Buffer) packetBuf ).position( 0 )
                                    .limit( length );
                            SystemClock.sleep( 900L );
                            try
                            {
                                LogWorker
                                        .logNormal(
                                                "",
                                                "exception on tunnel("
                                                        + tunnelManager.activeTunnel
                                                        + ") write: "
                                                        + tunnelManager.activeTunnel.lastWriteError );
                            }
                            catch( Exception ex )
                            {
                            }
                            tunnelWritable = false;
                        }
                    }
                }

                if( !tunnelWritable && packetRead )
                    addToPacketBag();
            }
            catch( Exception ex )
            {
                break;
            }
        }
        return Boolean.FALSE;
    }

    public boolean writeToInterface( ByteBuffer ackPacket, int length )
    {
        packetBuf = ackPacket;
        packetDirection = 1;
        if( treatPacket( length,
                false ) )
        {
            packetBuf.position( 0 );
            packetBuf.limit( length );
            try
            {
                tunOutputStream.write( packetBuf.array(),
                        0,
                        length );
            }
            catch( Exception ex )
            {
                setInterfaceReleased( true );
                LogWorker.logException2( "", "exception on interface write", ex, 0 );
                closeInterface();
                return false;
            }
        }
        else
        {
            ( (Buffer) packetBuf ).clear();
        }
        return true;
    }

    @Override
    public void setRunning( boolean running )
    {
        serviceRunning = running;
    }

    @Override
    public Service getService()
    {
        return this;
    }

    @Override
    public boolean isRunning()
    {
        return serviceRunning;
    }

    public Thread createNdkThread()
    {
        if( TcpDirectManagement.isProxyOrHomeRouter()
                && vpnPipes == null )
        {
            try
            {
                vpnPipes = ParcelFileDescriptor.createPipe();
                pipeOutputStream = new FileOutputStream(
                        vpnPipes[1].getFileDescriptor() );

                return new Thread()
                {
                    @Override
                    public synchronized void run()
                    {
                        try
                        {
                            FirewallNativeService.setEnabled(
                                    true,
                                    TcpDirectManagement
                                            .refreshHomeRouterMode() );

                            FirewallNativeService
                                    .start(
                                            instance,
                                            vpnInterface
                                                    .getFd(),
                                            vpnPipes[0]
                                                    .getFd(),
                                            TcpDirectManagement
                                                    .refreshHomeRouterMode() );

                        }
                        catch( Exception ex )
                        {
                        }
                    }
                };
            }
            catch( Exception ex )
            {
                return null;
            }
        }
        return null;
    }

    public static synchronized void setInterfaceReleased( boolean val )
    {
        if( !SettingsUpdater.isFlagSet( AppSettings.lockVpnInterface ) )
            val = true;
        if( isInterfaceReleased() != val )
            LogWorker.logNormal( "", "vpn interface " + ( val ? "released" : "locked" ) );

        interfaceReleased = val;
    }

    public static boolean isInterfaceReleased()
    {
        return interfaceReleased;
    }

    private static boolean interfaceReleased = true;

    public static long lastFirewallBlockTime = 0L;

    public boolean shouldSkipNotification( AppEntry pd )
    {
        try
        {
            if( pd.lastTime + 900L > NetServiceHelper.nowSeconds
                    || pd.contentBlockId != -1 && pd.isContentBlocked()
                    || lastFirewallBlockTime + 10000L > SystemClock.elapsedRealtime() )
                return true;
        }
        catch( Exception ex )
        {
        }
        lastFirewallBlockTime = SystemClock.elapsedRealtime();
        return false;
    }

}
