/*
 * Stores per-hour pickup counters in the PICKUP_TIMES table through Room, each keyed by a date
 * string and an hour. incrementCount bumps a counter in place and returns how many rows changed,
 * so a result of 0 shows that a row must still be added with insertPickupTime. Reads either sum
 * counts per hour for one date or sum them per date over a fourteen-day window, and
 * deletePickupTimes trims rows older than that window. Dates are compared both as text and through
 * SQLite's date(), and the two line up only for YYYY-MM-DD strings.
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

public final class PickupTimesDaoImpl implements PickupTimesDao {
    private final RoomDatabase database;
    private final EntityInsertionAdapter insertionAdapter;
    private final SharedSQLiteStatement updateStatement;
    private final SharedSQLiteStatement deleteStatement;

    public PickupTimesDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter(database) {
            @Override
            protected String createQuery() {
                // INSERT OR ABORT throws on any constraint conflict the table defines, which
                // leaves insertPickupTime's transaction unmarked so it rolls back.
                return "INSERT OR ABORT INTO `PICKUP_TIMES` (`date`,`hour`,`count`) VALUES (?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Object o) {
                this.bindEntity(statement, (PickupTime)o);
            }

            protected void bindEntity(SupportSQLiteStatement statement, PickupTime entity) {
                if (entity.date == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.date);
                }

                statement.bindLong(2, entity.hour);
                statement.bindLong(3, entity.count);
            }
        };
        this.updateStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Adds one inside a single statement, so no separate read is needed; a date and
                // hour without a row update nothing.
                return "UPDATE PICKUP_TIMES SET count = count + 1 WHERE date = ? AND hour = ?";
            }
        };
        this.deleteStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // date(?, '-14 days') moves the bound day back fourteen days, and the text
                // comparison removes every row dated that day or earlier. Example: for day D, a
                // row dated D-14 is deleted while one dated D-13 stays, which is the first day
                // getPickupCounts reads.
                return "DELETE FROM PICKUP_TIMES WHERE date <= date(?, '-14 days')";
            }
        };
    }

    @Override
    public PickupTime[] loadPickupTimes(String date) {
        // Sums count per hour for one date, so several rows for the same date and hour merge into
        // one; every returned row carries the bound date.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT date, hour, sum(count) as count from PICKUP_TIMES where date = ? group by hour", 1);
        // Binding NULL makes date = ? match nothing, so a null date returns an empty array.
        if (date == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, date);
        }

        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

        PickupTime[] pickupTimes;
        try {
            pickupTimes = new PickupTime[_cursor.getCount()];
            int i = 0;

            while(_cursor.moveToNext()) {
                PickupTime _item = new PickupTime();
                if (_cursor.isNull(0)) {
                    _item.date = null;
                } else {
                    _item.date = _cursor.getString(0);
                }

                _item.hour = _cursor.getInt(1);
                _item.count = _cursor.getInt(2);
                pickupTimes[i] = _item;
                ++i;
            }
        } finally {
            _cursor.close();
            _statement.release();
        }

        return pickupTimes;
    }

    @Override
    public int incrementCount(String date, int hour) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.updateStatement.acquire();
        if (date == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, date);
        }

        _stmt.bindLong(2, hour);

        int updatedRows;
        try {
            this.database.beginTransaction();

            try {
                // Number of rows changed: 0 when no row has this date and hour, otherwise the
                // number of matching rows, which is above 1 only if duplicates exist.
                int _result = _stmt.executeUpdateDelete();
                this.database.setTransactionSuccessful();
                updatedRows = _result;
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.updateStatement.release(_stmt);
        }

        return updatedRows;
    }

    @Override
    public void insertPickupTime(PickupTime times) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();

        try {
            this.insertionAdapter.insert(times);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }

    }

    @Override
    public void deletePickupTimes(String date) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.deleteStatement.acquire();
        if (date == null) {
            _stmt.bindNull(1);
        } else {
            _stmt.bindString(1, date);
        }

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
    public PickupTime.PickupCount[] getPickupCounts(String date) {
        // The window runs from thirteen days before the bound date through the bound date itself,
        // fourteen days inclusive, with one summed row per date in ascending order. Dates with no
        // rows are absent, and rows whose date SQLite can't parse drop out because date(date) is
        // NULL.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT date, SUM(count) as count FROM PICKUP_TIMES WHERE date(date) BETWEEN date(?, '-13 day') AND ? GROUP BY date(date) ORDER BY date(date) ASC", 2);
        if (date == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, date);
        }

        // The same string fills both ends of the window.
        if (date == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, date);
        }

        this.database.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.database, _statement, false, null);

        PickupTime.PickupCount[] pickupCounts;
        try {
            pickupCounts = new PickupTime.PickupCount[_cursor.getCount()];
            int i = 0;

            while(_cursor.moveToNext()) {
                PickupTime.PickupCount _item = new PickupTime.PickupCount();
                if (_cursor.isNull(0)) {
                    _item.date = null;
                } else {
                    _item.date = _cursor.getString(0);
                }

                _item.count = _cursor.getInt(1);
                pickupCounts[i] = _item;
                ++i;
            }
        } finally {
            _cursor.close();
            _statement.release();
        }

        return pickupCounts;
    }

    /**
     * Returns the shared immutable empty list.
     */
    public static List<Class<?>> emptyList() {
        return Collections.emptyList();
    }
}
