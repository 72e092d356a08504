package app.monitor;

import app.log2.LogWorker;
import app.media.scan.MediaStoreDetector;
import app.settings.AppSettings;

/**
 * Starts and stops the media discovery: the MediaStore observer, which also schedules the
 * whole-storage scan and the directory search. Setting MediaDetectionMethod 1 leaves discovery to
 * the file observers alone.
 */
public class DetectionManager {
    private static DetectionManager instance;
    private static int detectionMethod = 0;
    private boolean started = false;

    private DetectionManager() {
    }

    public static synchronized DetectionManager getInstance() {
        if (instance == null) {
            instance = new DetectionManager();
        }
        return instance;
    }

    public static void updateModes() {
        try {
            detectionMethod = Integer.parseInt(AppSettings.currentValue(AppSettings.mediaDetectionMethod).trim());
        } catch (Exception e) {
            detectionMethod = 0;
        }
        LogWorker.debug("DetectionManager", "updateModes - method: " + detectionMethod);
    }

    public synchronized void start() {
        if (started) {
            return;
        }
        if (detectionMethod != 1) {
            MediaStoreDetector.start();
        }
        started = true;
    }

    public synchronized void stop() {
        if (started) {
            MediaStoreDetector.stop();
        }
        FileObserverRegistry.getInstance().stopAll(true);
        started = false;
    }
}
