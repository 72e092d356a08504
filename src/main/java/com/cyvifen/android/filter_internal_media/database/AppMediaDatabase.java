package com.cyvifen.android.filter_internal_media.database;

import com.cyvifen.android.apps.ReliableTime;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.AppExecutors;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.db.MovieDao;
import app.db.PathDao;
import app.movie.CacheManager;
import app.movie.CacheRegistry;

public abstract class AppMediaDatabase extends RoomDatabase {

    public abstract MovieDao movieDao();
    public abstract PathDao pathDao();

    private static AppMediaDatabase instance;

    // Removes entries older than one week
    public static void deleteOldEntries() {
        long currentTime = ReliableTime.getReliableTime();
        // 604800000 ms is 7 days (7 x 24 x 3600 x 1000); both tables are pruned against the same
        // reading of the current time.
        AppMediaDatabase.getInstance().pathDao().deleteOlderThan(currentTime, 604800000);
        AppMediaDatabase.getInstance().movieDao().deleteOlderThan(currentTime, 604800000);
    }

    /**
     * The instance is created lazily without locking, so two threads calling this at the same time
     * could each build one; the first call needs the application context to exist.
     */
    public static AppMediaDatabase getInstance() {
        if (instance == null)
            instance = Room.databaseBuilder(CyviFenApplication.instance.getApplicationContext(), AppMediaDatabase.class, "movies").fallbackToDestructiveMigration().allowMainThreadQueries().build();
        return instance;
    }

    /**
     * Database work goes through the shared executor so callers can keep it off the calling
     * thread.
     */
    public static void runInBackground(Runnable r){
        AppExecutors.getExecutor().execute(r);
    }

    public static void clearCaches(){
        CacheRegistry.getInstance().clear();
        CacheManager.getInstance().clear();
    }
}
