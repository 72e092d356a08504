package com.cyvifen.android.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NetServiceHelper;
import com.cyvifen.android.netsvpn.NsVpnClient;
import com.cyvifen.android.netsvpn.NsVpnService;
import com.cyvifen.android.netsvpn.Survive;
import com.cyvifen.android.netsvpn.VpnTunnel;
import com.cyvifen.android.netsvpn.WebSite;
import com.cyvifen.android.netsvpn.IpVersionChecker;
import com.cyvifen.android.screens.SuggestInstallApp;
import com.cyvifen.android.tcp_direct.Skap;
import com.cyvifen.android.tcp_direct.TcpClient;
import com.cyvifen.android.utils.Utils;

import app.log2.LogWorker;
import app.settings.AppSettings;
import app.settings.SettingsUpdater;
import app.imagefilter.ImagesTools;
import app.movie.Movie;
import flowsteps.ManufacturerHardeningAction;
import wifi.WifiHelper;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionManager
{
    public interface ConnectionListener
    {
        void onConnected();

        void onDisconnected();
    }

    static boolean userInApp = true;
    static boolean initialChangeHandled = true;
    /**
     * Field initializers run in order: connected is set first, and lastConnected below copies it,
     * so no listener fires until the state actually differs.
     */
    private boolean connected = isConnectedNow();
    private boolean callbackRegistered = false;
    private final List<ConnectionListener> listeners = new ArrayList<>();
    ConnectivityManager connectivityManager = (ConnectivityManager) CyviFenApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

        @Override
        // Called when the framework connects and has declared a new network ready for use.
        public void onAvailable(Network network){
            if (CyviFenApplication.ProtectionState.isInstallationFinished()) {
                LogWorker.debug("ConnectionManager", "onAvailable called - network: " + network);
                updateConnectionState();
                onConnectivityChanged(CyviFenApplication.instance, getActiveNetworkInfo());
            }
            else  ManufacturerHardeningAction.loadingDialog = null;
        }
        @Override
        public void onLost(Network network) {
            super.onLost(network);
            updateConnectionState();
        }
    };
    /**
     * Declared after connected on purpose; moving it above would copy the default false instead.
     */
    private boolean lastConnected = this.connected;


    private ConnectionManager()
    {
        updateConnectionState();
    }

    /**
     * Any failure, including no active network, reads as not blocked.
     */
    public static synchronized boolean isBlocked()
    {
        try
        {
            return getInstance().getActiveNetworkInfo().getDetailedState().equals(NetworkInfo.DetailedState.BLOCKED);
        }catch (Exception e)
        {
            return false;
        }
    }

    /**
     * isConnectedNow runs during construction of the singleton itself; getInstance inside it still
     * sees null while the holder is initialising, so the catch returns false there.
     */
    public static boolean isConnectedNow() {
        synchronized (ConnectionManager.class) {
            try {
                return getInstance().getActiveNetworkInfo().isConnected();
            } catch (Throwable th) {}

            return false;
        }
    }

    /**
     * Builds a key such as "1-0-5-\"home\"" for Wi-Fi with network id 5, or "0-13-internet" for
     * mobile; the Wi-Fi id part is omitted when it cannot be read.
     */
    public static String getNetworkKey(NetworkInfo networkInfo)
    {
        String networkId = "";
        try {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = WifiHelper.getWifiManager();
                if (wifiManager != null) {
                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    if (connectionInfo != null)
                        networkId= "-"+connectionInfo.getNetworkId();
                }
            }
        } catch (Exception ex) {}

        return networkInfo.getType()+"-"+networkInfo.getSubtype()+networkId+"-"+networkInfo.getExtraInfo();
    }


    public static ConnectionManager getInstance()
    {
        return SingletonHolder.instance;
    }

    /**
     * The holder class defers creating the instance until the first getInstance call, and class
     * initialisation makes that creation happen once.
     */
    private static abstract class SingletonHolder
    {
        private static final ConnectionManager instance = new ConnectionManager();
    }

    /**
     * Guarded by the flag so repeated calls do not register the same callback twice.
     */
    public synchronized void registerCallback(){
        if (callbackRegistered) {
            return;
        }
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();

        connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
        callbackRegistered = true;
    }

    /**
     * Listeners are notified only on an edge between connected and disconnected; a listener that
     * throws is logged and the rest still run.
     */
    public synchronized void updateConnectionState()
    {
        try {
            this.connected =  (getActiveNetworkInfo() != null) && (getActiveNetworkInfo().isConnected());
            if (connected == this.lastConnected){
                return;
            }
            if (this.connected) {
                for (ConnectionListener listener : this.listeners) {
                    try {
                        listener.onConnected();
                    } catch (Exception ex) {
                        LogWorker.debug("ConnectionManager","setIsConnected onConnected got error("+listener+"): " + ex);
                    }
                }
            } else {
                for (ConnectionListener listener : this.listeners) {
                    try {
                        listener.onDisconnected();
                    } catch (Exception ex) {
                        LogWorker.debug("ConnectionManager","setIsConnected onDisConnected got error("+listener+"): " + ex);
                    }
                }
            }
            // Updated only after notifying, so if the loop itself throws, the next call retries
            // the notification.
            this.lastConnected = this.connected;
        } catch (Exception ex) {
            LogWorker.debug("ConnectionManager","setIsConnected got error: " + ex);
        }

    }

    /**
     * Connects now and checks once more after 40 seconds, retrying only if the TCP client reported
     * failure; each call creates a new Timer.
     */
    private void scheduleSkapConnect()
    {
        try {
            Skap.ConnectIfNeeded();
            Timer timer = new Timer();
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            if (TcpClient.connectionFailed) {
                                Skap.ConnectIfNeeded();
                            }
                        }
                    },
                    40000);
        }catch (Exception e){}
    }

    synchronized void onConnectivityChanged(Context context, NetworkInfo networkInfo)
    {
        // Runs once after a USER_IN_APP intent resets the flag, reopening the web screen only if
        // the user was in the app.
        if (!initialChangeHandled) {
            initialChangeHandled = true;
            if (userInApp){
                try {
                    Utils.startActivity(context,
                            WebSite.createIntentWithFlags(CyviFenApplication.instance, 872448000));
                }
                catch (Throwable ignored) {}
            }

        }

        try {
            IpVersionChecker.onNetworkChanged(networkInfo);
            // On a mobile network with the isVerizon flag set, the VPN interface is marked
            // released before the checks below run.
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE &&
            SettingsUpdater.isFlagSet(AppSettings.isVerizon)){
                NsVpnService.setInterfaceReleased(true);
            }
            // Each step depends on the previous ones not throwing; any Throwable stops the
            // remaining steps silently.
            IpVersionChecker.getInstance().startCheck(1);
            NetServiceHelper.interruptNetThread();
            SuggestInstallApp.checkNetworkFiltered(networkInfo);
            ImagesTools.loopUnsentPictures();
            Movie.flushIfEnabled();

            scheduleSkapConnect();
            Intent intent = new Intent(
                    CyviFenApplication.instance,
                    Survive.class).putExtra("id", 1);
            CyviFenApplication.instance.sendBroadcast(intent);

            LogWorker.logNormal("ConnectionManager","got connectivity change: " + networkInfoToString(networkInfo));
            LogWorker.logImportant("ConnectionManager","check doNat, before: "+ VpnTunnel.beforeDoNat+" isDoNat: "+VpnTunnel.doNat);
            if (NsVpnClient.hasDebugValue()) {
                VpnTunnel.logDataUsage("on network change");
            }
        } catch (Throwable th) {}
    }

    /**
     * Returns an empty string when info is null.
     */
    public static String networkInfoToString(NetworkInfo info)
    {
        try {
            return info.getTypeName() + "/" + info
                    .getSubtypeName() + "/" + info
                    .getDetailedState() + "/" + info
                    .getExtraInfo();
        } catch (Throwable th) {}

        return "";
    }

    /**
     * Not synchronized and no duplicate check; adding the same listener twice makes it fire twice
     * per change.
     */
    public void addListener(ConnectionListener listener) {
        this.listeners.add(listener);
    }

    /**
     * May return null when there is no active network.
     */
    public NetworkInfo getActiveNetworkInfo()
    {
        return this.connectivityManager.getActiveNetworkInfo();
    }

    public int getConnectionOwnerUid (int protocol,
                                      InetSocketAddress local,
                                      InetSocketAddress remote)
    {
         return this.connectivityManager.getConnectionOwnerUid(protocol, local, remote);
    }

    public boolean isConnected2()
    {
        return this.connected;
    }

    /**
     * Each section is caught separately so one failing part still leaves the others in the result;
     * the shared map is filled by getAllNetworksJson and read by getAllVpnPropertiesJson, so their
     * order matters.
     */
    public JSONObject collectSystemData()
    {
        JSONObject returnValue = null;
        try {
            returnValue = new JSONObject();
            try {
                returnValue.put("Active Network", getActiveNetworkJson());
            }catch (Exception e)
            {
                LogWorker.logNormal("ConnectionManager","collectSystemData got error (getActiveNetworkJson): " + e);
            }
            HashMap map = new HashMap<>(1);
            try {
                returnValue.put("All Networks", getAllNetworksJson(map));
            } catch (JSONException ie) {
                    LogWorker.logNormal("ConnectionManager","collectSystemData got error (getAllNetworksJson): " + ie);
            }

            returnValue.put("All VPN Properties", getAllVpnPropertiesJson(map));
        }catch (Exception e)
        {
            LogWorker.logNormal("ConnectionManager","collectSystemData got error: " + e);
        }

        return returnValue;
    }


    private JSONObject getActiveNetworkJson()
            throws JSONException {
        boolean isConnected = false;
        boolean isConnectedOrConnecting = false;
        boolean isConnectedToWifi = false;
        boolean isConnectedToMobileData = false;

        try {
            NetworkInfo activeNetworkInfo = getActiveNetworkInfo();
            if ((activeNetworkInfo != null) && (activeNetworkInfo.isConnectedOrConnecting())) {
                isConnectedOrConnecting = true;
            }
            if ((activeNetworkInfo != null) && (activeNetworkInfo.isConnected())) {
                isConnected = true;
            }
            if ((activeNetworkInfo != null) && (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                isConnectedToWifi = true;
            }
            if ((activeNetworkInfo != null) && (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
                isConnectedToMobileData = true;
            }
        } catch (Exception ex) {
            LogWorker.logNormal("ConnectionManager","getActiveNetworkJson got error: " + ex);
        }

        JSONObject returnValue = new JSONObject();
        returnValue.put("isConnected", isConnected);
        returnValue.put("isConnectedOrConnecting", isConnectedOrConnecting);
        returnValue.put("isConnectedToWifi", isConnectedToWifi);
        returnValue.put("isConnectedToMobileData", isConnectedToMobileData);
        returnValue.put("wifiNetworkName", getWifiName());

        return returnValue;
    }


    /**
     * Adds each VPN network's link properties to vpnMap, keyed by the network's string form.
     */
    private JSONArray getAllNetworksJson(HashMap vpnMap)
            throws JSONException{
        JSONArray returnValue = new JSONArray();

        Network[] networks = this.connectivityManager.getAllNetworks();
        HashMap transportNames = getTransportNames();

        for (Network network : networks) {
            JSONObject networkJson = new JSONObject();
            networkJson.put("network_id", network.toString());
            try {
                NetworkCapabilities networkCapabilities = this.connectivityManager.getNetworkCapabilities(network);

                if (networkCapabilities != null) {
                    JSONArray allTransports = new JSONArray();
                    for (Object o : transportNames.entrySet()) {
                        Map.Entry transportRecord = (Map.Entry)o;
                        int transportCode = ((Integer)transportRecord.getKey()).intValue();
                        if (networkCapabilities.hasTransport(transportCode)) {
                            allTransports.put(transportRecord.getValue());
                            if (transportCode == NetworkCapabilities.TRANSPORT_VPN) {
                                  vpnMap.put(network.toString(), connectivityManager.getLinkProperties(network));
                            }
                        }
                    }
                    networkJson.put("all_transports", allTransports);
                } else {
                    // A string replaces the array here, so consumers must accept either type.
                    networkJson.put("all_transports", "networkCapabilities is null");
                }
            } catch (Exception ex) {
                LogWorker.logNormal("ConnectionManager","getAllNetworksJson got error: " + ex);
            }
            returnValue.put(networkJson);
        }

        return returnValue;
    }



    private JSONArray getAllVpnPropertiesJson(HashMap vpnProperties)
    {
        JSONArray returnArray = new JSONArray();
        // The try wraps each entry, so one bad entry is logged and the loop moves on; the object
        // is added before it is filled, so a failure leaves a partial entry in the array.
        for (Object o :  vpnProperties.entrySet()) try {
            Map.Entry vpnInstance = (Map.Entry)o;
            JSONObject  vpnProp = new JSONObject();
            returnArray.put(vpnProp);
            vpnProp.put("network_id", vpnInstance.getKey());
            LinkProperties linkProperties = (LinkProperties) vpnInstance.getValue();
            vpnProp.put("InterfaceName",linkProperties.getInterfaceName());
            vpnProp.put("LinkAddresses", linkProperties.getLinkAddresses());
            vpnProp.put("DnsAddresses", linkProperties.getDnsServers());
            vpnProp.put("Domains", linkProperties.getDomains());
            vpnProp.put("Routes", linkProperties.getRoutes());
            // Nested checks follow the API level each property needs: 28, 29, 30.
            if (android.os.Build.VERSION.SDK_INT >= 28) {
                vpnProp.put("PrivateDnsServerName", linkProperties.getPrivateDnsServerName());
                vpnProp.put("isPrivateDnsActive",linkProperties.isPrivateDnsActive() );
                vpnProp.put("getPrivateDnsServerName", linkProperties.getPrivateDnsServerName());
                if (android.os.Build.VERSION.SDK_INT >= 29) {
                    vpnProp.put("MTU", linkProperties.getMtu());
                    if (android.os.Build.VERSION.SDK_INT >= 30) {
                        vpnProp.put("isWakeOnLanSupported", linkProperties.isWakeOnLanSupported());
                    }
                }
              vpnProp.put("HttpProxy",linkProperties.getHttpProxy());
            }

        }catch (Exception e){                LogWorker.logNormal("ConnectionManager",
                "getAllVpnPropertiesJson got error: " + e);}
        return returnArray;
    }

    /**
     * Only transports available on the running API level are listed, so hasTransport is never
     * given an unknown code.
     */
    private static HashMap getTransportNames()
    {
        HashMap allCodes = new HashMap(8);
        allCodes.put(NetworkCapabilities.TRANSPORT_CELLULAR, "Cellular");
        allCodes.put(NetworkCapabilities.TRANSPORT_WIFI, "WiFi");
        allCodes.put(NetworkCapabilities.TRANSPORT_VPN, "VPN");
        allCodes.put(NetworkCapabilities.TRANSPORT_BLUETOOTH, "Bluetooth");
        allCodes.put(NetworkCapabilities.TRANSPORT_ETHERNET, "Ethernet");
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            allCodes.put(NetworkCapabilities.TRANSPORT_WIFI_AWARE, "WIFI_AWARE");
            if (android.os.Build.VERSION.SDK_INT >= 27) {
                allCodes.put(NetworkCapabilities.TRANSPORT_LOWPAN, "LOWPAN");
                if (android.os.Build.VERSION.SDK_INT >= 31) {
                    allCodes.put(NetworkCapabilities.TRANSPORT_USB, "USB");
                }
            }
        }
        return allCodes;
    }


    /**
     * Returns "error" rather than null if the Wi-Fi service or its connection info is missing.
     */
    private String getWifiName()
    {
        String networkName;
        try {

            networkName = ((WifiManager) CyviFenApplication.instance.getSystemService(Context.WIFI_SERVICE))
                    .getConnectionInfo().getSSID();

        }
        catch (Exception ex) {
            networkName = "error";
            LogWorker.debug("ConnectionManager","getWifiName got error: " + ex);
        }
        return networkName;
    }

    /**
     * The separator and heading are always returned, even when the network info is missing.
     */
    public static String getNetworkInfoDump()
    {
        String returnValue = "________________________________\n\n\n\n";
        returnValue+= "NetworkInfo:\n\n";
        try {
            returnValue += networkInfoToString(getInstance().getActiveNetworkInfo()) + "\n";
        }
        catch (Exception e) {
        }
        return returnValue;
    }
}
