/*
 * Decides for each connection whether to allow (0), redirect (1) or block (2) traffic to a
 * destination. It uses cached decisions, a proxy query and local redirection rules. The
 * constructor rebuilds three static maps from files in the app's files directory; the maps are
 * static, so each new instance replaces the state that the static methods share. getDomainDecide
 * first runs the daily refreshes, then looks up an "address_name" key in domainDecisions. On a
 * miss it asks the server through an HTTP proxy and appends the answer to a file. An allow result
 * becomes a redirect when an applicable rule maps the address to a different replacement.
 */
package com.cyvifen.android.tcp_direct;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import app.log2.LogWorker;
import app.settings.AppSettings;
import app.settings.SettingsUpdater;

import com.cyvifen.android.interProcessCommunication.InterProcessSettings;
import com.cyvifen.android.netsvpn.DeviceInfo;
import com.cyvifen.android.netsvpn.NetServiceHelper;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.VpnTunnel;
import com.cyvifen.android.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class TcpDomainDecide {
    /**
     * Maps the "address_name" key to a decision code.
     */
    public static HashMap domainDecisions;
	/**
	 * Maps a rule key to its RedirectionEntry; rules without a key are not placed here.
	 */
	private static HashMap domainToEditMap;
    /**
     * Maps a replacement host to one IPv4 address string.
     */
    private static HashMap domainToIpMap;
    private static String domainToEditFileName = "domain_to_edit";
    private static String domainToIpFileName = "domain_to_ip";
    private static String domainDecidedFileName = "domain_decided";
	/**
	 * Evaluated when the class loads, so CyviFenApplication.instance must already be set by then.
	 */
	private static String  filesDirPrefix = CyviFenApplication.instance.getFilesDir().getAbsolutePath() + File.separator;
    private static InterProcessSettings lastCleanCache = null;
    private static InterProcessSettings lastUpdateSafeIpCache = null;

    private static long lastServerResponseTime = 0;
    private String domainToEditPath;
    private String domainToIpPath;
    private String domainDecidedPath;
    private final int decideBlock;
    private final int decideRedirect;
    private final int decideAllow;
    public static boolean proxyEnabled = false;
    /**
     * Built once and reused for the life of the process.
     */
    private static String myAuth = null;


    public TcpDomainDecide() {
        domainToEditPath = filesDirPrefix + domainToEditFileName;
        domainToIpPath = filesDirPrefix + domainToIpFileName;
        domainDecidedPath = filesDirPrefix + domainDecidedFileName;
        decideBlock = 2;
        decideRedirect = 1;
        decideAllow = 0;
        domainToEditMap = new HashMap();
        domainToIpMap = new HashMap();
        domainDecisions = new HashMap();
        // Rules are loaded first; the IP and decision maps are loaded after them from their own
        // files.
        StringToDomainToEdit(Utils.readFileTextByPath(domainToEditPath));
        StringToDomainToIp(Utils.readFileTextByPath(domainToIpPath));
        StringToDomainDecided(Utils.readFileTextByPath(domainDecidedPath));
    }

    /**
     * Writes every entry, including those without a key, as "entry;entry;" in the form
     * RedirectionEntry parses back.
     */
    private static String DomainToEditToString() {
        StringBuilder result = new StringBuilder();
        for (RedirectionEntry re : RedirectionEntry.entries) {
            result.append(re.toString());
            result.append(";");
        }
        return result.toString();
    }

    /**
     * Writes "host,ip;" pairs in the form StringToDomainToIp reads.
     */
    private static String DomainToIpToString() {
        String res = "";
        if(domainToIpMap == null || domainToIpMap.isEmpty())
            return res ;
        StringBuilder result = new StringBuilder();
        for (Object o : domainToIpMap.entrySet()) {
            Map.Entry pair = (Map.Entry)o;
            result.append(pair.getKey());
            result.append(",");
            result.append(pair.getValue());
            result.append(";");
        }
        return result.toString();
    }

    private void StringToDomainDecided(String string) {
        try {
            // The catch is outside the loop, so one malformed line stops the rest. An empty string
            // gives [""], domains[1] throws, and the map stays empty.
            String[] linesArray = string.split(";");
            for (String s : linesArray) {
                String[] domains = s.split(",", 10000);
                domainDecisions.put(domains[0], Integer.valueOf(domains[1]));
            }
        } catch (Exception e) {
            // Do nothing
        }
    }
	
	/**
	 * Clears the rules, the cached decisions and their file, reloads the rules from settings,
	 * saves them and records the time. Cached decisions are dropped on each call, even if the
	 * rules did not change.
	 */
	public static void setDomainToEdit() {
		
		try {
			domainToEditMap.clear();
			domainDecisions.clear();
			// Also clean the saved domain decisions
			Utils.writeInternalFile(Context.MODE_PRIVATE, domainDecidedFileName, "".getBytes());
            RedirectionEntry.entries.clear();
            String newDomainsSetting = SettingsUpdater.getSettings().getString(AppSettings.listDomainToEdit);
			if (!newDomainsSetting.isEmpty()) {
				StringToDomainToEdit(newDomainsSetting);
				// Save to internal storage
				Utils.writeStringToInternal(domainToEditFileName, DomainToEditToString());
			}
            // The recorded time makes updateIfNeeded wait another 24 h before reloading.
            getLastCleanCache().setLongValue(SystemClock.elapsedRealtime());
		} catch (Exception e) {
            LogWorker.debug("TcpDomainDecide", "setDomainToEdit got error: " +e);
        }
	}

	    /**
	     * For each rule, resolves the replacement host and keeps the first address that is not
	     * IPv6; a host with only IPv6 results keeps any earlier mapping. A lookup failure ends the
	     * loop and skips the file write, but the timestamp below is still updated, so the next try
	     * comes 24 h later.
	     */
	    public static void  updateDomainIfNeeded() {
            try {
                if (RedirectionEntry.entries != null) {
                    for (RedirectionEntry re : RedirectionEntry.entries) {
                        InetAddress[] addresses = InetAddress.getAllByName(re.replacement);
                        String address;
                        for (InetAddress addr : addresses) {
                            address = addr.getHostAddress();
                            if (address != null && !isIpv6Address(address)) {
                                domainToIpMap.put(re.replacement, address);
                                break;
                            }
                        }
                    }
                }
                Utils.writeStringToInternal(domainToIpFileName, DomainToIpToString());
            } catch (Exception e) { }
            getLastUpdateSafeIP().setLongValue(SystemClock.elapsedRealtime());
        }

        private static void updateIfNeeded() {
        long currentTime = SystemClock.elapsedRealtime();
        // The stored default is "0". For example, at 90,000,000 ms elapsed with a last time of 0
        // the difference exceeds 86,400,000 ms (24 h) and the refresh runs.
        long lastCleanTime = Long.parseLong(getLastCleanCache().getValue());
        long lastUpdateSafeIpTime = Long.parseLong(getLastUpdateSafeIP().getValue());
        if (currentTime - lastCleanTime > 1000 * 60 * 60 * 24) {
            setDomainToEdit();
        }
        if (currentTime - lastUpdateSafeIpTime > 1000 * 60 * 60 * 24) {
            updateDomainIfNeeded();
        }
    }

    private static InterProcessSettings getLastUpdateSafeIP() {
        if (lastUpdateSafeIpCache == null) {
            lastUpdateSafeIpCache = new InterProcessSettings("LastUpdateSafeIP", "0");
        }
        return lastUpdateSafeIpCache;
    }

	private static InterProcessSettings getLastCleanCache() {
		if (lastCleanCache == null) {
            lastCleanCache = new InterProcessSettings("LastUpdateDomainDecide", "0");
		}
		return lastCleanCache;
	}
	
	private static void StringToDomainToEdit(String string) {
		try {
			// Limit 10000 keeps empty segments. Each bad segment, such as the empty one after a
			// trailing ";", fails in RedirectionEntry and is logged on its own without stopping
			// the other lines.
			String[] linesArray = string.split(";", 10000);
			for (String s : linesArray) {
                try {
                    RedirectionEntry tempRedirectionEntry = new RedirectionEntry(s);
                    // Entries without a key are still in RedirectionEntry.entries through the
                    // constructor, so the one-argument getNewSNI still matches them.
                    if (tempRedirectionEntry != null &&  tempRedirectionEntry.key != null) {
                        domainToEditMap.put(tempRedirectionEntry.key, tempRedirectionEntry);
                    }
                }
                catch (Exception e) {
                    LogWorker.debug("TcpDomainDecide", "StringToDomainToEdit got error: " + e);
                }
			}
		} catch (Exception e) {
            // Do nothing
		}
	}

    private void StringToDomainToIp(String string) {
        try {
            String[] linesArray = string.split(";");
            for (String s : linesArray) {
                String[] domains = s.split(",", 10000);
                domainToIpMap.put(domains[0], domains[1]);
            }
        } catch (Exception e) {
        }
    }
	
	private int getDecideFromServer(String edittedDestinationAddress, String skapDestinationAddress) {
        long currentTime = SystemClock.elapsedRealtime();
        String address = NetServiceHelper.instance.getCurrentHost();
        int result = decideAllow;
        try {
            String myAuth = getMyAuth();
            URL u = new URL("http://" + edittedDestinationAddress);
            HttpURLConnection uc = (HttpURLConnection) u.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(address, 1212)));
            uc.setConnectTimeout(1000);
            // Redirects are not followed, so a 3xx response's own body is read.
            uc.setInstanceFollowRedirects(false);
            uc.setRequestProperty("Proxy-Authorization", "Basic " + myAuth);
            uc.setRequestProperty("Skap", skapDestinationAddress);
            // Stays -1 if getResponseCode throws, which falls into the non-2xx/3xx branch and
            // reads no body.
            int responseCode = -1;
            try {
                responseCode = uc.getResponseCode();
                lastServerResponseTime = currentTime;
            }
            catch(Exception e) {
                if ( (lastServerResponseTime - currentTime) > 1000 * 60)
                    result = decideBlock;
            }
            if (responseCode < 200 || responseCode > 399) { // not returning 2xx or 3xx
                // Do nothing
            } else {
                BufferedReader in = new BufferedReader(new InputStreamReader(uc.getInputStream()));
                String inputLine;

                while ((inputLine = in.readLine()) != null) {
                    // Any BLOCK line sets block, and later lines cannot change it back.
                    if (inputLine.equals("BLOCK")) {
                        // block
                        result = decideBlock;
                    }
                }
            }
            // A 407 makes the active tunnel reconnect and resend its handshake; this request still
            // returns the default result.
            if (responseCode == 407) {  //  HTTP_PROXY_AUTH
                NetServiceHelper.instance.activeTunnel.reconnect();
                NetServiceHelper.instance.activeTunnel.sendHandshake();
            }
            uc.disconnect();
        } catch (Exception e) {
            // Do nothing
        }
        return result;
    }

    private static byte[] getIPbyDomain(String domainName) {
        // Null when the lookup fails.
        byte[] result = null;
        try {
            result = InetAddress.getByName(domainName).getAddress();
        } catch (Exception e) {
        }
        return result;
    }

    public synchronized int getDomainDecide(String destAddress, String destName) {
        // May first reload the rules, which clears domainDecisions, so every lookup below is a
        // cache miss.
        updateIfNeeded();
        int result = decideAllow;
        try {
            String fullKey = destAddress + "_" + destName;
            if (domainDecisions.containsKey(fullKey))
                result = (Integer) domainDecisions.get(fullKey);
            else {
                int serverDecision = getDecideFromServer(destAddress, destName);

                try {
                    String newLine = fullKey + "," + (serverDecision == decideBlock ? "1" : "0") + ";";
                    // The first cached line replaces the file (MODE_PRIVATE) and later lines
                    // append. If the write fails, the decision is returned without caching, so the
                    // next call asks the server again.
                    Utils.writeInternalFile(domainDecisions.size()==0? Context.MODE_PRIVATE:Context.MODE_APPEND, domainDecidedFileName, newLine.getBytes());
                    domainDecisions.put(fullKey, serverDecision);
                }
                catch (Exception e) {
                    return serverDecision;
                }
                result = serverDecision;
            }
        }
        catch (Exception e) {
            return decideAllow;
        }
        // Only allowed results are checked for redirection; a block never becomes a redirect.
        if (result == decideAllow) {
            // Redirection section (be aware of "Assistance" flag)
            try {
                if (domainToEditMap.containsKey(destName)) {
                    RedirectionEntry re = (RedirectionEntry) domainToEditMap.get(destName);
                    // A keyed rule that is not applicable at this moment returns allow without
                    // checking any pattern.
                    if (re != null && !re.isApplicable())
                        return result;
                }
                // getNewSNI returns the address unchanged when no pattern matches, so a different
                // value means a rule matched. A replacement equal to the address stays allow.
                if (!getNewSNI(destAddress, destName).equals(destAddress))
                    result = decideRedirect;
            }
            catch (Exception e) {
                // Do nothing
            }
        }
        return  result;
    }

    public synchronized  String getProtectIp(String destAddress) {
        // Maps the address through the rules, then looks up the resolved IPv4; null when no
        // address has been recorded for that replacement.
        return (String) domainToIpMap.get(getNewSNI(destAddress));
    }

    private synchronized String getNewSNI(String skapDestinationAddress, String destName)
    {
        if (domainToEditMap.containsKey(destName)) {
            RedirectionEntry re = (RedirectionEntry) domainToEditMap.get(destName);
            for (String s : re.matchPatterns) {
                if (s.equals(skapDestinationAddress) || (s.contains("^") && skapDestinationAddress.matches(s))) {
                    return re.replacement;
                }
            }
            return skapDestinationAddress;
        }
        else
            return getNewSNI(skapDestinationAddress);
    }

    private synchronized String getNewSNI(String skapDestinationAddress)
    {
        // Entries are checked in list order, and the first match wins.
        for (RedirectionEntry re : RedirectionEntry.entries) {
            for (String s : re.matchPatterns) {
                if (s.equals(skapDestinationAddress) || (s.contains("^") && skapDestinationAddress.matches(s))) {
                    return re.replacement;
                }
            }
        }
        return skapDestinationAddress;
    }

    public static int ipToInt(String ipAddress) {
        int result = 0;
        String[] ipAddressInArray = ipAddress.split("\\.");

        for (int i = 0; i < ipAddressInArray.length; i++) {
            int power = 3 - i;
            int ip = Integer.parseInt(ipAddressInArray[i]);
            result += ip * Math.pow(256, power);

        }

        return result;
    }

    /**
     * Treats any address containing a colon as IPv6.
     */
    private static boolean isIpv6Address(String address) {
        if (address.contains(":"))
            return true;
        return false;
    }

    private static String getMyAuth() {
        // Builds "ip:hardwareId:CHECK", or "ip:host+checksum:CHECK" when the scon flag is set, and
        // encodes it once.
        if (myAuth == null) {
            String loginString;
            String machineId = DeviceInfo.getHardwareId();

            int currIp = TcpDomainDecide.ipToInt(NetServiceHelper.instance.getCurrentIp());
            // Reverses the byte order, e.g. 0x0A000001 (167772161) becomes 0x0100000A (16777226).
            currIp = Integer.reverseBytes(currIp);
            if (!SettingsUpdater.isFlagSet(AppSettings.scon)) {
                loginString = currIp + ":" + machineId + ":" + "CHECK";
            } else {
                String checksum = VpnTunnel.buildChecksumPrefix();
                loginString = currIp + ":" + NetServiceHelper.instance.host + checksum + ":" + "CHECK";
            }
            myAuth = Base64.encodeToString(loginString.getBytes(), 11);// URL_SAFE | NO_WRAP | NO_PADDING
        }
        Log.d("mk_d : TcpDomainDecide", "getMyAuth - MY_AUTH ready");
        return myAuth;
    }

    public static boolean proxyIsEnabled() {
        return proxyEnabled;
    }

    public static void setActivateClientProxy() {
        boolean updatedApps = false;
        // The left side reads the old value before the assignment on the right runs, so this
        // compares the old flag with the new one, e.g. false then true sets updatedApps.
        if (proxyEnabled != (proxyEnabled = SettingsUpdater.isFlagSet(AppSettings.activateClientProxy))) {
            // Since the proxy status has changed, automatic app list refresh is needed
            updatedApps = true;
        }
        if (updatedApps) {
            LogWorker.debug("TcpDomainDecide", "update apps called because activateClientProxy has changed");
            SettingsUpdater.refreshAllSettings();
        }

    }
}
