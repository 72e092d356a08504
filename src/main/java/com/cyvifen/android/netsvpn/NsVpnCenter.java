package com.cyvifen.android.netsvpn;

import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import app.imagefilter.ImagesTools;
import app.log2.LogWorker;
import app.aldavan.PopScreenManager;
import app.settings.AppSettings;
import app.settings.SettingsUpdater;
import accessibility.AccessibilityApi;
import checks.PeriodicCheck;
import device.ManufacturerFeaturesManager;
import flowsteps.AccessibilityAction;
import location.LocationClient;
import manager.MovieDataManager;
import cyvifen.media.BackgroundLocationHelper;
import scheduling.PeriodicTask;
import maintenance.MaintenanceTask;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.MyClassesHelper.MyService;
import com.cyvifen.android.MyClassesHelper.ServiceHelper;
import com.cyvifen.android.accessibility.MyAccessibilityService;
import com.cyvifen.android.apps.AppListUpdater;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.BlockerPopupService;
import com.cyvifen.android.apps.ReliableTime;
import com.cyvifen.android.custom_rom.activate_owner.OwnerActivationChecker;
import com.cyvifen.android.custom_rom.activate_owner.OwnerJs;
import com.cyvifen.android.custom_rom.activate_owner.OwnerMainScreen;
import com.cyvifen.android.tcp_direct.Skap;
import com.cyvifen.android.tcp_direct.TcpDirectManagement;
import com.cyvifen.android.utils.Utils;

import java.util.Random;

public class NsVpnCenter extends MyService implements Handler.Callback , Runnable {
	public Handler handler;

	private boolean firstUninstallPrompt = true;
	public static long nextOwnerCheckTime = 0;
	public static long nextUpdateCheckTime = 0;
	public static long nextAdminActivationTime = 0;
	public static long lastWeeklyCheckTime = 0;
	public static long lastMaintenanceTime = 0;
	public static long lastNetworkCheckTime = 0;
	public static long lastPluginCheckTime = 0;
	public static long lastAutoCheckTime = 0;
	public static long lastSecondCheckTime = 0;
	public static long lastAdminPopupTime = 0;
	public static long lastPollTime = 0;
	public static long lastLoopTime = 0;
	public static long lastKeyguardCheckTime = 0;
	public static long serviceStartTime = 0;
	long currentTime=0;
	public static int centerState = -1;
	public volatile boolean stopRequested = false;
	public static Thread centerThread;
	public static NsVpnCenter instance;
	KeyguardManager keyguardManager = null;
	long lastPopupTime = 0;
	final int popupIntervalMs = 10000;
	int popupCounter = 0;


  /**
   * On API 34 and later a foreground service must declare a type, so the system-exempted type is
   * set before start.
   */
  public NsVpnCenter(){
		if (Build.VERSION.SDK_INT >= 34) {
			foregroundServiceType=ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED;
		}
	}

	public static long getNextCheckReliableTime() {
		return SharedDataStore.getLong("NextCheckReliableTz", 0);		
	}

	public static long getNextReportDeviceTime() {
		return SharedDataStore.getLong("NextReportDeviceParams", 0);		
	}

	public static void setNextCheckReliableTime(long nextCheck) {
		SharedDataStore.getInstance().putLong("NextCheckReliableTz", nextCheck);
	}

	public static void setNextReportDeviceTime(long nextReportDevice) {
		SharedDataStore.getInstance().putLong("NextReportDeviceParams", nextReportDevice);
	}

	/**
	 * Restores the interrupt-cleared state and returns early on interrupt. Callers just continue
	 * their loop, so an interrupt only shortens one sleep.
	 */
	public void sleepSafely(long durationMs) {
		try {
			try {
				Thread.sleep(durationMs);
			} catch (InterruptedException ex) {
				Thread.interrupted();
			}
		} catch (Throwable ex) {
		}
	}

	@Override
	public boolean handleMessage(Message message) {
		// Message codes are string resource ids. Two of them insert the app name, and any other
		// code is shown as its plain string resource.
		try {
			switch (message.what) {
				case R.string.renew_subs:
					Toast.makeText(this, String.format(getResources().getString(R.string.renew_subs), CyviFenApplication.Branding.getAppName()),
							Toast.LENGTH_SHORT).show();
					break;
				case R.string.enable_accessibility_for_filtration:
					Toast.makeText(this, String.format(getResources().getString(R.string.enable_accessibility_for_filtration), CyviFenApplication.Branding.getAppName()),
							Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(this, message.what, Toast.LENGTH_SHORT).show();
			}
		} catch (Throwable th) {
		}
		return true;
	}

	@Override
	public void onCreate() {
		instance = this;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		interruptCenterThread();
		LogWorker.logNormal("NsVpnCenter", "NsVpnCenter on destroy");
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Runs first so the service reaches the foreground before any other work in this call.
		ServiceHelper.startForegroundIfNeeded(NsVpnCenter.this, intent, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
		try {
			if ((Remove.isUninstallationActivated())) {

				// The uninstall screen is shown at most once per service instance. The flag is
				// cleared only after the launch succeeded.
				if (firstUninstallPrompt) {
					try {
						LogWorker.logImportant(getClass().getSimpleName(), "try to pop uninstall screen from statrt command");
						Utils.startActivityWithCode(CyviFenApplication.instance,
								new Intent(CyviFenApplication.instance, Remove.class)
										.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
										.setAction("ACTION_NO_PASSWORD_NEEDED"),
								R.string.pop_activity_uninstall_app_type);
						firstUninstallPrompt = false;
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
			// A new center thread is created only when none is running. The old, finished
			// reference gets a stop request and interrupt first.
			if (centerThread == null || (!centerThread.isAlive())) {
				if (handler == null)
					handler = new Handler(this);
				if (centerThread != null) {
					stopRequested = true;
					interruptCenterThread();
				}
				centerThread = new Thread(NsVpnCenter.this,"Center");
				centerThread.start();
				LogWorker.logNormal("NsVpnCenter", "NsVpnCenter on start command");
			}

		} catch (Exception ex) {
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	
	/**
	 * A per-process random offset below 10 hours (36000000 ms) for update timing in
	 * checkDeviceUpdate.
	 */
	private static final int randomOffset = new Random().nextInt(36000000 /* 10 hours */);
	@Override
	public synchronized void run() {
		try {
			// Cleared at the start of every run, so a stop request left by a previous thread does
			// not end the new one.
			stopRequested = false;
			LogWorker.logNormal("NsVpnCenter", "NsVpnCenter on run");
			AdminActivity.AdminPolicy.refreshAdminState();
			// A negative centerState is the initial value set at class load.
			if (centerState < 0) {
				AppSettings.insistAccessibilityParam.notifyListener();
			}
		} catch (Throwable ex) {
			sleepSafely(1000);
			return;
		}
		while (!stopRequested && Survive.vpnCenterEnabled) {
			try {				
				currentTime = SystemClock.elapsedRealtime();
                // Stays in this loop while the blocker popup should show. Each tick sleeps 200 ms,
                // so the loop keeps turning.
                while (AdminActivity.PermanentBlock.shouldShowPopup()) {
                	checkBlockerTick();
				}
                if (!AdminActivity.AdminPolicy.isAdminFlagSet() && DisclosureManager.isDisclosureAccepted() && DisclosureManager.isAdminAccepted()) {
					if (!CyviFenApplication.ProtectionController.isProtectionOn()) {
						// When protection is off, the admin reminder is sent at most once every 2
						// minutes. The loop then continues after 1 s and skips the rest of the
						// pass.
						if (lastAdminPopupTime + (2 * 60 * 1000) < SystemClock.elapsedRealtime()) {
							lastAdminPopupTime = SystemClock.elapsedRealtime();
							handler.sendEmptyMessage(R.string.enabel_admin);
						}
						sleepSafely(1000);
						continue;
					} else {
						insistOnActivatingAdmin();
					}
				}
				// An interval of 0 or less turns location updates off. Otherwise the setting is in
				// seconds, hence the × 1000.
				if (Long.parseLong(AppSettings.currentValue(AppSettings.updateLocationInterval))>0 &&  currentTime - lastPluginCheckTime > Long.parseLong(AppSettings.currentValue(AppSettings.updateLocationInterval)) * 1000) {
					lastPluginCheckTime = currentTime;
					// get location
					LocationClient.getInstance().requestOneUpdate("0");
					BackgroundLocationHelper.requestUpdate();

				}
				// The inner check compares against lastSecondCheckTime, which this loop never
				// updates.
				if (Long.parseLong(AppSettings.currentValue(AppSettings.delayBeforeLoopRestartOfVpn))>0 && currentTime - lastAutoCheckTime > Long.parseLong(AppSettings.currentValue(AppSettings.delayBeforeLoopRestartOfVpn)) * 1000) {
					lastAutoCheckTime = currentTime;
					if (Long.parseLong(AppSettings.currentValue(AppSettings.timeUntilNextCheckOfVpnConnection))>0 && currentTime - lastSecondCheckTime > Long.parseLong(AppSettings.currentValue(AppSettings.timeUntilNextCheckOfVpnConnection)) * 1000)
						NetServiceHelper.checkLocalVpnAddress();
				}
				if (CyviFenApplication.ProtectionController.isFilterEnabled() && centerState > 0 && !MyAccessibilityService.isEnabled()) {
					if (!CyviFenApplication.ProtectionState.isReady()) {
					} else if (SystemClock.elapsedRealtime() - CyviFenApplication.startTime > 10 * 1000 && AccessibilityAction.allowPrompt) {							
						if (PopScreenManager.canShowScreen(PopScreenManager.ScreenId.vpnCenter)) {
							if (AccessibilityApi.isRemovalTimeout( currentTime)) {
								if (!AdminActivity.PermanentBlock.isActive()) {
									AccessibilityApi.requestEnable(currentTime);
								}
							}
						}
					}
				}

				// The block below runs at most once every 5 s, even when the loop sleeps less.
				if (lastPollTime + 5000 < currentTime) {
					KeyguardManager kgMgr = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
					lastPollTime = currentTime;
					if ((lastKeyguardCheckTime + 30000 < lastPollTime) && (CyviFenApplication.ProtectionController.isProtectionOn())) {
						lastKeyguardCheckTime = currentTime;
						if (CyviFenApplication.ProtectionController.deviceLocked && !kgMgr.inKeyguardRestrictedInputMode()) {
							CyviFenApplication.ProtectionController.onKeyguardCheck();
						}
						// Asks for a new password when the device is unlocked and the password is
						// empty, not random, or already used.
						if (!CyviFenApplication.ProtectionController.deviceLocked && 
								(CyviFenApplication.ProtectionController.getRemovalPassword().length() == 0 
								||
								(!CyviFenApplication.ProtectionController.passwordIsRandom) 
								|| 
								CyviFenApplication.ProtectionController.passwordWasUsed)) {
							AdminActivity.AdminPolicy.notifyNewPassword();
						}
					}
					// Remote lock release is checked at most every 30 s, using wall-clock time.
					if (CyviFenApplication.ProtectionController.deviceLocked && CyviFenApplication.ProtectionController.lastRemoteLockCheck + 30000 < System.currentTimeMillis()) {
						CyviFenApplication.ProtectionController.updateLastRemoteLockCheck();							
						new Thread(new AdminActivity.ReleaseLockTask(),"relase").start();
					}
					if (AdminActivity.AdminPolicy.lockData.needsReport()) {
						if (nextAdminActivationTime < currentTime) {
							nextAdminActivationTime = currentTime + (1 * 60 * 1000);
							AdminActivity.AdminPolicy.lockData.reportToServer();
						}
					}
					if (OwnerActivationChecker.isActivationPending()) {
						if (nextOwnerCheckTime < currentTime) {
							// While owner activation is pending, the periodic task runs at most
							// once an hour.
							nextOwnerCheckTime = currentTime + (1 * 60 * 60  * 1000);
							PeriodicTask.start(false, true, "owner_activation");
						}
					}
					if (lastNetworkCheckTime + 60 * 1000 < currentTime) {

						if (!CyviFenApplication.ProtectionController.deviceLocked && TcpDirectManagement.homeRouterMode) {
							Skap.ConnectIfNeeded();
						}
						lastNetworkCheckTime = currentTime;
						// 604800000 ms is 7 days. This check uses wall-clock time, unlike the
						// monotonic checks around it.
						if (lastWeeklyCheckTime + 604800000 < System.currentTimeMillis()) {
							lastWeeklyCheckTime = System.currentTimeMillis();
							AppListUpdater.fetchCategories(null);
						}
						if (CyviFenApplication.isBuySubsNeeded()) {
							CyviFenApplication.doNothing();
						}
						// Maintenance runs at most every 5 minutes, inside the 1-minute network
						// check.
						if (lastMaintenanceTime + 5 * 60 * 1000 < currentTime) {
							lastMaintenanceTime = currentTime;
							UserNotification.getInstance().cancelNotification();
							MaintenanceTask.runMaintenance();
							ManufacturerFeaturesManager.instance.activateCapabilitiesIfNeeded(true);
                            if (OwnerJs.isOnActivateOwnerProcess(false) && OwnerJs.isPassedEnoughTimeFromOwnerProcessActivation(10*60*1000))
                                OwnerMainScreen.startOwnerScreen(null);
							try {
								ImagesTools.loopUnsentPictures();
							} catch (Throwable th) {
								Utils.logAndReport(th,"NsVpnCenter","run-calling to LoopUnsentPictures got Error: "+th,3);
							}
							// Hourly work nests inside the 5-minute block, so it can run up to 5
							// minutes later than the hour.
							if (nextUpdateCheckTime + 60 * 60 * 1000 < currentTime) {
								nextUpdateCheckTime = currentTime;

								UserNotification.getInstance().removeOldEntries();
								checkDeviceUpdate();
                                ReliableTime.checkReliableTime();
                                if (getNextReportDeviceTime() < currentTime) {
                                    CyviFenRequests.reportDeviceParams();
                                }
                                MovieDataManager.getInstance().clearMovieDataAsync();
                                FcmRegistrar.getInstance().refreshRegistration();
							}
						}
					}
					if(PeriodicCheck.isDue(currentTime)) {
						PeriodicCheck.markRun(currentTime);
						PeriodicCheck.performCheck();
					}
				}
				// Polls every 3 s while the screen is interactive, and every 100 s otherwise.
				if (AppsDetector.screenInteractive) {
					sleepSafely(3*1000);
				} else {
					sleepSafely(100000);
				}
			} catch (Throwable ex) {
			}			
		} 
		sleepSafely(1000);
	}


	/**
	 * The static flag lets only one caller run the loop at a time. Others wait in 100 ms steps.
	 */
	private void insistOnActivatingAdmin() {
		while(insistingOnActivation) {
			sleepSafely(100);
		}
		long sleepDuration = Long.parseLong(SettingsUpdater.getSettings().getValue(AppSettings.insistOnActivatingAdminSleepDuration));
		try {
			insistingOnActivation = true;
			// Leaves only once the admin flag is set. During uninstall it spins every 500 ms
			// without leaving.
			while (true) {
				try {
					if ((Remove.isUninstallationActivated())) {

						try {
							LogWorker.debug(getClass().getSimpleName(), "after uninstall request. first? " + firstUninstallPrompt);
							if (firstUninstallPrompt) {
								LogWorker.debug(getClass().getSimpleName(), "try to pop uninstall screen");
								Utils.startActivity(CyviFenApplication.instance, new Intent(CyviFenApplication.instance, Remove.class)
										.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
										.setAction("ACTION_NO_PASSWORD_NEEDED"));
								firstUninstallPrompt = false;
							}
							sleepSafely(500);
							continue;
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
					lastLoopTime = SystemClock.elapsedRealtime();
					if (PopScreenManager.canShowScreen(PopScreenManager.ScreenId.vpnCenterAlt))
						AdminActivity.startAdminCascade();
					sleepSafely(sleepDuration);
					// Holds off the next admin prompt while the settings or admin-add screen is in
					// the foreground.
					while (isSettingsForeground()) {
						if (AdminActivity.PermanentBlock.isActive()) {
							sleepSafely(30000);
						}
						sleepSafely(1000);
					}
					if (AdminActivity.AdminPolicy.isAdminFlagSet()) {
						break;
					}
				} catch (Exception ex) {
					LogWorker.debug("NsVpnCenter", "InsistOnActivatingAdmin " + ex);
				}
			}
		} catch (Throwable th) {
		}
		insistingOnActivation = false;
	}
	
	/**
	 * Before Marshmallow this matches the settings package. From Marshmallow on it matches the
	 * admin-add activity.
	 */
	private boolean isSettingsForeground() {
		if (!CyviFenApplication.isMarshmallowOrLater) {
			return "com.android.settings".equals(ForegroundAppDetector.getForegroundApp());
		} else {
			return "com.android.settings.DeviceAdminAdd".equals(ForegroundAppDetector.getForegroundClass());
		}
	}
	
	public static boolean insistingOnActivation = false;
	public static void interruptCenterThread() {
		try {
			if (centerThread != null) {
				centerThread.interrupt();
			}
		} catch (Throwable ex) {
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
		
	/**
	 * Each call sleeps 200 ms. The popup alternates between showing and dismissing every 10 s, one
	 * step per interval.
	 */
	private void checkBlockerTick() {		
		try {							
			if (AppsDetector.screenInteractive) {
				if (keyguardManager == null) {
					keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
				}
				if (!keyguardManager.inKeyguardRestrictedInputMode()) {
					DevicePolicyHelper.resetPolicy();
					CyviFenApplication.instance.launchHomeScreen();
					BlockerPopupService.startBlockerService(null);
				}
				long curTime = SystemClock.elapsedRealtime();

				if (lastPopupTime + popupIntervalMs < curTime) {
					lastPopupTime = SystemClock.elapsedRealtime();
					if ((popupCounter++ % 2) == 0) {
						if (!AppsDetector.isBlockerShowing()) {
							BlockerPopupService.startBlockerService(null);							
						} 
					} else {
						BlockerPopupService.dismissBlockScreen(9,null);
					}
				}
			} 
		} catch (Throwable th) {
		}
		SystemClock.sleep(200);
	}

	/**
	 * An update is due once the settings interval has passed, or within an hour of the off-until
	 * time.
	 */
	private static void checkDeviceUpdate() {
		long time = ReliableTime.getReliableTime(), 
				lastUpdateTime = SettingsUpdater.getLastUpdateTime(),
				isOnTime = CyviFenApplication.ProtectionController.getBeOffUntilMs();
		long updateSettingsInterval = Integer.parseInt(SettingsUpdater.getSettings().getValue(AppSettings.updateSettingsInterval)) ;
		boolean doUpdate = (time - lastUpdateTime > updateSettingsInterval) || (time > (isOnTime - 1 * 60 * 60 * 1000))	;
		if (CyviFenApplication.isBuySubsNeeded()) {
			long timeDeviation = (time  - isOnTime);
			// && binds tighter than ||. The update runs when less than 3 days have passed since
			// expiry and more than the offset plus 6 h since the last update, or less than 14 days
			// have passed and more than the offset plus 24 h.
			if (
					((timeDeviation < 3 * 24 * 60 * 60 * 1000)) // less then 3 days dead
					&&
					(time - lastUpdateTime > randomOffset + (6 * 60 * 60 * 1000))
					||
					((timeDeviation < 14*24*60*60*1000))//less then 14 days dead
					&&
					(time - lastUpdateTime> randomOffset + (1*24 * 60 * 60 * 1000))// 24 hours with offset
					) {
				LogWorker.debug("NsVpnCenter","special update needed for expired device");
				doUpdate = true;
			}
		}
		if (doUpdate) {
			SettingsUpdater.startUpdateThread(true);
		}
	}
}
