/*
 * Shows the disclosure agreement built by DisclosureManager, passing along the intent stored in
 * the "orig_intent" extra. Agreeing marks the agreement as accepted, logs it, builds a
 * DynamicScreen, locks portrait orientation and runs onAccept on each disclosure. Back sends the
 * user to the home screen.
 */
package com.cyvifen.android.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import app.log2.LogWorker;

import com.cyvifen.android.netsvpn.DisclosureManager;
import com.cyvifen.android.netsvpn.DynamicScreen;
import com.cyvifen.android.netsvpn.CyviFenApplication;

public class DisclosureActivity extends Activity {

    DisclosureManager agreement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent origIntent = getIntent().getParcelableExtra("orig_intent");
        agreement = new DisclosureManager(DisclosureActivity.this, (v) -> onAgreeClicked(v), origIntent);
        agreement.show();
    }

    private void onAgreeClicked(View v) {
        agreement.setAgreed(true);

        String log = "The user agree to acme";
        LogWorker.logNormal("DisclosureActivity", log);
        new DynamicScreen(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        try {
            // An exception from any onAccept stops the remaining disclosures and is only logged.
            for (DisclosureManager.DisclosureObject disclosure : agreement.disclosures) {
                disclosure.onAccept();
            }
        } catch (Exception e) {
            String logs = "There is a problem in the Thread" + e;
            LogWorker.debug("DisclosureActivity", logs);
        }

    }


    @Override
    public void onBackPressed() {
        onDestroy();
        // Back leads to the home screen rather than to the previous activity.
        CyviFenApplication.instance.launchHomeScreen();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }


}
