/*
 * Shows a dialog that cannot be cancelled, explaining that a certificate is missing. The install
 * button asks the manufacturer features manager to request the certificate, and cancel just
 * closes. show2 starts the activity from the application context. The activity finishes on back
 * and on any activity result.
 */
package com.cyvifen.android.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.Utils;

import device.ManufacturerFeaturesManager;

public class BackgroungForCertificateMissing  extends HiddenActivity {

    final int resultCode=2;
    /**
     * Set in onCreate and passed to requestCertificate from the install handler.
     */
    static BackgroungForCertificateMissing instance;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            instance = this;

            String name = CyviFenApplication.Branding.getAppName();
            // The app name fills all three placeholders of the disclaimer text.
            String description = String.format(CyviFenApplication.instance.getResources().getString(R.string.missing_certtificate_disclaimer_body),name,name,name);
            new AlertDialog.Builder(this).setTitle(R.string.missing_certtificate_disclaimer_title).setMessage(description)
                    .setPositiveButton(R.string.button_install, (dialog, which) -> BackgroungForCertificateMissing.this.onInstallClicked(dialog, which))
                    .setNegativeButton(R.string.button_cancel, (dialog, which) -> BackgroungForCertificateMissing.this.onCancelClicked(dialog, which))
                    .setCancelable(false)
                    .create()
                    .show();
        } catch (Throwable t) {
        }
    }

    public static void show2() {
        Intent dialogIntent = new Intent(CyviFenApplication.instance, BackgroungForCertificateMissing.class);
        // NEW_TASK is needed to start an activity from the application context; CLEAR_TASK clears
        // any earlier task for it.
        dialogIntent .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Utils.startActivity(CyviFenApplication.instance, dialogIntent);
    }

    private void onInstallClicked(DialogInterface dialog, int which) {
        ManufacturerFeaturesManager manufacturerFeaturesTasks = ManufacturerFeaturesManager.getInstance();
        // Requests the certificate with request code 2, then closes this activity at once.
        manufacturerFeaturesTasks.requestCertificate(instance, 2);
        finish();
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        finish();
    }



}
