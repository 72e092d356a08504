package com.cyvifen.android.netsvpn;

import android.net.TrafficStats;
import android.os.SystemClock;

import app.log2.LogWorker;
import app.settings.AppSettings;
import app.settings.SettingsUpdater;

import com.cyvifen.android.utils.Utils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VpnTunnel
{
    private boolean started;
    private DatagramChannel channel;
    private boolean connected;



    private String vpnIp="10.0.0.6";
    private String vpnIp6="fddb:b61b:9f46:8ac0:a00:6::1";

    ByteBuffer ip4Bytes=ByteBuffer.allocate(4);
    ByteBuffer ip6Bytes=ByteBuffer.allocate(16);

    private int mtu;


    Exception lastReadError=null;
    Exception lastWriteError=null;

    long lastReadTime;
    long unansweredPackets=0;

    private int sequence=1;

    String serverHost;
    int serverPort;

    private final long startTime;
    private long blockedUntil;

    private final InetSocketAddress serverAddress;

    private int stat;
    private boolean waitingForResponse;
    private long lastExceptionStop;


    private long lastTestTime;
    private long lastPingTime;
    private int testReplies;
    private int testsSent;
    private boolean testInProgress;
    private boolean waitingForTestResponse;

    private volatile static long packetsToTunnel =0;
    private volatile static long packetsFromTunnel=0;
    private static long startElapsedTime;
    private volatile static long bytesFromTunnel =0;
    public volatile static long bytesToTunnel =0;
    static volatile long bytesOfProtocol =0;
    static volatile long bytesOfFiltrationApp =0;
    private volatile static long usageStartTime;
    public static int doNat =0;
    public static int beforeDoNat =0;

    VpnTunnel(String serverHost, int serverPort){
        this.mtu=1400;
        setStarted(SettingsUpdater.isFlagSet(AppSettings.hasErrorOfOperationNotPermitted));
        this.serverHost=serverHost;
        this.serverPort=serverPort;
        this.serverAddress=new InetSocketAddress(serverHost,serverPort);
        resetStat();
        blockedUntil =0;
        lastExceptionStop=0;

        lastTestTime=0;
        lastPingTime=0;

        testReplies=0;
        testsSent=0;
        testInProgress=false;
        waitingForTestResponse=false;

        waitingForResponse =false;
        lastReadTime= NetServiceHelper.nowSeconds-480;
        setVpnAddresses(loadIpv4Address(),loadIpv6Address());
        connect2();
        startTime= SystemClock.elapsedRealtime();
    }

    private boolean sendMessage(String s) {
        int length = s.length();
        if(writePacket(ByteBuffer.wrap(s.getBytes()))){
            bytesOfProtocol += length;
            return true;
        }
        return false;
    }

    private boolean connect2() {
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
        connected =false;
        try {
            Thread.interrupted();
            this.channel = DatagramChannel.open();
            channel.connect(this.serverAddress);
            if (NsVpnService.vpnInterface != null) {
                LogWorker.logNormal("VpnTunnel", "during socket connect trying to protect tunnel to " + serverHost + ":" + serverPort);
                for (int i=0;i<3;i++) {
                    try {
                        if (!NetServiceHelper.vpnService.protect(channel.socket())) {
                            LogWorker.logImportant("VpnTunnel", "failed (num " + i + ") to protect tunnel to " + serverHost + ":" + serverPort);
                        } else {
                            LogWorker.logNormal("VpnTunnel", "success (num " + i + ") to protect tunnel to " + serverHost + ":" + serverPort);
                            break;
                        }
                    } catch (Exception ex) {
                        LogWorker.logImportant("VpnTunnel", "failed (num " + i + ") to protect tunnel to " + serverHost + ":" + serverPort+ " and got exception "+ex);
                    }
                }
            }
            this.channel.configureBlocking(false);
            connected = this.channel.socket().isConnected();
            LogWorker.logNormal("VpnTunnel", "Connect to VPN " + serverHost + ":" + serverPort);
        }catch(Exception ex){
            IpVersionChecker.getInstance().startCheck(5);
        }
        return  connected;
    }
    private int nextSequence()
    {
        return sequence++;
    }

    private static String authToken;
    public static String buildConnectMessage()
    {
        String ipv4 = SettingsUpdater.getSettings().getString(AppSettings.ipv4);
        String ipv6 = SettingsUpdater.getSettings().getString(AppSettings.ipv6);
        String dev_id = SettingsUpdater.getSettings().getString(AppSettings.deviceId);
        String fid = SettingsUpdater.getSettings().getString(AppSettings.filtrationId);
        String shaTime = SettingsUpdater.getSettings().getString(AppSettings.shaTime);
        String expirationTime = SettingsUpdater.getSettings().getString(AppSettings.expirationTime);
        String generationTime = SettingsUpdater.getSettings().getString(AppSettings.connectionString);
        authToken = SettingsUpdater.getSettings().getString(AppSettings.secretKeyFid);
        String os = "android";
        String now=String.valueOf(System.currentTimeMillis()/1000);
        String myAddress=NetServiceHelper.currentServerAddress;
        if(myAddress.equals("") || myAddress.equals(NetServiceHelper.mainAddress4) || myAddress.equals(NetServiceHelper.mainAddress6))
            myAddress=NetServiceHelper.mainAddress4;
        else
            myAddress=NetServiceHelper.backupAddress4;
        String checksum=Utils.md5String(generationTime+" android "+now+" 41.59 "+authToken+" "+myAddress);
        String res = "\u0001scon 1 "+DeviceInfo.getHardwareId()+" "+ipv4+" "+ipv6+" "+dev_id+" "+fid+" "+shaTime+" "+expirationTime+" "+generationTime+" "+os+" "+now+" 41.59 "+checksum;
        return res;
    }
    public static String buildChecksumPrefix() {
        return Utils.md5String(NetServiceHelper.instance.checksumSeed+authToken).substring(0,4);
    }

    public static JSONObject getCounters(){
        JSONObject response=null;
        try{
            response=new JSONObject();
            response.put("PacketsToTunnel", packetsToTunnel);
            response.put("PacketsFromTunnel", packetsFromTunnel);
            response.put("bytesStartElapsedTime",startElapsedTime);
            response.put("BytesToTunnel", bytesToTunnel);
            response.put("BytesFromTunnel", bytesFromTunnel);
            response.put("BytesOfProtocol", bytesOfProtocol);
            response.put("BytesOfFiltrationApp", bytesOfFiltrationApp);
            response.put("isDoNat", doNat);
            response.put("beforeDoNat", beforeDoNat);
        }catch (Exception e){
            LogWorker.debug("VpnTunnel" , "getTunnelCounters got error: "+e);
        }
        return response;
    }


    private boolean getStarted() {
        return started;
    }

    private void setStarted(boolean bool) {
        started=bool;
    }

    static String loadIpv6Address() {
        String res;
        res=Preferences.getString("MyIp6InVpnSubnet", "");
        if(res.isEmpty())
            res="fddb:b61b:9f46:8ac0:a00:6::1";
        return res;
    }
    static String loadIpv4Address() {
        String res;
        res=Preferences.getString("MyIpInVpnSubnet", "");
        if(res.isEmpty())
            res="10.0.0.6";
        return res;
    }

    public static void logDataUsage(String from){
        try{
            long bytesTouched=bytesOfProtocol + bytesOfFiltrationApp;
            long bytesNotTouched=bytesFromTunnel + bytesToTunnel - bytesTouched;
            Date start=new Date(usageStartTime);
            long now=System.currentTimeMillis();
            Date end=new Date(now);
            LogWorker.logImportant("VpnTunnel", from+"- data usage ("+(int)((now-usageStartTime)/1000)+" seconds): "+
                    "B mine:others-"+bytesTouched+":"+bytesNotTouched+
                    " (B from:to tunnel-"+bytesFromTunnel+":"+bytesToTunnel+
                    ", B of protocol:filtapp-"+bytesOfProtocol+":"+bytesOfFiltrationApp+
                    ", P from:to tunnel-"+packetsFromTunnel+":"+packetsToTunnel+" )"+
                    ", from "+start+" to "+end+
                    " beforeDoNat: "+beforeDoNat+", isDoNat: "+doNat);
            resetCounters();
        }catch (Exception e){}
    }

    static void resetCounters(){
        beforeDoNat=0;
        doNat=0;
        bytesFromTunnel =0;
        bytesToTunnel =0;
        bytesOfProtocol =0;
        bytesOfFiltrationApp =0;
        usageStartTime =System.currentTimeMillis();
        startElapsedTime= SystemClock.elapsedRealtime();
    }

    static void saveIpv6Address(String ip6) {
        Preferences.getInstance().putString("MyIp6InVpnSubnet", ip6);
    }
    static void saveIpv4Address(String ip) {
        Preferences.getInstance().putString("MyIpInVpnSubnet", ip);
    }
    void setVpnAddresses(String ip4, String ip6)
    {
        this.vpnIp=ip4;
        this.vpnIp6=ip6;
        ip4Bytes.clear();
        ip6Bytes.clear();
        String[] ipParts=vpnIp.split("[.]");
        for(String s:ipParts)
            ip4Bytes.put((byte)Integer.parseInt(s));
        try{
            for(byte b: InetAddress.getByName(this.vpnIp6).getAddress())
                ip6Bytes.put(b);
        } catch (Exception e) {}
        saveIpv4Address(ip4);
        saveIpv6Address(ip6);
    }

    void setMtu(int mtu)
    {
        this.mtu = mtu;
    }

    boolean isDisconnected() {
        return ! connected;
    }

    public JSONObject getStatusJson() throws JSONException {
        JSONObject res=new JSONObject();
        res.put("Start Time",startTime);
        res.put("Server IP",serverHost);
        res.put("Server Port",serverPort);
        res.put("IP4 Subnet address",getVpnIp());
        res.put("IP6 Subnet address",getVpnIp6());
        res.put("isConnected",this.channel.isConnected());
        res.put("ConnectionStateOk", connected);
        res.put("PacketsSentWithoutAnswer",this.unansweredPackets);
        JSONObject times=new JSONObject();
        times.put("lastReadPacket",lastReadTime*1000);
        times.put("LastExceptionStop",lastExceptionStop);
        times.put("LastPingTime",lastPingTime);
        times.put("WaitingForResponse", waitingForResponse);
        times.put("LastTestTime",lastTestTime);
        times.put("WaitingForTestResponse", waitingForTestResponse);
        res.put("times",times);
        return res;
    }
    public boolean isConnectionAlive(int msSinceCheck) {
        if (!connected)
            return false;
        long now= SystemClock.elapsedRealtime();
        if(lastReadTime*1000> lastExceptionStop && now-lastReadTime*1000<msSinceCheck)
            return true;
        if(lastPingTime>lastExceptionStop && now-lastPingTime<msSinceCheck && !waitingForResponse)
            return true;
        if(lastTestTime> lastExceptionStop && now-lastTestTime<msSinceCheck && !waitingForTestResponse)
            return true;
        return false;
    }

    int readPacket(ByteBuffer dest) {
        try {
            int length =this.channel.read(dest);
            if(length != 0){
                if(length < 0){
                    connected =false;
                    LogWorker.logNormal("VpnTunnel", "reading packet from tunnel - got length < 0");
                    return -1;
                }
                if(packetsFromTunnel++ %100==0 && NsVpnClient.hasDebugValue())
                    logDataUsage("on 100 read packets");
                bytesFromTunnel += length;

                waitingForResponse =false;
                if(waitingForTestResponse)
                {
                    waitingForTestResponse=false;
                    testReplies++;
                }
                lastReadTime= NetServiceHelper.nowSeconds;
                unansweredPackets=0;
            }
            return length;
        }catch(Exception ex) {
            IpVersionChecker.getInstance().startCheck(6);
            if (ex instanceof NoRouteToHostException || ex instanceof PortUnreachableException) {
                handleStop(true);
            }
            else
                connected =false;
            LogWorker.logException2("VpnTunnel", "reading packet from tunnel: "+this,ex,0);
            return -1;
        }
    }

    public boolean reconnect() {
        resetTestState();
        waitingForTestResponse=false;
        waitingForResponse=false;
        closeChannel();
        return connect2();
    }

    boolean writePacket(ByteBuffer packet) {
        if(packet.limit()==0)
            return true;
        try {
            if (CyviFenApplication.isBuySubsNeeded()) {
                connected = true;
            } else {
                int length = this.channel.write(packet);
                connected = (length == packet.limit());
                unansweredPackets++;
                packetsToTunnel++;
                bytesToTunnel += length;
            }
        }
        catch (Exception ex) {
            IpVersionChecker.getInstance().startCheck(7);
            if(ex instanceof IOException && getStarted()) {
                if(ex.toString().contains("Operation not permitted")) {
                    // only every 1000th such error is handled, the rest are ignored
                    if(nextSequence()%1000!=0)
                        return true;
                }
            }
            lastWriteError=ex;
            if( (ex instanceof ConnectException) || (ex instanceof NoRouteToHostException) || (ex instanceof PortUnreachableException))
                handleStop(true);
            else
                connected = false;
            LogWorker.logNormal("VpnTunnel", this+ ": writing packet to tunnel got error ("+ex.getClass().getSimpleName()+"): "+ex);
            return false;
        }
        return  connected;
    }

    void closeChannel() {
        if (channel != null) {
            try {
                channel.socket().close();
                channel.disconnect();
                channel.close();
            }catch(Exception ex){}
            channel=null;
        }
    }

    String getVpnIp() {
        return this.vpnIp;
    }

    String getVpnIp6() {
        return this.vpnIp6;
    }

    long getLastPingTime() {
        return this.lastPingTime/1000;
    }

    long getLastTestTime() {
        return this.lastTestTime/1000;
    }

    int getMtu() {
        return this.mtu;
    }

    DatagramSocket getSocket() {
        return this.channel==null?null:channel.socket();
    }

    int getQuality() {
        if(stat==0)
            return -1;
        if(testInProgress && testsSent>=6)
        {
            return 100*testReplies/testsSent;
        }
        return 0;
    }

    boolean isAwaitingResponse() {
        return !CyviFenApplication.isBuySubsNeeded() && waitingForResponse;
    }

    int getStat() {
        return stat;
    }

    public void sendHandshake() {
        if (SettingsUpdater.isFlagSet(AppSettings.scon)) {
            if (sendMessage(VpnTunnel.buildConnectMessage()))
                waitingForResponse = true;
        } else {
            if (sendMessage("\u0001conn "+ DeviceInfo.getHardwareId()+" 41.59 0.0,0.0 "))
                waitingForResponse = true;
        }

    }

    boolean isBlocked() {
        return SystemClock.elapsedRealtime() > blockedUntil;
    }

    void sendPing(String deviceId) {
        if(NsVpnClient.hasDebugValue())
            LogWorker.logNormal("VpnTunnel", "sending ping to "+serverHost+":"+serverPort);
        //IS_SWITCHED_FLAG: 1 is switched 0 otherwise
        if(sendMessage("\u0001ping "+vpnIp+" 0.0,0.0"+" "+deviceId+" "+-1+" "+DeviceInfo.getHardwareId()+" "+(NetServiceHelper.switched?"1":"0")+" ")){
            lastPingTime=SystemClock.elapsedRealtime();
            waitingForResponse =true;
            NetServiceHelper.switched = false;
        }
    }

    void sendRecognition() {
        if(NsVpnClient.hasDebugValue())
            LogWorker.logNormal("VpnTunnel", "sending recg to "+serverHost);
        sendMessage("\u0001recg "+this.vpnIp+" "+ DeviceInfo.getHardwareId()+" ");
    }

    @Override
    public String toString() {
        return "VpnTunnel{" +
                "("+this.serverHost+","+this.serverPort+")-" + connected +
                '}';
    }

    public void setLastPingTime(long pingTime) {
        this.lastPingTime=pingTime/1000;
    }

    void setStat(String param)
    {
        int newStat=Integer.parseInt(param);
        if(stat!=newStat) {
            LogWorker.logNormal("VpnTunnel", "Got 'stat " + param + "' from VPN " + serverHost);
            stat=newStat;
        }
    }

    void resetStat() { stat=10; }
    void resetTestState()
    {
        testInProgress=false;
    }

    void handleStop(boolean isExceptionStop) {
        long now=SystemClock.elapsedRealtime();
        NetServiceHelper.lastAddressSwitchTime=now;
        if(stat>0){
            if(isExceptionStop) {
                LogWorker.logNormal("VpnTunnel", "Got internal Exception that VPN server("+serverHost+") stopped");
                lastExceptionStop=now;
            }
            else
                LogWorker.logNormal("VpnTunnel", "Got 'stop' from VPN "+serverHost);
            lastReadTime =0;
            blockedUntil =now+60000;
            stat=0;
            resetTestState();
        }
    }

    boolean sendTest(boolean reset)
    {
        if(!testInProgress || reset)
        {
            testReplies=0;
            testsSent=0;
            testInProgress=true;
        }
        if(NsVpnClient.hasDebugValue())
            LogWorker.logNormal("VpnTunnel", "sending test to "+serverHost+":"+serverPort);
        if(sendMessage("\u0001test ")){
            lastTestTime=SystemClock.elapsedRealtime();
            waitingForTestResponse=true;
            waitingForResponse=true;
            testsSent++;
            return true;
        }
        return false;
    }
}
