package app.movie;

import com.cyvifen.android.filter_internal_media.database.AppMediaDatabase;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import app.log2.LogWorker;
import entries.PathEntity;

/**
 * Movies by hash key, saved to the Room table MovieDbTable; also schedules the later reviews of
 * movies that are still undecided.
 */
public class CacheRegistry {
    private static CacheRegistry instance;
    private static final Map<String, Movie> cache = new ConcurrentHashMap<>();
    private final Timer timer = new Timer("movie_review", true);

    private CacheRegistry() {
    }

    public static synchronized CacheRegistry getInstance() {
        if (instance == null) {
            instance = new CacheRegistry();
        }
        return instance;
    }

    public static Map<String, Movie> getCache() {
        return cache;
    }

    /** Saves every movie of the entries (path or hash key -> movie) with its path. */
    public static void saveEntries(Set<? extends Map.Entry<String, Movie>> entries) {
        for (Map.Entry<String, Movie> entry : entries) {
            Movie movie = entry.getValue();
            if (movie == null || movie.getHash() == null) {
                continue;
            }
            try {
                movie.saveAsync(movie, 1);
                final String path = movie.getPath();
                final String hashKey = movie.getHashKey();
                AppMediaDatabase.runInBackground(() -> AppMediaDatabase.getInstance().pathDao().insert(new PathEntity(path, hashKey)));
            } catch (Throwable e) {
                LogWorker.debug("CacheRegistry", "saveEntries got error " + e);
            }
        }
    }

    /** Reviews the movie again after delayMs: analysis goes on while it is still undecided. */
    public void schedule(long delayMs, Movie movie) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (movie.getFile() != null && movie.getFile().exists()) {
                        movie.continueIfNeeded();
                    }
                } catch (Throwable e) {
                    LogWorker.debug("CacheRegistry", "scheduled review got error " + e);
                }
            }
        }, delayMs);
    }

    /** Saves the registered movies and drops the ones older than a week. */
    public void flush() {
        Iterator<Map.Entry<String, Movie>> iterator = cache.entrySet().iterator();
        while (iterator.hasNext()) {
            Movie movie = iterator.next().getValue();
            if (movie.isOld()) {
                iterator.remove();
            } else {
                movie.saveAsync(movie, 1);
            }
        }
    }

    public Movie get(String hashKey) {
        return hashKey == null ? null : cache.get(hashKey);
    }

    /** Adds the movie by its hash key and inserts its row. */
    public void register(Movie movie) {
        String hashKey = movie.getHashKey();
        if (hashKey == null) {
            return;
        }
        if (cache.put(hashKey, movie) == null) {
            movie.saveAsync(movie, 2);
        }
    }

    public void forget(String hash, String hashKey) {
        if (hashKey != null) {
            cache.remove(hashKey);
        }
        if (hash != null) {
            AppMediaDatabase.runInBackground(() -> {
                try {
                    AppMediaDatabase.getInstance().movieDao().deleteByHash(hash);
                } catch (Throwable e) {
                    LogWorker.debug("CacheRegistry", "forget got error " + e);
                }
            });
        }
    }

    public void clear() {
        cache.clear();
    }
}
