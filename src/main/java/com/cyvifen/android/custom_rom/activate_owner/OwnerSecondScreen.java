/*
 * Opens the second stage screen, which reuses OwnerMainScreen and, by its type, shows finished
 * stages and the after-activation headers.
 */
package com.cyvifen.android.custom_rom.activate_owner;

import android.app.Activity;
import android.content.Intent;

import app.log2.LogWorker;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.Utils;

public class OwnerSecondScreen extends OwnerMainScreen {
    /**
     * Finishes the caller so it is replaced; with null, starts from the application context.
     * Failures are logged at debug level.
     */
    public static void start(Activity activity) {
        try {
            if (activity != null) {
                Utils.startActivity(activity, new Intent(activity, OwnerSecondScreen.class));
                activity.finish();
            } else {
                Utils.startActivity(CyviFenApplication.instance, new Intent(CyviFenApplication.instance, OwnerSecondScreen.class));
            }
        } catch (Throwable e) {
            LogWorker.debug("OwnerSecondScreen", "StartMe OwnerSecondScreen" + e);
        }
    }

}
