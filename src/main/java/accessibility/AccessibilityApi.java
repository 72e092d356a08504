/*
 * These static helpers steer the device away from an app and manage enabling the accessibility
 * service. To leave an app they use the service's global Back and Home actions, and they launch
 * the home screen instead when no service instance is held. They also build intents for the system
 * accessibility and application settings screens and decide when an enable request has timed out.
 * The public static fields carry the shared state: service is checked before global actions, and
 * filtering feeds isRunning. requestEnable stores its start time in NsVpnCenter.serviceStartTime,
 * which isRemovalTimeout later measures against.
 */
package accessibility;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.accessibility.MyAccessibilityService;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.BlockerPopup;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NsVpnCenter;
import com.cyvifen.android.netsvpn.NsVpnClient;
import com.cyvifen.android.netsvpn.WebSite;
import com.cyvifen.android.utils.Utils;

import app.settings.AppSettings;
import app.settings.SettingsUpdater;
import app.log2.LogWorker;
import device.ManufacturerFeaturesManager;

import org.json.JSONObject;

public abstract class AccessibilityApi {

    public static String lastPackageName = "";
    public static String lastClassName = "";
    /**
     * A non-null value is taken as the accessibility service being available, and the navigation
     * helpers check it before sending global actions.
     */
    public static MyAccessibilityService service;
    /**
     * Read by isRunning as one of its two conditions for reporting the service as running.
     */
    public static boolean filtering;


    /**
     * Stops the package through ManufacturerFeaturesManager when a name is given, then navigates
     * away. A failure to stop is logged and navigation still happens, but if that logging also
     * throws, the method returns without navigating.
     */
    public static void goBackAndHome(String packageName, boolean byUser) {

        try {
            if (!Utils.isNullOrEmpty(packageName)) {
                ManufacturerFeaturesManager.stopAppIfManagerActive(packageName);
            }

        } catch (Throwable e) {
            try {
                LogWorker.debug("MyAccessibilityApi", "on MyAccessibilityService GoBackAndHome: got error " + e);
            } catch (Throwable logError) {
                return;
            }
        }

        // in case Accessibility service is running then go back and home from it, if not then launchHomeScreen()
        try {
            if (AccessibilityApi.service != null) {

                // Back is attributed to the caller's byUser flag, while the following Home is
                // always sent as not by the user.
                performAction(AccessibilityService.GLOBAL_ACTION_BACK, byUser);
                performAction(AccessibilityService.GLOBAL_ACTION_HOME, false);

            } else {
                CyviFenApplication.instance.launchHomeScreen();
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Sends Back backCount times, 100 ms apart, on the calling thread, and only the first is
     * flagged as by user. For example, 3 gives true, false, false and about 300 ms of sleeping. A
     * count of zero or less sends nothing, and the first exception ends the loop.
     */
    public static void repeatGlobalAction(int backCount) {

        for (int i = 0; i < backCount; i++) {
            boolean byUser = i == 0;
            try {
                MyAccessibilityService.performActionWithMessage(AccessibilityService.GLOBAL_ACTION_BACK, byUser, -1);
                SystemClock.sleep(100);
            } catch (Throwable e) {
                break;
            }
        }
    }

    /**
     * Backs out backCount times and then sends Home, or launches the home screen when no service
     * is set. All errors are swallowed.
     */
    public static void performGlobalAction(int backCount) {
        try {
            if (AccessibilityApi.service != null) {
                repeatGlobalAction(backCount);
                MyAccessibilityService.performActionWithMessage(AccessibilityService.GLOBAL_ACTION_HOME, false, -1);
            } else {
                CyviFenApplication.instance.launchHomeScreen();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Delegates directly with no check of service, so callers such as goBackAndHome check it
     * first.
     */
    public static void performAction(int action, boolean byUser) {
        MyAccessibilityService.performActionWithMessage(action, byUser, -1);
    }

    /**
     * Sends the Home global action when a service is set, otherwise launches the home screen.
     */
    public static void performBackAction(boolean byUser) {
        if (AccessibilityApi.service != null) {
            MyAccessibilityService.performActionWithMessage(AccessibilityService.GLOBAL_ACTION_HOME, byUser, -1);
        } else {
            CyviFenApplication.instance.launchHomeScreen();
        }
    }

    public static Intent accessibilitySettingsIntent(boolean needToStartOnNewStage) {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);

        // NEW_TASK allows starting from the application context, as requestEnable does. CLEAR_TASK
        // replaces any existing task for the settings screen.
        if (needToStartOnNewStage) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        return intent;
    }

    /**
     * Carries no flags, so a caller starting it outside an activity must add NEW_TASK itself.
     */
    public static Intent appSettingsIntent() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_SETTINGS);
        return intent;
    }

    /**
     * Identifies MyAccessibilityService within this application's package.
     */
    public static ComponentName serviceComponent() {
        return new ComponentName(CyviFenApplication.instance, MyAccessibilityService.class);
    }

    public static void requestEnable(long startServiceTime) {

        // Recorded before the early return so that isRemovalTimeout always measures from the
        // latest request.
        NsVpnCenter.serviceStartTime = startServiceTime;

        // A stopped app gets the pre-screen instead of being sent straight to settings.
        if (NsVpnClient.isAppStopped()) {
            AccessibilityApi.popPreScreen();
            return;
        }

        // The string resource id is used as the message code. Each step has its own catch, so a
        // failed message still lets the settings screen open.
        try {
            AppsDetector.handler.sendEmptyMessage(R.string.enable_accessibility_for_filtration);
        } catch (Exception ee) {
        }

        try {
            Utils.startActivityWithCode(CyviFenApplication.instance,
                    accessibilitySettingsIntent(true),
                    R.string.pop_activity_removal_protection_type);
        } catch (Exception ignored) {
        }
    }

    /**
     * The timeout is centerState seconds converted to milliseconds. Within five minutes after
     * installation finished, it is raised to at least 20 s. Example: centerState 5 with install 2
     * minutes ago gives max(5000, 20000) = 20000, so a start time of 1000 times out once
     * currentTime exceeds 21000. An install time of 0 skips the grace period, and an exact
     * equality does not count as timed out.
     */
    public static boolean isRemovalTimeout(long currentTime) {

        long timeoutPeriod = NsVpnCenter.centerState * 1000L;//seconds

        //if during installation time
        if (CyviFenApplication.ProtectionState.getInstallationFinishedTime() != 0 && CyviFenApplication.ProtectionState.getInstallationFinishedTime() + 5 * 60 * 1000 > currentTime) {
            timeoutPeriod = Math.max(timeoutPeriod, 20 * 1000);
        }

        return (NsVpnCenter.serviceStartTime + timeoutPeriod) < currentTime;
    }

    /**
     * Reports running when a debug value is present, even if filtering is false.
     */
    public static boolean isRunning() {
        return NsVpnClient.hasDebugValue() || AccessibilityApi.filtering;
    }

    /**
     * When the flag is set, this opens a local HTML pre-screen and returns. If that fails, or the
     * flag is unset, it falls back to the BlockerPopup activity marked with isPreAccessibility.
     * Any throwable is logged rather than propagated.
     */
    private static void popPreScreen() {

        try {
            // when the flag is set, show an html screen instead of the pre screen activity
            if (SettingsUpdater.isFlagSet(AppSettings.needSinglePageNewUi)) {
                try {
                    String screenName = "accessibility_pre_screen";
                    // toUri(0) turns the settings intent into a string so it can travel inside the
                    // JSON passed to the page.
                    JSONObject obj = new JSONObject().put("intent", accessibilitySettingsIntent(true).toUri(0));
                    WebSite.WebSiteScreen.openLocalHtml(screenName, obj);
                    return;
                } catch (Exception ee) {
                    Utils.logWithLevel("NsVpnCenter", "popImageBlockedMesseges - pop html screen get error: " + ee, 2);
                }
            }

            Intent dialogIntent = new Intent(CyviFenApplication.instance, BlockerPopup.class).putExtra("isPreAccessibility", true);
            Utils.startActivityInternal(CyviFenApplication.instance, dialogIntent, true, R.string.pop_activity_removal_protection_type);
        } catch (Throwable e) {
            LogWorker.debug("NsVpnCenter", "popAccessibilityPreScreen (BuildConfig.INSTALLATION_SCREEN_SERVER: true) - error: " + e);
        }
    }
}
