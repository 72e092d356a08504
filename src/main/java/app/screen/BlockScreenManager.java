package app.screen;

import com.cyvifen.android.apps.AppsDetector;

import app.log2.LogWorker;

/**
 * Keeps the app watcher in step with the block screens: while one is shown the watcher's own
 * popups are suppressed, and they are allowed again once it is removed.
 */
public class BlockScreenManager {
    private static BlockScreenManager instance;

    private BlockScreenManager() {
    }

    public static synchronized BlockScreenManager getInstance() {
        if (instance == null) {
            instance = new BlockScreenManager();
        }
        return instance;
    }

    public void onBlockScreenRemoved() {
        AppsDetector.setPopupSuppressed(false);
        LogWorker.debug("BlockScreenManager", "onBlockScreenRemoved");
    }
}
