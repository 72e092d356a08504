// Stand-in for Firebase Cloud Messaging: the service base class. A started intent with action
// com.google.firebase.MESSAGING_EVENT is handed to onMessageReceived (its extras are the message),
// "com.google.firebase.messaging.NEW_TOKEN" (extra "token") to onNewToken, and
// "com.google.firebase.messaging.DELETED" to onDeletedMessages; each on a worker thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String ACTION_DELETED = "com.google.firebase.messaging.DELETED";

    public void onMessageReceived(RemoteMessage message) {}
    public void onNewToken(String token) {}
    public void onDeletedMessages() {}
    public void onMessageSent(String msgId) {}
    public void onSendError(String msgId, Exception exception) {}

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        new Thread(() -> {
            try {
                String action = intent.getAction();
                if (ACTION_NEW_TOKEN.equals(action))
                    onNewToken(intent.getStringExtra("token"));
                else if (ACTION_DELETED.equals(action))
                    onDeletedMessages();
                else
                    onMessageReceived(new RemoteMessage(intent.getExtras()));
            } finally {
                stopSelf(startId);
            }
        }, "Firebase-Messaging-Intent-Handle").start();
        return START_NOT_STICKY;
    }
}
