/*
 * Decides whether app data should be backed up through the manufacturer plugin and, when it
 * should, gathers files and sends them as a "SaveMyFiles" command through LgCommands.
 * setNeedToBackup combines a settings flag, the protection state and isBackupNeededByPlugin; a
 * negative decision queues "RemoveBackup" and detaches the preference listeners. Changes arrive
 * through onFileChanged, recordFileChange or the preference listeners, which store a per-path
 * timestamp in the "backupPerfs" store and arm a three-minute timer that calls startBackup.
 * startBackup sends FileProvider URIs for files in the app files directory plus raw bytes for
 * files under shared_prefs and databases, skipping paths that isUnchangedSinceBackup reports as
 * unchanged. All state is static and shared by every caller.
 */
package com.cyvifen.android.custom_rom.manufacturers.lg;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.log2.LogWorker;
import app.settings.AppSettings;
import app.settings.SettingsUpdater;

import com.lge.mdm.config.LGMDMAppDetails;
import com.cyvifen.android.apps.ReliableTime;
import com.cyvifen.android.netsvpn.AdminActivity;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.utils.Utils;

import device.ManufacturerFeaturesManager;
import json.adapter.JsonCodec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public abstract class LgBackupManager {

	/**
	 * Last result of setNeedToBackup; recordFileChange ignores changes while this is false, and
	 * registerPrefsListener attaches a listener at once only while it is true.
	 */
	private static boolean needToBackup;
	/**
	 * One editor is cached and shared by every writer in this class, so a clear() staged by
	 * clearBackup takes effect on whichever apply() runs next.
	 */
	private static SharedPreferences.Editor prefsEditor;

	private static final String TAG_BACKUP = "BackupData";
	private static final String BACKUP_PREFS_NAME = "backupPerfs";
	private static final String PREF_KEY_LAST_SUCCESS_BACKUP = "lastSuccessBackup";
	private static final String PREF_KEY_LAST_CHANGED_ANY_FILE = "lastChangedAnyFile";
	/**
	 * Names matched exactly against entries of the app files directory through rootFileFilter;
	 * loadEntries can add more at runtime.
	 */
	public static Set backupRootFiles = new HashSet();
	private static Timer backupTimer;
	private static final FilenameFilter rootFileFilter = (dir, name) -> acceptRootFile(dir, name);
	/**
	 * Maps a directory name under DeviceInfo.dataDirPath to the set of file names to back up
	 * there; acceptDirFile looks it up by dir.getName(), so only the last path component is used.
	 */
	private static final HashMap backupFilesByDir = new HashMap();
	private static final FilenameFilter dirFileFilter = (dir, name) -> acceptDirFile(dir, name);
	/**
	 * Assigned only in detectPluginSupport, which runs only while the state is 0, so the first
	 * result sticks for the life of the process.
	 */
	private static int pluginSupportState = 0; // not checked, 1 = no support, 2 = can support
	/**
	 * When true, a negative backup decision does not send "RemoveBackup"; setNeedToBackup clears
	 * it whenever backup is needed.
	 */
	static boolean backupSuppressed = false;
	/**
	 * The timestamps use -1 for "not loaded yet"; the getters then read them from the backup prefs
	 * with a default of 0.
	 */
	private static long lastSuccessBackupTime = -1;
	static long backupStartTime = -1;
	private static long lastChangedAnyFileTime = -1;
	/**
	 * These two flags record whether the listeners in listenerMap are attached, so
	 * updatePrefsListeners does not register or unregister them twice.
	 */
	private static boolean listenersRegistered = false;
	private static boolean listenersDetached = true;
	private static final Map listenerMap = new HashMap(); // map of SharedPerferences -> OnSharedPreferenceChangeListener

	static {
		// Default backup set: root files in the app files directory, then named files in
		// shared_prefs and databases.
		String[] rootFileNames = {"app_certs", "app_certs.map", "ReportsFile", "apps_external",
				"apps_self", "replacements_self", "replacements_external", "timetable_Content_self",
				"timetable_Content_external", "timetable_ControlUsers", "ScreenApps",
				"AppsSentToInstallationByCyvifenFileName"
		};
		Collections.addAll(LgBackupManager.backupRootFiles, rootFileNames);
		HashSet prefsNames = new HashSet();
		Collections.addAll(prefsNames, new String[]{"AppsConstatsFile.xml", "SharedData.xml", "my_prefs_file_self.xml", "my_prefs_file_external.xml"});
		backupFilesByDir.put("shared_prefs", prefsNames);
		HashSet databaseNames = new HashSet();
		Collections.addAll(databaseNames, new String[]{"settings.db"});
		backupFilesByDir.put("databases", databaseNames);
	}

	/**
	 * Once isBackupNeededByPlugin finds a capable, admin plugin this becomes true and stays true;
	 * later failing checks return it unchanged.
	 */
	private static boolean needToBackupByPlugin = false;

	private static SharedPreferences backupPrefs = null;

	/**
	 * Keeps at most one three-minute timer pending; the timer task clears it before calling
	 * startBackup.
	 */
	private static boolean backupTimerStarted = false;

	private static Boolean lgMdmAvailable = null; // lazy-initialized

	/**
	 * Stores the time the backup started, not when it finished, so a file changed while the backup
	 * was running has a later timestamp and counts as changed next time. The in-memory value is
	 * updated even when the prefs write throws.
	 */
	static void commitLastBackupTime() {
		try {
			getPrefsEditor().putLong(PREF_KEY_LAST_SUCCESS_BACKUP, backupStartTime).apply();
		} catch (Exception e) {
		}
		lastSuccessBackupTime = backupStartTime;
	}

	/**
	 * Passing null as commands makes clearBackup send "RemoveBackup" itself; a list makes it
	 * append the command for the caller to send.
	 */
	static synchronized boolean setNeedToBackup(ArrayList commands) {

		// backup only if it is enabled in the settings
		boolean needToBackupDataByEntries = SettingsUpdater.isFlagSet(AppSettings.toBackupDataByPlugin);

		// backup only while removal protection is on
		boolean isInRemovalProtection = (CyviFenApplication.ProtectionController.isProtectionOn() && !AdminActivity.AdminPolicy.isAdminActive2());

		// decide to backup
		needToBackup = (isBackupNeededByPlugin() && needToBackupDataByEntries && isInRemovalProtection);

		// While backup is not needed, each call sends "RemoveBackup" again unless backupSuppressed
		// is set.
		if (needToBackup) {
			backupSuppressed = false;
		} else {
			if (!backupSuppressed) {
				clearBackup(commands);
			}
		}

		LogWorker.logNormal(TAG_BACKUP, "setNeedToBackup - " + (needToBackup ?
				"true"
				:
				("needToBackupDataByPlugin? " + needToBackupByPlugin
						+ ", Entries.ToBackupDataByPlugin? " + needToBackupDataByEntries
						+ ", removalProtection? " + isInRemovalProtection
				)
		));

		// register listeners on change
		updatePrefsListeners(needToBackup);

		return needToBackup;
	}

	/**
	 * True if plugin is installed, admin.
	 * Can be false because there is LG-MDM (no support)
	 */
	public static boolean isBackupNeededByPlugin() {

		// if we know we can support, no need to check anymore
		if (pluginSupportState == 0) {
			// A false result also sets the state to 1, so later calls take the early return below
			// without probing again.
			if (!detectPluginSupport()) {
				return false;
			}
		}
		if (pluginSupportState == 1) {
			return false;
		}

		// A plugin below version 36 or without device admin yields the previous sticky value, so
		// an earlier positive result survives.
		if (LgPluginController.getPluginVersion() < 36) {
			LogWorker.debug(TAG_BACKUP, "setNeedToBackupDataByPlugin - plugin is not installed");
			return needToBackupByPlugin;
		}
		if (!LgPluginController.isDeviceAdminActive()) {
			LogWorker.debug(TAG_BACKUP, "setNeedToBackupDataByPlugin - plugin is not admin");
			return needToBackupByPlugin;
		}
		LogWorker.logImportant(TAG_BACKUP, "setNeedToBackupDataByPlugin - setNeedToBackupDataByPlugin is true");
		return (needToBackupByPlugin = true);
	}

	private static boolean detectPluginSupport() {
		// Only devices reporting manufacturer "lge" (any case) qualify, and among them a device
		// where the LGMDMAppDetails class loads is treated as unsupported.
		if (!Build.MANUFACTURER.equalsIgnoreCase("lge")) {
			LgBackupManager.pluginSupportState = 1;
			return false;
		}
		if (hasLgMdmDetails()) {
			LogWorker.logNormal(TAG_BACKUP, "setNeedToBackupDataByPluginByHardwareDetails - LG-MDM supported 'LGMDMAppDetails' class");
			LgBackupManager.pluginSupportState = 1;
			return false;
		}
		LgBackupManager.pluginSupportState = 2;
		return true;
	}


	/**
	 * Returns dirName -> (fileName -> bytes). With ignoreWhenBackupDown true every listed file is
	 * read whatever its change time. Empty files are dropped and directories with no content are
	 * left out, e.g. only settings.db changed gives {"databases": {"settings.db": …},
	 * "shared_prefs": {"SharedData.xml": …}}.
	 */
	private static HashMap collectFileContents(boolean ignoreWhenBackupDown) {
		try {
			String dataDirPath = DeviceInfo.dataDirPath;
			HashMap files = new HashMap();
			for (Map.Entry dirEntry : (Set<Map.Entry>) backupFilesByDir.entrySet()) {
				String dirName = (String) dirEntry.getKey();
				File dir = new File(dataDirPath, dirName);
				// get selected files in list
				String[] names = dir.list(LgBackupManager.dirFileFilter);
				if (names == null) {
					continue;
				}
				HashMap fileContents = new HashMap();
				for (String name : names) {
					// The key "dirName/name" has the same form recordFileChange writes, e.g.
					// "shared_prefs/SharedData.xml".
					if (ignoreWhenBackupDown || !isUnchangedSinceBackup(dirName + "/" + name)) {
						Utils.logWithLevel(TAG_BACKUP, "backupByFileInputStream - file name: " + name, 1);
						File file = new File(dir, name);
						if (file.exists()) {
							try {
								// add to list
								byte[] bytes = readFileBytes(file);
								if (bytes.length > 0) {
									fileContents.put(name, bytes);
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							Utils.logWithLevel(TAG_BACKUP, "The selected file not exist: " + file.getParent() + "/" + file.getName(), 2);
						}
					}
				}
				if (fileContents.isEmpty()) {
					LogWorker.logNormal(TAG_BACKUP, "let files in " + dirName);
					continue; // dir
				}
				files.put(dirName, fileContents);
			}
			// SharedData.xml is always included, changed or not, and replaces any copy read in the
			// loop; if reading it throws, the catch below makes the whole method return null.
			byte[] bytes = readFileBytes(new File(DeviceInfo.dataDirPath + "/shared_prefs/", "SharedData.xml"));
			HashMap values = (HashMap) files.get("shared_prefs");
			if (values == null) {
				values = new HashMap();
			}
			values.put("SharedData.xml", bytes);
			files.put("shared_prefs", values);
			return files;
		} catch (Throwable th) {
			Utils.logAndReport(th, TAG_BACKUP, "backupByFileInputStream", 1);
		}
		return null;
	}


	/**
	 * Returns content URIs as strings for matched files in the files directory, granting the
	 * manager package read access (mode 1 is FLAG_GRANT_READ_URI_PERMISSION). Returns null if the
	 * directory cannot be listed, nothing qualifies, or an error occurs.
	 */
	private static ArrayList buildFileProviderUris(Context context, boolean ignoreWhenBackupDown) {
		try {
			File filesDir = context.getFilesDir();
			String[] names = filesDir.list(rootFileFilter);
			if (names == null) {
				return null;
			}
			ArrayList files = new ArrayList();
			Uri uri;
			for (String name : names) {
				if (ignoreWhenBackupDown || !isUnchangedSinceBackup("files/" + name)) {
					Utils.logWithLevel(TAG_BACKUP, "backupByFileInputStream - file name: " + name, 1);
					File file = new File(filesDir, name);
					if (file.exists()) {
						try {
							// A file the provider cannot map throws IllegalArgumentException; it
							// is reported and skipped, and the remaining files are still
							// processed.
							uri = FileProvider.getUriForFile(context, CyviFenApplication.getMyPackageName() + ".provider", file);
						} catch (IllegalArgumentException e) {
							Utils.logAndReport(e, TAG_BACKUP, "The selected file can't be shared: " + file.getName(), 1);
							uri = null;
						}
						if (uri != null) {
							files.add(uri.toString());
							context.grantUriPermission(ManufacturerFeaturesManager.getInstance().getManagerPackage(), uri, 1);
						}
					} else {
						Utils.logWithLevel(TAG_BACKUP, "The selected file not exist: " + file.getName(), 2);
					}
				}
			}
			if (files.isEmpty()) {
				LogWorker.debug(TAG_BACKUP, "let Uri");
				return null;
			}
			return files;
		} catch (Throwable th) {
			Utils.logAndReport(th, TAG_BACKUP, "backupByFileProvider", 1);
			return null;
		}
	}


	/**
	 * ignoreWhenBackupDown true skips both the ten-second throttle and the "anything changed"
	 * check and sends every listed file.
	 */
	static void startBackup(boolean ignoreWhenBackupDown) {
		if (!setNeedToBackup(null)) {
			return;
		}
		long currentTime;
		if (!ignoreWhenBackupDown) {
			currentTime = ReliableTime.getReliableTime();
			// Example: a backup started at 100000 ms, the last success was 90000 and now is
			// 104000; 4000 ms have passed, so another startBackup is scheduled in 6000 ms.
			if (backupStartTime > getLastSuccessBackup() && currentTime - backupStartTime < 10000) {
				// a backup started less than 10 seconds ago -> schedule another backup
				new Timer().schedule(new TimerTask() {
					public void run() {
						startBackup(false);
					}
				}, 10000 - (currentTime - backupStartTime));
			}
			// check if there is a file that need to be backup
			if (getLastChangedAnyFile() < lastSuccessBackupTime) {
				// no file updated since last backup
				return;
			}
		}
		LogWorker.logImportant(TAG_BACKUP, "backupDataByLgPlugin - start backup");
		Context context = CyviFenApplication.instance;
		// Taken before the files are gathered, so commitLastBackupTime later marks the backup as
		// of this moment.
		backupStartTime = ReliableTime.getReliableTime();
		ArrayList commands = new ArrayList();
		// Two JSON payloads go in one command: the URI list and the content map; either helper may
		// yield null.
		LgCommands.addCommand(commands, "SaveMyFiles", new JsonCodec().encode(buildFileProviderUris(context, ignoreWhenBackupDown)), new JsonCodec().encode(collectFileContents(ignoreWhenBackupDown)));
		LgCommands.sendCommands(commands);
		LogWorker.debug(TAG_BACKUP, "prepare intent ended");

	}

	private static SharedPreferences.OnSharedPreferenceChangeListener createPrefsListener(String fileNameWithoutExtension) {
		return (sharedPreferences, key) -> onPrefChanged(fileNameWithoutExtension, sharedPreferences, key);
	}

	/**
	 * Opened lazily; holds per-path change times plus the last-success and last-change keys.
	 */
	public static SharedPreferences getBackupPrefs() {
		if (backupPrefs == null) {
			backupPrefs = CyviFenApplication.instance.getSharedPreferences(BACKUP_PREFS_NAME, Context.MODE_PRIVATE);
		}
		return backupPrefs;
	}

	private static SharedPreferences.Editor getPrefsEditor() {
		if (prefsEditor == null) {
			prefsEditor = getBackupPrefs().edit();
		}
		return prefsEditor;
	}

	private static long getLastChangedAnyFile() {
		if (lastChangedAnyFileTime == -1) {
			lastChangedAnyFileTime = getBackupPrefs().getLong(PREF_KEY_LAST_CHANGED_ANY_FILE, 0);
		}
		return lastChangedAnyFileTime;
	}

	static long getLastSuccessBackup() {
		if (lastSuccessBackupTime == -1) {
			lastSuccessBackupTime = getBackupPrefs().getLong(PREF_KEY_LAST_SUCCESS_BACKUP, 0);
		}
		return lastSuccessBackupTime;
	}

	/**
	 * The value has the form "dir,file;dir,file". Example: "files,notes;databases,extra.db" adds
	 * notes to the root set and extra.db to the databases set; a part without exactly one comma is
	 * skipped.
	 */
	public static void loadEntries(AppSettings.Entry selectedEntriesEntry) {
		try {
			String value = (SettingsUpdater.getSettings().currentValue(selectedEntriesEntry));
			if (Utils.isNullOrEmpty(value)) {
				return;
			}
			String[] allDirEntries = value.split(";");
			for (String dirEntry : allDirEntries) {
				if (!Utils.isNullOrEmpty(dirEntry)) {
					String[] split1 = dirEntry.split(",");
					if (split1.length == 2) {
						addBackupEntry(split1[0], split1[1]);
					}
				}
			}
		} catch (Throwable t) {
			Utils.reportCrash(t);
		}
	}

	private static void addBackupEntry(String dirFileType, String fileName) {
		try {
			// An empty directory name or "files" means the app files directory.
			if ((dirFileType == null || dirFileType.equals("")) || dirFileType.equals("files")) {
				// root file
				LgBackupManager.backupRootFiles.add(fileName);
				return;
			}
			// file in dir
			if (LgBackupManager.backupFilesByDir.get(dirFileType) == null) {
				LgBackupManager.backupFilesByDir.put(dirFileType, new HashSet());
			}
			((Set) LgBackupManager.backupFilesByDir.get(dirFileType)).add(fileName);
		} catch (Throwable t) {
			Utils.logAndReport(t, TAG_BACKUP, "fail to insert " + dirFileType + "/" + fileName, 3);
		}
	}

	/**
	 * Creates a change listener for the given preferences file; it is registered
	 * right away only if requested and backup is needed.
	 */
	public static void registerPrefsListener(SharedPreferences pref, String fileNameWithoutExtension, boolean needsRegister) {
		// A listener is created once per prefs object. When it is not attached now, it is attached
		// by the next updatePrefsListeners(true), because listenersRegistered was reset to false.
		if (!listenerMap.containsKey(pref) || listenerMap.get(pref) == null) {
			SharedPreferences.OnSharedPreferenceChangeListener listener = createPrefsListener(fileNameWithoutExtension);
			listenerMap.put(pref, listener);
			listenersDetached = false;
			listenersRegistered = false;
			if (needsRegister && needToBackup) {
				pref.registerOnSharedPreferenceChangeListener(listener);
				listenersRegistered = true;
			}
		}
	}

	// true if the file was not changed after the last successful backup
	private static boolean isUnchangedSinceBackup(String path) {
		// A path never recorded defaults to Long.MAX_VALUE and so counts as changed. Example:
		// recorded at 5000 with last success at 6000, so it is unchanged and skipped.
		return getBackupPrefs().getLong(path, Long.MAX_VALUE) <= lastSuccessBackupTime;
	}

	/**
	 * Any key change marks the whole "<name>.xml" file under shared_prefs as changed.
	 */
	private static void onPrefChanged(String fileNameWithoutExtension, SharedPreferences sharedPreferences, String key) {
		try {
			recordFileChange("shared_prefs", fileNameWithoutExtension + ".xml");
		} catch (Throwable th) {
		}
	}

	private static boolean acceptRootFile(File dir, String str) {
		return backupRootFiles.contains(str);
	}

	private static boolean acceptDirFile(File dir, String str) {
		if (!backupFilesByDir.containsKey(dir.getName())) {
			return false;
		}
		Set fileNames = (Set) backupFilesByDir.get(dir.getName());
		return fileNames != null && fileNames.contains(str);
	}

	private static byte[] readFileBytes(File file) throws IOException {
		// The buffer is sized from file.length() cast to int and filled by a single read call.
		int fileSize = (int) file.length();
		byte[] array = new byte[fileSize];
		FileInputStream fileInputStream = new FileInputStream(file);
		fileInputStream.read(array, 0, fileSize);
		Utils.closeQuietly(fileInputStream);
		return array;
	}

	/**
	 * Calls Preferences.migrateFromLegacy first on every call, then attaches or detaches every
	 * mapped listener and sets both flags to match the new state.
	 */
	private static void updatePrefsListeners(boolean needToBackup) {
		Preferences.migrateFromLegacy();
		for (Map.Entry entry : (Set<Map.Entry>) listenerMap.entrySet()) {

			SharedPreferences pref = (SharedPreferences) entry.getKey();
			SharedPreferences.OnSharedPreferenceChangeListener listener = (SharedPreferences.OnSharedPreferenceChangeListener) entry.getValue();

			if (needToBackup) {
				if (!listenersRegistered) {
					LogWorker.debug(TAG_BACKUP, "registerSharedPrefListener: register listener for " + pref);
					pref.registerOnSharedPreferenceChangeListener(listener);
				}
			} else {
				if (!listenersDetached) {
					LogWorker.debug(TAG_BACKUP, "registerSharedPrefListener: *UNREGISTER* listener for " + pref);
					pref.unregisterOnSharedPreferenceChangeListener(listener);
				}
			}
		}
		listenersRegistered = needToBackup;
		listenersDetached = !needToBackup;
	}

	/**
	 * The clear is staged on the shared editor and is written by the next apply() on it;
	 * lastSuccessBackupTime in memory is not reset.
	 */
	static void clearBackup(ArrayList commands) {
		boolean doPost = commands == null;
		if (doPost) {
			commands = new ArrayList();
		}
		LgCommands.addCommand(commands, "RemoveBackup");
		if (doPost) {
			LgCommands.sendCommands(commands);
		}
		getPrefsEditor().clear();
	}

	public static synchronized void onFileChanged(String fullpath) {
		// Root files are recorded under the "files" prefix, the same prefix buildFileProviderUris
		// checks.
		recordFileChange("files", fullpath);
	}

	/**
	 * Does nothing while needToBackup is false. Changes within the timer window are batched: a
	 * change at 0 s arms the timer, a change at 60 s only updates timestamps, and startBackup runs
	 * at 180 s.
	 */
	public static synchronized void recordFileChange(String dir, String filename) {
		try {
			if (!needToBackup) {
				return;
			}
			long currentTime = ReliableTime.getReliableTime();
			LogWorker.debug(TAG_BACKUP, "saveFileChangedTime: " + dir + "/" + filename + " " + currentTime);
			try {
				// The global last-change time only moves forward; a clock reading not later than
				// the stored value leaves it as it is.
				if (currentTime <= getLastChangedAnyFile()) {
					// no need to update
				} else {
					saveLastChangedAnyFile(currentTime);
				}
			} catch (Exception e) {
			}
			getPrefsEditor().putLong(dir + "/" + filename, currentTime).apply();
			if (!backupTimerStarted) {
				if (backupTimer == null) {
					backupTimer = new Timer();
				}
				LogWorker.debug(TAG_BACKUP, "saveFileChangedTime - start timer - start backup until 3 minute");
				backupTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						LogWorker.debug(TAG_BACKUP, "saveFileChangedTime - end timer. need to start backup");
						backupTimerStarted = false;
						startBackup(false);
					}
				}, 3 * 60 * 1000);
				backupTimerStarted = true;
			}
		} catch (Throwable th) {
			LogWorker.debug(TAG_BACKUP, "error in saveFileChangedTime: " + Log.getStackTraceString(th));
		}
	}

	/**
	 * The in-memory value is updated even if the prefs write throws, so getLastChangedAnyFile
	 * still sees it.
	 */
	private static void saveLastChangedAnyFile(long currentTime) {
		try {
			getPrefsEditor().putLong(PREF_KEY_LAST_CHANGED_ANY_FILE, currentTime).apply();
		} catch (Exception e) {
		}
		lastChangedAnyFileTime = currentTime;
	}

	/**
	 * Probes by constructing the class; a LinkageError such as NoClassDefFoundError means it is
	 * absent. The result is cached after the first call.
	 */
	static boolean hasLgMdmDetails() {
		if (lgMdmAvailable == null) {
			try {
				new LGMDMAppDetails();
				lgMdmAvailable = true;
			} catch (LinkageError noSuchClassError) { // LGMDMAppDetails class may be missing on the device
				lgMdmAvailable = false;
			}
		}
		return lgMdmAvailable;
	}
}
