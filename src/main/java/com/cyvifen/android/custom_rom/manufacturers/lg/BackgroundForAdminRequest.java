/*
 * Shows an invisible activity that asks the user to grant device admin, then reapplies
 * manufacturer features. Each onCreate or onNewIntent starts the admin request for result with
 * request code 1 and marks a request active with a fresh 120-second expiry. A result or a destroy
 * schedules a delayed clear: a thread sleeps past the timeout and clears the flag only if no newer
 * request has extended the expiry. The static flag and expiry are shared by all instances and read
 * by other code.
 */
package com.cyvifen.android.custom_rom.manufacturers.lg;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.canopy.vpn.filter.R;
import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.Utils;
import device.ManufacturerFeaturesManager;

public class BackgroundForAdminRequest extends HiddenActivity {

    private static boolean requestActive = false;
    /**
     * For example, a request made at elapsed time 10000 ms expires at 130000 ms.
     */
    private static int timeoutMs = 120000;
    public static long expiryTime = 0;

    /**
     * True once elapsed realtime passes expiryTime; because expiryTime starts at 0, this is true
     * before any request.
     */
    public static boolean isExpired() {
        return expiryTime < SystemClock.elapsedRealtime();
    }

    public static boolean isRequestActive() {
        return requestActive;
    }


    public static synchronized void updateRequestState(boolean state) {

        if(state) {
            setRequestActive(true);
            resetExpiry();
        } else {
            // clear the active flag only once the timeout has passed without a new request
            new Thread() {
                @Override
                public synchronized void run() {
                    // Sleeping 1000 ms past the timeout means a request that was not renewed has
                    // expired by the check, while a request renewed during the sleep keeps the
                    // flag set.
                    SystemClock.sleep(timeoutMs + 1000);
                    if(isExpired()) {
                        setRequestActive(false);
                    }
                }
            }.start();
        }
    }

    public static void resetExpiry() {
        expiryTime = SystemClock.elapsedRealtime() + timeoutMs;
    }

    public static void setRequestActive(boolean active) {
        requestActive = active;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Code 1 matches requestAdmin. Protection is refreshed only if admin is active now,
        // whatever resultCode says.
        if (requestCode == 1) {

            if (LgFileStore.isDeviceAdminActive()) {
                CyviFenApplication.ProtectionController.notifyProtectionUpdated();
            }

        }

        finish();
        super.onActivityResult(requestCode, resultCode, data);
        // Features are reapplied after every result, whether admin was granted or not.
        BackgroundForAdminRequest.updateRequestState(false);
        ManufacturerFeaturesManager.getInstance().applyAllFeatures();
        if (ManufacturerFeaturesManager.getInstance().isManagerActive()) {
            ManufacturerFeaturesManager.getInstance().refreshManagerState();
        }

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestAdmin();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BackgroundForAdminRequest.updateRequestState(false);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        requestAdmin();
    }

    void requestAdmin() {

        try {

            Intent intent = LgFileStore.createDeviceAdminIntent(ManufacturerFeaturesManager.getAdminComponent(),
                    true, getResources().getString(R.string.lge_plugin_admin_description));

            Utils.startActivityForResultSafe(this, intent, 1);
            // The request is marked active only after the launch call returns; if an exception
            // occurs, the flag goes through the delayed clear instead.
            BackgroundForAdminRequest.updateRequestState(true);

        } catch (Exception e) {
            BackgroundForAdminRequest.updateRequestState(false);
        }
    }
}
