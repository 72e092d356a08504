// Stand-in for Firebase Cloud Messaging: the registration token is made on this device (random, kept in
// the app's private preferences "com.google.firebase.messaging" once FirebaseApp is initialized) since no
// FCM backend is reachable here; deleteToken forgets it.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private String token;

    private FirebaseMessaging() {}

    /**
     * Works even before FirebaseApp is initialized, unlike the library, which throws
     * IllegalStateException. In that case prefs() gives null and the token lives only in this
     * process's memory.
     */
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null)
            instance = new FirebaseMessaging();
        return instance;
    }

    private static SharedPreferences prefs() {
        try {
            return FirebaseApp.getInstance().getApplicationContext()
                    .getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
        } catch (IllegalStateException e) {
            return null;
        }
    }

    public synchronized Task<String> getToken() {
        SharedPreferences p = prefs();
        if (token == null && p != null)
            token = p.getString("token", null);
        if (token == null) {
            // 24 random bytes give a 48-character lowercase hex token, not a server-issued FCM
            // token.
            byte[] raw = new byte[24];
            new SecureRandom().nextBytes(raw);
            StringBuilder sb = new StringBuilder();
            for (byte b : raw)
                sb.append(String.format("%02x", b));
            token = sb.toString();
            if (p != null)
                p.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        SharedPreferences p = prefs();
        if (p != null)
            p.edit().remove("token").apply();
        return Tasks.forResult(null);
    }
}
