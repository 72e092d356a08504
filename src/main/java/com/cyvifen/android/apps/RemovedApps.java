/*
 * Tracks a set of removed package names, held as the keys of a JSON object that is persisted in
 * preferences under "RemoveApps". setRemovedApps rebuilds the set from numeric indexes into a list
 * of keys, and loadRemovedApps restores it. purgeRemovedApps drops entries that are system apps,
 * protected packages or no longer installed, and reports the rest to DaughterApp. Every change is
 * written back through saveRemovedApps.
 */
package com.cyvifen.android.apps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.cyvifen.android.netsvpn.Preferences;
import com.cyvifen.android.utils.Utils;
import plugin.daughter.DaughterApp;
import device.ManufacturerFeaturesManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RemovedApps {
	private static JSONObject removedApps = new JSONObject();

	/**
	 * Holds the class lock for the whole pass, which sleeps five seconds after each kept entry, so
	 * n kept entries block the caller for at least 5n seconds. The finally block saves the set
	 * even if the pass stops early.
	 */
	public static synchronized void purgeRemovedApps() {
		try {
			try {
				Iterator<String> iterator = removedApps.keys();
				PackageManager pm = Utils.getPackageManager();
				while (iterator.hasNext()) {
					String app = iterator.next();
					// Null or empty keys skip the installation checks and go straight to the
					// notification.
					if (app != null) {
						try {
							if (app.length() > 0) {
								// A package that is not installed throws NameNotFoundException and
								// is dropped from the set.
								ApplicationInfo ai = pm.getApplicationInfo(app, 0);
								// System apps and protected packages are dropped without any
								// notification.
								if (AppEntry.isSystemApp(ai.flags, true) || "".contains(app) || ManufacturerFeaturesManager.isProtectedPackage(app, true)) {
									iterator.remove();
									continue;
								}
							}
						} catch (PackageManager.NameNotFoundException e) {
							iterator.remove();
							continue;
						}
					}
					try {
						// Notification happens only while the screen is interactive; otherwise the
						// entry is kept and still waits out the sleep.
						if (AppsDetector.screenInteractive) {
							DaughterApp.instance.onAppRemoved(app, null);
						}
					} catch (Exception e) { }
					SystemClock.sleep(DateUtils.SECOND_IN_MILLIS * 5);
				}
			} finally {
				saveRemovedApps();
			}
		} catch (Exception e) { }
	}
	public static void loadRemovedApps() {
		try {
			// An empty or unparsable stored string makes the JSONObject constructor throw, which
			// leaves an empty set.
			String asString = Preferences.getString("RemoveApps", "");
			removedApps = new JSONObject(asString);
		} catch (JSONException e) {
			removedApps = new JSONObject();
		}
	}

	public static boolean hasRemovedApps() {
		return(removedApps.length() > 0);
	}
	private static void saveRemovedApps() {
		try {
			if (removedApps == null) {
				removedApps = new JSONObject();
			}
			Preferences.getInstance().putString("RemoveApps", removedApps.toString());
		} catch (Exception e) { }
	}
	/**
	 * Replaces the whole set. Example: "3;;7" gives entries for appsHashMap_keys.get(3) and
	 * appsHashMap_keys.get(7); the empty piece is skipped, and the inner catch drops ids that are
	 * not numbers or are out of range.
	 */
	static void setRemovedApps(String removedAppsIds, ArrayList appsHashMap_keys) {
		JSONObject map = null; 
		try {
			map = new JSONObject();
			if (removedAppsIds.length() > 0) {
				// With the limit of 1000, anything after the 999th separator stays joined in the
				// last piece, which then fails to parse.
				for (String removedAppString : removedAppsIds.split(";", 1000)) {
					try {
						if (removedAppString.length() <= 0) { 
							continue; 
						}
						int id = Integer.parseInt(removedAppString);
						String appName = (String) appsHashMap_keys.get(id);
						if (appName != null && appName.length() > 0) {
							map.put(appName, true);
						}
					} catch (Exception e2) {
					}
				}
			}
			removedApps = map;
			saveRemovedApps();
		} catch (Exception e) {}
	}
}
