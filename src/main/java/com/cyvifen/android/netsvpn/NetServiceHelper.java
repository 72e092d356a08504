package com.cyvifen.android.netsvpn;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import app.settings.AppSettings;
import app.settings.SettingsUpdater;
import app.log2.LogWorker;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.custom_rom.manufacturers.lg.LgFileStore;
import com.cyvifen.android.network.ConnectionManager;
import com.cyvifen.android.screens.NeedToDoRebootAfterVpnRevoke;
import com.cyvifen.android.tasks.Manager;
import com.cyvifen.android.tcp_direct.TcpDirectManagement;
import com.cyvifen.android.utils.Utils;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class NetServiceHelper
{	
	public static NetServiceHelper instance;
	public static NsVpnService vpnService;
	static Thread netThread;
   public String host;	// Host to connect to
   public Handler handler;	// Handler for displaying message to GUI

   public static long nowSeconds=0;
   static long allTestStartTime = -1;
   private long lastReauthTime = 0;
   private long lastConfigureTime = 0;

	private ConnectionWatcher connectionWatcher;
	private long mainRetryTime;  // Time to retry the main server, in seconds since boot
	private static String mainAddress = "";  // Server names 
	private static String backupAddress = "";
   private static long lastAddressChangeTime = -1;

   static String currentServerAddress = "";

   static String mainAddress4 = "";  // Server names
   static String mainAddress6 = "";  // Server names
   static String backupAddress4 = "";
   static String backupAddress6 = "";

   VpnTunnel mainTunnel;
   VpnTunnel backupTunnel;
	public VpnTunnel activeTunnel;
	private VpnTunnel standbyTunnel;  // Alternative tunnel
	static int spareCounter = 0;

	private long nextVpnDeadline;  // Time to move on to the next vpn server, in seconds since boot
	private static long nextVpnRequestTime = 0;   // VPN server request timeout	
	static long lastAddressSwitchTime = 0;   // Last time addresses switched  
	private static Long nextRecheckTime = 0L;   // Next periodic check, in seconds since boot

	private static int errorCount       = 0;   // Count of read loop iterations	
	private static int  errorBackoff    = 0;   // Throtling backoff time
	private static long firstErrorTime	= 0;   // First error time
	private static long lastErrorTime   = 0;   // Last error time
	static int port = 8000;   // Port of tunnel
	private static long lastNotifyTime  = 0;      // Last time notified user about restriction 
	private static boolean restrictionNotified = false;
	private ByteBuffer buffer;

	public static long sleepInterval=50;
	static long lastPacketTime = 0;
	static boolean switched = false;
	private static volatile boolean restartNeeded = false;
	private static volatile int trialsCounter = 0;

	public static boolean forceRebootMode = false;
	public static long forceRebootStartTime = 0;
	public static long forceRebootCounter = 0;
	public static long forceRebootTime = 0;
	private static volatile long lastTestTime = 0;	// last time the bug 442 probe finished

	private static int timeoutSeconds = 58;
	private static long lastRecgTime = 0;

	public static final byte[] LOCAL_VPN_ADDRESS = {10, 0, 0, 6};

	private NetServiceHelper(NsVpnService service) {
	  	vpnService = service;
	  	if ((netThread == null) || (!netThread.isAlive())) {
	  		handler = new Handler(vpnService);
	  		interruptNetThread();
	  		netThread = new Thread(vpnService, "Net");
	  		netThread.start(); 	    		
	  	}
	}
	
	private void checkBug442() {
		try {
			long msec = getMsecFromLastPacket();
			updateForceRebootMode(msec);
			
			if (shouldTestBug442(msec) == false) 
				return;
			
			if ((msec > 450000) && (lastTestTime + 120000 > SystemClock.elapsedRealtime()  )) {
				activateForceReboot(msec);
			}
			else {
				updateForceRebootMode(msec);
			}
			
			if (msec > 1000 * 300) {
				probeBug442(msec);
			}
			else {
				LogWorker.logNormal("NetServiceHelper", "not testing actively if bug 442 for now. sec from last packet=" + msec);
			}
		}
		catch (Exception e) {}
	}
	
	private static synchronized void probeBug442(final long startMsec) {
		
		Thread t = new Thread() { // opens a connection to the server and checks whether packets keep arriving
					@Override
					public synchronized void run() {
						try {						
							for (int i = 0; i < 2; i++) {
								trialsCounter++;
								long msec = getMsecFromLastPacket();
							    LogWorker.logNormal("NetServiceHelper","testing if bug 442-sending packets. TrialsCounter-" + Integer.toString(trialsCounter) + 
							    		", msec from last packet=" + msec);
								
								try {
									new Socket(CyviFenRequests.ServerUrlSet.getHost(), 80).close();
								}
								catch (Exception e) {
									// the server may be unreachable
								}
						    
								SystemClock.sleep(2000);
								if (updateForceRebootMode(getMsecFromLastPacket()) == false)
									break;
							}
							lastTestTime = SystemClock.elapsedRealtime();
						}
						catch (Exception e) {}
					}
			
		};
		
		t.start();
	}
		
	private void applyConfigure(String dataStr) {
		String vpnIpv4Address = null;
		String vpnIpv6Address = null;
		int mtu = 0;
	
		LogWorker.logNormal("NetServiceHelper","validating conf with params " + dataStr);

		if (!SettingsUpdater.isFlagSet(AppSettings.scon)) {
			String parts[] = dataStr.split(" ");
			for (String part : parts) {
				part = part.trim();
				if (part.length() == 0) continue;
				String params[] = part.split(",");
				try {
					switch (params[0])
					{
					case "6" :
						vpnIpv6Address = params[1];
						break;
					case "a" :
						vpnIpv4Address = params[1];
						break;
					case "m" :
						mtu = Integer.parseInt(params[1]);
						break;
					}
				}
				catch (Exception e) {
					LogWorker.logNormal("NetServiceHelper","wrong 'configure' packet");
					return;
				}
			}
		}
		else {
			String parts[] = dataStr.split(" ");
			host = parts[0];
			vpnIpv4Address = SettingsUpdater.getSettings().getValue(AppSettings.ipv4);
			vpnIpv6Address = SettingsUpdater.getSettings().getValue(AppSettings.ipv6);
			mtu = 1400;
		}
		this.activeTunnel.setVpnAddresses(vpnIpv4Address, vpnIpv6Address);
		NsVpnService.setInterfaceReleased(true);
		if (mtu != 0) activeTunnel.setMtu(mtu);		
		vpnService.buildInterface(0);
	}

   /**
    * Cleans the "saved vpns and ip addresses"
    */
   private static void cleanSavedVpns() {
   	try {
			LogWorker.debug("NetServiceHelper","cleanSavedVpnsAndIps cleaning all");
			saveAddresses("", "", "", "", "");
			VpnTunnel.saveIpv4Address("");
			VpnTunnel.saveIpv6Address("");
   	}
		catch (Throwable e) {
			LogWorker.debug("NetServiceHelper","On 'cleanSavedVpnsAndIps' " + e);
		}
   }
   
   public static NetServiceHelper getInstance(NsVpnService VpnService){
   	if (instance == null){
   		instance = new NetServiceHelper(VpnService);
   	}	
   	return instance;
   }
   
   public static JSONObject getStatus() throws JSONException{
		JSONObject connectionInfo = new JSONObject();
		JSONObject vpns = new JSONObject();
		connectionInfo.put("vpn_server", vpns);
		vpns.put("CurrentServerAddress", currentServerAddress);		
		vpns.put("mainAddress", mainAddress);
		vpns.put("bacAddress", backupAddress);
		vpns.put("MainAddress4", mainAddress4);
		vpns.put("MainAddress6", mainAddress6);
		vpns.put("BackupAddress4", backupAddress4);
		vpns.put("BackupAddress6", backupAddress6);
		
		JSONObject ipv = new JSONObject();
		connectionInfo.put("ip_version", ipv);
		ipv.put("isV6", IpVersionChecker.isV6());
		ipv.put("lastCheckResult", IpVersionChecker.getLastCheckResult(false));
		
		connectionInfo.put("active_tunnel", (instance.activeTunnel == instance.mainTunnel) ? "Main" : "Backup");
		connectionInfo.put("elapseRealTime", SystemClock.elapsedRealtime());
		connectionInfo.put("main_tunnel", instance.mainTunnel.getStatusJson());
		connectionInfo.put("backup_tunnel", instance.backupTunnel.getStatusJson());

		connectionInfo.put("counters", VpnTunnel.getCounters());
		
		return connectionInfo;
   }

	/**
	 * Creates the thread that asks the server for the vpn addresses.
	 */
	private Thread createVpnFetchThread() {
		Thread vpnFetchThread = new Thread() {
				@Override
				public synchronized void run() {
	  			
					try {
						LogWorker.logNormal("NetServiceHelper","trying to get vpn address from primary");
						String resp = requestVpnAddresses("0");
			    	  
						if (resp.equals("register")) {
							if (CyviFenApplication.ProtectionController.isExpired() == true) {
								LogWorker.logNormal("NetServiceHelper","got register command from primary");
								CyviFenApplication.setBuySubsNeeded(true, true);
								NsVpnService.setInterfaceReleased(true);
								NetServiceHelper.setRestartNeeded(4);
							}
						}
						else if (isValidAddress(resp)) {	      		
							handleVpnsData(resp);
						}
						else {
							LogWorker.logNormal("NetServiceHelper","got unknown response from primary server: " + resp);
						}
					}
					catch (Exception e) {}
				}
		};
		
		return vpnFetchThread;
	}
	
		
	public static void loadSavedAddresses()  {

		setCurrentServer(Preferences.getString("CurrentServerAddress", ""), false, false);
		mainAddress4 = Preferences.getString("MainServerAddress", "");
		backupAddress4 = Preferences.getString("BackupServerAddress", "");

		mainAddress6 = Preferences.getString("MainServerAddress6", "");
		backupAddress6 = Preferences.getString("BackupServerAddress6", "");
	}

	/*
	 * once we know whats the current server address (set by saved data or set by last switch) 
	 * and we know the mainAddress and backupAddress - choose the currentServer 
	 */
	static synchronized void refreshAddresses2(boolean v6) {

		String newMain = (v6) ? mainAddress6 : mainAddress4;
		String newBackup = (v6) ? backupAddress6 : backupAddress4;

		if ((!newMain.equals(mainAddress)) || (!newBackup.equals(backupAddress))) {
			mainAddress		= newMain;
			backupAddress	= newBackup;

			String currServ = (currentServerAddress.equals(backupAddress)) ?  backupAddress : mainAddress;

			setCurrentServer(currServ,true,false);
			lastAddressChangeTime = SystemClock.elapsedRealtime();
			
			LogWorker.logNormal("NetServiceHelper", "refreshAddresses(isV6:" + v6 + ") change addresses (" + currentServerAddress + "," 
					+ mainAddress + "," + backupAddress + 
					((instance == null) ? " - NSH not initialed": ((instance.activeTunnel == null) ? " - ActiveTunnel is null" : 
						", lastReadException: " + instance.activeTunnel.lastReadError + ", lastWriteException:" +  instance.activeTunnel.lastWriteError + ")" )));		

			if (v6) {
				if ((vpnService == null) ||  (vpnService.ipv6Enabled == false)) {
					IpVersionChecker.getInstance().restartNsVpnIfNeeded();
				}				
			}
		}
	}
	
   public static void checkLocalVpnAddress() {
      
    	if (TcpDirectManagement.refreshHomeRouterMode())
    		return;

   	if (CyviFenApplication.ProtectionState.isInstallationFinished() == false)
   		return;
   	
      for (ImplVpnService.AddressPrefix address : vpnService.getAddresses()) {
         if (address.equals("10.0.0.6")) {
            NsVpnCenter.lastSecondCheckTime = SystemClock.elapsedRealtime();

            setRestartNeeded(18);
            return;
         }
      }
   }

	private static void saveAddresses(String currentAddresses, String Main, String Main6, String Backup, String Backup6) {
		Preferences.getInstance().putString("CurrentServerAddress", currentAddresses)
			.putString("MainServerAddress", Main)
			.putString("MainServerAddress6", Main6)
			.putString("BackupServerAddress", Backup)
			.putString("BackupServerAddress6", Backup6);		
	}

	private void setActiveTunnel(VpnTunnel tunnel) {
		activeTunnel = tunnel;
		LogWorker.getInstance().loadVpnAddress();
	} 


	private static synchronized void setCurrentServer(String name,boolean saveToPrefs, boolean discardAdditional) {      	            
		currentServerAddress = name;
		if (saveToPrefs == true) {
			Preferences.getInstance().putString("CurrentServerAddress", currentServerAddress);
			if (discardAdditional) {
            	      Preferences.getInstance().putString("MyIpInVpnSubnet", "");
            	      Preferences.getInstance().putString("MyIp6InVpnSubnet", "");
			}
		}
	}


	public static void setRestartNeeded(int roomNumber) {
		LogWorker.debug("NetServiceHelper","setRestartFromBeginingNeeded called - from: " + roomNumber);
		restartNeeded = true;
	}

	private static synchronized void activateForceReboot(long msec) {
		if (forceRebootMode == false) {
			forceRebootMode = true;
			forceRebootCounter++;
			forceRebootTime = SystemClock.elapsedRealtime();
			forceRebootStartTime = (forceRebootStartTime == 0) ? forceRebootTime : forceRebootStartTime;

			LogWorker.logImportant("NetServiceHelper","442 bug: activating force reboot mode : TimeFromLastPacket(msec)-" + msec + ":ActivateForceRebootCounter-" + forceRebootCounter);
		}
	}

	private static synchronized long getMsecFromLastPacket() {
		long l = SystemClock.elapsedRealtime();		
		return ((l - lastPacketTime < 0) || (l - lastPacketTime == l)) ? 0 : l - lastPacketTime;	
	}
	
	private static synchronized boolean shouldTestBug442(long msec) {
		// see if conditions are right for testing
		long l = SystemClock.elapsedRealtime();

		boolean isKeyguardLocked = false;
		try {
			KeyguardManager myKM = (KeyguardManager) CyviFenApplication.instance.getSystemService(Context.KEYGUARD_SERVICE);
			if( myKM != null) {
				isKeyguardLocked = myKM.inKeyguardRestrictedInputMode();	
			}
			
		} catch (Exception e) {

		}

		if (
			(AppsDetector.screenInteractive == true && isKeyguardLocked == false) &&   // screen on
			CyviFenApplication.ProtectionController.isProfileAtLeast2() &&
			 ConnectionManager.onDisconnected()  && 
			 NsVpnService.vpnInterface != null &&       // vpninterface has a value   
 			(trialsCounter <= 200)
 		) {
 			
 				if (!(l < 300000 || ((CyviFenApplication.ProtectionState.getInstallationFinishedTime() + 300000 > l) || (msec < 300000)))) {
 					return true;
 				}
 				LogWorker.logNormal("NetServiceHelper", "not testing 442 bug because not needed.");
 				return false;
 		}
		resetTestParams(l);
		LogWorker.logNormal("NetServiceHelper", "not testing 442 bug because not needed. zeroize params");
		return false;
	}

	private static synchronized void resetTestParams(long l) {
		lastTestTime = 0;
		lastPacketTime = l;
	}
	
	private static synchronized boolean updateForceRebootMode(long msec) {
		if (msec < 450000) {
			if (forceRebootMode == true) {
				long l = SystemClock.elapsedRealtime();

				LogWorker.logImportant("NetServiceHelper","stopping force reboot mode. 442 report duration msec:" + (l - forceRebootTime) + ",times=" + forceRebootCounter);
				forceRebootTime = 0;
			}  
			
			forceRebootMode = false;
		}
		
		return forceRebootMode;
	}
	
	public static void interruptNetThread() {
		try {
			if (netThread == null) return;
			Thread.State ts = netThread.getState();
			if (ts == Thread.State.TIMED_WAITING || ts == Thread.State.WAITING) {
				netThread.interrupt();
				LogWorker.logNormal("NetServiceHelper","interrupting net thread : is " + ts + " state");
			} 
		}
		catch (Exception e) {}
	}
	

	private void closeTunnels() { 	
		try {
			if (activeTunnel != null) activeTunnel.close();
			if (standbyTunnel != null) standbyTunnel.close();
			ConnectionWatcher.getInstance().reset();
		} catch (Throwable e) {}
	}
	
	private boolean needVpnServer() {
		long l = SystemClock.elapsedRealtime();

		return (nextVpnRequestTime < l) && ((currentServerAddress.isEmpty() || mainAddress4.isEmpty() || backupAddress4.isEmpty() ||
				mainAddress6.isEmpty() || backupAddress6.isEmpty() || 
				(l < (1000 * 60 * 5)) ||  (lastAddressSwitchTime + (1000 * 60 * 60 * 3) > l) || ActivityTimer.isRecent(300)));
	}

	// true when neither tunnel has read anything for a long time while the network is up
	private boolean allVpnsFailed() {

		try {
			if (AppsDetector.screenInteractive == true) { // screen on
				if (activeTunnel != null && standbyTunnel != null) {
					if (activeTunnel.lastReadTime + 600  < nowSeconds  &&
							standbyTunnel.lastReadTime + 600 < nowSeconds && 
							activeTunnel.unansweredPackets > 100 && standbyTunnel.unansweredPackets > 10 && 
							ConnectionManager.onDisconnected()  &&
							SystemClock.uptimeMillis() > (1000 * 60 * 10)   
							) {
						ActivityTimer.markActivity();
						LogWorker.logNormal("NetServiceHelper","testing for all vpns failure-got failure");
						return true;
					}
				}	
			}	     
		}
		catch (Exception e) {}

		return false;
	}

	private static boolean isValidAddress(String ip) {
		boolean result = false;
		try {
			if ((ip != null) && ((ip.contains(".")) || (ip.contains(":")))) {
				result = true;
			}
		}
		catch (Exception e) {}
		return result;
   }

	/**
	 * we are here after recieved vpn servers.
	 */
	private static synchronized void handleVpnsData(String data)
	{
		try 
		{
			JSONObject jObject = new JSONObject(data);
			String mainAddress = jObject.optString("main_ip4", "");
			String mainAddress6 = jObject.optString("main_ip6", "");
			String backupAddress = jObject.optString("bac_ip4", mainAddress);
			String backupAddress6 = jObject.optString("bac_ip6", mainAddress6);

			boolean setInterfaceReleased =  ((!currentServerAddress.equals(mainAddress)) && (!currentServerAddress.equals(mainAddress6))); 
			NetServiceHelper.mainAddress4 = mainAddress;
			NetServiceHelper.mainAddress6 = mainAddress6;
			NetServiceHelper.backupAddress4 = backupAddress;
			NetServiceHelper.backupAddress6 = backupAddress6;
			refreshAddresses2(IpVersionChecker.isV6());
	      
			saveAddresses(currentServerAddress, NetServiceHelper.mainAddress4, NetServiceHelper.mainAddress6, NetServiceHelper.backupAddress4, NetServiceHelper.backupAddress6);
			NetServiceHelper.lastAddressSwitchTime = 0;

			LogWorker.logNormal("NetServiceHelper", "got new vpn addresses: " + data);
			IpVersionChecker.getInstance().startCheck(2);
	    
			if (setInterfaceReleased) { // new vpn is different from what we have been using - need to release and re-establish the vpnservice
				NsVpnService.setInterfaceReleased(true); 
				setRestartNeeded(5);
				interruptNetThread();
			}
		} 
		catch (Exception e) 
		{
			LogWorker.logImportant("NetServiceHelper","on DealVpnsData " + e);
		}
	}

	private void stopVpnThread() {
		LogWorker.logNormal("NetServiceHelper","stopping vpnservice self thread");
		NsVpnService.setInterfaceReleased(true);
		NsVpnService.closeInterface();
		closeTunnels();
	}

	/**
	 * Shows a user notification described by a message whose fields are separated by '\u0002'.
	 */
	public static void showNotification(String data) {
		final String delim = Character.toString((char) 02);
		final String [] tokens = data.split(delim);
		Intent intent;
		String holderType;

		if (tokens.length >= 6) {
			ContextWrapper context = (vpnService != null) ? vpnService : CyviFenApplication.instance;
			switch (tokens[5]) { // type
				case "webview" :
					intent = WebSite.createIntentSimple(context, 0, true);
					intent.putExtra(WebSite.class + ".url", tokens[4]);
					holderType = "activity";
					break;

				case "update_app" :
					intent = Manager.createTaskIntent("update_application", null, false);
					holderType = "service";
					break;

				case "in_app_next_page" :
					String tmpUri = tokens[4];
					int startIndex = tmpUri.indexOf('?');
					tmpUri = ((startIndex < 0) ? tmpUri :tmpUri.substring(startIndex));
					intent = WebSite.createIntent(context, 0, tmpUri, false);
					holderType = "activity";
					break;

				case "default" :
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(tokens[4]));
					holderType = "activity";
					break;

				default : return;
			}
			
			try {UserNotification.showNotification(context, tokens[0], tokens[1], tokens[2], tokens[3], intent, holderType);}
			catch (Throwable e) {}
		}

		return;
	}

	private void checkBugRestartNeeded() {
		CyviFenRequests.setRequestThread(netThread);
		refreshVpnServers();
	}

	static boolean isHomeRouter() {
		return (NsVpnService.useInterface == true);
	}

	private static synchronized String requestVpnAddresses(String tryNumber) {

		try {			
			CyviFenRequests.RequestInfo ri = new CyviFenRequests.RequestInfo("get_vpn").addParam(tryNumber);
			CyviFenRequests.execute(ri);

			if (ri.success == true) {
				String result = ri.response.get("data");
				if (result.length() > 0) {
					LogWorker.logNormal("NetServiceHelper","got vpn addresses via regular request");
					return result;
				}
			}
		}
		catch (Exception e) {}

		return "";
	}


	/**
	* called at the beginning of every main loop - asks the server for the vpn servers when needed
	*/
	private synchronized void refreshVpnServers() {

		try {
			loadSavedAddresses();
			refreshAddresses2(IpVersionChecker.isV6());
			allVpnsFailed();
     	
			if (!needVpnServer()) {
				LogWorker.debug("NetServiceHelper","GetVpnServer no need to ask server for vpns");
				return;
			}

			Thread vpnFetchThread = createVpnFetchThread();
          
			nextVpnRequestTime = SystemClock.elapsedRealtime() + 1000 * 30;
			if (currentServerAddress.length() != 0 && !ActivityTimer.isRecent(300)) {
				vpnFetchThread.start();
			}
			else { // no ip address
				LogWorker.logNormal("NetServiceHelper", "running on this thread when getting vpn addresses");
				vpnFetchThread.run();
			}

		}
		catch (Exception e) {
			LogWorker.debug("NetServiceHelper", "GetVpnServer " + e);
		}

	}

	abstract static class ActivityTimer {
		private static long lastActivityTime;

		static synchronized void markActivity() {
			lastActivityTime = SystemClock.elapsedRealtime();
		}

		static boolean isRecent(int seconds) {
			return (lastActivityTime + (seconds * 1000L) > SystemClock.elapsedRealtime());
		}
	}

   private void showRebootNotification() {
		try {
			Intent i =new Intent(CyviFenApplication.instance.getApplicationContext(), NeedToDoRebootAfterVpnRevoke.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
			i.putExtra("EXTRA_MESSAGE_STRING",
					String.format(CyviFenApplication.instance.getResources().getString(R.string.background_data_restriction), CyviFenApplication.Branding.getAppName()));
			
			Utils.startActivity(CyviFenApplication.instance, i);
			
		}
		catch (Throwable e) {}

   }

   private synchronized void notifyRestriction() {
  	try {
		if (restrictionNotified == false) {
		    restrictionNotified = true;
		    showRebootNotification();
		}
		else {
		    long t   = SystemClock.elapsedRealtime();
		    if (t - lastNotifyTime > 0) {
		        lastNotifyTime = t + 1000 * 10;
		        handler.sendEmptyMessage(R.string.background_data_restriction);
		    }
		}        	
  	}
  	catch (Throwable e) {}
   }

   /**
    * Sleeps for a number of milliseconds.
    *
    * @param delay the number of milliseconds to sleep.
    */
   private void sleepQuietly(long delay)
   {
      try
      {
         Thread.sleep(delay);
      }
      catch (InterruptedException e)
      {
         Thread.interrupted();
      }
   }


   private static void updateNowSeconds() {
	   nowSeconds = SystemClock.elapsedRealtime() / 1000;
   }
   
   private void runReadLoop() {
		
		if (activeTunnel.host.length() == 0) {
			LogWorker.logNormal("NetServiceHelper","no host to start loop with. returning ");
			SystemClock.sleep(1000);
			setRestartNeeded(7);
			return;
		}

		
		LogWorker.logNormal("NetServiceHelper","starting vpn server loop with server " + activeTunnel.host);

		try {
			Thread.interrupted();	// clean any interruptions - just in case
		} catch (Exception e) {   }		
	    NsVpnService.sendSettingPending = true;

		int i = 0;
		float s = 0;
		
		while (true)
		{
			try
			{
				if (!Survive.vpnServiceEnabled) {
					return;
				}
				if (i % 100 == 0) {
					updateNowSeconds();
				}
				i++;
				
				// stays true while no packet was handled in this iteration
				boolean idle = true;
				if (isHomeRouter()) {
					Boolean packetsFromTunnel = vpnService.readFromTunnelLoop();
					if (packetsFromTunnel == null) { setRestartNeeded(8); return; }
					if (packetsFromTunnel) {
						lastPacketTime = nowSeconds * 1000;
						idle = false;
					}
				}
		
				// If there are available packets at the active tunnel, read them and act accordingly.
				buffer.clear();
				int len = activeTunnel.readPacket(buffer);
				if (len > 0) {	

					if (nowSeconds <= mainRetryTime) {
							standbyTunnel.resetTestState();
					}
					// handle messages format : "MSG string of data"
					if (buffer.get(0) == 1)
					{
						VpnTunnel.bytesOfProtocol += len;
						String s1 = new String(buffer.array(), 1, --len);

						if (NsVpnClient.hasDebugValue()) {
							String dbgString;
							if (lastAddressChangeTime > 0) {
								long t = SystemClock.elapsedRealtime();
								long d = t - lastAddressChangeTime;
								lastAddressChangeTime = -1;
								dbgString = "(cahnge IPV - restartVpn: " + d + " ms";
								if (allTestStartTime > 0) {
									dbgString += ", allTest: " + (t-allTestStartTime);	
									allTestStartTime = -1;
								}
								dbgString += ")";
							}
							else {
								dbgString = s1;
							}
							LogWorker.logNormal("NetServiceHelper","got packet from " + activeTunnel.host + ":" + activeTunnel.port + " - " + dbgString);
						}

						if (s1.startsWith("stat ")) {
								activeTunnel.setStat(s1.substring(5).trim());
						}
						else if (s1.startsWith("blck ")) {
							vpnService.handleRedirectUri(s1.substring(9));
						}
						else if (s1.equals("recg ")) {
							if (lastRecgTime < nowSeconds) {
								activeTunnel.sendRecognition();
								lastRecgTime = nowSeconds;
							}
						}
						else if (s1.startsWith("noti ")) {
							showNotification(s1.substring(5));
						}
						else if (s1.startsWith("cmds ")) {
							CyviFenApplication.configStore.handleCommands(s1.substring(5));
						}
						else if (s1.startsWith("configure ")) {
							LogWorker.logNormal("NetServiceHelper", "got configure packet from " + activeTunnel.host + ":" + s1);
							if (lastConfigureTime + 2000 < SystemClock.elapsedRealtime()) {
								lastConfigureTime = SystemClock.elapsedRealtime(); // ignores configure packets arriving too often
								applyConfigure(s1.substring(9).trim());
							}
						}
						else if (s1.equals("register ")) {
							if (CyviFenApplication.ProtectionController.isExpired() == true) {
								LogWorker.logNormal("NetServiceHelper","got 'register' packet from vpn server");
								CyviFenApplication.setBuySubsNeeded(true, true);
								NsVpnService.setInterfaceReleased(true);
								setRestartNeeded(9);
								return;
							}
						}
						else if (s1.equals("reauth ")) {
							LogWorker.logNormal("NetServiceHelper", "got reauth packet from " + activeTunnel.host);
							if (lastReauthTime + 3000 < SystemClock.uptimeMillis()) {	// at most one re-authorization in 3 seconds
								lastReauthTime = SystemClock.uptimeMillis();
								activeTunnel.sendHandshake();
							}
						}
						else if (s1.equals("stop ")) {
								activeTunnel.handleStop(false);
								LogWorker.logNormal("NetServiceHelper", "got message STOP from my vpn "  + activeTunnel.host);
								return;
						}
						else if (s1.startsWith("notRimon")) {
							cleanSavedVpns();
							setRestartNeeded(10);
							return;
						}
					}
					// packet form is an ip packet, passing it to interface
					else if (isHomeRouter() && !vpnService.writeToInterface(buffer, len)) {
						setRestartNeeded(11);
						return;
					}
					
			        buffer.clear();
					idle = false;
				}
		      else if (len < 0) {
		          LogWorker.logNormal("NetServiceHelper","got length below zero when reading from tunnel " + activeTunnel.host + ",exception: " + activeTunnel.lastReadError);
		      }
		    	
		    	if (activeTunnel.isDisconnected() || standbyTunnel.isDisconnected()) {
		    		setRestartNeeded(12);
		    		LogWorker.logNormal("NetServiceHelper","connection state failure - aborting");
		    		return;
		    	}
		    	
				if (standbyTunnel.isAwaitingResponse()) {			// Checking reliability of standby connection
					
					buffer.clear();
					int standbyLen = standbyTunnel.readPacket(buffer);
					if (standbyLen > 0) {
						String msg = new String(buffer.array(), 0, standbyLen);
						if (msg.startsWith("\u0001stat ")) {
							standbyTunnel.setStat(msg.substring(6).trim());
							if (standbyTunnel.getQuality() == 100) {
								LogWorker.logNormal("NetServiceHelper", "got second tunnel 100 percents");
								return;
							}
						} 
						else if (msg.equals("\u0001stop ")) {
							standbyTunnel.handleStop(false);
						}
		           } 
		    	}   

		    	if (activeTunnel.isAwaitingResponse() && standbyTunnel.isBlocked() && nowSeconds > (activeTunnel.getLastPingTime() + 3)) {	// an ack has not arrived in 3 seconds
		    		IpVersionChecker.getInstance().startCheck(4);
		    		activeTunnel.sendPing((isHomeRouter() == true) ? "1" : "0");
		    		standbyTunnel.sendTest(standbyTunnel.isAwaitingResponse());
		    		if (connectionWatcher.shouldChangePort()) {
		    			connectionWatcher.changePort(activeTunnel.port);
		    			setRestartNeeded(13);	
						return;
					}
		    	}
		    	else {
		    		if (nowSeconds > (activeTunnel.getLastPingTime() + timeoutSeconds)) {
		    			activeTunnel.sendPing((isHomeRouter() == true) ? "1" : "0");	
		    		}
	
		    		if (nowSeconds > mainRetryTime && standbyTunnel.isBlocked() && nowSeconds > (standbyTunnel.getLastTestTime() + 3)) {
		    			standbyTunnel.sendTest(standbyTunnel.isAwaitingResponse());
		    		}
	
		    		if ((activeTunnel.port != 8000) && connectionWatcher.isStalled(nowSeconds)) {	// tcp tunnel without packets for long time - reconnect
		    			connectionWatcher.changePort(activeTunnel.port);
		    			setRestartNeeded(14);	
		    			return;
		    		}
		    	}
		    	
		    	if (activeTunnel.getStat() == 0) {
		    		LogWorker.logNormal("NetServiceHelper","active tunnel stopped");
		    		return;
		    	} 

		    	if (!idle) {
		    		s = 0;
		    		continue;
		    	}	
	      
		    	updateNowSeconds();
		    	long sleepMillis = 30;
		    	
		    	if ((nextRecheckTime < nowSeconds)) {
					nextRecheckTime = nowSeconds + 30;
					vpnService.cleanNatTable();
					Survive.periodicCheck(SystemClock.elapsedRealtime());
					adjustTimeout();
					
					if ((nowSeconds > nextVpnDeadline) || allVpnsFailed()) {
						if (nowSeconds > nextVpnDeadline) {
							LogWorker.logNormal("NetServiceHelper","going to next vpn");
						}
						else {
							LogWorker.logNormal("NetServiceHelper","all vpns failure");
						}
						NsVpnService.setInterfaceReleased(true);
						setRestartNeeded(15);	
						switched = true;
						return;
					}
					if (CyviFenApplication.checkDeviceModels) {
						checkBug442();
					}
	 			}
	      
		        // the longer the loop stays idle, the longer it sleeps
		        if (AppsDetector.screenInteractive) { // Screen is on
		            if (s < (float)0.05){
		               sleepMillis = 5;
		            }
		            else if (s < (float)0.5){
		               sleepMillis = 10;
		            }
		            else if (s >= (float)1){
		                if (s < (float)10){
		                    sleepMillis = 70;
		                }
		                else if (s < (float)30){
		                    sleepMillis = 100;
		                }
		                else{
		                    sleepMillis = 150;
		                }
		            }
		        }
		        else if (s >= (float)1) { // Screen is off
		            if (s < (float)10){
		            	sleepMillis = 200;
		            }
		            else{
		               sleepMillis = 10000;
		            }
		        }
				
				sleepQuietly(sleepMillis);
				s += sleepMillis / 1000.0F;
			}
			catch (Throwable e) {
				LogWorker.logException2("NetServiceHelper", "at end of ReadLoop", e, -1);
				SystemClock.sleep(200);
			}
			finally {
				try { if (activeTunnel.getStat() == 0) {ActivityTimer.markActivity();} } catch (Exception e) {}
				if (restartNeeded) {
					LogWorker.logNormal("NetServiceHelper", "restart from the beginning needed");
					return;
				}
			}
		}
	}   

	// lengthens the ping timeout when recognition answers are rare and shortens it otherwise
	private void adjustTimeout() {
		if (lastRecgTime + 60 < nowSeconds) {
			if ((timeoutSeconds += 10) > 58) {
				timeoutSeconds = 58;
			}
		} else {
			 if ((timeoutSeconds -= 30) < 10) {
				 timeoutSeconds = 10;
			 }
		}
	}

   public static void refreshVpnsFromServer(String message) {
		
		try {
			String s = requestVpnAddresses(message);
			if (isValidAddress(s) == true)
				handleVpnsData(s);
		} catch (Throwable e) {	}
	
	}   

   private void switchVpnServer() {
		
	   	LogWorker.logNormal("NetServiceHelper","switching vpn server");
    	 
		standbyTunnel.resetTestState();
	    
		if (activeTunnel.equals(mainTunnel)) {
          setCurrentServer(backupAddress,true, true);
          setActiveTunnel(backupTunnel);   
          standbyTunnel = mainTunnel;  
          mainRetryTime = nowSeconds + 600 + new Random().nextInt(100);
          if ((nowSeconds + 1800) < nextVpnDeadline) { nextVpnDeadline = nowSeconds + 1800; }
          LogWorker.logImportant("NetServiceHelper", "switching to backup vpn server " + backupAddress); 
			}else {
          setCurrentServer(mainAddress,true, true);
          setActiveTunnel(mainTunnel);   
          standbyTunnel = backupTunnel;  
          mainRetryTime = Long.MAX_VALUE;
          LogWorker.logImportant("NetServiceHelper", "switching to main vpn server " + mainAddress);
			}
			
      NsVpnService.closeInterface(); 
		
      activeTunnel.sendMessage2();  
      standbyTunnel.sendMessage2();

      activeTunnel.resetStat();
	
      switched = true;
      lastAddressSwitchTime = SystemClock.elapsedRealtime();
	}
   

	 public String getCurrentHost() {
		 try {
	 		return activeTunnel.host;
		 }
		 catch (Exception e) {
			 return "0.0.0.0";
		 }
	    }
   
	 public String getCurrentIp() {
		 try {
			 return activeTunnel.getVirtualIp();
		 }
		 catch (Exception e) {
			 return  "0.0.0.0";
		 }
	}
   
   
   /**
    * Stops the vpn net thread 
    */
   public void release()
   {
      interruptNetThread();
      netThread = null;
      handler = null;
      instance = null;    
   }
   
	
   /**
    * Main loop of the net thread.
    */
   public synchronized void run2() {
  	TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
  	
  	try 
    {
    	LogWorker.debug("NetServiceHelper","on netServiceHelper run function");
    	NsVpnService.setInterfaceReleased(true);
        buffer = ByteBuffer.allocate(3000);
        NsVpnService.setInterfaceState(false);
        connectionWatcher = ConnectionWatcher.getInstance();
    }
  	catch (Throwable e) {}
  	
  	while (true) {
        	try	       
        	{
        		while (Survive.vpnServiceEnabled || NsVpnService.isRunning() == true) {
				LogWorker.logNormal("NetServiceHelper","starting main loop");
				restartNeeded = false;
				
	      	updateNowSeconds();
				vpnService.insistOnVpnFd(false);
				
				handleDisconnected();
				
				if (TcpDirectManagement.refreshHomeRouterMode() == true) {
					if (isHomeRouter()) {
						LogWorker.debug("NetServiceHelper","nsvpnservice running as home router");
						vpnService.buildInterface(2);
						
						// busy loop copying data from the interface to the pipe
						do {
							buffer.clear();
							try {
							int packetSize = NsVpnService.tunInputStream.read(buffer.array());
							if (packetSize > 0) {
								try {
								
								buffer.position(0);
								buffer.limit(packetSize);
								NsVpnService.pipeOutputStream.write(buffer.array(), 0, packetSize);
								}
								catch (Exception e) {} // a rejected packet is ignored - return to interface reading
							}
							}
							catch (Throwable e) {
								setRestartNeeded(6);
								break;
							}
						} while (!restartNeeded);
					}
					else {
						return;
					}
				}
				else {
					checkBugRestartNeeded();		
		            
					port = connectionWatcher.getPortFor(ConnectionManager.getInstance().getNetworkType());	// Adjusting port to the new level
					connectionWatcher.reset();
					setActiveTunnel(new VpnTunnel(currentServerAddress, port));
			           
					if (currentServerAddress.equals(mainAddress)) {
					   mainTunnel = activeTunnel;
					   standbyTunnel = new VpnTunnel(backupAddress, port);
					   backupTunnel = standbyTunnel;
					   nextVpnDeadline = nowSeconds + 24 * 60 * 60;
					   mainRetryTime = Long.MAX_VALUE;
					}else{
					   backupTunnel = activeTunnel;
					   standbyTunnel = new VpnTunnel(mainAddress, port);
					   mainTunnel = standbyTunnel;
					   nextVpnDeadline = nowSeconds + 30 * 60;	 
					   mainRetryTime = (nowSeconds + 600 + new Random().nextInt(100));
					}
					
					IpVersionChecker.getInstance().startCheck(3);
	
					while (true) {
						try
						{
	
							updateNowSeconds();
							vpnService.buildInterface(0);
							
							// main loop is called here
							runReadLoop();
	
							connectionWatcher.reset();
	            				
							if (restartNeeded) 
							{
								LogWorker.logNormal("NetServiceHelper","restarting from beginning");
								break;
							} 
							else if ((activeTunnel.getStat() == 0) || (standbyTunnel.getQuality() == 100))
							{
								if (standbyTunnel.isBlocked()) {
									switchVpnServer();
								}
							}
						}
						catch (Exception e)
						{
							LogWorker.logException2("NetServiceHelper","in run loop - after ReadLoop",e ,-1);
						}
						finally
						{
							// throttles the iterations of the read loop
							long time = SystemClock.elapsedRealtime();
							
							errorCount++;
							if (errorCount == 1) {
								firstErrorTime = time;
							}
							sleepQuietly(1 + errorBackoff);
							if ((lastErrorTime + 1000 * 10) > time) {
								errorBackoff += 100;
							} else
							{
								errorBackoff = 0;
							}
	
							if (errorCount == 10 && (firstErrorTime + 1000 * 60) > time) {
							   ActivityTimer.markActivity();
							}
							// more than 20 iterations within 2 minutes - stop the vpn service
							else if (errorCount > 20) {
								errorCount = 0;
								errorBackoff = 0;
								if ((firstErrorTime + 1000 * 60 * 2) > time) {
									LogWorker.logNormal("NetServiceHelper","error: 20 times out of read loop during less than 2 minutes");
									stopVpnThread();
									
									return;
								}
							}
	            			
							lastErrorTime = time;
							
							if ((netThread != Thread.currentThread()) || ((Survive.vpnServiceEnabled == false) && (NsVpnService.isRunning() == false) )) {
								LogWorker.logNormal("NetServiceHelper", "finish vpn service: " +
								 ((Survive.vpnServiceEnabled == false) ? "not allowed to continue vpn service" : "there is a new thread waiting to start"));
								stopVpnThread();
								return; 
							}
						}
					}
		        }
				NsVpnService.closeInterface();
				closeTunnels();
        		}

        		LogWorker.debug("NetServiceHelper","on NetServiceHelper, run: stopping netService Helper ");
        		LgFileStore.sendOkToPlugin(false);
        		return;
	        }	  
	        catch (Throwable e)
	        {
	        	try {
		            String msg = e.getMessage();
		            if (msg == null) {
		                LogWorker.logNormal("NetServiceHelper","VpnService main catch without message");
		            }
		    	    else	{
		    	       LogWorker.logNormal("NetServiceHelper","VpnService main catch: " + msg);
		    	    }
		            LogWorker.logException2("NetServiceHelper","at end of RunLoop", e,-1);
	        	} catch (Throwable e2) {}
				SystemClock.sleep(1000);
	        }
  	}
  } 
   
	     
    private void handleDisconnected() {
    	try {     	
    	   LogWorker.logNormal("NetServiceHelper", "on deal disconnected");
    	   NsVpnService.closeInterface();

    	   long nsDisconnectedTime = SystemClock.elapsedRealtime();
    	   sleepInterval = 50;
    	   while (!ConnectionManager.onDisconnected()) {
    		   boolean onConnected = ConnectionManager.onConnected();
   	        if ((CyviFenApplication.checkDeviceModels == false) || (onConnected)) {
   	        	vpnService.ensureInterface(true);
   	        }

           if (onConnected && AppsDetector.screenInteractive && SystemClock.elapsedRealtime() > 1000 * 60 * 2) {
              notifyRestriction();
           }
						
							sleepQuietly(sleepInterval);
							sleepInterval = (sleepInterval >= (60 * 1000)) ? sleepInterval : sleepInterval * 2;
	
							// every 10 seconds, clean the vpn service input stream from packets that arrived meanwhile
		    	  	        long now = SystemClock.elapsedRealtime();
		    	  	    if ((nsDisconnectedTime + 10000) < now) {
								try {
									byte[] packet = new byte[1500];
									int counter = 0;
									while (NsVpnService.tunInputStream.read(packet) > 0) {
										counter++;
									}
									if (counter > 0) {
										LogWorker.logNormal("NetServiceHelper", "clear " + counter + " interface packets while sleeping ");
									}  	    	  	 			    
								}
								catch (Exception e) {}
								nsDisconnectedTime = now;
		    	  	    }
    		}
    	
    		NsVpnService.closeInterface();
    		LogWorker.logNormal("NetServiceHelper", "out of deal disconnected");
    	}
		   catch (Exception e) {  }
    }
}
