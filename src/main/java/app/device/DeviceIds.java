/*
 * Reads the device's IMEI through the application's TelephonyManager. It uses getImei on Android O
 * and later and getDeviceId before that, and it returns an empty string when the service is
 * missing or any exception is thrown.
 */
package app.device;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.cyvifen.android.netsvpn.CyviFenApplication;

public abstract class DeviceIds {

    public static String readImei() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) CyviFenApplication.instance.getSystemService(Context.TELEPHONY_SERVICE);
            String res = "";
            if (telephonyManager != null)
                res = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? telephonyManager.getImei() : telephonyManager.getDeviceId();
            return res;
        } catch (Exception ignored) {
            return "";
        }
    }
}
