/*
 * Handles Knox licence-status broadcasts for the ELM and KLM licences. An error code of 0 records
 * the licence, then either applies all features and refreshes the manager or, before installation
 * has finished, only installs the certificate. Any other code updates the static activationFailed
 * and lastErrorCode, unless that code is listed in ignoredErrorCodes.
 */
package com.cyvifen.android.custom_rom.manufacturers.samsung;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log2.LogWorker;
import device.ManufacturerFeaturesManager;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import java.util.ArrayList;
import java.util.List;

// Licence receiver sending broadcast for each one of the Licence(ELM / KLM), caught and indicate if succeeded or failed
public class LicenseReceiver extends BroadcastReceiver {
    /**
     * Stays null until a non-zero error code arrives; a successful broadcast leaves it unchanged.
     */
    public static Boolean activationFailed = null;
    public static int lastErrorCode = -1;
    /**
     * A raw list checked with contains on an autoboxed Integer, so entries must be Integers to
     * match.
     */
    public static List ignoredErrorCodes = new ArrayList();
    /**
     * Used when the broadcast lacks the error-code extra, so a missing extra counts as a failed
     * activation.
     */
    int defaultErrorCode = -888;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        try {

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            boolean result = false;
            int errorCode = defaultErrorCode;
            String license = "";

            if (action.equals("com.samsung.android.knox.intent.action.LICENSE_STATUS")) {
                license = "ELM";
                errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", defaultErrorCode);
                result = errorCode == 0;

                if (result) {
                    SamsungKnoxFeaturesManager.setElmStandardLicence(true, true);
                }
            } else if (action.equals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {
                license = "KLM";
                errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", defaultErrorCode);
                result = errorCode == 0;

                if (result) {
                    SamsungKnoxFeaturesManager.setKlmStandardLicence(true, true);
                }
            } else {
                // An unknown action throws into the catch below, so it produces only a log line
                // and changes no state.
                throw new Exception("LicenseReceiver-onReceive: unknown action: '" + action + "'");
            }

            if (result) {
                // The cast expects the active features manager to be the Samsung Knox one; a
                // mismatch throws and is caught below.
                SamsungKnoxFeaturesManager skm = (SamsungKnoxFeaturesManager) ManufacturerFeaturesManager.getInstance();

                if (CyviFenApplication.ProtectionState.isInstallationFinished()) {
                    skm.applyAllFeatures();
                    skm.refreshManagerState();
                } else {
                    skm.applyCertificateInstall(null);
                }

                LogWorker.logImportant("LicenseReceiver", license + " activation successful");
            } else {
                LogWorker.logImportant("LicenseReceiver", license + " activation failed (errorCode " + errorCode + ")");

                // An ignored code counts as no failure: activationFailed becomes false and
                // lastErrorCode becomes 0.
                if (!ignoredErrorCodes.isEmpty() && ignoredErrorCodes.contains(errorCode)) {
                    activationFailed = false;
                    lastErrorCode = 0;
                } else {
                    lastErrorCode = errorCode;
                    activationFailed = true;
                }
            }

            LogWorker.logNormal("LicenseReceiver", "onReceive - action: " + action + ", errorCode: " + errorCode);

        } catch (Exception e) {
            LogWorker.logNormal("LicenseReceiver", "LicenseReceiver got error: " + e.toString());

        }
    }
}
