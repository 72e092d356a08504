/*
 * Implements PathDao over a Room database and stores each PathEntity in PathMovieDbTable as a
 * path, an optional short hash and a start time. Inserts run the prepared insertion adapter inside
 * a transaction, and the two deletes run shared compiled statements inside a transaction. The two
 * queries build pooled SELECTs and map each cursor row back to a PathEntity. The queries split
 * recent rows by whether shortHash is NULL. All four time-based methods compare startTime + offset
 * with currentTime.
 */
package app.db;

import android.database.Cursor;

import entries.PathEntity;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.sqlite.db.SupportSQLiteStatement;

public final class PathDaoImpl implements PathDao {
    private final RoomDatabase database;

    /**
     * Writes whole PathEntity rows; used only by insert.
     */
    private final EntityInsertionAdapter insertionAdapter;

    /**
     * Reusable compiled deletes, acquired and released on each call by deleteOlderThan and
     * deleteByPath.
     */
    private final SharedSQLiteStatement deleteOlderStatement;

    private final SharedSQLiteStatement deleteByPathStatement;

    public PathDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<PathEntity>(database) {
            @Override
            protected String createQuery() {
                // OR REPLACE means a row that conflicts with an existing row on a unique or
                // primary key replaces that row instead of throwing. The movie table's insert
                // aborts on a conflict instead.
                return "INSERT OR REPLACE INTO `PathMovieDbTable` (`Path`,`shortHash`,`startTime`) VALUES (?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, PathEntity entity) {
                // Field names differ from the columns: key is written to Path, value to shortHash
                // and timestamp to startTime, in the order of the column list above.
                if (entity.key == null) {
                    statement.bindNull(1);
                }
                else {
                    statement.bindString(1, entity.key);
                }
                if (entity.value == null) {
                    statement.bindNull(2);
                }
                else {
                    statement.bindString(2, entity.value);
                }
                statement.bindLong(3, entity.timestamp);
            }
        };
        this.deleteOlderStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Uses the same window rule as the movie table: offset fills parameter 1 and
                // currentTime parameter 2. Example: startTime 200, offset 100 and currentTime 301
                // give 300 < 301, so the row is deleted.
                final String _query = "DELETE FROM PathMovieDbTable WHERE (startTime + ?) < ? ";
                return _query;
            }
        };
        this.deleteByPathStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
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
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // All entries go in one transaction, so a failing entry rolls back the whole batch; an
            // empty array commits with no change.
            this.insertionAdapter.insert(path);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public List<PathEntity> getRecentWithHash(final long currentTime, final int offset) {
        // Returns only rows that already have a short hash and whose startTime + offset is
        // strictly greater than currentTime. A row exactly at the boundary is neither returned nor
        // deleted by deleteOlderThan.
        final String _sql = "SELECT * FROM PathMovieDbTable where shortHash is not NULL and (startTime + ?) > ? ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, offset);
        _argIndex = 2;
        _statement.bindLong(_argIndex, currentTime);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "Path");
            final int _cursorIndexOfShortHash = CursorUtil.getColumnIndexOrThrow(_cursor, "shortHash");
            final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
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
                // The two-argument constructor used here receives no time, so the stored startTime
                // is assigned to timestamp afterwards.
                _item = new PathEntity(_tmpPath,_tmpShortHash);
                final long _tmp;
                _tmp = _cursor.getLong(_cursorIndexOfStartTime);
                _item.timestamp = _tmp;
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            // The cursor and the pooled query are released in finally, even if mapping a row
            // throws.
            _statement.release();
        }
    }

    @Override
    public List<PathEntity> getRecentWithoutHash(final long currentTime, final int offset) {
        // The complement of getRecentWithHash: the same window, but only rows whose shortHash is
        // NULL, so each recent row appears in exactly one of the two results.
        final String _sql = "SELECT * FROM PathMovieDbTable where shortHash is NULL and (startTime + ?) > ? ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, offset);
        _argIndex = 2;
        _statement.bindLong(_argIndex, currentTime);
        this.database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "Path");
            final int _cursorIndexOfShortHash = CursorUtil.getColumnIndexOrThrow(_cursor, "shortHash");
            final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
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
                _item.timestamp = _tmp;
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteOlderThan(final long currentTime, final int offset) {
        this.database.assertNotSuspendingTransaction();
        // Acquired before the transaction and released in the outer finally after it ends, so the
        // statement returns for reuse even if the delete throws.
        final SupportSQLiteStatement _stmt = this.deleteOlderStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, offset);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, currentTime);
        try {
            this.database.beginTransaction();
            try {
                // The deleted-row count is discarded; deleting nothing still commits.
                _stmt.executeUpdateDelete();
                this.database.setTransactionSuccessful();
            } finally {
                this.database.endTransaction();
            }
        } finally {
            this.deleteOlderStatement.release(_stmt);
        }
    }

    @Override
    public void deleteByPath(final String path) {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.deleteByPathStatement.acquire();
        // A null path binds NULL, and Path = NULL never matches in SQL, so nothing is deleted.
        if (path == null) {
            _stmt.bindNull(1);
        }
        else {
            _stmt.bindString(1, path);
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
            this.deleteByPathStatement.release(_stmt);
        }
    }
}
