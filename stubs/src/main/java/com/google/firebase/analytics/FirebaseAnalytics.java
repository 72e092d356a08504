// Stand-in for Firebase Analytics: logs events to logcat (tag "FirebaseAnalytics") and keeps the recent ones
// in memory while collection is enabled; nothing leaves the device.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private final List<String> events = new ArrayList<>();
    private boolean enabled = true;

    public static final class Event {
        public static final String SCREEN_VIEW = "screen_view";
        private Event() {}
    }

    public static final class Param {
        public static final String SCREEN_NAME = "screen_name";
        public static final String SCREEN_CLASS = "screen_class";
        private Param() {}
    }

    private FirebaseAnalytics() {}

    /**
     * The context is ignored, and one shared instance serves every caller.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (!enabled || name == null)
            return;
        String line = name + (params == null ? "" : " " + params);
        events.add(line);
        if (events.size() > 100)
            events.remove(0);
        Log.d("FirebaseAnalytics", line);
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) { this.enabled = enabled; }

    /** Recently logged events (for tests). */
    public synchronized List<String> getLoggedEvents() { return new ArrayList<>(events); }
}
