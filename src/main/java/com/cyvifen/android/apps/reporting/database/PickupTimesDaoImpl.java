package com.cyvifen.android.apps.reporting.database;

import android.database.Cursor;

import g1.q_2;
import g1.t_2;
import g1.w_2;

import java.util.Collections;
import java.util.List;

import k1.k_2;

public final class PickupTimesDaoImpl implements PickupTimesDao {
    private final q_2 database;
    private final g1.i_2 insertionAdapter;
    private final w_2 updateStatement;
    private final w_2 deleteStatement;

    public PickupTimesDaoImpl(q_2 database) {
        this.database = database;
        this.insertionAdapter = new g1.i_2(database) {
            @Override
            protected String e() {
                return "INSERT OR ABORT INTO `PICKUP_TIMES` (`date`,`hour`,`count`) VALUES (?,?,?)";
            }

            @Override
            protected void i(k_2 statement, Object o) {
                this.bindEntity(statement, (PickupTime)o);
            }

            protected void bindEntity(k_2 statement, PickupTime entity) {
                if (entity.date == null) {
                    statement.h0(1);
                } else {
                    statement.R(1, entity.date);
                }

                statement.H0(2, entity.hour);
                statement.H0(3, entity.count);
            }
        };
        this.updateStatement = new w_2(database) {
            @Override
            public String e() {
                // Only existing rows are incremented; if no row matches, nothing is created, and
                // the returned row count is the only sign of that.
                return "UPDATE PICKUP_TIMES SET count = count + 1 WHERE date = ? AND hour = ?";
            }
        };
        this.deleteStatement = new w_2(database) {
            @Override
            public String e() {
                // Deletes rows dated 14 or more days before the argument. Example: an argument of
                // 2020-01-15 removes 2020-01-01 and everything earlier. The comparison is textual,
                // so dates must be stored as YYYY-MM-DD to order correctly.
                return "DELETE FROM PICKUP_TIMES WHERE date <= date(?, '-14 days')";
            }
        };
    }

    @Override
    public PickupTime[] loadPickupTimes(String date) {
        // Counts are summed per hour in case several rows share a date and hour; the date column
        // comes from one of the grouped rows.
        t_2 _statement = t_2.c("SELECT date, hour, sum(count) as count from PICKUP_TIMES where date = ? group by hour", 1);
        if (date == null) {
            _statement.h0(1);
        } else {
            _statement.R(1, date);
        }

        this.database.d();
        Cursor _cursor = i1.b_2.b(this.database, _statement, false, null);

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
            _statement.h();
        }

        return pickupTimes;
    }

    @Override
    public int incrementCount(String date, int hour) {
        this.database.d();
        k_2 _stmt = this.updateStatement.b();
        if (date == null) {
            _stmt.h0(1);
        } else {
            _stmt.R(1, date);
        }

        _stmt.H0(2, hour);

        int updatedRows;
        try {
            this.database.e();

            try {
                // The row count is captured before the calls that follow, so the value returned
                // reflects the update itself.
                int _result = _stmt.a0();
                this.database.A();
                updatedRows = _result;
            } finally {
                this.database.j();
            }
        } finally {
            this.updateStatement.h(_stmt);
        }

        return updatedRows;
    }

    @Override
    public void insertPickupTime(PickupTime times) {
        this.database.d();
        this.database.e();

        try {
            this.insertionAdapter.j(times);
            this.database.A();
        } finally {
            this.database.j();
        }

    }

    @Override
    public void deletePickupTimes(String date) {
        this.database.d();
        k_2 _stmt = this.deleteStatement.b();
        if (date == null) {
            _stmt.h0(1);
        } else {
            _stmt.R(1, date);
        }

        try {
            this.database.e();

            try {
                _stmt.a0();
                this.database.A();
            } finally {
                this.database.j();
            }
        } finally {
            this.deleteStatement.h(_stmt);
        }

    }

    @Override
    public PickupTime.PickupCount[] getPickupCounts(String date) {
        // The window is 14 days, inclusive of both ends. Example: for 2020-01-14 it runs from
        // 2020-01-01 to 2020-01-14. Days with no rows are missing from the result, not reported as
        // zero.
        t_2 _statement = t_2.c("SELECT date, SUM(count) as count FROM PICKUP_TIMES WHERE date(date) BETWEEN date(?, '-13 day') AND ? GROUP BY date(date) ORDER BY date(date) ASC", 2);
        // Both placeholders take the same date, as the start anchor and as the end of the window.
        if (date == null) {
            _statement.h0(1);
        } else {
            _statement.R(1, date);
        }

        // A null date makes both bounds NULL, so the BETWEEN matches no rows.
        if (date == null) {
            _statement.h0(2);
        } else {
            _statement.R(2, date);
        }

        this.database.d();
        Cursor _cursor = i1.b_2.b(this.database, _statement, false, null);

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
            _statement.h();
        }

        return pickupCounts;
    }

    public static List<Class<?>> emptyList() {
        return Collections.emptyList();
    }
}
