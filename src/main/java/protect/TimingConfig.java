/*
 * Tracks whether the app may draw over other apps and sends the user to the system
 * overlay-permission screen when it may not. Once installation is finished and the blocker screen
 * may be shown, promptIfNeeded calls refreshOverlayPermission, which goes through isAllowed and
 * checkOverlayPermission down to queryCanDrawOverlays. If that check fails, it returns to the home
 * screen and opens the intent built by createPermissionIntent. Results are shared through static
 * flags, with overlayAllowed and lastPromptTime readable from outside.
 */
package protect;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import com.canopy.vpn.filter.R;
import app.aldavan.PopScreenManager;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.installation_flow.InstallationFlow;
import com.cyvifen.android.netsvpn.DeviceInfo;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.Utils;

public abstract class TimingConfig
{
    /**
     * Below API 23 overlay permission is granted at install time, so the checks return true
     * without querying.
     */
    private static final boolean preMarshmallow = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;

    /**
     * promptShown turns true the first time the settings screen opens. permissionGranted becomes
     * true only when a later overlay check passes, and only handlePermissionError sets it back to
     * false.
     */
    private static boolean promptShown = false;
    private static boolean permissionGranted = false;
    private static boolean overlayCached = false;

    /**
     * Holds the last result of refreshOverlayPermission and starts true, so nothing is treated as
     * blocked before the first check.
     */
    public static boolean overlayAllowed = true;

    public static boolean isAllowed()
    {
        // Once overlay checking is disabled, which showPermissionPrompt does when the settings
        // screen fails to open, the permission always counts as allowed.
        if (!InstallationFlow.overlayCheckEnabled)
            return true;

        return checkOverlayPermission();
    }

    public static boolean checkOverlayPermission()
    {
        if (preMarshmallow)
            return true;

        overlayCached = queryCanDrawOverlays();

        if (overlayCached && promptShown)
            permissionGranted = overlayCached;

        return overlayCached;
    }
    
    public static boolean refreshOverlayPermission()
    {
        try
        {
            boolean allowed = isAllowed();
            // On Android 7 or later the permission also counts as allowed while the foreground
            // app's package name contains the package installer's. Any exception here returns
            // false and leaves overlayAllowed unchanged.
            if (!allowed && CyviFenApplication.isNougatOrLater && AppsDetector.currentApp.packageName.contains("com.google.android.packageinstaller"))
                allowed = true;

            overlayAllowed = allowed;
            return allowed;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    public static long lastPromptTime;

    public static void promptIfNeeded()
    {
        try
        {
            if (CyviFenApplication.ProtectionState.isInstallationFinished() && PopScreenManager.canShowScreen(PopScreenManager.ScreenId.blocker) &&
                !InstallationFlow.noNeededActions.contains("OVERLAY"))
            {
                if (!refreshOverlayPermission())
                {
                    CyviFenApplication.instance.launchHomeScreen();
                    // Recorded in milliseconds since boot, including deep sleep, and set just
                    // before the prompt opens.
                    lastPromptTime = SystemClock.elapsedRealtime();
                    showPermissionPrompt(CyviFenApplication.instance, false);
                }
            }
        }
        catch (Throwable ignore)
        {
        }
    }

    public static void showPermissionPrompt(Context context, boolean addFlags)
    {
        try
        {
            Intent permissionIntent = createPermissionIntent(addFlags);
            Utils.startActivityInternal(context, permissionIntent, true, R.string.pop_activity_removal_protection_type);
            if (!promptShown)
                promptShown = true;
        }
        catch (Exception ignore)
        {
            // the permission screen could not be opened - stop checking the overlay permission
            InstallationFlow.overlayCheckEnabled = false;
        }
    }

    private static Intent createPermissionIntent(boolean addFlags)
    {
        Intent overlayFlow = new Intent(
                new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + CyviFenApplication.getMyPackageName()))
        );

        if (addFlags)
        {
            // setFlags replaces any existing flags, so the settings screen opens as a new,
            // separate task.
            overlayFlow.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        }

        return overlayFlow;
    }

    public static boolean isPermissionGranted()
    {
        return permissionGranted;
    }

    public static void handlePermissionError(Exception e)
    {
        String message = e.getMessage();
        // Only a non-null message containing "permission denied" clears the cached flags; any
        // other error leaves them as they are.
        if (message != null && message.contains("permission denied"))
        {
            permissionGranted = false;
            overlayCached = false;
        }
    }

    public static boolean needsPermissionPrompt()
    {
        return !preMarshmallow && !DeviceInfo.isExempt();
    }

    public static boolean isNotRestricted()
    {
        return !CyviFenApplication.isAndroid11OrLater;
    }

    private static boolean queryCanDrawOverlays()
    {
        final Boolean[] result = {false};

        // The query runs on a new thread, and the caller blocks on join until it finishes. The
        // one-element array lets the anonymous thread hand its result back, and the result stays
        // false if the thread never assigns it.
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                result[0] = Settings.canDrawOverlays(CyviFenApplication.instance.getApplicationContext());
            }
        };

        thread.start();

        try
        {
            thread.join();
        }
        catch (Exception ignore)
        {
            // If the join is interrupted, the permission is queried directly on the calling
            // thread; otherwise the current array value is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                return Settings.canDrawOverlays(CyviFenApplication.instance.getApplicationContext());
        }

        return result[0];
    }
}
