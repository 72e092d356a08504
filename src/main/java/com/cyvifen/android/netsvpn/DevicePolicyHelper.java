/*
 * Static policy hooks that do nothing; loading the class only writes one debug log line.
 */
package com.cyvifen.android.netsvpn;

import app.log2.LogWorker;

abstract public class DevicePolicyHelper {
    static {
            LogWorker.debug("MyDevicePolicyManager","static initializer B");
    }

    public static void applyPolicy()
    {
    }

    public static void resetPolicy()
    {
    }
}
