// Stand-in for the Samsung Knox SDK remote viewing (RemoteDesktop: getInstance, init, captureScreen), which the
// device supplies through its native library; without that library here, init() fails and nothing is captured.
package com.samsung.android.knox.remotecontrol;

import android.content.Context;
import android.graphics.Bitmap;

public class RemoteDesktop {
    private static final String NATIVE_LIBRARY = "knox_remotedesktopclient.knox.samsung";
    private static RemoteDesktop instance;
    private final Context context;
    private boolean initialized;

    private RemoteDesktop(Context context) {
        this.context = context;
    }

    public static synchronized RemoteDesktop getInstance(Context context) {
        if (instance == null) {
            instance = new RemoteDesktop(context);
        }
        return instance;
    }

    /** Connects to the device's remote desktop service; false when the device has none. */
    public synchronized boolean init() {
        if (!initialized) {
            try {
                System.loadLibrary(NATIVE_LIBRARY);
                initialized = true;
            } catch (Throwable e) {
                initialized = false;
            }
        }
        return initialized;
    }

    /** The current screen content, or null when the remote desktop service is not connected. */
    public synchronized Bitmap captureScreen() {
        return null;
    }

    public synchronized void release() {
        initialized = false;
    }
}
