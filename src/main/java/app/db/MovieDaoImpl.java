package app.db;

import android.database.Cursor;

import entity.MovieEntity;

import g1.h_2;
import g1.i_2;
import g1.q_2;
import g1.t_2;
import g1.w_2;

import i1.a_2;
import i1.b_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import k1.k_2;

public final class MovieDaoImpl implements MovieDao {
    private final q_2 database;

    private final i_2 insertionAdapter;

    private final h_2 deletionAdapter;

    private final h_2 updateAdapter;

    private final w_2 deleteOlderStatement;

    private final w_2 deleteByHashStatement;

    public MovieDaoImpl(q_2 database) {
        this.database = database;
        this.insertionAdapter = new i_2<MovieEntity>(database) {
            @Override
            protected String e() {
                // OR ABORT makes a conflicting row fail the statement instead of replacing it; the
                // failure rolls back the whole batch because insert runs it inside one
                // transaction.
                return "INSERT OR ABORT INTO `MovieDbTable` (`Hash`,`activePath`,`tempDecision`,`finalDecision`,`userDecision`,`StartTime`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            protected void i(k_2 statement, MovieEntity entity) {
                // Each nullable field binds SQL NULL rather than a string, so the column stays
                // NULL and not the text "null".
                if (entity.hash == null) {
                    statement.h0(1);
                }
                else {
                    statement.R(1, entity.hash);
                }
                if (entity.activePath == null) {
                    statement.h0(2);
                }
                else {
                    statement.R(2, entity.activePath);
                }
                final Integer _tmp;
                // Nullable Booleans are stored as 1, 0 or NULL, giving three states per decision
                // column; getRecent reads any non-zero value back as true.
                _tmp = entity.tempDecision == null ? null : (entity.tempDecision ? 1 : 0);
                if (_tmp == null) {
                    statement.h0(3);
                }
                else {
                    statement.H0(3, _tmp);
                }
                final Integer _tmp_1;
                _tmp_1 = entity.finalDecision == null ? null : (entity.finalDecision ? 1 : 0);
                if (_tmp_1 == null) {
                    statement.h0(4);
                }
                else {
                    statement.H0(4, _tmp_1);
                }
                final Integer _tmp_2;
                _tmp_2 = entity.userDecision == null ? null : (entity.userDecision ? 1 : 0);
                if (_tmp_2 == null) {
                    statement.h0(5);
                }
                else {
                    statement.H0(5, _tmp_2);
                }
                // startTime is bound unboxed, so it is never NULL in the row.
                statement.H0(6, entity.startTime);
            }
        };
        this.deletionAdapter = new h_2<MovieEntity>(database) {
            @Override
            protected String e() {
                return "DELETE FROM `MovieDbTable` WHERE `Hash` = ?";
            }

            @Override
            protected void i(k_2 statement, MovieEntity entity) {
                if (entity.hash == null) {
                    statement.h0(1);
                }
                else {
                    statement.R(1, entity.hash);
                }
            }
        };
        this.updateAdapter = new h_2<MovieEntity>(database) {
            @Override
            protected String e() {
                // The hash is both set and matched, so this update cannot move a row to a new
                // hash; it only rewrites the row whose Hash already equals entity.hash.
                return "UPDATE OR ABORT `MovieDbTable` SET `Hash` = ?,`activePath` = ?,`tempDecision` = ?,`finalDecision` = ?,`userDecision` = ?,`StartTime` = ? WHERE `Hash` = ?";
            }

            @Override
            protected void i(k_2 statement, MovieEntity entity) {
                if (entity.hash == null) {
                    statement.h0(1);
                }
                else {
                    statement.R(1, entity.hash);
                }
                if (entity.activePath == null) {
                    statement.h0(2);
                }
                else {
                    statement.R(2, entity.activePath);
                }
                final Integer _tmp;
                _tmp = entity.tempDecision == null ? null : (entity.tempDecision ? 1 : 0);
                if (_tmp == null) {
                    statement.h0(3);
                }
                else {
                    statement.H0(3, _tmp);
                }
                final Integer _tmp_1;
                _tmp_1 = entity.finalDecision == null ? null : (entity.finalDecision ? 1 : 0);
                if (_tmp_1 == null) {
                    statement.h0(4);
                }
                else {
                    statement.H0(4, _tmp_1);
                }
                final Integer _tmp_2;
                _tmp_2 = entity.userDecision == null ? null : (entity.userDecision ? 1 : 0);
                if (_tmp_2 == null) {
                    statement.h0(5);
                }
                else {
                    statement.H0(5, _tmp_2);
                }
                statement.H0(6, entity.startTime);
                // Parameter 7 is the WHERE key and must be bound from the same hash as parameter
                // 1.
                if (entity.hash == null) {
                    statement.h0(7);
                }
                else {
                    statement.R(7, entity.hash);
                }
            }
        };
        this.deleteOlderStatement = new w_2(database) {
            @Override
            public String e() {
                // The offset is added to the stored time rather than subtracted from currentTime;
                // with StartTime 1000, offset 500 and currentTime 1600, 1500 < 1600 deletes the
                // row.
                final String _query = "DELETE FROM MovieDbTable WHERE (StartTime + ?) < ? ";
                return _query;
            }
        };
        this.deleteByHashStatement = new w_2(database) {
            @Override
            public String e() {
                final String _query = "DELETE FROM MovieDbTable WHERE Hash = ? ";
                return _query;
            }
        };
    }

    // This DAO uses no type converters.
    public static List getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void insert(final MovieEntity... movies) {
        // Every method calls d() before touching the database and pairs e() with j() in a finally
        // block; A() runs only when the work succeeded, so a thrown error ends the transaction
        // without committing.
        this.database.d();
        this.database.e();
        try {
            this.insertionAdapter.k(movies);
            this.database.A();
        } finally {
            this.database.j();
        }
    }

    @Override
    public List getRecent(final long currentTime, final int offset) {
        // This is the strict opposite of deleteOlderThan; a row with StartTime plus offset exactly
        // equal to currentTime is neither returned here nor deleted there.
        final String _sql = "SELECT * FROM MovieDbTable WHERE (StartTime + ?) > ? ";
        final t_2 _statement = t_2.c(_sql, 2);
        int _argIndex = 1;
        // Binding order must follow the placeholders: offset first, currentTime second.
        _statement.H0(_argIndex, offset);
        _argIndex = 2;
        _statement.H0(_argIndex, currentTime);
        this.database.d();
        // The query runs outside an explicit transaction, and the cursor and statement are
        // released in the finally block even when mapping throws.
        final Cursor _cursor = b_2.b(this.database, _statement, false, null);
        try {
            // Column indexes are looked up by name once per query, so the table's column order
            // does not matter, but renaming a column breaks the lookup.
            final int _cursorIndexOfHash = a_2.e(_cursor, "Hash");
            final int _cursorIndexOfActivePath = a_2.e(_cursor, "activePath");
            final int _cursorIndexOfTempDecision = a_2.e(_cursor, "tempDecision");
            final int _cursorIndexOfFinalDecision = a_2.e(_cursor, "finalDecision");
            final int _cursorIndexOfUserDecision = a_2.e(_cursor, "userDecision");
            final int _cursorIndexOfStartTime = a_2.e(_cursor, "StartTime");
            final List<MovieEntity> _result = new ArrayList<MovieEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final MovieEntity _item;
                final String _tmpHash;
                if (_cursor.isNull(_cursorIndexOfHash)) {
                    _tmpHash = null;
                }
                else {
                    _tmpHash = _cursor.getString(_cursorIndexOfHash);
                }
                final String _tmpActivePath;
                if (_cursor.isNull(_cursorIndexOfActivePath)) {
                    _tmpActivePath = null;
                }
                else {
                    _tmpActivePath = _cursor.getString(_cursorIndexOfActivePath);
                }
                final Boolean _tmpTempDecision;
                final Integer _tmp;
                if (_cursor.isNull(_cursorIndexOfTempDecision)) {
                    _tmp = null;
                }
                else {
                    _tmp = _cursor.getInt(_cursorIndexOfTempDecision);
                }
                // NULL maps back to a null Boolean, keeping the undecided state written by insert
                // and update.
                _tmpTempDecision = _tmp == null ? null : _tmp != 0;
                final Boolean _tmpFinalDecision;
                final Integer _tmp_1;
                if (_cursor.isNull(_cursorIndexOfFinalDecision)) {
                    _tmp_1 = null;
                }
                else {
                    _tmp_1 = _cursor.getInt(_cursorIndexOfFinalDecision);
                }
                _tmpFinalDecision = _tmp_1 == null ? null : _tmp_1 != 0;
                final Boolean _tmpUserDecision;
                final Integer _tmp_2;
                if (_cursor.isNull(_cursorIndexOfUserDecision)) {
                    _tmp_2 = null;
                }
                else {
                    _tmp_2 = _cursor.getInt(_cursorIndexOfUserDecision);
                }
                _tmpUserDecision = _tmp_2 == null ? null : _tmp_2 != 0;
                final long _tmpStartTime;
                // StartTime is read without a null check, matching the always-bound value on
                // write.
                _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
                _item = new MovieEntity(_tmpHash,_tmpActivePath,_tmpTempDecision,_tmpFinalDecision,_tmpUserDecision,_tmpStartTime);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.h();
        }
    }

    @Override
    public void update(final MovieEntity entity) {
        this.database.d();
        this.database.e();
        try {
            this.updateAdapter.j(entity);
            this.database.A();
        } finally {
            this.database.j();
        }
    }

    @Override
    public void deleteOlderThan(final long currentTime, final int offset) {
        this.database.d();
        // The compiled statement is acquired before the transaction and always handed back through
        // h() in the outer finally, even if the transaction fails.
        final k_2 _stmt = this.deleteOlderStatement.b();
        int _argIndex = 1;
        _stmt.H0(_argIndex, offset);
        _argIndex = 2;
        _stmt.H0(_argIndex, currentTime);
        try {
            this.database.e();
            try {
                _stmt.a0();
                this.database.A();
            } finally {
                this.database.j();
            }
        } finally {
            this.deleteOlderStatement.h(_stmt);
        }
    }

    @Override
    public void deleteByHash(final String hash) {
        this.database.d();
        final k_2 _stmt = this.deleteByHashStatement.b();
        // A null hash binds NULL, and "Hash = NULL" matches no row in SQL, so deleteByHash(null)
        // deletes nothing.
        if (hash == null) {
            _stmt.h0(1);
        }
        else {
            _stmt.R(1, hash);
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
            this.deleteByHashStatement.h(_stmt);
        }
    }
}
