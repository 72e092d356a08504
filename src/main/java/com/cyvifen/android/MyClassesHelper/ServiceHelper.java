/*
 * Shared helpers for starting services and, when the start intent asks for it, promoting them to
 * foreground. startServiceWithFallback first tries a plain start. If that fails, on API 26 and
 * above it retries as a foreground start and adds the "IS_FOREGROUND_SERVICE" extra. That extra is
 * what startForegroundIfNeeded checks, through a ServiceHost's running flag, before it builds the
 * notification and calls startForeground.
 */
package com.cyvifen.android.MyClassesHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.Utils;

import androidx.core.app.NotificationCompat;

import app.log2.LogWorker;

import java.util.Objects;

public abstract class ServiceHelper {
    /**
     * Both the channel that is created and the notification builder use this id, so they must
     * match.
     */
    private static String channelId = "service_notification";

    private static void createNotificationChannel(Service service) {
        try {
            NotificationManager manager = (NotificationManager) Objects.requireNonNull(service.getSystemService(Context.NOTIFICATION_SERVICE));
            // The notification manager is fetched before the version check, so a null system
            // service is thrown and logged even on versions below O.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
            // IMPORTANCE_MIN keeps the persistent service notification as unobtrusive as the
            // platform allows.
            NotificationChannel channel = new NotificationChannel(channelId, service.getString(R.string.service_notification_channel_name), NotificationManager.IMPORTANCE_MIN);
            channel.setDescription(service.getString(R.string.service_notification_channel_description));
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            manager.createNotificationChannel(channel);
        } catch (Throwable e) {
            Utils.logForCrash("createChannel: " + e);
        }
    }

    private static Notification buildNotification(Service service) {
        createNotificationChannel(service);
        return new NotificationCompat.Builder(service, channelId).setContentTitle(service.getString(R.string.service_notification_content_title)).setContentText(service.getString(R.string.service_notification_content_text)).setSmallIcon(R.drawable.ns_icon_small).build();
    }

    public static void startForegroundIfNeeded(ServiceHost serviceHost, Intent intent, int foregroundServiceType) {
        Notification notification;
        try {
            // Only the first start for a host gets past this check. Later start commands return
            // here even if they carry the foreground extra.
            if (serviceHost.isRunning()) {
                return;
            }
            // The flag is set before the extra is checked. A first start without the extra
            // therefore marks the host as running, and later foreground starts skip
            // startForeground.
            serviceHost.setRunning(true);
            if (intent != null && intent.getBooleanExtra("IS_FOREGROUND_SERVICE", false)) {
                notification = buildNotification(serviceHost.getService());
                try {
                    // A type is passed only on API 34 and above and only when it is positive, so
                    // the default -1 always takes the two-argument call.
                    if (Build.VERSION.SDK_INT >= 34 && foregroundServiceType > 0) {
                        // Notification id 2 is used by every host, so services that go foreground
                        // share one notification slot.
                        serviceHost.getService().startForeground(2, notification, foregroundServiceType);
                    } else {
                        serviceHost.getService().startForeground(2, notification);
                    }
                } catch (Throwable th) {
                    LogWorker.debug("HelperServices", "myStartForegroundIfNeeded got error1: " + th);
                }
            }
        } catch (Throwable th) {
            LogWorker.debug("HelperServices", "On 'myStartForegroundIfNeeded' " + th);
        }
    }

    public static ComponentName startService(Intent intent) {
        return startServiceWithFallback(intent, true);
    }

    public static ComponentName startServiceWithFallback(Intent intent, boolean isLog) {
        String throwable = null;
        ComponentName startService = null;
        try {
            ComponentName startService2 = CyviFenApplication.instance.startService(intent);
            // A null result from the plain start is treated like a failure and falls through to
            // the foreground attempt.
            if (startService2 != null) {
                return startService2;
            }
        } catch (Throwable th) {
            if (isLog) {
                throwable = th.toString();
            }
        }
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                // This extra tells startForegroundIfNeeded in the started service to call
                // startForeground, which a service started with startForegroundService is expected
                // to do.
                intent.putExtra("IS_FOREGROUND_SERVICE", true);
                startService = CyviFenApplication.instance.startForegroundService(intent);
            } catch (Exception e) {
                if (isLog) {
                    // When both attempts fail, the message reads like "first error, e2: second
                    // error".
                    throwable = (throwable == null ? "" : throwable + ", ") + "e2: " + e;
                }
            }
        }
        // A log is written only when no service was started and an error was captured. A silent
        // null result, or a call with isLog false, logs nothing.
        if (startService == null && throwable != null) {
            LogWorker.logNormal("HelperServices", "myStartServiceForegroundIfNeeded got error: " + throwable + "\nintent: " + Utils.intentToString(intent));
        }
        return startService;
    }

    public interface ServiceHost {
        void setRunning(boolean running);
        Service getService();
        boolean isRunning();
    }
}
