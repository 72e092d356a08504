/*
 * Collects device and locale facts through static lookups, most of them cached after first use,
 * and formats several into a text block for reports. The hardware id comes from the Android secure
 * id and is cached in a static field, where "-" means not yet known. It is also saved in
 * Preferences so that a change between runs can be detected. When a change is found, the previous
 * id is kept under LAST_HwID and a background thread sends changeHardwareId requests, backing off
 * between tries, until the server answers ok. The Wi-Fi MAC and the low-RAM flag are read on first
 * use and reused afterwards.
 */
package com.cyvifen.android.netsvpn;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;

import app.log2.LogWorker;
import com.cyvifen.android.utils.Utils;

import java.lang.reflect.Method;
import java.util.Locale;

import location.LocationClient;

public class DeviceInfo {

    /**
     * Filled by initWifiMac on the first getWifiMac call; null means not yet read, and a failed
     * read is stored as an empty string.
     */
    private static String wifiMacCache;
    /**
     * Null until getCachedValueA runs initCachedValueA, which sets it to an empty string.
     */
    private static String cachedValueA;
    /**
     * The sentinel "-" means no id is cached; getHardwareId replaces it on success and resets it
     * to "-" after a failure, so the next call tries again.
     */
    private static String hardwareId = "-";
    /**
     * Null until isAndroidGo reads ActivityManager successfully; a failed read leaves it null, so
     * the next call retries.
     */
    private static Boolean lowRamDevice = null;
    /** The app's data directory (no trailing separator). */
    public static final String dataDirPath = CyviFenApplication.instance.getApplicationInfo().dataDir;

    /** Phones with a small display (smallest width under 360dp) get the compact layouts. */
    public static boolean isSmallScreen() {
        Configuration config = CyviFenApplication.instance.getResources().getConfiguration();
        // Either test is enough: a smallest width under 360dp, or a configuration already classed
        // as small.
        return config.smallestScreenWidthDp < 360
                || (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    public static boolean hasOverlayPermission() {
        // Before Android 6.0 the overlay permission is granted at install time, so only M and
        // later query Settings.canDrawOverlays.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(CyviFenApplication.instance);
    }

    /** Low-RAM (Go) devices from Android 10 cannot grant the overlay permission, so they are never asked. */
    public static boolean isExempt() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isAndroidGo();
    }

    public static boolean isSmsSupported() {
        return CyviFenApplication.instance.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean isDeviceOwnerCapable() {
        DevicePolicyManager dpm = (DevicePolicyManager) CyviFenApplication.instance.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // A missing DevicePolicyManager counts as not being device owner rather than throwing.
        return dpm != null && dpm.isDeviceOwnerApp(CyviFenApplication.getMyPackageName());
    }

    /**
     * Builds diagnostic property lines: a separator header, the hard-coded version values,
     * hardware id, Wi-Fi MAC, language, country, the country saved under country_code_by_ip and
     * the RTL flag. Any exception while building yields an empty string.
     */
    public static String getDeviceInfoText() {
        try {
            String error = "";

            error +=  "_________________________________________\n" +
                      "\n" +
                      "Device info:\n" +
                      "\n" +
                    Utils.toPropertyLine("MyVersion", "41.59") +
                    Utils.toPropertyLine("MyVersionInt", String.valueOf(4159)) +
                    Utils.toPropertyLine("MyDeviceHardwareId", getHardwareId()) +
                    Utils.toPropertyLine("MyWifiMacAddress", getWifiMac()) +
                    Utils.toPropertyLine("DefaultLang", getLanguage()) +
                    Utils.toPropertyLine("DefaultCountry", getCountryCode()) +
                    Utils.toPropertyLine("CountryCodeByIp", Preferences.getString("country_code_by_ip", "")) +
                    Utils.toPropertyLine("RTL", String.valueOf(isRtl())) +
                    Utils.toPropertyLine("GOOGLE_PLAY_APK",String.valueOf(true))
                    ;
            return error;
        } catch (Exception e) {
            return "";
        }
    }
    static synchronized String  getAccountEmails() {
        String error = "";
        try {
            AccountManager manager = AccountManager.get(CyviFenApplication.instance.getBaseContext());
            for (Account account : manager.getAccounts()) {
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    error += account.name +",";
                }
            }
            // Each match appends a trailing comma, so the last one is cut off here; with no
            // matches the result stays empty.
            if(error.endsWith(",") ) {
                error = error.substring(0, error.length()-1);
            }


        }
        catch(Exception e) {

        }

        // An exception during the loop is swallowed and whatever was built so far is returned.
        return error;
    }

    /**
     * Right-to-left is decided only by the Hebrew check below, not by the locale's layout
     * direction.
     */
    public static boolean isRtl() {
        return isHebrewLocale();
    }

    public static boolean isHebrewLocale() {
        // Only the code "iw" matches; a locale reporting "he" returns false here.
        return getLanguage().equals("iw");
    }

    /**
     * Returns the default locale's region code, which can be empty, and falls back to an empty
     * string on any exception.
     */
    private static String getCountryCode() {
        try {
            return Locale.getDefault().getCountry();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads Settings.Secure android_id and left-pads it with zeros to at least 16 characters, so
     * "9f3c2a" becomes "00000000009f3c2a"; longer ids are returned unchanged.
     */
    private static String getAndroidId() {
        String id = Settings.Secure.getString(CyviFenApplication.instance.getBaseContext().getContentResolver(), "android_id");
        while (id.length() < 16) {
            id = "0" + id;
        }
        return id;
    }


    public static String getLanguage() {
        try {
            return Locale.getDefault().getLanguage();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns LocationClient's last known location, which may be null, after logging it at debug
     * level.
     */
    public static Location getLocation() {
        Location loc = LocationClient.getLastLocation();

        LogWorker.debug("DeviceInfo", "getLocation: " + loc);
        return loc;
    }

    /**
     * Returns the cached id when one exists; otherwise it reads the android id and, once
     * Preferences is ready, compares it with the value saved under MY_HwID.
     */
    public static synchronized String getHardwareId() {
        if (!hardwareId.equals("-")) {
            return hardwareId;
        }
        try {

                String currentHardwareId = getAndroidId();
                // Without Preferences the id is returned but not cached, so the stored comparison
                // happens on a later call.
                if (!Preferences.isInitialized()) {
                    return currentHardwareId;
                }



                String lastHardwareId = Preferences.getString("MY_HwID", "-");
                // First run: nothing is saved yet, so the current id becomes the stored reference
                // and no report is sent.
                if (lastHardwareId.equals("-")) {
                    Preferences.getInstance().putString("MY_HwID", currentHardwareId);
                } else if (!lastHardwareId.equals(currentHardwareId)) {
                    // A different saved id means the device id changed. The change is reported,
                    // the new id is stored, the old one is kept under LAST_HwID, and the
                    // background loop starts; that loop runs until the key is removed.
                    String errorText = "change HwID detect: last - " + lastHardwareId + ", new - " + currentHardwareId;
                    Utils.logAndReport(new Exception(errorText), "DeviceInfo", errorText, Log.DEBUG);
                    Preferences.getInstance().putString("MY_HwID", currentHardwareId).putString("LAST_HwID", lastHardwareId);
                    startReportHwIdChange();
                }
                hardwareId = currentHardwareId;

            return hardwareId;
        } catch (Throwable e) {
            // Any failure, including one from Preferences or the report, restores the sentinel,
            // and "-" is returned; the error report itself may fail silently.
            hardwareId = "-";
            try {
                Utils.logAndReport(e,"DeviceInfo","trying to get device hardware id " + e, Log.DEBUG);
            } catch (Exception e2) {

            }
        }
        return hardwareId;
    }

    /**
     * Lazy and unsynchronized; initCachedValueA always sets an empty string, so this returns "".
     */
    static String getCachedValueA() {
        if (cachedValueA == null) {
            initCachedValueA();
        }
        return cachedValueA;
    }

    /**
     * Lazy read of the Wi-Fi MAC; it never returns null, because initWifiMac stores "" for null or
     * failed reads.
     */
    static String getWifiMac() {
        if (wifiMacCache == null) {
            initWifiMac();
        }
        return wifiMacCache;
    }

    /**
     * The first eight characters of getHardwareId, so "00000000009f3c2a" gives "00000000".
     */
    public static String getShortHardwareId() {
        return getHardwareId().substring(0, 8);
    }

    public static boolean isChromeBook() {
        try {
            // ChromeOS devices that run Android apps report this system feature; lookup errors
            // count as not a Chromebook.
            return CyviFenApplication.instance.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
        } catch (Exception e) {
            LogWorker.debug("DeviceInfo", "isChromeBook got error: " + e);
            return false;
        }
    }

    public static boolean supportsMultipleUsers() {
        // Defaults to true, so a failed query or reflection call treats the device as supporting
        // multiple users.
        boolean result = true;
        try {
            // From API 24 the static method is called directly; older releases use the reflective
            // path below.
            if (Build.VERSION.SDK_INT >= 24) {
                result = UserManager.supportsMultipleUsers();
            } else {
                // hidden static API on older releases, reached through reflection
                Method supportsMultipleUsers;
                supportsMultipleUsers = UserManager.class.getDeclaredMethod("supportsMultipleUsers", new Class[0]);

                Object res = supportsMultipleUsers.invoke(null, new Object[0]);

                // A null result from reflection keeps the default true.
                if (res != null) {
                    result = (Boolean) res;

                }

            }
        } catch (Throwable e) {
            LogWorker.logException2("DeviceInfo", "on isDeviceSupportsMultiUsers", e, 0);
        } finally {

            // Runs on both the success and the failure path, logging the value that will be
            // returned.
            LogWorker.logNormal("DeviceInfo", "device supports multiple users: " + result);
        }
        return result;

    }

    /**
     * Caches ActivityManager.isLowRamDevice in lowRamDevice; on an exception it returns false
     * without caching, so a later call reads again.
     */
    public static boolean isAndroidGo() {

        if (lowRamDevice == null) {
            try {
                ActivityManager activityManager = (ActivityManager) CyviFenApplication.instance.getSystemService(Context.ACTIVITY_SERVICE);
                lowRamDevice = activityManager.isLowRamDevice();
                LogWorker.debug("DeviceInfo", "checkIsAndroidGo - isLowRamDevice: " + lowRamDevice);
            } catch (Exception e) {
                LogWorker.debug("DeviceInfo", "checkIsAndroidGo got error: " + e);
                return false;
            }
        }

        return lowRamDevice;
    }

    /**
     * Runs on its own thread. It sends changeHardwareId requests while LAST_HwID is stored, and
     * removes that key on the first successful reply carrying an ok value, which ends the loop.
     */
    private static void reportHwIdChange() {
        try {
            Utils.logWithLevel("DeviceInfo","reportServerAboutChangeHwIDIfNeeded - do request", Log.DEBUG);
            int count = 1;
            while (Preferences.hasKey("LAST_HwID")) {
                try {
                    CyviFenRequests.RequestInfo request = new CyviFenRequests.RequestInfo("changeHardwareId");
                    CyviFenRequests.sendRequest(request);
                    if (request.success && !Utils.isNullOrEmpty(request.getValue("ok"))) {
                        Utils.logWithLevel("DeviceInfo","reportServerAboutChangeHwIDIfNeeded - got ok response", Log.DEBUG);
                        Preferences.getInstance().removeKey("LAST_HwID");
                        return;
                    }
                } catch (Throwable e) {
                    LogWorker.debug("DeviceInfo", "reportServerAboutChangeHwIDIfNeeded - run - Error: " + Log.getStackTraceString(e));
                }
                // Quadratic backoff capped at five minutes: 500 ms, 2 s, 4.5 s, 8 s and so on. The
                // 300000 ms cap applies from the 25th try, since 625 × 500 = 312500.
                SystemClock.sleep((long) Math.min(count * count * 500, 300000));
                count++;
            }
        } catch (Throwable e2) {
            // Reached only when something outside the per-request try fails, such as the
            // Preferences check or the sleep; the loop then stops.
            Utils.logAndReport(e2, "DeviceInfo","reportServerAboutChangeHwIDIfNeeded got error (inside thread): " + e2, 1);
        }
    }

    private static void startReportHwIdChange() {
        try {
            // Worker thread, so the synchronized getHardwareId returns without waiting on the
            // network.
            new Thread(() -> reportHwIdChange()).start();
        }
        catch (Throwable e) {
            Utils.logAndReport(e, "DeviceInfo","reportServerAboutChangeHwIDIfNeeded got error (outside thread): " + e, 1);
        }
    }

    /**
     * Always yields an empty string.
     */
    private static void initCachedValueA() {
        cachedValueA = "";

    }

    /**
     * Reads the MAC from the current Wi-Fi connection info; a missing WifiManager, a null address
     * or any exception all end as an empty string.
     */
    private static void initWifiMac() {
        String result = "";
        try {
            WifiManager manager = (WifiManager) CyviFenApplication.instance.getSystemService(Context.WIFI_SERVICE);
            if (manager != null) {
                result = manager.getConnectionInfo().getMacAddress();
            } else {
                result = null;
            }

        } catch (Exception e) {

        }
        wifiMacCache = result != null ? result : "";
    }


}
