package com.cyvifen.android.apps.reporting.database;

import android.database.Cursor;

import g1.q_2;
import g1.t_2;
import g1.w_2;

import java.util.Collections;
import java.util.List;

import k1.k_2;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DailySummaryDaoImpl implements DailySummaryDao {
  private final q_2 __db;

  private final g1.i_2<DailySummary> __insertionAdapterOfDailySummary;

  private final w_2 __preparedStmtOfDeleteOlderThan;

  public DailySummaryDaoImpl(q_2 __db) {
    this.__db = __db;
    this.__insertionAdapterOfDailySummary = new g1.i_2<DailySummary>(__db) {
      @Override
      protected String e() {
        // REPLACE on the (day, category) key means a second insert for the same pair overwrites
        // the first.
        return "INSERT OR REPLACE INTO `DAILY_USAGE` (`day`,`duration`,`category`) VALUES (?,?,?)";
      }

      @Override
      protected void i(k_2 statement, DailySummary entity) {
        // A null day is bound as SQL NULL, which the NOT NULL column then rejects.
        if (entity.day == null) {
          statement.h0(1);
        } else {
          statement.R(1, entity.day);
        }
        statement.H0(2, entity.duration);
        statement.H0(3, entity.category);
      }
    };
    this.__preparedStmtOfDeleteOlderThan = new w_2(__db) {
      @Override
      public String e() {
        // Deletes rows dated on or before 14 days ahead of the given time's local date. With a
        // 2024-03-20 cutoff, everything up to 2024-03-06 is removed.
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
    // Keeps the last 14 days plus today relative to the given time, one row per day and category,
    // oldest first.
    final String _sql = "SELECT day, category, SUM(duration) AS duration FROM DAILY_USAGE WHERE day >= date(?, 'unixepoch', '-14 day', 'localtime') GROUP BY day, category ORDER BY day ASC, category ASC";
    final t_2 _statement = t_2.c(_sql, 1);
    int _argIndex = 1;
    _statement.H0(_argIndex, startTime);
    __db.d();
    final Cursor _cursor = i1.b_2.b(__db, _statement, false, null);
    try {
      // The array is sized from the cursor count, so it is never null; an empty table gives an
      // empty array.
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
      _statement.h();
    }
  }

  @Override
  public void deleteOlderThan(long endTime) {
    __db.d();
    final k_2 _stmt = __preparedStmtOfDeleteOlderThan.b();
    int _argIndex = 1;
    _stmt.H0(_argIndex, endTime);
    try {
      // The delete runs inside a transaction; A() marks success before j() ends it, and without
      // that mark the delete is rolled back.
      __db.e();
      try {
        _stmt.a0();
        __db.A();
      } finally {
        __db.j();
      }
    } finally {
      // The prepared statement is released even if the delete fails, so it can be reused.
      __preparedStmtOfDeleteOlderThan.h(_stmt);
    }
  }

  @Override
  public void insert(DailySummary summary) {
    __db.d();
    __db.e();
    try {
      __insertionAdapterOfDailySummary.j(summary);
      __db.A();
    } finally {
      __db.j();
    }
  }

  @Override
  public DailySummary.DailyTotal[] getDailyTotals(long endTime) {
    // Same 14-day window as getSummaries, but categories are merged into one total per day.
    final String _sql = "SELECT day, SUM(duration) AS duration from DAILY_USAGE where day >= date(?, 'unixepoch', '-14 day', 'localtime') GROUP BY day ORDER BY day ASC";
    final t_2 _statement = t_2.c(_sql, 1);
    int _argIndex = 1;
    _statement.H0(_argIndex, endTime);
    __db.d();
    final Cursor _cursor = i1.b_2.b(__db, _statement, false, null);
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
      _statement.h();
    }
  }
}
