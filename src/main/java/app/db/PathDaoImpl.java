package app.db;

import android.database.Cursor;

import entity.PathEntity;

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

public final class PathDaoImpl implements PathDao {
    private final q_2 database;

    private final i_2 insertionAdapter;

    private final w_2 deleteOlderStatement;

    private final w_2 deleteByPathStatement;

    public PathDaoImpl(q_2 database) {
        this.database = database;
        this.insertionAdapter = new i_2<PathEntity>(database) {
            @Override
            protected String e() {
                // OR REPLACE means inserting a path that conflicts with an existing row overwrites
                // that row, including its startTime, instead of failing.
                return "INSERT OR REPLACE INTO `PathMovieDbTable` (`Path`,`shortHash`,`startTime`) VALUES (?,?,?)";
            }

            @Override
            protected void i(k_2 statement, PathEntity entity) {
                if (entity.path == null) {
                    statement.h0(1);
                }
                else {
                    statement.R(1, entity.path);
                }
                if (entity.shortHash == null) {
                    statement.h0(2);
                }
                else {
                    statement.R(2, entity.shortHash);
                }
                // startTime is bound as a primitive and never NULL.
                statement.H0(3, entity.startTime);
            }
        };
        this.deleteOlderStatement = new w_2(database) {
            @Override
            public String e() {
                // Same rule as the movie table: a row stays while startTime plus offset is at
                // least currentTime.
                final String _query = "DELETE FROM PathMovieDbTable WHERE (startTime + ?) < ? ";
                return _query;
            }
        };
        this.deleteByPathStatement = new w_2(database) {
            @Override
            public String e() {
                final String _query = "DELETE FROM PathMovieDbTable WHERE Path = ? ";
                return _query;
            }
        };
    }

    // This DAO uses no type converters.
    public static List getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void insert(final PathEntity... path) {
        this.database.d();
        this.database.e();
        try {
            this.insertionAdapter.k(path);
            this.database.A();
        } finally {
            this.database.j();
        }
    }

    @Override
    public List<PathEntity> getRecentWithHash(final long currentTime, final int offset) {
        // The shortHash filter and the time window together split the table; with
        // getRecentWithoutHash, every row inside the window is returned by exactly one of the two
        // queries.
        final String _sql = "SELECT * FROM PathMovieDbTable where shortHash is not NULL and (startTime + ?) > ? ";
        final t_2 _statement = t_2.c(_sql, 2);
        int _argIndex = 1;
        _statement.H0(_argIndex, offset);
        _argIndex = 2;
        _statement.H0(_argIndex, currentTime);
        this.database.d();
        final Cursor _cursor = b_2.b(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfPath = a_2.e(_cursor, "Path");
            final int _cursorIndexOfShortHash = a_2.e(_cursor, "shortHash");
            final int _cursorIndexOfStartTime = a_2.e(_cursor, "startTime");
            final List<PathEntity> _result = new ArrayList<PathEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final PathEntity _item;
                final String _tmpPath;
                if (_cursor.isNull(_cursorIndexOfPath)) {
                    _tmpPath = null;
                }
                else {
                    _tmpPath = _cursor.getString(_cursorIndexOfPath);
                }
                final String _tmpShortHash;
                if (_cursor.isNull(_cursorIndexOfShortHash)) {
                    _tmpShortHash = null;
                }
                else {
                    _tmpShortHash = _cursor.getString(_cursorIndexOfShortHash);
                }
                // startTime is not a constructor argument, so it is assigned after construction.
                _item = new PathEntity(_tmpPath,_tmpShortHash);
                final long _tmp;
                _tmp = _cursor.getLong(_cursorIndexOfStartTime);
                _item.startTime = _tmp;
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.h();
        }
    }

    @Override
    public List<PathEntity> getRecentWithoutHash(final long currentTime, final int offset) {
        final String _sql = "SELECT * FROM PathMovieDbTable where shortHash is NULL and (startTime + ?) > ? ";
        final t_2 _statement = t_2.c(_sql, 2);
        int _argIndex = 1;
        _statement.H0(_argIndex, offset);
        _argIndex = 2;
        _statement.H0(_argIndex, currentTime);
        this.database.d();
        final Cursor _cursor = b_2.b(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfPath = a_2.e(_cursor, "Path");
            final int _cursorIndexOfShortHash = a_2.e(_cursor, "shortHash");
            final int _cursorIndexOfStartTime = a_2.e(_cursor, "startTime");
            final List<PathEntity> _result = new ArrayList<PathEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final PathEntity _item;
                final String _tmpPath;
                if (_cursor.isNull(_cursorIndexOfPath)) {
                    _tmpPath = null;
                }
                else {
                    _tmpPath = _cursor.getString(_cursorIndexOfPath);
                }
                final String _tmpShortHash;
                if (_cursor.isNull(_cursorIndexOfShortHash)) {
                    _tmpShortHash = null;
                }
                else {
                    _tmpShortHash = _cursor.getString(_cursorIndexOfShortHash);
                }
                _item = new PathEntity(_tmpPath,_tmpShortHash);
                final long _tmp;
                _tmp = _cursor.getLong(_cursorIndexOfStartTime);
                _item.startTime = _tmp;
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.h();
        }
    }

    @Override
    public void deleteOlderThan(final long currentTime, final int offset) {
        this.database.d();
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
    public void deleteByPath(final String path) {
        this.database.d();
        final k_2 _stmt = this.deleteByPathStatement.b();
        // Binding NULL makes "Path = NULL" match nothing, so deleteByPath(null) leaves the table
        // unchanged.
        if (path == null) {
            _stmt.h0(1);
        }
        else {
            _stmt.R(1, path);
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
            this.deleteByPathStatement.h(_stmt);
        }
    }
}
