/*
 * Builds the list of storage and location permissions, checks grants against the application
 * context, and uses them to gate a single location fix or to open the system settings screens. The
 * fix lands in lastLocation on the main looper. Storage failures can open the settings screen, but
 * lastFailurePrompt limits that to once an hour.
 */
package cyvifen.media;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import java.util.ArrayList;

import app.log2.LogWorker;

/**
 * The runtime permissions the media filter and the background location need: checks, a single
 * background location update, and the system screens where the user grants them.
 */
public class BackgroundLocationHelper {
    /**
     * Built once when the class loads, from the running SDK: five permissions on Q and later, four
     * below it.
     */
    public static final String[] permissions = buildPermissions();
    /** Failure reports open the permission screen at most once in this interval. */
    private static final long FAILURE_PROMPT_INTERVAL_MS = 60 * 60 * 1000;
    /**
     * Elapsed-realtime stamp of the last opened screen, 0 until the first. It is read and written
     * without a lock.
     */
    private static long lastFailurePrompt = 0;
    /**
     * Written by the location listener on the main looper and read from other threads; null until
     * the first fix arrives.
     */
    public static volatile Location lastLocation;

    private static String[] buildPermissions() {
        ArrayList<String> list = new ArrayList<>();
        list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        list.add(Manifest.permission.ACCESS_FINE_LOCATION);
        list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            list.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        return list.toArray(new String[0]);
    }

    public static boolean hasPermission(String permission) {
        Context context = CyviFenApplication.instance;
        // A null application context counts as not granted.
        return context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean hasStorageAccess() {
        // From R on, all-files access takes the place of the write permission as the storage
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return android.os.Environment.isExternalStorageManager();
        }
        return hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** One location fix in the background, kept in lastLocation; needs the background location permission. */
    @SuppressLint("MissingPermission")
    public static void requestUpdate() {
        try {
            // Below Q a foreground location grant also covers background use, so background is
            // true there. From Q the separate permission is required.
            boolean background = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            // Goes ahead only with background access plus either the fine or the coarse
            // permission.
            if (!background || !(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION))) {
                LogWorker.debug("BackgroundLocation", "requestUpdate - background location permission missing");
                return;
            }
            LocationManager manager = (LocationManager) CyviFenApplication.instance.getSystemService(Context.LOCATION_SERVICE);
            // Falls back to GPS when the network provider is off, without checking that GPS is on.
            String provider = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
            // The listener runs on the main looper and gets at most one location; the other
            // callbacks are left empty.
            manager.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    lastLocation = location;
                    LogWorker.debug("BackgroundLocation", "requestUpdate - got location from " + location.getProvider());
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            }, Looper.getMainLooper());
        } catch (Throwable e) {
            // Any failure, such as a permission revoked between the check and the request, is only
            // logged.
            LogWorker.debug("BackgroundLocation", "requestUpdate got error " + e);
        }
    }

    /** Opens the app's permission settings, where "allow all the time" location is granted. */
    public static void showPermissionDialog() {
        openSettings(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", CyviFenApplication.instance.getPackageName(), null)));
    }

    /**
     * Media could not be read (a SecurityException, or a scan that found nothing). When storage
     * access is missing and prompt is set, the storage permission screen is opened (at most once an
     * hour).
     */
    public static void onFailure(Object context, boolean prompt, boolean log) {
        // Checked before the log line, so the log shows the current access state even when no
        // screen opens.
        boolean access = hasStorageAccess();
        if (log) {
            LogWorker.logNormal("BackgroundLocation", "onFailure - storage access: " + access);
        }
        // No screen opens when access is already there or prompt is false.
        if (access || !prompt) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Example: after a screen at 1,000,000 ms, a failure at 2,000,000 ms is 1,000,000 ms
        // later, under 3,600,000, and is skipped. A failure at 4,600,000 ms or later opens the
        // screen again.
        if (lastFailurePrompt != 0 && now - lastFailurePrompt < FAILURE_PROMPT_INTERVAL_MS) {
            return;
        }
        // Stamped before opening, so a screen that fails to open still counts toward the hour.
        lastFailurePrompt = now;
        Uri packageUri = Uri.fromParts("package", CyviFenApplication.instance.getPackageName(), null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From R, opens this app's all-files access toggle; earlier versions open the app
            // details screen.
            openSettings(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, packageUri));
        } else {
            openSettings(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri));
        }
    }

    private static void openSettings(Intent intent) {
        try {
            // NEW_TASK is required because the application context starts the screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            CyviFenApplication.instance.startActivity(intent);
        } catch (Throwable e) {
            LogWorker.debug("BackgroundLocation", "openSettings got error " + e);
        }
    }
}
