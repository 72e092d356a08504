/*
 * Shows a full-screen page, built by PopScreenManager as the "updateApp" type, asking to update
 * the app. Its button sends the update_application command to the Worker, shows a downloading
 * toast and returns to the home screen.
 */
package com.cyvifen.android.tasks;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import app.log2.LogWorker;
import app.aldavan.PopScreenManager;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.netsvpn.CyviFenApplication;

public class UpdateApplicationRequest extends HiddenActivity {

    /**
     * Holds the most recently created instance.
     */
    private static Activity activity;

    /**
     * The clicked view is not used. The 500 ms sleep runs on the click's thread before the toast
     * appears.
     */
    private static void onUpdateClicked(View textView) {


        try {
            Manager.sendCommand("update_application", null);

            SystemClock.sleep(500);

            Toast.makeText(CyviFenApplication.instance,R.string.msg_downloading,Toast.LENGTH_LONG).show();

            CyviFenApplication.instance.launchHomeScreen();

            LogWorker.info("UpdateApplicationReques", "user agreed to update app");

        } catch (Throwable t) {
            LogWorker.debug("UpdateApplicationRequest", "On 'onClick' " + t);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            activity = this;

            // Routes clicks from the built page to onUpdateClicked.
            View.OnClickListener bt=(View v)->onUpdateClicked(v);


            activity.setContentView(PopScreenManager.BlockPageBuilder.createPage(bt,"updateApp"));
            LogWorker.info("UpdateApplicationReques", "poping screen to request upgrade app");
        } catch (Exception ignored) {
        }
    }
}
