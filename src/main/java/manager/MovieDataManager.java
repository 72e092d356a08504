package manager;

import com.cyvifen.android.filter_internal_media.database.AppMediaDatabase;

import app.monitor.FileObserverRegistry;

import app.log2.LogWorker;

import app.movie.CacheRegistry;
import app.movie.CacheManager;

import cyvifen.media.MediaGate;

public class MovieDataManager {
    private static MovieDataManager instance;

    private MovieDataManager() {
    }

    public static MovieDataManager getInstance() {
        if (instance == null)
            instance = new MovieDataManager();
        return instance;
    }

    /**
     * Stops observers first, then empties the cache and the database; any error ends the sequence
     * and is only logged.
     */
    public void clearAllMovieData() {
        try {
            // The argument here is true, while the async refresh path passes false.
            FileObserverRegistry.getInstance().stopAll(true);
            CacheRegistry.getCache().clear();
            CacheManager.getCache().clear();
            AppMediaDatabase.getInstance().clearAllTables();
        } catch (Throwable e) {
            LogWorker.debug("Manager", "on Manager clearAllMovieData: got error " + e);
        }
    }

    /**
     * Runs on the database executor, so the caller returns before any work is done.
     */
    public void clearMovieDataAsync() {
        AppMediaDatabase.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With movies enabled, the data is saved and refreshed; otherwise
                        // everything is cleared.
                        if (MediaGate.getMoviesEnabled()) {
                            FileObserverRegistry.getInstance().stopAll(false);
                            CacheRegistry.getCache();
                            // Entries from the manager's cache are saved before those of the
                            // registry's cache.
                            CacheRegistry.saveEntries(CacheManager.getCache().entrySet());
                            CacheRegistry.getCache();
                            CacheRegistry.saveEntries(CacheRegistry.getCache().entrySet());
                            AppMediaDatabase.getInstance();
                            AppMediaDatabase.deleteOldEntries();
                        } else {
                            clearAllMovieData();
                        }
                    } catch (Throwable e) {
                        LogWorker.debug("Manager", "on Manager run: got error " + e);
                    }
                }
            }
        );
    }
}
