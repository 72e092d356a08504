package com.cyvifen.android.netsvpn;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import app.log2.LogWorker;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.utils.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Activity that re-enables this package's components and relaunches the app, or kills the process
 * if the user cancels or backs out.
 */
public class ApplicationPowerOff extends HiddenActivity {

	static PackageManager packageManager;
	public enum ComponentType {ACTIVITIES, SERVICES, RECEIVERS};
	/**
	 * Names listed here per type are skipped when the state is applied from the manifest listing;
	 * the stored-set path ignores it. Nothing in this class fills it, so by default no component
	 * is skipped.
	 */
	final static Map<ComponentType, Set<String>> disabledComponents = new  HashMap<ComponentType, Set<String>>();//activate if the component need to stay enabled

	@Override
	public void onBackPressed() {
		// The process is killed right after, so anything queued by the base handler may never run.
		super.onBackPressed();

		exitProcess();
	}

	public void cancelClick(View v) {
		LogWorker.debug("ApplicationPowerOff", "cancelClick");
		exitProcess();
	}

	@SuppressWarnings("ConstantConditions")
	public void okClick(View v) {
		LogWorker.debug("ApplicationPowerOff", "okClick");
		// The main loop is marked active only when the app uid is at most 19999; larger uids leave
		// it off.
		CyviFenApplication.mainLoopActive = CyviFenApplication.appUid <= 19999;

		try {
			PackageManager pm = getPackageManager();

			// null means all component types
			ComponentType[] compTypes = null;

			// With tryByStoredSet1 true, only names saved earlier under the GET_ALL_* keys are
			// reset to DEFAULT; a type with no saved set is skipped with a log line.
			enableSettingForTypes(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, this, true,
					compTypes);

			Intent mStartActivity = pm.getLaunchIntentForPackage(getBaseContext().getPackageName());
			if (mStartActivity != null) {
				mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// This action string lets the launched activity tell a self-relaunch from a normal
				// start.
				mStartActivity.setAction("re-runAppBySelf");

				Utils.startActivity(this, mStartActivity);
			}
		} catch (Throwable ex) {
			LogWorker.debug("ApplicationPowerOff", "Error on okClick: " + ex);
			ex.printStackTrace();
		}

		// Reached on failure too, so this screen always closes after OK.
		finish();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		LogWorker.debug("ApplicationPowerOff", "onRestart");

	}

	@Override
	protected void onResume() {
		super.onResume();
		LogWorker.debug("ApplicationPowerOff", "onResume");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogWorker.debug("ApplicationPowerOff", "onDestroy");
	}

	@SuppressLint("MissingSuperCall")
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// Errors from the base onCreate are swallowed so the layout is still set.
		try {
			super.onCreate(savedInstanceState);
		} catch (Exception ignore) {
		}

		LogWorker.debug("ApplicationPowerOff", "onCreate");

		setContentView(com.canopy.vpn.filter.R.layout.activity_application_power_off);

	}

	/**
	 * Returns false instead of throwing, so callers can record only the components whose state
	 * really changed. DONT_KILL_APP keeps the running process alive while each component changes.
	 */
	private static boolean setComponentState(String componentName, Context context, int state, String typeComp) {
		String sState = stateName(state);

		ComponentName componentName1 = new ComponentName(context, componentName);

		String operationStr = "try to " + sState + " " + componentName + "(" + typeComp + "): " + componentName1;

		try {
			LogWorker.debug("ApplicationPowerOff", operationStr);

			// Relies on the static packageManager that enableSettingForTypes sets before its first
			// call here.
			packageManager.setComponentEnabledSetting(componentName1, state, PackageManager.DONT_KILL_APP);

			return true;
		} catch (Throwable ex) {
			LogWorker.debug("ApplicationPowerOff", "Error in " + operationStr + ": " + ex);
			ex.printStackTrace();

			return false;
		}

	}

	/**
	 * Two modes. With tryByStoredSet1 false it applies the state to every manifest component not
	 * listed in disabledComponents and stores the names that succeeded per type. With true it
	 * replays the state over that stored set. A failure in one type is logged and the loop goes on
	 * to the next type.
	 */
	static void enableSettingForTypes(int state, Context context, boolean tryByStoredSet1, ComponentType... typesComp) {
		if (packageManager == null) {
			packageManager = context.getPackageManager();
		}

		if (typesComp == null) {
			typesComp = ComponentType.values();
		}

		for (ComponentType typeComp : typesComp) {
			try {
				String queryName = getQueryName(typeComp);
				// Takes the third "_"-separated token of the key, e.g. "GET_ALL_SERVICES" gives
				// "services"; the keys must keep this three-part form.
				String typeCompName = queryName.split("_")[2].toLowerCase();

				if (packageManager == null) {
					packageManager = context.getPackageManager();
				}

				if (!tryByStoredSet1) {
					try {
						Set<String> tryByStoredSet = new HashSet<>();

						for (ComponentInfo componentInfo : getComponentInfos(typeComp, packageManager)) {
							if (!isDisabledComponent(typeComp, componentInfo)) {
								if (setComponentState(componentInfo.name, context, state, typeCompName)) {
									tryByStoredSet.add(componentInfo.name);
								}
							}
						}

						// The stored set replaces any earlier one, so it holds only the names from
						// this pass that succeeded.
						String msg = "Commit Set of " + typeCompName + "(" + (Preferences.getInstance().commitStringSet(queryName, tryByStoredSet) ?
								"success" : "fail") + ")" + ":\n" + tryByStoredSet;

						LogWorker.debug("ApplicationPowerOff", msg);
					} catch (Throwable ex) {
						LogWorker.debug("ApplicationPowerOff", "Error in getPackageInfo GET_SERVICES: " + ex);
						ex.printStackTrace();
					}

				} else {
					// Null default: a type never stored before gives null here rather than an
					// empty set.
					Set<String> servSet = Preferences.getStringSet(queryName, null);

					try {
						if (servSet != null) {
							LogWorker.debug("ApplicationPowerOff", "try to enabled all " + typeCompName + ":\n" + servSet);

							for (String configureName : servSet) {
								setComponentState(configureName, context, state, typeCompName);
							}
						} else {
							LogWorker.debug("ApplicationPowerOff", "try to enabled all " + typeCompName + ",but Set is null");
						}
					} catch (Throwable t) {
						LogWorker.debug("ApplicationPowerOff", "Error in enableSettingAllServices by Set: " + t);
						t.printStackTrace();
					}
				}

			} catch (Throwable t) {
				LogWorker.debug("ApplicationPowerOff", "Error in enableSettingAllServices: " + t);
				t.printStackTrace();
			}
		}
	}

	private static String stateName(int state) {
		String sState;
		switch (state) {
		case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
			sState = "DEFAULT";
			break;
		case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
			sState = "DISABLED";
			break;
		case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
			sState = "DISABLED_UNTIL_USED";
			break;
		case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER:
			sState = "DISABLED_USER";
			break;
		case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
			sState = "ENABLED";
			break;
		default:
			// Unknown state values are only labeled for the log; the value is still passed to the
			// package manager unchanged.
			sState = "noAction";
		}

		return sState;
	}

	private static ComponentInfo[] getComponentInfos(ComponentType typeComp, PackageManager packageManager1) throws Exception {
		ComponentInfo[] compInfos;

		// Components are read from CyviFenApplication.getMyPackageName(), while ComponentName
		// uses the context's package; the two are expected to match.
		String packageName = CyviFenApplication.getMyPackageName();

		switch (typeComp) {
		case ACTIVITIES:
			// The array field can be null when the package declares none of that type, and the
			// for-each then throws; the caller's catch logs it.
			compInfos = packageManager1.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).activities;
			break;
		case RECEIVERS:
			compInfos = packageManager1.getPackageInfo(packageName, PackageManager.GET_RECEIVERS).receivers;
			break;
		case SERVICES:
			compInfos = packageManager1.getPackageInfo(packageName, PackageManager.GET_SERVICES).services;
			break;
		default:
			throw new Exception("My Exception: invalid typeComp");
		}
		return compInfos;
	}

	private static String getQueryName(ComponentType typeComp) throws Exception {
		String queryName;
		switch (typeComp) {
		case ACTIVITIES:
			queryName = "GET_ALL_ACTIVITIES";
			break;
		case RECEIVERS:
			queryName = "GET_ALL_RECEIVERS";
			break;
		case SERVICES:
			queryName = "GET_ALL_SERVICES";
			break;
		default:
			throw new Exception("My Exception: invalid typeComp");
		}
		return queryName;
	}

	private static boolean isDisabledComponent(ComponentType type, ComponentInfo componentInfo) {
		if (!disabledComponents.containsKey(type)) {
			return false;
		}

		Set<String> disabledComps = disabledComponents.get(type);

		if (disabledComps == null || disabledComps.size() < 1) {
			return false;
		} else if (disabledComps.contains(componentInfo.name)) {
			return true;
		}

		return false;
	}

	private void exitProcess() {
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

}
