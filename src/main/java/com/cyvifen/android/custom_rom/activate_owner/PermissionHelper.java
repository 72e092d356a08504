/*
 * Checks and requests runtime permissions for the app. Every request goes through
 * requestPermissions, which allows one prompt per five minutes unless forced, using a static
 * timestamp shared by all callers. Grant checks go through isGranted, where an exception counts as
 * not granted. The required permission list is built once and cached, and the map-based helpers
 * ask only when a permission marked TRUE is missing.
 */
package com.cyvifen.android.custom_rom.activate_owner;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;

import app.log2.LogWorker;
import com.cyvifen.android.netsvpn.DeviceInfo;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.VpnConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class PermissionHelper implements ActivityCompat.OnRequestPermissionsResultCallback {
    public static final String GET_ACCOUNTS_PERMISSION = "android.permission.GET_ACCOUNTS";
    /**
     * Shared by every caller, so a request from one screen mutes unforced prompts from another for
     * five minutes; it starts at 0, so unforced requests in the first five minutes after boot are
     * skipped too.
     */
    private static long lastRequestTime;
    public static final String GSF_PERMISSION = "com.google.android.providers.gsf.permission.READ_GSERVICES";

    /**
     * Filled once by getRequiredPermissionList and reused afterwards.
     */
    private static ArrayList requiredPermissions;

    /**
     * True only for PERMISSION_GRANTED; if the check throws, the result stays -1 and counts as not
     * granted.
     */
    public static synchronized boolean isGranted(Context context, String permission) {
        int granetResult = -1;
        try {
            granetResult = androidx.core.content.a_2.a(context, permission);
        } catch (Throwable ignored) {
        }
        return (granetResult == PackageManager.PERMISSION_GRANTED);
    }

    public static synchronized boolean isGrantedInApp(String permission) {
        return isGranted(CyviFenApplication.instance, permission);
    }

    // Only the storage permissions decide the result; false if none of them was requested
    public static boolean isPermissionResultGranted(String permissions[], int[] grantResults) {
        boolean result = false;
        int permissionId = -1;
        // Stops at the first storage permission. On Android 11 or later WRITE_EXTERNAL_STORAGE
        // returns true at once; earlier it falls through to the MANAGE case and its index is used.
        // E.g. {GET_ACCOUNTS, WRITE_EXTERNAL_STORAGE} with results {0, -1} before Android 11 gives
        // index 1 and false.
        for (int i = 0; i < permissions.length && permissionId < 0; i++) {
            switch (permissions[i]) {
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    if (VpnConstants.isAndroid11OrLater)
                        return true;
                case Manifest.permission.MANAGE_EXTERNAL_STORAGE:
                    permissionId = i;
                    break;
            }
        }
        // grantResults must have an entry at the index of the matching permission.
        if (permissionId >= 0)
            result = (grantResults[permissionId] == PackageManager.PERMISSION_GRANTED);
        return result;

    }

    /**
     * Unforced calls within 300000 ms of the last request are logged and dropped; e.g. last at
     * 1000000 ms and now 1250000 ms gives 250000, which is at most 300000, so nothing is shown.
     * The timestamp changes only when a request is sent.
     */
    public static synchronized void requestPermissions(boolean shouldForceAsk, Activity context, int requestId, String... permission) {
        try {
            if (!shouldForceAsk && (SystemClock.elapsedRealtime() - lastRequestTime) <= (5 * 60000)) {
                LogWorker.debug("RequestPermissions", "MyRequestPermissions not poping permission screen beacause too close to last time");
                return;
            }
            lastRequestTime = SystemClock.elapsedRealtime();
            ActivityCompat.requestPermissions(context, permission, requestId);
        } catch (Throwable ignored) {
            LogWorker.debug("RequestPermissions", "MyRequestPermissions " + ignored);
        }
    }

    public static String[] getRequiredPermissionArray() {
        ArrayList permissions = getRequiredPermissionList();
        return (String[]) permissions.toArray(new String[0]);
    }

    /**
     * The order is GET_ACCOUNTS, write storage before Android 11, READ_SMS when isSmsSupported
     * returns false, GSF, then fine location.
     */
    public static ArrayList getRequiredPermissionList() {

        if (requiredPermissions == null) {
            requiredPermissions = new ArrayList(3);
            requiredPermissions.add(GET_ACCOUNTS_PERMISSION);
            if (!VpnConstants.isAndroid11OrLater)
                requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!DeviceInfo.isSmsSupported())
                requiredPermissions.add(Manifest.permission.READ_SMS);
            requiredPermissions.add(GSF_PERMISSION);
            requiredPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return requiredPermissions;
    }

    /**
     * Uses request code 100 and the five-minute limit unless forced.
     */
    public static synchronized void requestPermissionIfMissing(Activity activity, String permission, boolean shouldForceAsk) {
        try {
            if (!isGranted(activity, permission)) {
                requestPermissions(shouldForceAsk, activity, 100, permission);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Gets an activity from the application for the worker wait source and asks without forcing.
     */
    public static void requestWorkerWaitPermission(String permission) {
        Activity activity = CyviFenApplication.getBackgroundActivity2(CyviFenApplication.BackgroundSource.WORKER_WAIT_PERMISSION, -1L);
        requestPermissionIfMissing(activity, permission, false);
    }

    // Each key is a group of alternative permissions; the group is requested only if none of them is granted
    public static synchronized void requestPermissionsInBackground(Activity activity, HashMap<String[], Boolean> permissionsMap,
        int requestId, boolean shouldForceAsk) {
        // A new thread keeps the five-second waits between groups off the caller; entries marked
        // FALSE are skipped.
        Thread tread = new Thread() {
            @Override public synchronized void run() {
                try {
                    for (Map.Entry<String[], Boolean> entry : permissionsMap.entrySet()) {
                        if (entry.getValue()) {
                            boolean isGranted = false;
                            String[] parts = entry.getKey();
                            // A group counts as granted if any one of its permissions is granted;
                            // all of them are checked, back to front, without stopping early.
                            for (int i = parts.length; i >= 1; i--) {
                                String tmpPermission = parts[i - 1];
                                if (isGrantedInApp(tmpPermission)) {
                                    isGranted = true;
                                }
                            }
                            if (!isGranted) {
                                requestPermissions(shouldForceAsk, activity, requestId, entry.getKey());
                                // Waits five seconds after each request; unforced, the five-minute
                                // limit drops every group after the first one that is sent.
                                SystemClock.sleep(5 * 1000);
                            }

                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        };
        tread.start();
    }

    /**
     * Requests every key, FALSE ones included, but only when some TRUE key is missing.
     */
    public static void requestPermissionsMap(Activity activity, HashMap<String, Boolean> permissionsMap,
        int permissionRequestId, boolean shouldForceAsk) {
        if (hasUngrantedPermissions(permissionsMap)) {
            requestPermissions(shouldForceAsk, activity, permissionRequestId,
                permissionsMap.keySet().toArray(new String[0]));
        }
    }

    /**
     * Only TRUE entries count, and it stops at the first one not granted; an empty map gives
     * false.
     */
    private static boolean hasUngrantedPermissions(HashMap<String, Boolean> permissionsMap) {
        boolean result = false;
        for (Map.Entry<String, Boolean> entry : permissionsMap.entrySet()) {
            if (entry.getValue()) {
                if (!isGrantedInApp(entry.getKey())) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

}
