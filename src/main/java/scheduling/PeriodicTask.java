package scheduling;

import com.cyvifen.android.apps.AppRegistry;
import com.cyvifen.android.apps.AppsDetector;

import app.log2.LogWorker;
import app.settings.SettingsUpdater;

/**
 * The periodic refresh from the server: the settings, then the app lists. A full run asks again
 * for both lists ("self" and "external"), a light one only for the list in use.
 */
public class PeriodicTask {
    private static final String TAG = "PeriodicTask";

    public static void start(final boolean force, final boolean full, final String reason) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LogWorker.debug(TAG, "start (force=" + force + ", full=" + full + ", reason=" + reason + ")");
                    SettingsUpdater.startUpdateThread(force);
                    if (full) {
                        refresh(AppsDetector.selfTracker, force);
                        if (AppsDetector.externalTracker != AppsDetector.selfTracker) {
                            refresh(AppsDetector.externalTracker, force);
                        }
                    } else {
                        refresh(AppsDetector.currentTracker, force);
                    }
                } catch (Throwable t) {
                    LogWorker.debug(TAG, "start(" + reason + ") got error: " + t);
                }
            }
        }, TAG).start();
    }

    private static void refresh(AppRegistry registry, boolean force) {
        if (registry != null) {
            registry.refreshAll(force);
        }
    }
}
