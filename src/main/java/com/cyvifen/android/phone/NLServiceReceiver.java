package com.cyvifen.android.phone;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.Utils;

import app.log2.LogWorker;

/**
 * The app's notification listener. Access to notifications can only be given by the user in the
 * system settings, so a request opens that screen; while the user is sent there (two minutes after
 * a request) the settings guards let the screen be used.
 */
public class NLServiceReceiver extends NotificationListenerService {
    private static final long REQUEST_COOLDOWN_MS = 2 * 60 * 1000L;
    private static volatile long lastRequestTime = 0;
    private static volatile boolean connected = false;

    private static ComponentName getComponent() {
        return new ComponentName(CyviFenApplication.instance, NLServiceReceiver.class);
    }

    /**
     * @return 1 when the listener has notification access, 0 when not.
     */
    public static int getPermissionStatus() {
        Context context = CyviFenApplication.instance;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null && android.os.Build.VERSION.SDK_INT >= 27)
            return nm.isNotificationListenerAccessGranted(getComponent()) ? 1 : 0;
        String enabled = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        return enabled != null && enabled.contains(getComponent().flattenToString()) ? 1 : 0;
    }

    /**
     * Opens the notification access settings when the access differs from the wanted state.
     */
    public static void requestPermission(boolean set) {
        boolean granted = getPermissionStatus() == 1;
        if (granted == set)
            return;
        lastRequestTime = SystemClock.elapsedRealtime();
        LogWorker.debug("NLServiceReceiver", "requestPermission(" + set + ") - opening notification access settings");
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Utils.startActivity(CyviFenApplication.instance, intent);
    }

    /**
     * True once two minutes have passed since the last request (or none was made).
     */
    public static boolean isRequestCooldownOver() {
        return lastRequestTime == 0 || SystemClock.elapsedRealtime() - lastRequestTime > REQUEST_COOLDOWN_MS;
    }

    public static boolean isConnected() {
        return connected;
    }

    @Override
    public void onListenerConnected() {
        connected = true;
    }

    @Override
    public void onListenerDisconnected() {
        connected = false;
    }
}
