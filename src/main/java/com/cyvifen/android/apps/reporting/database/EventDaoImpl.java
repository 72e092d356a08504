/*
 * Reads and writes app-usage events in the EVENTS table through Room, turning each query's cursor
 * rows into small result holders from ReportEvent and DailySummary. Each day-based query compares
 * date(start_time, 'unixepoch', 'localtime') with the same conversion of the bound argument. So
 * start_time and those arguments are Unix seconds, and a day means a local calendar day. Reads
 * acquire a pooled RoomSQLiteQuery, run it, copy every row into an array sized from the cursor
 * count, then close the cursor and release the query in a finally block. Writes run inside a
 * transaction that rolls back unless setTransactionSuccessful is reached.
 */
package com.cyvifen.android.apps.reporting.database;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.room.EntityInsertionAdapter;
import androidx.room.SharedSQLiteStatement;

import java.util.Collections;
import java.util.List;

import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * One insert adapter and one shared delete statement are built in the constructor and reused for
 * the life of the object; every other method builds its query on demand.
 */
public final class EventDaoImpl implements EventDao {
    private final RoomDatabase database;
    /**
     * Builds and binds the INSERT for ReportEvent; the adapter keeps its compiled statement and
     * reuses it across inserts.
     */
    private final EntityInsertionAdapter insertionAdapter;
    /**
     * Compiled delete shared by every deleteBefore call; acquire and release must be paired so the
     * next call can reuse it.
     */
    private final SharedSQLiteStatement deleteStatement;

    public EventDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter(database) {
            @Override
            protected String createQuery() {
                // INSERT OR ABORT makes any constraint conflict, such as a repeated key, fail the
                // statement with an exception, which leaves insertEvent's transaction unmarked so
                // it rolls back. Placeholders 1 to 6 follow the column order that bindEntity
                // binds.
                return "INSERT OR ABORT INTO `EVENTS` (`package_name`,`title`,`start_time`,`duration`,`category`,`id`) VALUES (?,?,?,?,?,nullif(?, 0))";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Object o) {
                // Room passes entities as Object; anything other than a ReportEvent fails here
                // with a ClassCastException.
                this.bindEntity(statement, (ReportEvent)o);
            }

            protected void bindEntity(SupportSQLiteStatement statement, ReportEvent entity) {
                // A null package name is stored as SQL NULL rather than an empty string, so it
                // forms its own group in the per-package queries.
                if (entity.getPackageName() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.getPackageName());
                }

                // A null title is stored as NULL, which the title <> '' filter in getEventsSince
                // drops just like an empty title.
                if (entity.title == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.title);
                }

                // Start time is stored unchanged; every query reads it as Unix seconds through the
                // 'unixepoch' modifier.
                statement.bindLong(3, entity.getStartTime());
                statement.bindLong(4, entity.getDuration());
                statement.bindLong(5, entity.category);
                // An id of 0 is bound as NULL so the database assigns one.
                statement.bindLong(6, entity.id);
            }
        };
        this.deleteStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Removes every event whose local date is on or before the local date of the bound
                // time, so the whole boundary day goes too, not only events earlier than that
                // instant. Example: bound to an afternoon time on day D, an event at 23:00 on D is
                // deleted.
                return "DELETE from EVENTS where date(start_time, 'unixepoch', 'localtime') <= date(?, 'unixepoch', 'localtime')";
            }
        };
    }

    @Override
    public void insertEvent(ReportEvent event) {
        // Room's check that this blocking call is not made from inside a suspending transaction.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();

        try {
            // The adapter acquires its statement, binds the event and executes it; an exception
            // skips setTransactionSuccessful, so endTransaction rolls the insert back.
            this.insertionAdapter.insert(event);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

    }

    @Override
    public DailySummary[] getSummaries(long start) {
        // SQLite lets WHERE use the alias day, so only rows on the bound local date are kept, and
        // grouping then gives one summed duration per category for that day, ordered by category.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT category, date(start_time, 'unixepoch', 'localtime') AS day, SUM(duration) AS duration FROM EVENTS WHERE day = date(?, 'unixepoch', 'localtime') GROUP BY category, day ORDER BY category ASC, day DESC", 1);
        _statement.bindLong(1, start);
        this.database.assertNotSuspendingTransaction();
        // The cursor stays open on the database, so it is read completely before the finally block
        // closes it.
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

        DailySummary[] summaries;
        try {
            // getCount fixes the array length before iterating, so each slot is filled in cursor
            // order; a day with no events gives a zero-length array, never null.
            summaries = new DailySummary[_cursor.getCount()];
            int i = 0;

            // moveToNext starts before the first row, so the first call lands on row 0 and the
            // loop ends after the last row.
            while(_cursor.moveToNext()) {
                DailySummary _item = new DailySummary();
                _item.category = _cursor.getInt(0);
                if (_cursor.isNull(1)) {
                    _item.day = null;
                } else {
                    _item.day = _cursor.getString(1);
                }

                _item.duration = _cursor.getLong(2);
                summaries[i] = _item;
                ++i;
            }
        } finally {
            _cursor.close();
            // Releasing returns the query to Room's pool, so it comes after the cursor is closed
            // and the query is not touched again.
            _statement.release();
        }

        return summaries;
    }

    @Override
    public ReportEvent.CategoryHourTotal[] getEventsForDay(long start) {
        // strftime('%H') gives the local hour as a two-digit string such as "07" or "13", so
        // sorting hour as text matches numeric order. Each row is one category's summed duration
        // within one hour of the bound day.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT category, strftime('%H', datetime(start_time, 'unixepoch', 'localtime')) as hour, sum(duration) as duration from EVENTS where date(start_time, 'unixepoch', 'localtime') = date(?, 'unixepoch', 'localtime') GROUP BY category, hour ORDER BY category ASC, hour ASC", 1);
        _statement.bindLong(1, start);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

        ReportEvent.CategoryHourTotal[] totals;
        try {
            totals = new ReportEvent.CategoryHourTotal[_cursor.getCount()];
            int i = 0;

            while(_cursor.moveToNext()) {
                ReportEvent.CategoryHourTotal _item = new ReportEvent.CategoryHourTotal();
                _item.category = _cursor.getInt(0);
                if (_cursor.isNull(1)) {
                    _item.hour = null;
                } else {
                    _item.hour = _cursor.getString(1);
                }

                _item.duration = _cursor.getLong(2);
                totals[i] = _item;
                ++i;
            }
        } finally {
            _cursor.close();
            _statement.release();
        }

        return totals;
    }

    @Override
    public long getTotalDuration(long day) {
        // Returns the latest start_time on the bound local day. An aggregate without GROUP BY
        // always yields exactly one row, and for a day without events that row holds NULL.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT max(start_time) from EVENTS where date(start_time, 'unixepoch', 'localtime') = date(?, 'unixepoch', 'localtime') ", 1);
        _statement.bindLong(1, day);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

        long result;
        try {
            long _result;
            // The 0 fallback applies only to a cursor with no rows; a day without events still
            // reaches getLong, reading the NULL in the single aggregate row.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getLong(0);
            } else {
                _result = 0L;
            }

            result = _result;
        } finally {
            _cursor.close();
            _statement.release();
        }

        return result;
    }

    @Override
    public ReportEvent.PackageLastUsed[] getEventsByCategory(long start, int category) {
        // Returns one row per package on the bound local day. SQLite takes a bare column next to
        // max() from the row that holds the maximum, so duration belongs to the package's most
        // recent event rather than being a sum. Rows come newest first, and the second bound value
        // is the LIMIT count.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT package_name, max(start_time) as start_time, duration from EVENTS where date(start_time, 'unixepoch', 'localtime') = date(?, 'unixepoch', 'localtime') GROUP by package_name ORDER by start_time DESC limit ?", 2);
        _statement.bindLong(1, start);
        _statement.bindLong(2, category);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

        ReportEvent.PackageLastUsed[] lastUseds;
        try {
            lastUseds = new ReportEvent.PackageLastUsed[_cursor.getCount()];
            int i = 0;

            while(_cursor.moveToNext()) {
                ReportEvent.PackageLastUsed _item = new ReportEvent.PackageLastUsed();
                if (_cursor.isNull(0)) {
                    _item.packageName = null;
                } else {
                    _item.packageName = _cursor.getString(0);
                }

                _item.startTime = _cursor.getLong(1);
                _item.duration = _cursor.getLong(2);
                lastUseds[i] = _item;
                ++i;
            }
        } finally {
            _cursor.close();
            _statement.release();
        }

        return lastUseds;
    }

    @Override
    public long getLatestStartTime() {
        // Reads min(start_time) over the whole table with no day filter, which is the earliest
        // stored start time. The duration column comes from that row but is not read, and an empty
        // table still yields one NULL row.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT min(start_time) as start_time, duration from EVENTS", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

        long result;
        try {
            long _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getLong(0);
            } else {
                _result = 0L;
            }

            result = _result;
        } finally {
            _cursor.close();
            _statement.release();
        }

        return result;
    }

    @Override
    public ReportEvent.DurationPkgHour[] getEventsBefore(long day) {
        // Breaks the bound local day down by category, package and hour, with summed durations.
        // Within each category and hour, the package with the most time comes first and ties go
        // alphabetically by package name.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT category, package_name, strftime('%H', datetime(start_time, 'unixepoch', 'localtime')) as hour, sum(duration) as duration from EVENTS where date(start_time, 'unixepoch', 'localtime') = date(?, 'unixepoch', 'localtime') group by category, package_name, hour ORDER BY category ASC, hour ASC, duration DESC, package_name ASC", 1);
        _statement.bindLong(1, day);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

        ReportEvent.DurationPkgHour[] pkgHours;
        try {
            pkgHours = new ReportEvent.DurationPkgHour[_cursor.getCount()];
            int i = 0;

            while(_cursor.moveToNext()) {
                ReportEvent.DurationPkgHour _item = new ReportEvent.DurationPkgHour();
                // category is an Integer, so a NULL category stays null instead of becoming 0.
                if (_cursor.isNull(0)) {
                    _item.category = null;
                } else {
                    _item.category = _cursor.getInt(0);
                }

                if (_cursor.isNull(1)) {
                    _item.packageName = null;
                } else {
                    _item.packageName = _cursor.getString(1);
                }

                if (_cursor.isNull(2)) {
                    _item.hour = null;
                } else {
                    _item.hour = _cursor.getString(2);
                }

                _item.duration = _cursor.getLong(3);
                pkgHours[i] = _item;
                ++i;
            }
        } finally {
            _cursor.close();
            _statement.release();
        }

        return pkgHours;
    }

    @Override
    public void deleteBefore(long day) {
        this.database.assertNotSuspendingTransaction();
        // Values are bound before the transaction begins; the outer finally releases the shared
        // statement even if the delete or the transaction throws.
        SupportSQLiteStatement _stmt = this.deleteStatement.acquire();
        _stmt.bindLong(1, day);

        try {
            this.database.beginTransaction();

            try {
                _stmt.executeUpdateDelete();
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.deleteStatement.release(_stmt);
        }

    }

    @Override
    public long countEventsSince(long day) {
        // Returns the earliest start_time on the bound local day. The query matches
        // getTotalDuration but uses min instead of max, and likewise gives one NULL row for a day
        // without events.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT min(start_time) from EVENTS where date(start_time, 'unixepoch', 'localtime') = date(?, 'unixepoch', 'localtime') ", 1);
        _statement.bindLong(1, day);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

        long result;
        try {
            long _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getLong(0);
            } else {
                _result = 0L;
            }

            result = _result;
        } finally {
            _cursor.close();
            _statement.release();
        }

        return result;
    }

    @Override
    public ReportEvent.PackageTotal[] getEventCounts(long start, int limit) {
        // Finds the top packages by total time on the bound local day: durations summed per
        // package, largest first, at most limit rows. A limit of 0 gives an empty array, and
        // SQLite treats a negative limit as no limit.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT package_name, sum(duration) as duration from EVENTS where date(start_time, 'unixepoch', 'localtime') = date(?, 'unixepoch', 'localtime') group by package_name ORDER by duration DESC limit ?", 2);
        _statement.bindLong(1, start);
        _statement.bindLong(2, limit);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

        ReportEvent.PackageTotal[] totals;
        try {
            totals = new ReportEvent.PackageTotal[_cursor.getCount()];
            int i = 0;

            while(_cursor.moveToNext()) {
                ReportEvent.PackageTotal _item = new ReportEvent.PackageTotal();
                if (_cursor.isNull(0)) {
                    _item.packageName = null;
                } else {
                    _item.packageName = _cursor.getString(0);
                }

                _item.duration = _cursor.getLong(1);
                totals[i] = _item;
                ++i;
            }
        } finally {
            _cursor.close();
            _statement.release();
        }

        return totals;
    }

    @Override
    public ReportEvent.DurationPkgHour[] getEventsSince(long day) {
        // Groups the bound day's titled events by title and hour. title <> '' drops empty titles
        // and also NULL ones, because a comparison with NULL is never true. Rows run from the
        // latest hour down, and within an hour from the largest summed duration.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT title, strftime('%H',datetime(start_time, 'unixepoch', 'localtime')) as hour, sum(duration) as duration from EVENTS where title <> '' AND date(start_time, 'unixepoch', 'localtime') = date(?, 'unixepoch', 'localtime') group by title,hour order by hour desc,duration desc, package_name asc ", 1);
        _statement.bindLong(1, day);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

        ReportEvent.DurationPkgHour[] pkgHours;
        try {
            pkgHours = new ReportEvent.DurationPkgHour[_cursor.getCount()];
            int i = 0;

            while(_cursor.moveToNext()) {
                // Only title, hour and duration are filled here, so packageName and category stay
                // null in these holders.
                ReportEvent.DurationPkgHour _item = new ReportEvent.DurationPkgHour();
                if (_cursor.isNull(0)) {
                    _item.title = null;
                } else {
                    _item.title = _cursor.getString(0);
                }

                if (_cursor.isNull(1)) {
                    _item.hour = null;
                } else {
                    _item.hour = _cursor.getString(1);
                }

                _item.duration = _cursor.getLong(2);
                pkgHours[i] = _item;
                ++i;
            }
        } finally {
            _cursor.close();
            _statement.release();
        }

        return pkgHours;
    }

    @Override
    public ReportEvent.HourTotal[] getHourlyPickups(long day) {
        // Sums durations, not event counts, for each local hour of the bound day. Hours without
        // events are absent rather than 0, so at most 24 rows come back.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT strftime('%H',datetime(start_time, 'unixepoch', 'localtime')) as hour, sum(duration) as duration from EVENTS where date(start_time, 'unixepoch', 'localtime') = date(?, 'unixepoch', 'localtime') group by hour order by hour ASC", 1);
        _statement.bindLong(1, day);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

        ReportEvent.HourTotal[] hourTotals;
        try {
            hourTotals = new ReportEvent.HourTotal[_cursor.getCount()];
            int i = 0;

            while(_cursor.moveToNext()) {
                ReportEvent.HourTotal _item = new ReportEvent.HourTotal();
                if (_cursor.isNull(0)) {
                    _item.hour = null;
                } else {
                    _item.hour = _cursor.getString(0);
                }

                _item.duration = _cursor.getLong(1);
                hourTotals[i] = _item;
                ++i;
            }
        } finally {
            _cursor.close();
            _statement.release();
        }

        return hourTotals;
    }

    @Override
    public int hasPickup(long day) {
        // EXISTS yields exactly one row holding 1 if any event falls on the bound local day and 0
        // otherwise, so the result is always 0 or 1.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT EXISTS(SELECT 1 FROM EVENTS where date(start_time, 'unixepoch', 'localtime') = date(?, 'unixepoch', 'localtime'))", 1);
        _statement.bindLong(1, day);
        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

        int result;
        try {
            int _result;
            if (_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }

            result = _result;
        } finally {
            _cursor.close();
            _statement.release();
        }

        return result;
    }

    /**
     * Returns the shared immutable empty list; any attempt to add to it throws
     * UnsupportedOperationException.
     */
    public static List<Class<?>> emptyList() {
        return Collections.emptyList();
    }
}
