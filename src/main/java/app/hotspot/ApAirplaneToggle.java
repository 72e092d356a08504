/*
 * Forces the Wi-Fi access point off by driving the system Settings screens when it cannot be
 * switched off directly. makeSureApIsOff starts at most one background thread. While ApManager
 * reports the access point on, that thread repeats a round: register a Settings screen matcher,
 * fire accessibility actions and open the airplane-mode settings page, then wait two seconds. When
 * the loop ends it fires one more action and posts an alert whose button reopens that page. The
 * static lastToggleTime keeps rounds at least one second apart, and the screen matcher is built
 * once and reused.
 */
package app.hotspot;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.screens.BackgroundForDialog;
import com.cyvifen.android.utils.Utils;

import accessibility.AccessibilityApi;
import app.log2.LogWorker;
import screenaction.ScreenAction;
import screenaction.ScreenDetection;
import screenaction.ScreenItem;
import screenaction.ScreenMatcher;

abstract class ApAirplaneToggle {
    /**
     * Elapsed-realtime stamp of the last round. Starting at 0 lets the first round through unless
     * the device booted less than a second ago.
     */
    private static long lastToggleTime = 0;
    /**
     * Holds the current worker so makeSureApIsOff can refuse to start a second one while this one
     * is alive.
     */
    private static Thread toggleThread = null;
    private static ScreenAction settingsScreen;

    private static void openAirplaneSettings() {
        try {
            LogWorker.debug("ToggleAPApi24", "GoToAirplainModeScreenAndPrepareForClick jumping to " + android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS);
            // FLAG_ACTIVITY_NEW_TASK is set because the application instance, not an activity,
            // starts the screen.
            Utils.startActivity(CyviFenApplication.instance, new Intent(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) {
            // Failures are only logged, so callers never see an exception from here.
            LogWorker.debug("ToggleAPApi24", "GoToAirplainModeScreenAndPrepareForClick " + t);
        }
    }

    private static void toggleAp() {
        // A round begun less than a second ago skips this one; the loop still sleeps and checks
        // the access point again.
        if (recentlyToggled()) {
            return;
        }

        // The matcher is registered before the page is opened, so the screen can be recognised as
        // soon as it appears.
        ScreenDetection.startScreens(true, false, true, getSettingsScreen());
        markToggleTime();

        for (int i = 0; i < 3; i++)
            AccessibilityApi.performAction(1, CyviFenApplication.ProtectionState.isInstallationFinished());

        openAirplaneSettings();
    }

    private static void showHotspotAlert() {
        String title = CyviFenApplication.Branding.getAppName() + ": " + CyviFenApplication.instance.getResources().getString(R.string.hotspot_alert_title);
        String msg = CyviFenApplication.instance.getResources().getString(R.string.hotspot_alert_body);
        String okButtonText = "OK";

        // Only the OK callback is supplied, and the request is built without keeping a reference
        // to it.
        new BackgroundForDialog.AlertDialogRequest(title, msg, Boolean.FALSE, (dialog, which) -> onAlertClick(dialog, which), null, null, okButtonText, null, null);
    }

    /**
     * synchronized makes the alive check and the assignment of the new thread one step, so two
     * callers cannot both start a worker.
     */
    static synchronized void makeSureApIsOff() {
        if (toggleThread != null && toggleThread.isAlive()) {
            LogWorker.debug("ToggleAPApi24", "MakeSureAccessPointIsOff is running. no need to start another");
            return;
        }

        toggleThread = new Thread() {
            @Override
            public synchronized void run() {
                try {
                    // isApOn queries the system again on each pass. A failed query reads as off,
                    // so the loop also ends when the query fails.
                    while (isApOn()) {
                        toggleAp();
                        SystemClock.sleep(2000);
                    }

                    AccessibilityApi.performAction(1, CyviFenApplication.ProtectionState.isInstallationFinished());
                    showHotspotAlert();
                    LogWorker.debug("ToggleAPApi24", "MakeSureAccessPointIsOff finished");
                } catch (Throwable t) {
                    LogWorker.debug("ToggleAPApi24", "MakeSureAccessPointIsOff run " + t);
                }
            }
        };

        toggleThread.start();
    }

    private static ScreenAction getSettingsScreen() {
        // Built lazily on first use and then kept for every later round.
        if (settingsScreen == null) {
            ScreenItem screenItem = new ScreenItem(new String[]{"טיסה", "airplane"});
            screenItem.setAfterClickAction(1);
            settingsScreen = new ScreenAction("SettingsMobileWifiScreen", new ScreenMatcher("com.android.settings", null, null), ScreenAction.ClickCategory.REMOVAL_PROTECTION, screenItem);
        }

        return settingsScreen;
    }

    /**
     * Example: the last round at 5000 ms and now at 5600 ms gives 600 < 1000, so this returns
     * true.
     */
    private static boolean recentlyToggled() {
        return (SystemClock.elapsedRealtime() - lastToggleTime) < 1000;
    }

    private static boolean isApOn() {
        return ApManager.isWifiApEnabled();
    }

    /**
     * Closes the dialog host first, then sends the user back to the airplane-mode page.
     */
    private static void onAlertClick(DialogInterface dialog, int which) {
        BackgroundForDialog.finishCurrent();
        openAirplaneSettings();
    }

    private static void markToggleTime() {
        lastToggleTime = SystemClock.elapsedRealtime();
    }
}
