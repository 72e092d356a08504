/*
 * Drives an LG device's MDM restrictions by building lists of named commands and handing them to
 * LgCommands to send to the plugin package. applyAllFeatures checks that MDM is available and the
 * manager may be activated, then onSetup builds one batch on a background thread: it resets the
 * static pendingCommands list, fills it through applyPrimaryFeatures, applyStartupFeatures,
 * applySecondaryFeatures and the app-state entries, and sends it. Several other methods append to
 * that same shared list, so they work on whatever list onSetup created last. A separate cycle asks
 * the plugin for runtime-permission grant states, and updateRuntimePermissions narrows the
 * remaining permissions from the replies, keeping the list in Preferences between runs.
 */
package com.cyvifen.android.custom_rom.manufacturers.lg;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import app.settings.AppSettings;
import app.settings.SettingsUpdater;

import com.lge.mdm.LGMDMManager;
import com.lge.mdm.config.LGMDMAppDetails;
import com.lge.mdm.config.LGMDMApplicationState;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.ReliableTime;
import com.cyvifen.android.custom_rom.activate_owner.PermissionHelper;
import com.cyvifen.android.netsvpn.AdminActivity;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NsVpnClient;
import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.utils.Utils;

import device.ManufacturerFeaturesManager;
import json.adapter.JsonCodec;
import plugin.daughter.DaughterApp;
import app.log2.LogWorker;
import tasks.PackageFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * LG-specific ManufacturerFeaturesManager; the superclass receives the LG plugin settings for
 * install source, package name, download path and pre-screen URL.
 */
public class LgFileStore extends ManufacturerFeaturesManager
{
	public LgFileStore()
	{
		super(AppSettings.lgeInstallFromGooglePlay, AppSettings.lgePluginPackageName, AppSettings.lgeApkPathForDownload, AppSettings.lgePluginServerPreScreenUrl);
		// Stores the reported MDM version in Preferences as soon as the manager is constructed.
		readMdmVersion();
	}

	/**
	 * Returns false when the only-if-already-installed flag is set and the manager package is
	 * missing; otherwise returns true if protection is on or ignoreBlock is passed. Example: flag
	 * clear, protection off, ignoreBlock true gives true.
	 */
	private boolean canActivate(boolean ignoreBlock)
	{
		return (!(SettingsUpdater.isFlagSet(AppSettings.lgeActivatePluginOnlyIfAlreadyInstalled) && Utils.isPackageNotInstalled(getManagerPackage())) && (CyviFenApplication.ProtectionController.isProtectionOn() || ignoreBlock));
	}

	/**
	 * Launches BackgroundForAdminRequest from the application context; FLAG_ACTIVITY_NEW_TASK is
	 * required when starting an activity outside an activity. Any failure is only logged.
	 */
	private static void showAdminActivationScreen()
	{
		try
		{
			Utils.startActivity(CyviFenApplication.instance,
					new Intent(CyviFenApplication.instance,
							BackgroundForAdminRequest.class)
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		catch (Exception e)
		{
			LogWorker.logImportant("features manager",
					"PopPluginAdminActivationScreen " + e);
		}
	}

	/**
	 * Adds one application state per package: enabled, install allowed, and uninstall allowed or
	 * not according to active. A package whose state cannot be built is skipped.
	 */
	private void applyAppRestriction(ArrayList targetArray, Collection pkgCollection, boolean active)
	{
		LogWorker.logNormal("LgFeaturesManager", "applyAppRestriction - on apps list: " + pkgCollection + ", Allow: " + active);
		String pkg;
		for (Iterator iterator = pkgCollection.iterator(); iterator.hasNext(); ) {
			pkg = (String) iterator.next();
			try {
				targetArray.add(buildAllowAppState(pkg, active));
			} catch (Exception e) {
			}
		}

		// Each call overwrites this flag, so the last call decides what needsReboot reports; it
		// becomes true only when this call disallows and the collection contains this app's own
		// package.
		selfRestricted = !active && pkgCollection.contains(CyviFenApplication.getMyPackageName());
	}

	/**
	 * The protected-removal set follows active, while the unprotect set is always sent as allowed.
	 * The plugin version (38 or higher) and the backup-timer result choose the command format in
	 * addPackageSetCommands.
	 */
	private void addAppDetailsCommands(ArrayList stateArray, boolean active)
	{
		boolean pluginSupportBackup;
		boolean pluginVerBig38 = getPluginVersion() >=38;
		pluginSupportBackup = LgBackupManager.backupTimer();
		try {
			// Each set is wrapped in its own try so that a failure on the first set still lets the
			// second one be added.
			addPackageSetCommands(stateArray, getProtectedRemovalSet(), active, pluginVerBig38, pluginSupportBackup);
		} catch (Exception e) {}
		try {
			addPackageSetCommands(stateArray, getPackagesToUnprotect(), true, pluginVerBig38, pluginSupportBackup);
		} catch (Exception e) {}
	}

	/**
	 * Compares the installed plugin versionCode with the wanted version from settings. Example:
	 * current 37 and wanted 38 gives true; a missing or non-numeric setting is caught and gives
	 * false.
	 */
	private boolean isPluginUpdateNeeded()
	{
		boolean isNeeded = false;
		int wantedVer = 0;
		try
		{
			wantedVer = Integer.parseInt(SettingsUpdater.getSettings().getValue(AppSettings.lgePluginWantedVersionNum));
			int currVer = getPluginVersion();
			LogWorker.logNormal("features manager", "current plugin version is " + currVer + ", wanted version is " + wantedVer);
			isNeeded = (currVer < wantedVer);
		}
		catch (Throwable ignore)
		{
		}
		return isNeeded;
	}

	/**
	 * Sets enable and uninstall codes straight from the arguments, while installation is always
	 * allowed with code 1.
	 */
	private LGMDMApplicationState buildAppState(String packageName, int state, int secondParam)
	{
		LGMDMApplicationState appState = new LGMDMApplicationState();
		appState.setPackageName(packageName);
		appState.setEnable(state);
		
		appState.setAllowInstallation(1);
		appState.setAllowUninstallation(secondParam);
		
		return appState;
	}

	private LGMDMApplicationState buildAllowAppState(String packageName, boolean allowUninstall)
	{
		// Enable is fixed at 1; the uninstall code is 1 for true and 2 for false.
		return buildAppState(packageName, 1, allowUninstall ? 1 : 2);
	}

	/**
	 * Tries the instance getMDMVersion first and falls back to the static getVersion on any
	 * Throwable. An empty string is not saved, and the outer catch logs when both calls fail.
	 */
	private static void readMdmVersion()
	{
		try
		{
			String ver = "";
			try {
				ver = LGMDMManager.getInstance().getMDMVersion();
			} catch (Throwable e) {
				ver = LGMDMManager.getVersion().toString();
			}

			if (ver.length() > 0)
			{
				saveManufacturerVersion(ver);
			}
		}
		catch (Throwable e)
		{
			LogWorker.logImportant(TAG, "cannot get lg manager version " + e);
		}
	}

	private static final String TAG = "LgFeaturesManager";
	/**
	 * Held by onSetup's worker thread so that two setup runs do not build and send batches at the
	 * same time.
	 */
	private final Object lock = new Object();
	private boolean selfRestricted = false;
	public static File apkFile;
	/**
	 * Shared command batch that onSetup recreates and most apply and on-event methods append to.
	 */
	public static ArrayList pendingCommands;

	/**
	 * Read by retryActivation, which stops retrying once this exceeds 20.
	 */
	public static int activationAttempts;

	static final String RUNTIME_PERMSSIONS_KEY= "RUNTIME_PERMSSIONS_KEY";
	static final String LAST_APPLING_PERMISSIONS_KEY = "LAST_APLLING_PERMISSIONS_KEY";
	static final String NUM_SAME_PERMISSION_KEY = "NUM_SAME_PERMISSION_KEY";

	/**
	 * Permissions still reported as not granted; a single empty string in the array marks polling
	 * as finished.
	 */
	private static String[] runtimePermissions;
	private static boolean permissionsNotLoaded = true;
	/**
	 * Starts true on non-LG devices, so sendOkToPlugin does nothing there unless it is forced.
	 */
	private static boolean okSent = !isLgDevice();
	/**
	 * Set true when a grant-state query batch is sent, and false when polling gives up.
	 */
	static boolean pollingActive = false;

	/**
	 * Reads result entries as JSON strings matched by index to runtimePermissions. Any entry whose
	 * FUNCTION_NAME is not getRuntimePermissionGrantState makes the whole call return false. An
	 * entry that fails to parse is skipped, so its permission drops out of the not-granted list.
	 */
	static boolean updateRuntimePermissions(ArrayList result)
	{
		try
		{
			LogWorker.debug(TAG, "fillListPermissionsForRequest");

			List notAllowedPermissionsList = new ArrayList();
			for (int i = 0; i < runtimePermissions.length; i ++)
			{
				try
				{
					String ret = (String) result.get(i);
					JSONObject jboj = new JSONObject(ret);
					if (jboj.getString("FUNCTION_NAME").equals("getRuntimePermissionGrantState") == false)
						return false;

					String v = jboj.getString("FUNCTION_RET");

					// A "null" return or a grant value other than 1 keeps the permission in the
					// not-granted list.
					if (v.equals("null"))
						notAllowedPermissionsList.add(runtimePermissions[i]);
					else
					{
						Object o = new JsonCodec().parse(v, Object.class);
						if (((Double)o).intValue() != 1)
							notAllowedPermissionsList.add(runtimePermissions[i]);
					}
				}
				catch (Throwable t)
				{

				}
			}

			// toArray keeps the reply order, so Arrays.equals compares the two arrays position by
			// position.
			String[] currNotAllowedPermissions = (String[])notAllowedPermissionsList.toArray(new String[0]);
			int numSamePermissions = getSamePermissionCount();
			// The same-result counter starts at 0, is stored as 1 and then 2, and stops polling on
			// the third unchanged reply. When polling stops, the method returns before the list is
			// saved.
			if (Arrays.equals(currNotAllowedPermissions, runtimePermissions))
			{
				if (numSamePermissions >= 2)
				{
					runtimePermissions = new String[]{""};
					pollingActive = false;
					return false;
				}

				Preferences.getInstance().putInt(NUM_SAME_PERMISSION_KEY, numSamePermissions + 1);

			}
			else
			{
				runtimePermissions = currNotAllowedPermissions;
				Preferences.getInstance().putInt(NUM_SAME_PERMISSION_KEY, 0);
			}

			// Saved in Arrays.toString form, "[a, b]", which loadRuntimePermissions splits back
			// into elements.
			Preferences.getInstance().putString(RUNTIME_PERMSSIONS_KEY, Arrays.toString(runtimePermissions));
		}
		catch (Throwable t)
		{
			LogWorker.debug(TAG, t.toString());
			return false;
		}

		return true;
	}

	/**
	 * Reads Preferences only while permissionsNotLoaded is set. The default value is the required
	 * permission array in Arrays.toString form, which is split on ", " with the outer brackets
	 * stripped. Example: "[a, b]" gives {"a","b"}, and "[]" gives {""}, the finished marker.
	 */
	private static String[] loadRuntimePermissions()
	{
		try
		{
			if (permissionsNotLoaded)
			{
				String permissionString = Preferences.getString(
						RUNTIME_PERMSSIONS_KEY,
						Arrays.toString(PermissionHelper.getRequiredPermissionArray()));

				if (Utils.isNullOrEmpty(permissionString))
					return null;

				runtimePermissions = permissionString.split(", ");
				if (runtimePermissions.length <= 0)
					return null;

				if (runtimePermissions[0].startsWith("["))
					runtimePermissions[0] = runtimePermissions[0].substring(1);

				if (runtimePermissions[runtimePermissions.length -1].endsWith("]"))
				{
					String last = runtimePermissions[runtimePermissions.length -1];
					runtimePermissions[runtimePermissions.length -1] = last.substring(0, last.length() -1);
				}

				permissionsNotLoaded = false;
			}

			return runtimePermissions;
		}
		catch(ClassCastException e)
		{
			LogWorker.debug(TAG, e.toString());
		}
		catch(Throwable t)
		{
		}

		return null;
	}

	private static long getLastPermissionPollTime()
	{
		// Returns 0 when no grant time has been stored yet.
		return Preferences.getLong(LAST_APPLING_PERMISSIONS_KEY, 0L);
	}

	private static int getSamePermissionCount()
	{
		// Returns 0 until updateRuntimePermissions stores a count.
		return Preferences.getInt(NUM_SAME_PERMISSION_KEY, 0);
	}

	/**
	 * Returns the manager package's versionCode, or -1 when it is not installed;
	 * isPluginUpdateNeeded then treats any non-negative wanted version as newer.
	 */
	static int getPluginVersion()
	{
		try
		{
			return Utils.getPackageInfo2
					(ManufacturerFeaturesManager.getInstance().getManagerPackage())
					.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return -1;
		}
	}

	static boolean isDeviceAdminActive()
	{
		return AdminActivity.AdminPolicy.isComponentAdminActive
				(ManufacturerFeaturesManager.getAdminComponent());
	}

	/**
	 * Returns true only when the version string is non-empty and parses to a positive integer. A
	 * non-numeric string, or any other exception, gives false.
	 */
	public static boolean isMdmEnabled()
	{
			String ver = "";
			try {
				ver = ManufacturerFeaturesManager.instance.getVersionString();
				if (ver.length() > 0 && Integer.parseInt(ver) > 0)
				{
					return true;
				}
			} catch (Exception e){
			}
		return false;
	}

	/**
	 * Sends the certificate command only when the current manager is this LG class and it is
	 * active.
	 */
	public static void runInstallationActionsInBackground()
	{
		try
		{
			ManufacturerFeaturesManager mgr = ManufacturerFeaturesManager.instance;
			if (mgr instanceof LgFileStore && mgr.isManagerActive())
				installNsCertificate();
		}
		catch (Throwable t)
		{
			LogWorker.debug("LgFeaturesManager", "on AttemptToExecuteInstallationActionsInBackground " + t);
		}
	}

	/**
	 * Synchronized, so concurrent callers send OK at most once unless force is passed. The log
	 * gives timings relative to app start and to DataRestorer.startTime.
	 */
	public static synchronized void sendOkToPlugin(boolean force)
	{
		if (okSent&&(!force))
			return;
		long sendTime = SystemClock.elapsedRealtime();
		LogWorker.debug(TAG, "sendOKtoPlugin: after " + (sendTime - CyviFenApplication.startTime) +
				" ms after start app\nand after " + (sendTime - DataRestorer.startTime) +
				" ms from sending restore intent(sendIntentTime : "+DataRestorer.startTime + ")");

		ArrayList commandArray = new ArrayList();
		LgCommands.addCommand(commandArray, "OK");
		LgCommands.sendCommands(commandArray);
		okSent = true;
	}

	/**
	 * Picks one of three formats. If exactly one of suppressBackup and pluginVerBig38 is true, it
	 * adds one setAppDetails command per package. If both are true, it adds a single list command
	 * of LGMDMAppDetails. If neither is true, it adds one setAppDetails command for this app only.
	 * A null or empty set adds nothing.
	 */
	private void addPackageSetCommands(ArrayList stateArray, Set packages, boolean active, boolean pluginVerBig38, boolean suppressBackup)
	{
		LogWorker.logNormal(TAG, "setForceStopClearDataForSet - apply on pkgSet: " + packages + ", allow: "
				+ active + ", pluginVerBig38: " + pluginVerBig38 + ", pluginSupportAppDetails: "
				+ suppressBackup);

		if (packages != null && packages.size() > 0)
		{
			if ((!suppressBackup && pluginVerBig38) || (suppressBackup && !pluginVerBig38))
				{
				for (String pkg : (Set<String>) packages)
				{
					LgCommands.addCommand(stateArray, "setAppDetails", active, active, pkg);
				}
			}
			else if (suppressBackup)
			{
				List<LGMDMAppDetails> details = new ArrayList<>(packages.size());
				for (String pkg : (Set<String>) packages)
				{
					LGMDMAppDetails appDetails = new LGMDMAppDetails();
					appDetails.setForceShutdown(active);
					appDetails.setClearData(active);
					appDetails.setPackageName(pkg);
					details.add(appDetails);
				}
				LgCommands.addSpecialCommand(stateArray, "TYPE_LIST_LGMDMAppDetails",
						"setAppDetails", details);
			}
			else
				LgCommands.addCommand(stateArray, "setAppDetails", active, active, CyviFenApplication.getMyPackageName());
		}
	}

	private static void saveManufacturerVersion(String s)
	{
		// Strips quotes and dots, so "\"4.1\"" is stored as "41".
		s = s.replace("\"", "").replace(".", "");
		Preferences.getInstance().putString("ManufacturerVersionString", s);
	}

	/**
	 * Queries grant states for the stored not-granted permissions, at most once per 6 hours
	 * (1000*60*360 = 21,600,000 ms) since the time stored under LAST_APPLING_PERMISSIONS_KEY.
	 */
	private void applyAllRuntimePermissions()
	{
		LogWorker.debug(TAG, "ApplyAllRuntimePermission");

		try
		{
			if (SystemClock.elapsedRealtime() - getLastPermissionPollTime() < 1000*60*360)
				return;
			if (loadRuntimePermissions() == null)
				return;
		
			// {""} is the marker updateRuntimePermissions or loadRuntimePermissions leaves when
			// nothing remains to poll.
			if (runtimePermissions.length == 1 && runtimePermissions[0].equals(""))
				return;

			ArrayList arr = new ArrayList();
			// One query per permission and in the same order, so that reply i lines up with
			// runtimePermissions[i] in updateRuntimePermissions.
			for (String  permission: runtimePermissions)
			{
					LgCommands.addCommand(arr, "getRuntimePermissionGrantState",
							CyviFenApplication.getMyPackageName(),
							permission);
			}

			pollingActive = true;
			LgCommands.sendCommands(arr);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}


	/**
	 * The protected-removal set is allowed only when removal protection is off, and the unprotect
	 * set is always allowed. Returns true when the unprotect set is non-empty; onSetup then
	 * appends a short sleep and a getApplicationState query.
	 */
	private boolean applyAppRestrictions(ArrayList stateArray)
	{
		boolean removalRestricted = isSettingEnabled(AppSettings.protectionEnabled,
				AppSettings.knoxApplyAntiRemovalProtectionUsingAppRestrictions);
		boolean allappsAreBlocked = false;
		applyAppRestriction(stateArray, getProtectedRemovalSet(), !removalRestricted);

		Collection appsToUnprotect = getPackagesToUnprotect();
		if (appsToUnprotect.size() > 0)
		{
			applyAppRestriction(stateArray, appsToUnprotect, true);
			allappsAreBlocked = true;
		}
		return allappsAreBlocked;
	}

	/**
	 * Chooses packages and an enable code from an integer setting. With 1, it uses
	 * detectSwitchUserBlocks with code 2. With 2, it uses checkForegroundApp with code 3. With 3
	 * or more, it uses checkForegroundApp with code 2. With 0 or less, it adds nothing. Any
	 * exception leaves the array unchanged.
	 */
	private void addAppStates(ArrayList stateArray)
	{
		try
		{
			int addingModification = getIntegerSetting();
			if (addingModification > 0)
			{
				ArrayList<String> setToRestrict;
				if (addingModification > 1)
				{
					setToRestrict = AppsDetector.currentTracker.checkForegroundApp();
				}
				else
				{
					setToRestrict = AppsDetector.currentTracker.detectSwitchUserBlocks();
				}

				int restrictionIndex = addingModification == 2 ? 3 : 2;
				for (String pkg : (ArrayList<String>)setToRestrict)
				{
					stateArray.add(buildAppState(pkg, restrictionIndex, 1));
				}
			}
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * Queues a grant of code 1 for every stored permission, then records the reliable time that
	 * applyAllRuntimePermissions uses for its 6-hour interval. A permission that fails to queue is
	 * skipped.
	 */
	private static void grantAllRuntimePermissions()
	{
		LogWorker.debug(TAG, "GOApplyAllPermissions, for " + runtimePermissions.length + " permissions");
		try
		{
			ArrayList arr = new ArrayList();
			for (String  permission: runtimePermissions)
			{
				try
				{
					LgCommands.addCommand(arr, "setRuntimePermissionGrantState",
							CyviFenApplication.getMyPackageName(),
							permission,
							1);
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}

			Preferences.getInstance().putLong
					(LAST_APPLING_PERMISSIONS_KEY, ReliableTime.getReliableTime());
			LgCommands.sendCommands(arr);
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Builds the system add-admin or delete-admin intent for the component, with the explanation
	 * text attached; returns null if building fails.
	 */
	static Intent createDeviceAdminIntent
			(ComponentName component, boolean activate, String pleadForAdminRights)
	{
		String intentAction = activate ? DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN
				: "android.app.action.DEL_DEVICE_ADMIN";
		try
		{
			return new Intent(intentAction).putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, component)
					.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, pleadForAdminRights);
		}
		catch (Exception e)
		{
			LogWorker.logImportant("features manager",
					"cannot pop lg plugin admin activation intent " + e);
			return null;
		}
	}

	private static void installNsCertificate()
	{
		try
		{
			ArrayList arr = new ArrayList();
			// Single command with a null argument, sent in a batch of its own.
			LgCommands.addCommand(arr,"InstallNsCertificate", null);
			LgCommands.sendCommands(arr);
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * The order inside the lock is: fresh pendingCommands, then the primary, startup and secondary
	 * features, then two setApplicationState list commands (an empty list first, then the real
	 * states), then the optional sleep and query, and finally one send.
	 */
	@Override public void onSetup()
	{
		(new Thread()
		{
			@Override public void run()
			{
				try
				{
					synchronized (lock)
					{
						LogWorker.logNormal("features manager", "applying all features");
						pendingCommands = new ArrayList();
						applyPrimaryFeatures();
						applyStartupFeatures();
						applySecondaryFeatures();
						ArrayList appStateArray = new ArrayList();
						addAppStates(appStateArray);
						boolean appUninstallationAnomalyFound = applyAppRestrictions(appStateArray);
						LgCommands.addSpecialCommand(pendingCommands, "TYPE_LIST_LGMDMApplicationState",
								"setApplicationState", new ArrayList());
						LgCommands.addSpecialCommand(pendingCommands, "TYPE_LIST_LGMDMApplicationState",
								"setApplicationState", appStateArray);
						if (appUninstallationAnomalyFound)
						{
							LgCommands.addCommand(pendingCommands, "Sleep100");
							LgCommands.addCommand(pendingCommands, "getApplicationState");
						}
						
						try
						{
							Timer t = new Timer();
							// Schedules the permission grant-state query for 560000 ms (about 9.3
							// minutes) after setup; a failure to schedule does not stop the send.
							t.schedule(new TimerTask()
							{
								@Override
								public void run()
								{
									applyAllRuntimePermissions();
								}
							}, 560000L);
						}
						catch (Throwable e)
						{
						}

						LgCommands.sendCommands(pendingCommands);
						LogWorker.logNormal("features manager", "finished applying all features");
					}
				}
				catch (Throwable e)
				{
					LogWorker.logNormal("features manager", "doApplying " + e);
				}
			}
		}).start();
	}

	/**
	 * Reinstalls or updates the plugin only while attempts are at most 20, activation with the
	 * boot check is allowed, and the installed plugin is older than the wanted version.
	 */
	public void retryActivation()
	{
		if (LgFileStore.activationAttempts <= 20
				&& shouldActivateManager(true, false)
				&& isPluginUpdateNeeded())
		{
			super.installOrUpdatePlugin(true);
		}
	}

	@Override public void sendManagerCommands()
	{
		ArrayList<Object> appArray = new ArrayList<>();
		// Sends only the first element of the hello request.
		LgCommands.addCommand(appArray, DaughterApp.buildHelloRequest().get(0));
		LgCommands.sendCommands(appArray);
	}

	/**
	 * Returns false for a missing file or an inactive manager. Otherwise it appends
	 * installApplication with the absolute path to the shared batch, sends it and returns true.
	 */
	@Override public boolean isFileAllowed(File file)
	{
		try
		{
			if (!file.exists())
			{
				LogWorker.logImportant("features manager", "file for install not exist ");
				return false;
			}

			if (isManagerActive())
			{
				LgCommands.addCommand(pendingCommands, "installApplication", file.getAbsolutePath());
				LgCommands.sendCommands(pendingCommands);
				return true;
			}
			else
			{
				LogWorker.logImportant("features manager", "manager not active so cant install");
				return false;
			}
		}
		catch (Exception e)
		{
			LogWorker.logImportant("features manager", "installPackage " + e);
		}

		return false;
	}

	/**
	 * Allows admin removal before the remove command, optionally adds backup-clearing commands,
	 * and sends the batch to the given package.
	 */
	public void removeDeviceAdmin(boolean removeBackups, String pckge)
	{
		try
		{
			ArrayList array = new ArrayList();

			LgCommands.addCommand(array, "setAllowRemoveDeviceAdmin", true);
			LgCommands.addCommand(array, "RemoveMyAdmin");

			if (removeBackups)
			{
				LgBackupManager.clearBackup(array);
			}
			LgCommands.sendCommandsToPackage(array, pckge);

		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Installs the plugin if it is missing; if it is installed but its admin is inactive, it shows
	 * the admin request screen; otherwise it does nothing.
	 */
	@Override protected void onCapabilitiesActivated()
	{
		if (!super.isManagerInstalled())
			super.installOrUpdatePlugin(false);
		else if (!isDeviceAdminActive())
			showAdminActivationScreen();
	}

	@Override
	public synchronized void onStateChanged(boolean state)
	{
		// Wi-Fi and mobile data stay allowed when state is true or protection is disabled.
		// Example: state false with protection on gives both false and triggers
		// rebootAfterVpnRevoke. The commands are only appended to pendingCommands; nothing is sent
		// here.
		boolean shutdown = !isSettingEnabled(AppSettings.protectionEnabled, null);
		boolean allowWifiAndMobile = state || shutdown;
		LgCommands.addCommand(pendingCommands, "setAllowWifi", allowWifiAndMobile);
		LgCommands.addCommand(pendingCommands, "getAllowWifi");
		LgCommands.addCommand(pendingCommands, "setAllowMobileNetwork", allowWifiAndMobile);
		LgCommands.addCommand(pendingCommands, "getAllowMobileNetwork");
		if(!allowWifiAndMobile) {
			rebootAfterVpnRevoke();
		}

	}

	@Override
	public void applyAllFeatures() {

		try
		{
			// A failure here is logged and does not stop the rest of the setup.
			PackageFilter.treatRoot();
		}
		catch (Throwable tr)
		{
			LogWorker.logImportant(LgFileStore.TAG, "fail to call to  RunTasks.treatRoot: "+tr);
		}


		LogWorker.debug(TAG, "on ApplyAllFeatures");

		if (!isAvailable()) {
			disableAllFeatureStates();
			return;
		}

		// An inactive manager must first pass shouldActivateManager; otherwise every feature state
		// is disabled.
		if (isManagerActive() == false)
		{
			if ((shouldActivateManager(true, false) == false))
			{
				disableAllFeatureStates();
				return;
			}

			onCapabilitiesActivated();
		}

		adminRemoval.setEnabled(true);
		onSetup();
	}

	@Override
	public void applyStartupFeatures()
	{
		boolean b;



		// b is true when protection or anti-removal is off, which lifts each restriction below.
		// Each set command is followed by its matching get.
		b = !isSettingEnabled(AppSettings.protectionEnabled, AppSettings.knoxApplyAntiRemovalProtection);
		LgCommands.addCommand(pendingCommands, "setAllowRemoveDeviceAdmin", b, getManagerPackage());
		LgCommands.addCommand(pendingCommands, "getAllowRemoveDeviceAdmin", getManagerPackage());
		LgCommands.addCommand(pendingCommands, "setAllowRemoveDeviceAdmin", b, CyviFenApplication.instance.getPackageName());
		LgCommands.addCommand(pendingCommands, "getAllowRemoveDeviceAdmin", CyviFenApplication.instance.getPackageName());


		LgCommands.addCommand(pendingCommands,"setAllowOSUpdate", b);
		LgCommands.addCommand(pendingCommands,"getAllowOSUpdate");

		LgCommands.addCommand(pendingCommands,"setAllowDownloadMode", b);
		LgCommands.addCommand(pendingCommands,"getAllowDownloadMode");

		LgCommands.addCommand(pendingCommands, "setAllowHardwareFactoryreset",
				!isSettingEnabled(AppSettings.protectionEnabled, AppSettings.knoxApplyAntiFactoryResetProtection));
		LgCommands.addCommand(pendingCommands, "getAllowHardwareFactoryreset");

		LgCommands.addCommand(pendingCommands,"setAllowWipeData", b);
		LgCommands.addCommand(pendingCommands,"getAllowWipeData");
		// Dual window stays allowed unless protection applies and the multi-window flag is set.
		LgCommands.addCommand(pendingCommands,"setAllowDualWindow", b || !SettingsUpdater.isFlagSet(AppSettings.disableMultiWindowByKnox));
		LgCommands.addCommand(pendingCommands,"getAllowDualWindow");
		LgCommands.addCommand(pendingCommands,"setAllowScreenPin", b);
		LgCommands.addCommand(pendingCommands,"getAllowScreenPin");

		// Unsigned apps stay allowed when protection is off or blockUntrustedApps is 0.
		LgCommands.addCommand(pendingCommands,"setAllowUnsignedApplication", b || CyviFenApplication.ProtectionController.blockUntrustedApps == 0);
		LgCommands.addCommand(pendingCommands,"getAllowUnsignedApplication");

		LgCommands.addCommand(pendingCommands,"setAllowSafeMode", b);
		LgCommands.addCommand(pendingCommands,"getAllowSafeMode");

		LgCommands.addCommand(pendingCommands,"setAllowMultiUser", b);
		LgCommands.addCommand(pendingCommands,"getAllowMultiUser");

		// Developer mode and USB debugging also stay allowed while isDebugValueTwo returns true.
		LgCommands.addCommand(pendingCommands,"setAllowDeveloperMode",
				(NsVpnClient.isDebugValueTwo() || b));
		LgCommands.addCommand(pendingCommands,"getAllowDeveloperMode");

		LgCommands.addCommand(pendingCommands,"setAllowUSBDebugging", (NsVpnClient.isDebugValueTwo() || b));
		LgCommands.addCommand(pendingCommands,"getAllowUSBDebugging");


		LgCommands.addCommand(pendingCommands,"setAllowUSBMtp", b || SettingsUpdater.isFlagSet(AppSettings.knoxAllowUsbMtp));
		LgCommands.addCommand(pendingCommands,"getAllowUSBMtp");

		try
		{
			LgCommands.addCommand(pendingCommands,"setAllowMultiWindow", b);
			LgCommands.addCommand(pendingCommands,"getAllowMultiWindow");
		}
		catch (Throwable tr)
		{
			LogWorker.logImportant(LgFileStore.TAG, "s\\getAllowMultiWindow goet error: "+tr);
		}
		
		// The Recent key is blocked only when protection applies and knoxToBlockRecent is set.
		LgCommands.addCommand(pendingCommands,"setAllowSpecificKey", b || !SettingsUpdater.isFlagSet(AppSettings.knoxToBlockRecent) , LGMDMManager.KeyType.RECENT);
		LgCommands.addCommand(pendingCommands,"setAllowSpecificKey", b, LGMDMManager.KeyType.DUALWINDOW);

		addAppDetailsCommands(pendingCommands, b);

		// When setNeedToBackup reports true, the backup is marked as suppressed.
		if (LgBackupManager.setNeedToBackup(pendingCommands))
			LgBackupManager.backupSuppressed(true);

		LgCommands.addCommand(pendingCommands, "toDisallowNetworkWhenNSkilled", SettingsUpdater.isFlagSet(AppSettings.disallowNetworkWhenNSkilled));
	}

	/**
	 * Sends removeRecentTasks each time it is called, then reports whether the manager is active.
	 */
	@Override public boolean isFeatureSupported()
	{
		LogWorker.logImportant(TAG, "removeRecentTasks called");
		ArrayList commands = new ArrayList();
		LgCommands.addCommand(commands, "removeRecentTasks", null);
		LgCommands.sendCommands(commands);
		return isManagerActive();
	}

	@Override public void applyPrimaryFeatures()
	{
		// Tethering, USB and Bluetooth tethering and the hotspot all follow the single
		// tethering-restriction setting.
		boolean b = !isSettingEnabled(AppSettings.protectionEnabled, AppSettings.knoxRestrictTethering);

		LgCommands.addCommand(pendingCommands,"setAllowTethering", b);
		LgCommands.addCommand(pendingCommands,"getAllowTethering");
		
		LgCommands.addCommand(pendingCommands,"setAllowUSBTethering", b);
		LgCommands.addCommand(pendingCommands,"getAllowUSBTethering");
		
		LgCommands.addCommand(pendingCommands,"setAllowBluetoothTethering", b);
		LgCommands.addCommand(pendingCommands,"getAllowBluetoothTethering");

		LgCommands.addCommand(pendingCommands,"setAllowHotspot", b);
		LgCommands.addCommand(pendingCommands,"getAllowHotspot");
	}

	@Override public void applySecondaryFeatures()
	{
		// Date, time zone and mock location follow the time-restriction setting.
		boolean b = !isSettingEnabled(AppSettings.protectionEnabled, AppSettings.knoxApplyTimeRestrictions);
		LgCommands.addCommand(pendingCommands, "setAllowChangeDateAndTime", b);
		LgCommands.addCommand(pendingCommands, "getAllowChangeDateAndTime");
		LgCommands.addCommand(pendingCommands, "setAllowChangeTimezone", b);
		LgCommands.addCommand(pendingCommands, "getAllowChangeTimezone");

		LgCommands.addCommand(pendingCommands, "setAllowMockLocation", b);
		LgCommands.addCommand(pendingCommands, "getAllowMockLocation");

	}

	@Override public boolean shouldActivateManager(boolean checkBoot, boolean ignoreBlock)
	{
		boolean b;
		try
		{
			// Both the superclass checks and canActivate must pass; any exception gives false.
			b = super.shouldActivateManager(checkBoot, ignoreBlock)  &&  canActivate(ignoreBlock);
		}
		catch (Throwable t)
		{
			b = false;
		}

		return b;
	}

	@Override public void onLevelChanged(int num)
	{
		ArrayList arr = new ArrayList();

		// Sends the level both as an integer and as num > 0; for example, 0 sends 0 and false.
		LgCommands.addCommand(arr,
				"setPluginDebugMode", num);
		LgCommands.addCommand(arr,
				"setPluginDebugMode", num > 0);

		LgCommands.sendCommands(arr);
	}

	/**
	 * ACTIVE_ON_APP always gives false. Otherwise the result is true only when MDM is available,
	 * the manager is installed and its admin is active.
	 */
	@Override public boolean isActive(ActiveMode mode)
	{
		boolean result = false;

		try
		{
			if (mode == ActiveMode.ACTIVE_ON_APP)
				return false;

			if (isAvailable() && super.isManagerInstalled() && isDeviceAdminActive())
				result = true;
		}
		catch (Throwable e)
		{

		}

		return result;
	}

	@Override public boolean needsReboot()
	{
		// Reflects whether the last applyAppRestriction call disallowed this app's own package.
		return selfRestricted;
	}

	@Override public void startGps(int num)
	{
		LogWorker.debug(TAG, "startGPS");
		// Allows GPS, enforces it on and then off in one batch. On failure, it sends the queued
		// commands plus one more enforce-off.
		ArrayList grr = new ArrayList();
		try{
			LgCommands.addCommand(grr, "setAllowGPSLocation", Boolean.TRUE);
			LgCommands.addCommand(grr, "setEnforceGPSLocationEnabled", Boolean.TRUE);
			LgCommands.addCommand(grr, "setEnforceGPSLocationEnabled", Boolean.FALSE);
			LgCommands.sendCommands(grr);
		}catch (Throwable tr){
			LgCommands.addCommand(grr, "setEnforceGPSLocationEnabled", Boolean.FALSE);
			LgCommands.sendCommands(grr);
			LogWorker.logNormal(TAG, tr.toString());
		}
	}

	@Override public boolean isAvailable()
	{
		return isMdmEnabled();
	}

	/**
	 * One stopApplication command per package, all sent together.
	 */
	@Override protected void stopPackages(List packages)
	{
		LogWorker.logImportant(TAG, "stopApp called. pkgs: " + packages);
		ArrayList commands = new ArrayList();
		Iterator iterator = packages.iterator();

		while (iterator.hasNext())
		{
			LgCommands.addCommand(commands, "stopApplication", (String) iterator.next());
		}

		LgCommands.sendCommands(commands);
	}

	/**
	 * Returns false when the manager is inactive. Otherwise it appends uninstallApplication for
	 * pkg to the shared batch, sends it and returns true.
	 */
	@Override public boolean isAllowed(String pkg)
	{
			try
		{
			if (isManagerActive())
			{
				LgCommands.addCommand(pendingCommands, "uninstallApplication", pkg);
				LgCommands.sendCommands(pendingCommands);
				return true;
			}
			else
			{
				LogWorker.logImportant("features manager", "manager not active so cant uninstall");
				return false;
			}
		}
		catch (Exception e)
		{
			LogWorker.logImportant("features manager", "uninstallPackage " + e);
		}

		return false;
	}

	/**
	 * Grants each permission with code 1 when allow is true and code 0 otherwise. A permission
	 * that fails to queue is skipped, and the batch is sent once.
	 */
	@Override public void applyRuntimePermissions2(
			String packName, boolean allow, List permissions)
	{
		try
		{
			LogWorker.debug(TAG, "applyRuntimePermissions");
			ArrayList grr = new ArrayList();
			boolean state = allow;
			for (String permission : (List<String>) permissions)
			{
				try
				{
					LgCommands.addCommand(grr, "setRuntimePermissionGrantState",
							packName, permission, (state ? 1 : 0));
				}
				catch (Throwable e)
				{
				}
			}

			LgCommands.sendCommands(grr);
		}
		catch (Throwable e)
		{
		}
	}
}
