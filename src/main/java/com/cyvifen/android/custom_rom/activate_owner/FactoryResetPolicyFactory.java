/*
 * Returns a new, unconfigured builder for the platform's factory reset protection policy, which
 * callers fill in and build.
 */
package com.cyvifen.android.custom_rom.activate_owner;

import android.app.admin.FactoryResetProtectionPolicy;

public abstract class FactoryResetPolicyFactory {
    public static FactoryResetProtectionPolicy.Builder createResetProtectionBuilder() {
        return new FactoryResetProtectionPolicy.Builder();
    }
}
