package app.movie;

import com.cyvifen.android.filter_internal_media.database.AppMediaDatabase;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.log2.LogWorker;
import entries.PathEntity;

/**
 * Movies by file path (one movie may be cached under several paths), saved to the Room table
 * PathMovieDbTable as path -> short hash (the movie's hash key).
 */
public class CacheManager {
    private static CacheManager instance;
    private static final Map<String, Movie> cache = new ConcurrentHashMap<>();

    private CacheManager() {
    }

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    public static Map<String, Movie> getCache() {
        return cache;
    }

    public void put(String path, Movie movie) {
        if (path != null && movie != null) {
            cache.put(path, movie);
        }
    }

    public Movie get(String path) {
        return path == null ? null : cache.get(path);
    }

    /** Drops the path from the cache and from the database. */
    public Movie remove(String path) {
        if (path == null) {
            return null;
        }
        Movie removed = cache.remove(path);
        AppMediaDatabase.runInBackground(() -> {
            try {
                AppMediaDatabase.getInstance().pathDao().deleteByPath(path);
            } catch (Throwable e) {
                LogWorker.debug("CacheManager", "remove(" + path + ") got error " + e);
            }
        });
        return removed;
    }

    public ArrayList<String> pathsFor(Movie movie) {
        ArrayList<String> paths = new ArrayList<>();
        for (Map.Entry<String, Movie> entry : cache.entrySet()) {
            if (entry.getValue() == movie) {
                paths.add(entry.getKey());
            }
        }
        return paths;
    }

    /** Saves the movie's current path with its hash key. */
    public void store(Movie movie) {
        final String path = movie.getPath();
        final String hashKey = movie.getHashKey();
        put(path, movie);
        AppMediaDatabase.runInBackground(() -> {
            try {
                AppMediaDatabase.getInstance().pathDao().insert(new PathEntity(path, hashKey));
            } catch (Throwable e) {
                LogWorker.debug("CacheManager", "store(" + path + ") got error " + e);
            }
        });
    }

    public void clear() {
        cache.clear();
    }
}
