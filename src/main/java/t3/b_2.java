/*
 * Answers, with a cache, whether the app behind a context runs as an instant app.
 */
package t3;

import android.content.Context;

import com.google.android.gms.common.util.PlatformVersion;

public abstract class b_2 {
    private static Boolean b;
    private static Context a;

    public static synchronized boolean a(Context context) {
        Context applicationContext = context.getApplicationContext();
        // The cached answer holds only for the same application context; a different one forces a
        // fresh check.
        if (a != null && b != null && a == applicationContext) {
            return b;
        }
        // Clearing first means an exception below leaves b null, so the next call computes the
        // answer again.
        b = null;
        if (PlatformVersion.isAtLeastO()) {
            b = applicationContext.getPackageManager().isInstantApp();
        } else {
            try {
                // Where PlatformVersion.isAtLeastO() is false, the answer is whether this runtime class can be loaded.
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                b = true;
            } catch (ClassNotFoundException e) {
                b = false;
            }
        }
        a = applicationContext;
        return b;
    }
}
