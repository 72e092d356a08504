/*
 * Holds the single app-wide Room database named "reporting" and exposes its three DAOs through
 * static helpers, so callers never handle the DAOs directly. Every helper goes through
 * getInstance, which builds the database on first use. Summaries flow from EventDao into
 * DAILY_USAGE via getAndClearSummaries. deleteBefore prunes events, daily summaries and pickup
 * counts together from one calendar value.
 */
package com.cyvifen.android.apps.reporting.database;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import app.log2.LogWorker;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import androidx.sqlite.db.SupportSQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public abstract class ReportingDatabase extends RoomDatabase {
    private static ReportingDatabase instance = null;

    public abstract EventDao getEventDao();

    public abstract DailySummaryDao getDailySummaryDao();

    public abstract PickupTimesDao getPickupTimeDao();

    /**
     * If building throws, the error is logged and null is returned; instance stays null, so the
     * next call tries to build again.
     */
    static ReportingDatabase getInstance() {
        if (instance == null) {
            try {
                // MIGRATION_1_2 covers the step from version 1 to 2; any other version gap falls
                // back to dropping and recreating the tables. allowMainThreadQueries lets these
                // static helpers run on the UI thread.
                instance = Room.databaseBuilder(
                        CyviFenApplication.instance.getApplicationContext(),
                        ReportingDatabase.class,
                        "reporting")
                        .fallbackToDestructiveMigration()
                        .allowMainThreadQueries()
                        .addMigrations(MIGRATION_1_2).build();
            } catch (Exception e) {
                LogWorker.logImportant("ReportingDatabase", "getInstance got error: " + e);
            }
        }

        return instance;
    }

    /**
     * Moves a version-1 database to version 2 in four steps. It creates PICKUP_TIMES and adds
     * EVENTS.category with default 0, so old rows read as category 0. It then rebuilds DAILY_USAGE
     * with the (day, category) key, which discards the table's old rows.
     */
    static final androidx.room.migration.Migration
            MIGRATION_1_2 = new androidx.room.migration.Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `PICKUP_TIMES` (`date` TEXT NOT NULL, " +
                    "`hour` INTEGER NOT NULL, `count` INTEGER NOT NULL, PRIMARY KEY(`date`, `hour`))");

            database.execSQL("ALTER TABLE `EVENTS` ADD COLUMN `category` INTEGER NOT NULL DEFAULT 0");
            database.execSQL("DROP TABLE DAILY_USAGE");
            database.execSQL("CREATE TABLE IF NOT EXISTS `DAILY_USAGE` (`day` TEXT NOT NULL, `duration` INTEGER NOT NULL, `category` INTEGER NOT NULL, PRIMARY KEY(`day`, `category`))");
        }
    };


    public static ReportEvent.CategoryHourTotal[] getEventsForDay(long endTime) {
        return getInstance().getEventDao().getEventsForDay(endTime);
    }

    public static DailySummary.DailyTotal[] getDailyTotals(long endTime) {
        return getInstance().getDailySummaryDao().getDailyTotals(endTime);
    }

    /**
     * Copies EventDao's grouped summaries into DAILY_USAGE row by row, each insert in its own
     * transaction, then reads back the 14-day window. Inserts replace on (day, category), so
     * repeating the call overwrites durations rather than doubling them. Any Throwable makes the
     * method return null instead of an array.
     */
    public static DailySummary[] getAndClearSummaries(long endTime) {
        try {
            DailySummary[] sums = getInstance().getEventDao().getSummaries(endTime);
            for (DailySummary sum : sums) {
                getInstance().getDailySummaryDao().insert(sum);
            }
            return getInstance().getDailySummaryDao().getSummaries(endTime);
        } catch (Throwable e) {
            return null;
        }
    }

    public static long getTotalDuration(long startTime) {
        return getInstance().getEventDao().getTotalDuration(startTime);
    }

    public static ReportEvent.PackageLastUsed[] getEventsByCategory(long startTime, int category) {
        return getInstance().getEventDao().getEventsByCategory(startTime, category);
    }


    public static long getLatestStartTime() {
        return getInstance().getEventDao().getLatestStartTime();

    }

    public static ReportEvent.DurationPkgHour [] getEventsBefore(long startTime) {
        return getInstance().getEventDao().getEventsBefore(startTime);

    }

    public static void deleteBefore(Calendar yesterdayCal) {
        // PICKUP_TIMES is keyed by a date string rather than a timestamp, so it gets the calendar
        // day formatted as a zero-padded year-month-day.
        String yesterdayString = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(yesterdayCal.getTime());
        // Converts milliseconds to seconds, the unit the SQL 'unixepoch' modifier expects; e.g.
        // 1,700,000,000,123 ms becomes 1,700,000,000.
        long yesTime = yesterdayCal.getTimeInMillis() / 1000;
        getInstance().getEventDao().deleteBefore(yesTime);
        getInstance().getDailySummaryDao().deleteOlderThan(yesTime);
        getInstance().getPickupTimeDao().deletePickupTimes(yesterdayString);
    }

    public static ReportEvent.PackageTotal[] getEventCounts(long startTime, int category) {
        return getInstance().getEventDao().getEventCounts(startTime, category);
    }

    public static ReportEvent.DurationPkgHour[] getEventsSince(long startTime) {
        return getInstance().getEventDao().getEventsSince(startTime);
    }

    public static long countEventsSince(long startTime) {
        return getInstance().getEventDao().countEventsSince(startTime);
    }

    public static ReportEvent.HourTotal[] getHourlyPickups(long startTime) {
        return getInstance().getEventDao().getHourlyPickups(startTime);
    }

    public static PickupTime.PickupCount[] getPickupCountsForDate(String date) {
        return getInstance().getPickupTimeDao().getPickupCounts(date);
    }

    public static PickupTime[] getPickupTimesForDate(String date) {
        return getInstance().getPickupTimeDao().loadPickupTimes(date);
    }


    public static void insertEvent(ReportEvent ev) {
        getInstance().getEventDao().insertEvent(ev);
    }

    public static void recordPickup(String date, int hour) {
        try{
        // Tries to bump an existing (date, hour) row first; a result of zero or less makes it
        // insert a new row with count 1. Any exception is discarded.
        if (getInstance().getPickupTimeDao().incrementCount(date, hour) <= 0) {
            PickupTime pt = new PickupTime();
            pt.date = date;
            pt.hour = hour;
            pt.count = 1;
            getInstance().getPickupTimeDao().insertPickupTime(pt);
        }}
        catch (Exception e) { }
    }

    public static boolean hasPickup(long l) {
            // Only a DAO result of exactly 1 counts as true; 0 or any other value gives false.
            return getInstance().getEventDao().hasPickup(l) == 1;

    }
}
