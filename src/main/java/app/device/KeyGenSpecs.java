/*
 * Creates a KeyGenParameterSpec.Builder from a keystore alias and purpose flags, and leaves every
 * other setting to the caller.
 */
package app.device;

import android.security.keystore.KeyGenParameterSpec;

public abstract class KeyGenSpecs {
    public static KeyGenParameterSpec.Builder newBuilder(String alias, int purposes) {
        return new KeyGenParameterSpec.Builder(alias, purposes);
    }
}
