/*
 * Runs the DAILY_USAGE SQL behind DailySummaryDao against one RoomDatabase. Writes go through an
 * insert adapter and a reusable delete statement, each wrapped in its own transaction. The two
 * reads bind one epoch-seconds argument, walk a cursor into a fixed-size array, and free the
 * cursor and pooled query in a finally block. All three date filters compare the textual day
 * column with date(?, 'unixepoch', '-14 day', 'localtime'), the local calendar date 14 days before
 * the bound time.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class DailySummaryDaoImpl implements DailySummaryDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DailySummary> __insertionAdapterOfDailySummary;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOlderThan;

  public DailySummaryDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDailySummary = new EntityInsertionAdapter<DailySummary>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE turns the (day, category) primary key into an upsert: inserting the same pair
        // twice keeps only the second duration rather than adding the two.
        return "INSERT OR REPLACE INTO `DAILY_USAGE` (`day`,`duration`,`category`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, DailySummary entity) {
        if (entity.day == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.day);
        }
        statement.bindLong(2, entity.duration);
        statement.bindLong(3, entity.category);
      }
    };
    this.__preparedStmtOfDeleteOlderThan = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The cutoff is the local date 14 days before endTime, and days up to and including it are
        // removed; e.g. an endTime at local noon on the 20th gives a cutoff of the 6th, so the 6th
        // and earlier go.
        final String _query = "DELETE from DAILY_USAGE where day <= date(?, 'unixepoch', '-14 day', 'localtime')";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public DailySummary[] getSummaries(long startTime) {
    // SUM is taken per (day, category) group, and that pair is the table key, so each group holds
    // one row and the sum equals the stored duration; rows come back oldest day first, then by
    // category number.
    final String _sql = "SELECT day, category, SUM(duration) AS duration FROM DAILY_USAGE WHERE day >= date(?, 'unixepoch', '-14 day', 'localtime') GROUP BY day, category ORDER BY day ASC, category ASC";
    // Pooled query with one bind slot; the finally block releases it back to the pool only after
    // the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, startTime);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The array is sized from the row count up front, so each row fills the next slot and an
      // empty window gives a zero-length array rather than null.
      final DailySummary[] _result = new DailySummary[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final DailySummary _item;
        _item = new DailySummary();
        if (_cursor.isNull(0)) {
          _item.day = null;
        } else {
          _item.day = _cursor.getString(0);
        }
        _item.category = _cursor.getInt(1);
        _item.duration = _cursor.getLong(2);
        _result[_index] = _item;
        _index++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteOlderThan(long endTime) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOlderThan.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, endTime);
    try {
      __db.beginTransaction();
      try {
        // If this throws, setTransactionSuccessful is skipped and endTransaction rolls the delete
        // back.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteOlderThan.release(_stmt);
    }
  }

  @Override
  public void insert(DailySummary summary) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDailySummary.insert(summary);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public DailySummary.DailyTotal[] getDailyTotals(long endTime) {
    // Uses the same 14-day window as getSummaries but groups by day only, so each result sums
    // every category of that day.
    final String _sql = "SELECT day, SUM(duration) AS duration from DAILY_USAGE where day >= date(?, 'unixepoch', '-14 day', 'localtime') GROUP BY day ORDER BY day ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, endTime);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final DailySummary.DailyTotal[] _result = new DailySummary.DailyTotal[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final DailySummary.DailyTotal _item;
        _item = new DailySummary.DailyTotal();
        if (_cursor.isNull(0)) {
          _item.day = null;
        } else {
          _item.day = _cursor.getString(0);
        }
        _item.duration = _cursor.getLong(1);
        _result[_index] = _item;
        _index++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
