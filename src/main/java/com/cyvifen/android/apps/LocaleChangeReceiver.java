package com.cyvifen.android.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log2.LogWorker;

import com.cyvifen.android.accessibility.AppliesScreenRules;
import com.cyvifen.android.utils.Utils;

/***
 * Receives device configuration change events; reloads the accessibility strings and,
 * on android.intent.action.LOCALE_CHANGED, applies the new locale.
 */

public class LocaleChangeReceiver extends BroadcastReceiver {

    public LocaleChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogWorker.debug("LocaleChangeReceiver", "on onReceive");
        // Strings are reloaded on every received broadcast, but the locale is applied only on
        // LOCALE_CHANGED.
        AppliesScreenRules.loadStrings();
        if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction()))
            Utils.applyLocale();
    }
}
