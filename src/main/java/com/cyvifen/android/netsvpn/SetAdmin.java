package com.cyvifen.android.netsvpn;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.canopy.vpn.filter.R;

import app.log2.LogWorker;

/**
 * The app's device administrator (res/xml/device_admin.xml). While it is active the app cannot be
 * uninstalled; removal goes through the Remove screen.
 */
public class SetAdmin extends DeviceAdminReceiver {

    public static ComponentName getAdminComponent() {
        return new ComponentName(CyviFenApplication.instance, SetAdmin.class);
    }

    /**
     * The system "activate device admin app" screen for this app.
     */
    public static Intent getAddAdminIntent() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, getAdminComponent());
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, CyviFenApplication.instance.getString(R.string.admin_add_explanation));
        return intent;
    }

    /**
     * The message shown when the administrator is already active.
     */
    public static CharSequence getDefaultResult() {
        return CyviFenApplication.instance.getString(R.string.admin_already_active);
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        LogWorker.logNormal("SetAdmin", "device admin enabled");
        AdminActivity.AdminPolicy.refreshAdminState();
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return context.getString(R.string.admin_disable_warning);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        LogWorker.logImportant("SetAdmin", "device admin disabled");
        AdminActivity.AdminPolicy.refreshAdminState();
    }
}
