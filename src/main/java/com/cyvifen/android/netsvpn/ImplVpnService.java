package com.cyvifen.android.netsvpn;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.net.Network;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.system.OsConstants;

import androidx.annotation.RequiresApi;

import app.log2.LogWorker;

import com.cyvifen.android.network.ConnectionManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * VpnService that records the settings of the last tunnel that was set up, for the status JSON.
 */
public class ImplVpnService extends VpnService {

	private static long lastVpnDisabled = -1;
	private static long lastSucceededEstablish = -1;
	private static long lastFailureEstablish = -1;
	private static String lastVpnDisabledCause = "";

	private boolean vpnActive;

	HashSet<AddressPrefix> addresses = new HashSet<>(1);
    private HashSet<AddressPrefix> routes = new HashSet<>(1);
    private HashSet<String> dnsServers = new HashSet<>(1);

    private HashMap<String, HashSet<String>> v6Data = new HashMap<>(4);
    private List<String> allowedApps = new ArrayList<>();
    private List<String> disallowedApps = new ArrayList<>();

	private boolean ipv4Allowed;
    boolean ipv6Allowed = false;
    private boolean bypass = false;
    int mtu;

	private static JSONObject collectOurData() {
		JSONObject ourData = null;

		try {
			ourData = new JSONObject();

			try {
				ourData.put("serverSocketStatus", NetServiceHelper.getStatus());
			} catch (JSONException je) {
				LogWorker.logNormal("ImplVpnService", "collectOurData got error (getTunnelJson): " + je);
			}

			// NetServiceHelper.vpnService must be set by this point; if it is null, the exception
			// drops "vpnStatus" but the serverSocketStatus entry stays.
			ourData.put("vpnStatus", NetServiceHelper.vpnService.getVpnJson());
		} catch (Exception e) {
			LogWorker.logNormal("ImplVpnService", "collectOurData got error: " + e);
		}

		return ourData;
	}

	public static JSONObject generateVpnStatusJson() {
		try {
			JSONObject job = new JSONObject();

			job.put("System data", ConnectionManager.getInstance().collectSystemData());
			job.put("Our data", collectOurData());

			return job;
		} catch (Exception e) {
			LogWorker.logNormal("ImplVpnService", "generateVpnStatusJSON got error: " + e);
		}

		return null;
	}

	/**
	 * @return the addresses of the last established tunnel
	 */
	public HashSet<AddressPrefix> getAddresses() {
		return addresses;
	}

	JSONObject getVpnJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();

		jsonObject.put("vpnIsActive", vpnActive);
		jsonObject.put("lastSucceededEstablish", lastSucceededEstablish);
		jsonObject.put("lastFailureEstablish", lastFailureEstablish);
		jsonObject.put("lastVpnDisabled", lastVpnDisabled);
		jsonObject.put("lastVpnDisabledCause", lastVpnDisabledCause);
		jsonObject.put("IPv4 Allowed", ipv4Allowed);
		jsonObject.put("IPv6 Allowed", ipv6Allowed);

		try {
			jsonObject.put("v6_data", new JSONObject(v6Data));
		} catch (JSONException je) {
			LogWorker.logNormal("ImplVpnService", "getVpnJson got error(add v6_data): " + je);
		}

        JSONObject configs = new JSONObject();

		// These sets are wrapped as JSON arrays; after resetState they are null, and the put then
		// removes the key or throws, which leaves it out of the status JSON.
		configs.put("addresses", addresses);
		configs.put("dns", dnsServers);
		configs.put("routes", routes);

		jsonObject.put("Configurations", configs);

		JSONObject appsData = new JSONObject();

		appsData.put("Allowed Apps", allowedApps);
		appsData.put("Disallowed Apps", disallowedApps);
        appsData.put("Bypass", bypass);

		jsonObject.put("Apps Data", appsData);

        return jsonObject;
	}

	@Override
    public void onRevoke() {
        updateVpnState(false, "revoked");
    }

    /**
     * Nulls all recorded settings; a TunnelBuilder calls this when constructed, so they stay null
     * until an establish succeeds.
     */
    public void resetState() {
		lastSucceededEstablish = -1;

		this.addresses = null;
        this.routes = null;
        this.dnsServers = null;
		this.v6Data = null;
        this.allowedApps = null;
        this.disallowedApps = null;

		this.ipv6Allowed = false;
		this.ipv4Allowed = false;
        this.bypass = false;
		this.mtu = -1;
	}

    protected synchronized void updateVpnState(boolean active, String cause) {
        // Only a move from active to inactive is stamped, so repeated failures keep the time and
        // cause of the first drop.
        if (!active && vpnActive) {
            lastVpnDisabled = SystemClock.elapsedRealtime();
            lastVpnDisabledCause = cause;
        }

		vpnActive = active;
	}

	public static class AddressPrefix {
        String address;
        int prefixLength;

		public AddressPrefix(String address, int prefixLength) {
            this.address = address;
            this.prefixLength = prefixLength;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AddressPrefix that = (AddressPrefix) o;
            return prefixLength == that.prefixLength && Objects.equals(address, that.address);
        }

        @Override
        public int hashCode() {
            return Objects.hash(address, prefixLength);
        }

        @Override
        public String toString() {
            return "{" + address + "/" + prefixLength + "}";
        }
    }

    /**
     * Wraps VpnService.Builder and records what goes into the tunnel; the records are copied to
     * the service only if establish succeeds.
     */
    public class TunnelBuilder extends VpnService.Builder {

		private final HashSet<AddressPrefix> addresses = new HashSet<>(1);
        private final HashSet<AddressPrefix> routes = new HashSet<>(1);
        private final HashSet<String> dnsServers = new HashSet<>(1);
        private final List<String> allowedApps = new ArrayList<>();
        private final List<String> disallowedApps = new ArrayList<>();
        private final HashMap<String, HashSet<String>> v6Data = new HashMap<>(4);

		private boolean ipv4Allowed;
        boolean ipv6Allowed = false;
        private boolean bypass = false;
		int mtu;

		public TunnelBuilder() {
            super();

            resetState();
        }

        private boolean recordEntry(String addressString, String entryName) {
            // An entry counts as IPv6 if it has the IPv6 separator or is the AF_INET6 family
            // marker; anything else marks IPv4 as allowed.
            if (!NsVpnService.hasIpv6Separator(addressString) && !(entryName.equals("family") && addressString.equals("AF_INET6"))) {
                ipv4Allowed = true;
            } else {
                ipv6Allowed = true;

				if (!v6Data.containsKey(entryName)) {
					v6Data.put(entryName, new HashSet<>());
				}

                // Groups IPv6 entries by kind, e.g. {"dns": {"2001:db8::1"}}.
                Objects.requireNonNull(v6Data.get(entryName)).add(addressString);
            }

			return true;
		}

        private boolean recordAddress(InetAddress address, String entryName) {
            return recordEntry(address.getHostAddress(), entryName);
        }

        /**
         * String overloads go straight to the base builder and are not recorded in the status
         * data.
         */
        @Override
		public TunnelBuilder addAddress(String address, int prefixLength) {
			return (TunnelBuilder)super.addAddress(address, prefixLength);
		}

		@Override
		public TunnelBuilder addAddress(InetAddress address, int prefixLength) {
			if (!recordAddress(address, "address")) {
                return this;
            }

            this.addresses.add(new AddressPrefix(address.getHostAddress(), prefixLength));

            return (TunnelBuilder)super.addAddress(address, prefixLength);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public TunnelBuilder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {

            this.allowedApps.add(packageName);

            return (TunnelBuilder)super.addAllowedApplication(packageName);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public TunnelBuilder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {

            this.disallowedApps.add(packageName);

			return (TunnelBuilder)super.addDisallowedApplication(packageName);
		}

		@Override
		public TunnelBuilder addDnsServer(String address) {
			return (TunnelBuilder)super.addDnsServer(address);
		}

		@Override
		public TunnelBuilder addDnsServer(InetAddress address) {
			if (!recordAddress(address, "dns")) {
				return this;
			}

            this.dnsServers.add(address.getHostAddress());

			return (TunnelBuilder)super.addDnsServer(address);
		}

		@Override
		public TunnelBuilder addRoute(String address, int prefixLength) {
			return (TunnelBuilder)super.addRoute(address, prefixLength);
		}

        @Override
        public TunnelBuilder addRoute(InetAddress address, int prefixLength) {
            AddressPrefix addrprfx = new AddressPrefix(address.getHostAddress(), prefixLength);

            // Routes are classed by their "{addr/len}" text, so an IPv6 route still carries the
            // separator.
            if (!recordEntry(addrprfx.toString(), "route")) {
				return this;
			}

            this.routes.add(addrprfx);

            return (TunnelBuilder)super.addRoute(address, prefixLength);
        }

		@Override
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public TunnelBuilder addSearchDomain(String domain) {
			return (TunnelBuilder)super.addSearchDomain(domain);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public TunnelBuilder allowBypass() {
            bypass = true;
			return (TunnelBuilder)super.allowBypass();
		}

		@Override
		@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
		public TunnelBuilder allowFamily(int family) {
			if (family == OsConstants.AF_INET6) {
				recordEntry("AF_INET6", "family");
			}

			return (TunnelBuilder)super.allowFamily(family);
		}

		@Override
		public TunnelBuilder setBlocking(boolean blocking) {
			return (TunnelBuilder)super.setBlocking(blocking);
		}

		@Override
		public TunnelBuilder setConfigureIntent(PendingIntent pi) {
			return (TunnelBuilder)super.setConfigureIntent(pi);
		}

		@Override
		@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
		public TunnelBuilder setHttpProxy(ProxyInfo proxyInfo) {
			return (TunnelBuilder)super.setHttpProxy(proxyInfo);
		}

		@Override
		@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
		public TunnelBuilder setMetered(boolean isMetered) {
			return (TunnelBuilder)super.setMetered(isMetered);
		}

		@Override
		public TunnelBuilder setMtu(int mtu) {
			this.mtu = mtu;
			return (TunnelBuilder)super.setMtu(mtu);
		}

		@Override
		public TunnelBuilder setSession(String session) {
			return (TunnelBuilder)super.setSession(session);
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
		@Override
		public TunnelBuilder setUnderlyingNetworks(Network[] networks) {
			return (TunnelBuilder)super.setUnderlyingNetworks(networks);
		}

        @Override
        public ParcelFileDescriptor establish() {
            ParcelFileDescriptor pfd = super.establish();

            long epoch = SystemClock.elapsedRealtime();
            boolean active = pfd != null;

            // Runs on every attempt; a null descriptor marks the VPN inactive with an empty cause.
            updateVpnState(active, "");

            if (active) {
				lastSucceededEstablish = epoch;

                // The service keeps the builder's collections themselves, not copies.
                ImplVpnService.this.addresses = this.addresses;
                ImplVpnService.this.routes = this.routes;
                ImplVpnService.this.dnsServers = this.dnsServers;
                ImplVpnService.this.v6Data = this.v6Data;
                ImplVpnService.this.allowedApps = this.allowedApps;
                ImplVpnService.this.disallowedApps = this.disallowedApps;
                ImplVpnService.this.ipv6Allowed = this.ipv6Allowed;
                ImplVpnService.this.ipv4Allowed = this.ipv4Allowed;
                ImplVpnService.this.bypass = this.bypass;
                ImplVpnService.this.mtu = this.mtu;
            } else {
				lastFailureEstablish = epoch;
			}

            return pfd;
        }
    }
}
