// Stand-in for the Google Ads conversion tracking SDK: records the install referrer it is handed in the
// app's private preferences "google_conversion_tracking" (key "referrer"); nothing is sent anywhere.
package com.google.ads.conversiontracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null)
            return;
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null)
            return;
        context.getSharedPreferences("google_conversion_tracking", Context.MODE_PRIVATE)
                .edit().putString("referrer", referrer).apply();
    }
}
