// Stand-in for Firebase Cloud Messaging: a received push; its data payload is the bundle's entries other
// than the transport's own ("google.*", "gcm.*", "from", "collapse_key").
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) { this.bundle = bundle == null ? new Bundle() : bundle; }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            if (key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from") || key.equals("collapse_key"))
                continue;
            Object v = bundle.get(key);
            if (v instanceof String)
                data.put(key, (String) v);
        }
        return data;
    }

    public String getFrom() { return bundle.getString("from"); }
}
