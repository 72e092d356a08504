/*
 * Singleton store of per-app block notification entries, plus static helpers that post one system
 * notification. recordNotification keeps one entry per package, updating text and intents for a
 * known package and appending a new entry otherwise, then drops the oldest when more than 50
 * exist. The entries Vector is handed directly to ShowBlockNotifications for display and clicks,
 * and trimmed by the three remove methods. showNotification builds a notification on the
 * "servernotichannel" channel, creating the channel first on Android O and later, and posts it
 * under id 10000.
 */
package com.cyvifen.android.netsvpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.apps.AppEntry;
import com.cyvifen.android.utils.Utils;

import cyvifen.install.MarketNotifier;

import java.util.HashMap;
import java.util.Vector;

public class UserNotification {
    private static UserNotification instance;
    /**
     * Fetched lazily by getNotificationManager and then reused.
     */
    private static NotificationManager notificationManager;
    private final int maxEntries = 50;
    /**
     * Entries are appended and trimmed from the front, so they stay in creation order with the
     * oldest first.
     */
    private final Vector entries = new Vector<NotificationEntry>(maxEntries);

    /**
     * Returns null on any failure. Long content text expands through BigTextStyle, auto-cancel
     * removes the notification when tapped, and a non-null intent becomes the tap action.
     */
    private static Notification buildNotification(Context context, CharSequence tickerText, CharSequence title, CharSequence contentText,
                                                   CharSequence subText, Intent intent, String type) {
        try {
            androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, createChannel("servernotichannel", R.string.server_noti_name, R.string.server_noti_desc))
                    .setContentTitle(title)
                    .setContentText(contentText)
                    .setTicker(tickerText)
                    .setLargeIcon(BitmapFactory.decodeResource(CyviFenApplication.instance.getResources(), R.drawable.ns_icon_small))
                    .setSmallIcon(MarketNotifier.getSmallIconId())
                    .setAutoCancel(true)
                    .setSubText(subText);
            if (contentText != null)
                builder.setStyle(new androidx.core.app.NotificationCompat.BigTextStyle().bigText(contentText));
            if (intent != null) {
                builder.setContentIntent(UserNotification.createPendingIntent(context, intent, type));
            }
            return builder.build();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Linear search by package name; returns null when nothing matches or on error.
     */
    private NotificationEntry findEntry(String packageName) {
        try {
            for (NotificationEntry entry : ((Vector<NotificationEntry>) entries)) {
                if (entry.packageName.equals(packageName))
                    return entry;
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static void showNotification(Context context, CharSequence title, CharSequence messageText, CharSequence messageSubject, CharSequence tickerMessage, Intent intent, String type) {
        try {
            // The fixed id 10000 makes each new notification replace the previous one.
            getNotificationManager().notify(10000, buildNotification(context, title, messageText, messageSubject, tickerMessage, intent, type));
        } catch (Exception e) {
        }
    }

    /**
     * Creating a channel whose id already exists updates its name and description. Below Android O
     * channels do not exist and the id is just returned for the builder.
     */
    private static String createChannel(String cId, int channelName, int description) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = CyviFenApplication.instance.getString(channelName);
            String Description = CyviFenApplication.instance.getString(description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(cId, name, importance);
            mChannel.setDescription(Description);
            NotificationManager manager = (NotificationManager) CyviFenApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null)
                manager.createNotificationChannel(mChannel);
        }
        return cId;
    }

    /**
     * Lazy creation without locking; the first caller creates the shared instance.
     */
    public static UserNotification getInstance() {
        if (instance == null)
            instance = new UserNotification();
        return instance;
    }

    private static NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) CyviFenApplication.instance
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    /**
     * The fixed request code 10000 with FLAG_CANCEL_CURRENT cancels any earlier pending intent of
     * the same kind, so the newest intent is the one delivered. A type of "service" targets a
     * service and anything else an activity.
     */
    private static PendingIntent createPendingIntent(Context context, Intent intent, String type) {
        if (intent == null) {
            return null;
        }
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (type == "service") {
                return PendingIntent.getService(context, 10000, intent, CyviFenApplication.pendingIntentFlags | PendingIntent.FLAG_CANCEL_CURRENT);
            }
            return PendingIntent.getActivity(context, 10000, intent, CyviFenApplication.pendingIntentFlags | PendingIntent.FLAG_CANCEL_CURRENT);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * One entry per package; createdTime is set once, while lastUpdateTime is refreshed by update
     * and drives removeOldEntries.
     */
    static class NotificationEntry {
        long createdTime, lastUpdateTime;
        Drawable icon;
        String packageName;
        String appName;
        CharSequence text;
        String type;
        PendingIntent pendingIntent;
        Intent intent;

        NotificationEntry(Drawable icon, String packageName, String appName, CharSequence text, String type, PendingIntent pendingIntent, Intent intent) {
            lastUpdateTime = createdTime = Utils.currentTimeMillis();
            this.icon = icon;
            this.packageName = packageName;
            this.appName = appName;
            this.text = text;
            this.type = type;
            this.pendingIntent = pendingIntent;
            this.intent = intent;
        }

        void update(CharSequence text, PendingIntent pendingIntent, Intent intent) {
            lastUpdateTime = Utils.currentTimeMillis();
            this.text = text;
            this.pendingIntent = pendingIntent;
            this.intent = intent;
        }
    }

    /**
     * Example: a 51st new package is appended, size 51 exceeds 50, and the first element is
     * removed, leaving 50. If the package icon cannot be loaded the entry is not added.
     * app.lastTime is stamped either way.
     */
    void recordNotification(Context context, AppEntry app, String packageName, CharSequence message, String type, PendingIntent pendingIntent, Intent intent) {

        try {
            NotificationEntry entry = findEntry(packageName);
            String appName = (String) NsVpnService.formatAppLabel((packageName));
            if (entry == null) {
                try {
                    Drawable icon = Utils.getPackageManager().getApplicationIcon(packageName);
                    entries.add(new NotificationEntry(icon, packageName, appName, message, type, pendingIntent, intent));
                    if (entries.size() > maxEntries) // remove first element
                        entries.remove(entries.firstElement());
                } catch (Exception e) {
                }
            } else {
                entry.update(message, pendingIntent, intent);
            }
            app.lastTime = SystemClock.elapsedRealtime();
        } catch (Exception e) {
        }
    }

    /**
     * Drops entries whose package maps to an AppEntry with list type 1 or higher; packages missing
     * from apps are kept. Then cancels notification id 10002.
     */
    public void removeDisabledEntries(HashMap apps) {
        Vector delete = new Vector();
        for (NotificationEntry entry : (Vector<NotificationEntry>) entries) {
            AppEntry appEntry = (AppEntry) apps.get(entry.packageName);
            if (appEntry != null && appEntry.getListType() >= 1)
                delete.add(entry);
        }
        entries.removeAll(delete);
        cancelNotification();
    }

    void removeOldEntries() {
        try {
            // 86400 * 1000 = 86,400,000 ms fits in an int; entries not updated within the last day
            // are removed.
            long targetMillis = Utils.currentTimeMillis() - 86400 * 1000; // past day
            Vector delete = new Vector();
            // Reads the singleton's Vector, which is this object's own list when called on the
            // instance.
            Vector entries = UserNotification.getInstance().getEntries();
            for (NotificationEntry entry : (Vector<NotificationEntry>) entries) {
                if (entry.lastUpdateTime < targetMillis)
                    delete.add(entry);
            }
            entries.removeAll(delete);
        } catch (Exception e) {
        }
    }

    /**
     * Cancels id 10002, a different id from the 10000 used by showNotification.
     */
    void cancelNotification() {
        try {
            getNotificationManager().cancel(10002);
        } catch (Exception e) {
        }
    }

    /**
     * Removes entries recorded with type "time_table", then cancels notification id 10002.
     */
    public void removeTimeTableEntries() {
        Vector delete = new Vector();
        for (NotificationEntry entry : (Vector<NotificationEntry>) entries) {
            if (entry.type.equals("time_table"))
                delete.add(entry);
        }
        entries.removeAll(delete);
        cancelNotification();
    }

    Vector getEntries() {
        return entries;
    }

    /**
     * Returns null for an index outside the list.
     */
    NotificationEntry getEntry(int index) {
        try {
            return (NotificationEntry) entries.get(index);
        } catch (Exception e) {
        }
        return null;
    }
}
