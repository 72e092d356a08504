// Stand-in for Firebase Crashlytics: keeps the custom keys, user id and breadcrumb log in memory and writes
// what would be reported to logcat (tag "FirebaseCrashlytics") while collection is enabled.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static FirebaseCrashlytics instance;

    private final Map<String, String> customKeys = new LinkedHashMap<>();
    private final List<String> logs = new ArrayList<>();
    private String userId = "";
    private boolean collectionEnabled = true;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null)
            instance = new FirebaseCrashlytics();
        return instance;
    }

    public synchronized void log(String message) {
        logs.add(message);
        // Caps the log at 64 messages, dropping the oldest first. The library instead caps the log
        // by its size in bytes.
        if (logs.size() > 64)
            logs.remove(0);
    }

    public synchronized void recordException(Throwable throwable) {
        if (throwable == null || !collectionEnabled)
            return;
        Log.w(TAG, "non-fatal (user " + userId + ", keys " + customKeys + ", log " + logs + ")", throwable);
    }

    public synchronized void setUserId(String identifier) { userId = identifier == null ? "" : identifier; }

    public synchronized void setCustomKey(String key, String value) { customKeys.put(key, value); }
    public void setCustomKey(String key, boolean value) { setCustomKey(key, Boolean.toString(value)); }
    public void setCustomKey(String key, int value) { setCustomKey(key, Integer.toString(value)); }
    public void setCustomKey(String key, long value) { setCustomKey(key, Long.toString(value)); }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) { collectionEnabled = enabled; }

    /** What a report would carry now (for tests). */
    public synchronized Map<String, String> getCustomKeys() { return new LinkedHashMap<>(customKeys); }
}
