package com.cyvifen.android.netsvpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import app.log2.LogWorker;
import app.packages.PackageIdRegistry;
import app.settings.AppSettings;
import app.settings.SettingsUpdater;
import app.features.XiaomiFeaturesManager;
import device.ManufacturerFeaturesManager;
import cyvifen.install.AppInstallManager;
import cyvifen.install.MarketNotifier;
import netstatus.NetworkStatusRecord;
import plugin.daughter.AppRecordBase;
import plugin.daughter.DaughterApp;

import com.cyvifen.android.apps.AppListUpdater;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.custom_rom.manufacturers.lg.LgBackupManager;
import com.cyvifen.android.custom_rom.manufacturers.lg.LgFileStore;
import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.screens.BackgroundForUpgradeApp;
import com.cyvifen.android.utils.Utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NewPackageInstalledReceiver extends BroadcastReceiver {
	private final static HashMap actionPackages = new HashMap();
	public interface PackageActionListener {
		void onActionForPackage(String packageName);
	}

	/**
	 * Registers one listener per action for one package. Each action maps to its own map of
	 * package name to a set of listeners, so adding the same listener twice for one package and
	 * action keeps a single entry.
	 */
	public static void addActionForPkg(final String packageName, final PackageActionListener packageActionListener, final String... actions) {
		for (String action : actions) {
			// Creates the per-action map on first use, so registration never needs a setup step
			// beforehand.
			if (!actionPackages.containsKey(action)) {
				actionPackages.put(action, new HashMap(1));
			}
			HashMap packageMap = ((HashMap) actionPackages.get(action));
			if (packageMap != null) {
				HashSet packageActionListeners;
				if (!packageMap.containsKey(packageName)) {
					packageActionListeners = new HashSet(1);
				} else {
					packageActionListeners = (HashSet) packageMap.get(packageName);
				}

				if (packageActionListeners != null) {
					packageActionListeners.add(packageActionListener);
					// Writing the set back is needed when it was just created. For an existing set
					// it only replaces the entry with the same object.
					packageMap.put(packageName, packageActionListeners);
				}
			}
		}
		LogWorker.debug("NewPackageInstalledRece", "addActionForPkg - actionPkgs: " + actionPackages);
	}

	private static HashMap recentPackages;
	private static Thread shortcutThread;

	/**
	 * Only before Oreo, and only if the package is really installed. The stored value is the
	 * elapsedRealtime of the call, which the shortcut thread uses to age entries out.
	 */
	public static void addRecentPackage(String packageName) {
		if (!CyviFenApplication.isOreoOrLater) {
			if (Utils.isPackageInstalled(packageName)) {
				getRecentPackages().put(packageName, SystemClock.elapsedRealtime());
			}
		}
	}

	/**
	 * Creates the map lazily. startShortcutThread returns early while it is still null, so no
	 * thread starts until a package has been recorded or removed.
	 */
	private static HashMap getRecentPackages() {
		if (recentPackages == null) {
			recentPackages = new HashMap();
		}
		return recentPackages;
	}

	/**
	 * Removing a package drops all its listeners for the given actions. An action whose map
	 * becomes empty is removed, so onReceive sees no entry for it.
	 */
	public static void removeActionForPkg(final String packageName, final String... actions) {
		try {
			for (String action : actions) {
				if (actionPackages.containsKey(action)) {
					HashMap packageMap = ((HashMap) actionPackages.get(action));
					if (packageMap != null) {
						packageMap.remove(packageName);
						if (packageMap.isEmpty()) {
							actionPackages.remove(action);
						}
					}
				}
			}
			LogWorker.debug("NewPackageInstalledRece", "removeActionForPkg - actionPkgs: " + actionPackages);
		} catch (Exception ex) {
			LogWorker.debug("NewPackageInstalledRece", "removeActionForPkg got error: " + ex);
		}
	}

	public static void removeRecentPackage(String packageName) {
		getRecentPackages().remove(packageName);
	}

	/**
	 * Starts at most one shortcut thread at a time. A new thread is built only when none exists or
	 * the previous one has finished.
	 */
	private static void startShortcutThread () {
		if (recentPackages == null) return;
		if (shortcutThread == null || !shortcutThread.isAlive()) {
			shortcutThread = new Thread("installShortcutAnotherApp") {
				@Override
				public void run() {
					// The 5 s wait before the first pass gives the new install time to settle
					// before shortcuts are requested.
					SystemClock.sleep(5000 * 1L);
					HashMap recentPackages = getRecentPackages();
					int counter = 0;
					// At most 5 passes about a minute apart, so the thread ends after roughly 5 s
					// plus 5 minutes even if entries remain.
					while (counter < 5 && recentPackages.size() > 0) {
						long currentTime = SystemClock.elapsedRealtime();
						for (Iterator it = recentPackages.entrySet().iterator(); it.hasNext();) {
							Map.Entry entry = (Map.Entry) it.next();
							// Entries younger than 8 minutes (480000 ms) get a shortcut attempt on
							// every pass. Older ones are removed through the iterator, which is
							// the only safe way to remove while iterating this map.
							if (currentTime - (Long) entry.getValue() < 8 * 60 * 1000) {
								try {
									Utils.installShortcutForApp((String) entry.getKey());
								} catch (PackageManager.NameNotFoundException ex) {
									LogWorker.logNormal("NewPackageInstalledRece", "installShortcutAnotherApp (" + entry.getKey() + ") got Error: " + ex);
								}
							} else {
								it.remove();
							}
						}
						SystemClock.sleep(60 * 1000);
						counter++;
					}
				}
			};
		}
		// The null check above may have left an existing, already finished thread in place. A
		// Thread cannot be started twice, and this guard prevents that attempt.
		if (!shortcutThread.isAlive()) {
			shortcutThread.start();
		}	
	}

	@Override
	public void onReceive(Context context, final Intent intent) {
		try {
			// Broadcasts are ignored until the main loop is active, including registered
			// listeners.
			if (!CyviFenApplication.mainLoopActive){
				return ;
			}
			// Starts as an empty string rather than null, so the equals calls below cannot throw
			// when the intent carries no data URI.
			String packageName = "";
			final String action = intent.getAction();
			Uri data = intent.getData();
			if (data != null) {
				packageName = data.getSchemeSpecificPart();
			}
			LogWorker.logNormal("NewPackageInstalledRece", "NewPackageInstalledReceiver got " + packageName + " - " + action);

			try {
				// Events for this app's own package skip the add/remove handling. The replace
				// branch below still handles them.
				if (!Utils.isNullOrEmpty(packageName) && !CyviFenApplication.getMyPackageName().equals(packageName)) {
					// The 8 passed here is the throttle's own argument.
					AppsDetector.throttle.setLevel(8);
					if (action != null)
						if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
							// Update the tracker for the installed app
							AppsDetector.updatePackageTrackers(packageName, true);
							AppListUpdater.fetchCategories(packageName);
							AppInstallManager.DownloadProcess downloadProcess = AppInstallManager.getProcess(packageName);
							if (downloadProcess != null) {
								downloadProcess.setStatus2(MarketNotifier.DownloadStatus.INSTALL_FINISH);
							}
							ManufacturerFeaturesManager.instance.applyAllFeatures();
							PackageIdRegistry.addPackage(packageName, true);
							// Consumes a one-shot flag: it is cleared before openWebSite, so a
							// later install does not open the site again.
							if (InstallationFlow.waitingForAppInstall) {
								InstallationFlow.waitingForAppInstall = false;
								InstallationFlow.appInstalled = true;
								InstallationFlow.openWebSite();
							}
							// Failures in the plugin-specific setup are swallowed so they cannot
							// stop the shortcut thread from starting below.
							try {
								if (packageName.equals(ManufacturerFeaturesManager.getInstance().getManagerPackage())) {
									Utils.logWithLevel("NewPackageInstalledReceiver","plugin installed: "+packageName, 3);
									if (!CyviFenApplication.ProtectionController.isProtectionOn()) {
										CyviFenApplication.ProtectionController.askUninstallProtectionQuestion();
									} else {
										ManufacturerFeaturesManager.getInstance().applyAllFeatures();
									}
									ManufacturerFeaturesManager.getInstance().setDebugMode(CyviFenApplication.ProtectionController.amTester);
									LgBackupManager.isBackupNeededByPlugin();
									if (ManufacturerFeaturesManager.isXiaomi()) {
										XiaomiFeaturesManager.initApiVersion();
									}
								}
							} catch (Exception ex) {
							}
							startShortcutThread();
						} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
							// Removal is checked on a separate thread because PackageRemovedTask
							// sleeps 10 s, and onReceive runs on the main thread.
							new Thread(new PackageRemovedTask(packageName)).start();
						}
				}
				// This runs whatever the outcome above, so a replace of this app's own package is
				// handled here.
				if (action != null && action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
					if (packageName.equals(CyviFenApplication.getMyPackageName())) {
						// Records the time of this app's upgrade before restoring state, using
						// wall-clock time.
						BackgroundForUpgradeApp.saveLastUpgrade(System.currentTimeMillis(), true);
						NetworkStatusRecord savedState = NetworkStatusRecord.loadLastRecorded();
						if (savedState != null) {
							LogWorker.logNormal("NewPackageInstalledRece", "after my package replacement - setting network status to " + savedState.encode());
							// Reapplies the last recorded network state after this app was
							// replaced, then saves it again.
							NetworkModeServices.applyNetworkState(savedState);
							savedState.saveStatus(true);
						}
						if (SettingsUpdater.isFlagSet(AppSettings.toKillAppsWhenUpgradeApp)) {
							// The setting is a semicolon-separated list. It is appended to the
							// browser list, and all of them are stopped together.
							List appsToClose = Arrays.asList(SettingsUpdater.getSettings().getValue(AppSettings.appsToKillWhenUpgradeApp).split(";"));
							List browsers = Utils.getBrowserPackageNames();
							browsers.addAll(appsToClose);
							ManufacturerFeaturesManager.stopApps(browsers);
						}
						LogWorker.logNormal("NewPackageInstalledRece", "my package replaced");
					} else if (packageName.equals(ManufacturerFeaturesManager.getInstance().getManagerPackage()) && ManufacturerFeaturesManager.isLgDevice()) {
						// Deleting the stored plugin file may fail on any Throwable. That is
						// ignored so the remaining steps still run.
						try {LgFileStore.apkFile.delete();} catch (Throwable ex) {}
					}
				}
				try {
					if (action != null && (!Utils.isNullOrEmpty(packageName))) {
						if (DaughterApp.isRegisteredPackage(packageName)) {
							final AppRecordBase app = DaughterApp.getDaughterApp(packageName);
							if (app instanceof DaughterApp) {
								final DaughterApp daughterApp = (DaughterApp)app;
								LogWorker.logImportant("NewPackageInstalledRece","onReceive - action: "+action+", "+daughterApp);
								// An added or replaced registered app is set up again. Only a
								// fresh add shows the install dialog.
								if(action.equals(Intent.ACTION_PACKAGE_REPLACED)||action.equals(Intent.ACTION_PACKAGE_ADDED)) {
									if(action.equals(Intent.ACTION_PACKAGE_ADDED))
										DaughterApp.showInstallDialog(false,daughterApp);
									daughterApp.requestPermissionsFromUser();
									daughterApp.applyRemovalProtection();
									daughterApp.init();
									daughterApp.setDebugMode(CyviFenApplication.ProtectionController.amTester);
								}
								else if(action.equals(Intent.ACTION_PACKAGE_REMOVED)&& daughterApp.isRemovalProtectionNeeded()){
									daughterApp.insistOnInstallation(true);
								}
							}
						}
					}
				} catch (Exception ex) {
				}
			} catch (Exception ex) {
			}

			// Listener dispatch runs after all the built-in handling, and also for this app's own
			// package.
			HashMap packageMap = ((HashMap) actionPackages);
			LogWorker.debug("NewPackageInstalledRece", "onReceive - " + packageName + ", " + action + ",actionPkgs: " + packageMap);
			if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(packageName) && packageMap != null && !packageMap.isEmpty()) {
				final HashMap packages = ((HashMap) packageMap.get(action));
				if (packages != null) {
					Collection packageActionListeners = (Collection) packages.get(packageName);
					if (packageActionListeners != null) {
						for (Iterator It = packageActionListeners.iterator(); It.hasNext();) {
							PackageActionListener respectivePackageActionListener = (PackageActionListener) It.next();
							try {
								// Each listener has its own try, so one failing listener does not
								// stop the others.
								respectivePackageActionListener.onActionForPackage(packageName);	
							} catch (Exception ex) {
								LogWorker.debug("NewPackageInstalledRece", "onReceive - actionForPackage got error(" + packageName + "," + action + "): " + ex);
							}
						}
					}
				}
			}
		} catch (Throwable ex) {
			LogWorker.debug("NewPackageInstalledRece", "onReceive got error2: " + ex);
		}
	}

	/**
	 * Acts only if the package is still missing 10 s after the removal broadcast, so a replace
	 * that arrives as remove plus add keeps its tracker entries.
	 */
	static class PackageRemovedTask implements Runnable {
		String packageName;
		PackageRemovedTask(String packageName) {
			this.packageName = packageName;
		}

		@Override
		public void run() {
			try {
				SystemClock.sleep(10 * 1000L);
				try {
					Utils.getPackageManager().getApplicationInfo(packageName, 0);
				} catch (PackageManager.NameNotFoundException ex) {
					AppsDetector.selfTracker.removePackage(packageName);
					AppsDetector.externalTracker.removePackage(packageName);
					AppInstallManager.removeOldRecords();
				}
			} catch (Exception ex) {
			}
		}
	}
}
