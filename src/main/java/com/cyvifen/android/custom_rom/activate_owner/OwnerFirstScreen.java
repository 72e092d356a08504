/*
 * Opens the first stage screen, which reuses all of OwnerMainScreen's layout code; that code tests
 * for this type and then shows the large header and only the unfinished stages.
 */
package com.cyvifen.android.custom_rom.activate_owner;

import android.app.Activity;
import android.content.Intent;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.Utils;

public class OwnerFirstScreen extends OwnerMainScreen {
    /**
     * Finishes the calling activity so the new screen replaces it; with null it starts from the
     * application context instead, and any failure is dropped.
     */
    public static void start(Activity activity) {
        try {
            if (activity != null) {
                Utils.startActivity(activity, new Intent(activity, OwnerFirstScreen.class));
                activity.finish();
            } else {
                Utils.startActivity(CyviFenApplication.instance, new Intent(CyviFenApplication.instance, OwnerFirstScreen.class));
            }
        } catch (Throwable ignored) {
        }
    }

}
