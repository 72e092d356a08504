package com.cyvifen.android.custom_rom.activate_owner;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import app.settings.AppSettings;
import app.settings.SettingsUpdater;

/**
 * Whether the device-owner activation may be offered (server setting DeviceOwnerActivate) and
 * whether this app already is the device owner.
 */
public abstract class ActivateOwnerState {

    public static boolean isActivationAllowed() {
        try {
            return SettingsUpdater.isFlagSet(AppSettings.deviceOwnerActivate);
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isActivated() {
        try {
            DevicePolicyManager dpm = (DevicePolicyManager) CyviFenApplication.instance.getSystemService(Context.DEVICE_POLICY_SERVICE);
            return dpm != null && dpm.isDeviceOwnerApp(CyviFenApplication.instance.getPackageName());
        } catch (Throwable t) {
            return false;
        }
    }
}
