package t3;

import android.content.Context;

import r3.o_2;

public abstract class b_2 {
    private static Boolean b;
    private static Context a;

    public static synchronized boolean a(Context context) {
        Context applicationContext = context.getApplicationContext();
        // The cached answer is reused only for the same application context; a different context
        // forces a fresh check.
        if (a != null && b != null && a == applicationContext) {
            return b;
        }
        // Cleared first so that a throw below leaves b null, and the next call checks again.
        b = null;
        if (o_2.h()) {
            b = applicationContext.getPackageManager().isInstantApp();
        } else {
            try {
                // Where o_2.h() is false, the answer is whether this runtime class can be loaded.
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
