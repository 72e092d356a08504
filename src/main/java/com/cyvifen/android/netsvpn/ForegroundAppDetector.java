/*
 * Reports the package name and activity class of the app in the foreground. On Marshmallow or
 * later, or when MyAccessibilityService reports itself interrupted, both come from
 * AppsDetector.currentApp; otherwise the package comes from RunningAppsMonitor using the stored
 * ActivityManager. Any exception yields an empty string.
 */
package com.cyvifen.android.netsvpn;

import android.app.ActivityManager;

import com.cyvifen.android.accessibility.MyAccessibilityService;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.RunningAppsMonitor;

public abstract class ForegroundAppDetector {


    private static ActivityManager activityManager;

    /**
     * @return the package name of the foreground app, or an empty string if it cannot be determined
     */
    synchronized static String getForegroundApp() {
        try {
            if (CyviFenApplication.isMarshmallowOrLater || MyAccessibilityService.isInterrupted()) {
                return AppsDetector.currentApp.packageName;
            }
            return RunningAppsMonitor.getInstance().getForegroundPackage(activityManager);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Only the AppsDetector path has a class name to give, so the other path always returns an
     * empty string.
     */
    synchronized static String getForegroundClass() {
        try {
            if (CyviFenApplication.isMarshmallowOrLater || MyAccessibilityService.isInterrupted()) {
                return AppsDetector.currentApp.className;
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isDeviceAdminScreen(String className) {
        // Needs both the settings-package prefix and the DeviceAdminAdd suffix, as in
        // "com.android.settings.DeviceAdminAdd"; null gives false.
        return className != null && (className.startsWith("com.android.settings") && className.endsWith(".DeviceAdminAdd"));
    }
}
