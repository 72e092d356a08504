/*
 * Implements MovieDao over a Room database and stores each MovieEntity as a row of MovieDbTable.
 * The constructor prepares the entity adapters and two shared delete statements once. Each write
 * method runs one of these inside a transaction. getRecent instead builds a pooled query, reads a
 * cursor and maps each row back to a MovieEntity. The three nullable Boolean fields are stored as
 * 1, 0 or NULL and read back the same way. getRecent and deleteOlderThan compare StartTime +
 * offset with currentTime using opposite strict operators.
 */
package app.db;

import android.database.Cursor;

import entity.MovieEntity;

import androidx.room.EntityDeletionOrUpdateAdapter;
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

public final class MovieDaoImpl implements MovieDao {
    /**
     * The Room database that every adapter and statement below is bound to; all transactions and
     * queries go through it.
     */
    private final RoomDatabase database;

    /**
     * Writes whole MovieEntity rows; used only by insert.
     */
    private final EntityInsertionAdapter insertionAdapter;

    private final EntityDeletionOrUpdateAdapter deletionAdapter;

    /**
     * Rewrites all six columns of the row whose Hash matches the entity; used by update.
     */
    private final EntityDeletionOrUpdateAdapter updateAdapter;

    /**
     * Reusable compiled statements for the two bulk deletes; each call acquires, binds, runs and
     * releases one, so a single compiled statement serves repeated calls.
     */
    private final SharedSQLiteStatement deleteOlderStatement;

    private final SharedSQLiteStatement deleteByHashStatement;

    /**
     * Only builds the adapters and statements; no SQL runs until a DAO method uses them.
     */
    public MovieDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<MovieEntity>(database) {
            @Override
            protected String createQuery() {
                // The column order here fixes the bind indices below: 1 Hash, 2 activePath, 3 to 5
                // the three decisions, 6 StartTime. OR ABORT makes a constraint conflict throw,
                // which in insert leaves the transaction uncommitted.
                return "INSERT OR ABORT INTO `MovieDbTable` (`Hash`,`activePath`,`tempDecision`,`finalDecision`,`userDecision`,`StartTime`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, MovieEntity entity) {
                if (entity.hash == null) {
                    statement.bindNull(1);
                }
                else {
                    statement.bindString(1, entity.hash);
                }
                if (entity.activePath == null) {
                    statement.bindNull(2);
                }
                else {
                    statement.bindString(2, entity.activePath);
                }
                final Integer _tmp;
                // A nullable Boolean is bound as NULL, 1 or 0, so the column keeps three states:
                // null stays NULL, true binds 1, false binds 0. Parameters 4 and 5 use the same
                // mapping.
                _tmp = entity.tempDecision == null ? null : (entity.tempDecision ? 1 : 0);
                if (_tmp == null) {
                    statement.bindNull(3);
                }
                else {
                    statement.bindLong(3, _tmp);
                }
                final Integer _tmp_1;
                _tmp_1 = entity.finalDecision == null ? null : (entity.finalDecision ? 1 : 0);
                if (_tmp_1 == null) {
                    statement.bindNull(4);
                }
                else {
                    statement.bindLong(4, _tmp_1);
                }
                final Integer _tmp_2;
                _tmp_2 = entity.userDecision == null ? null : (entity.userDecision ? 1 : 0);
                if (_tmp_2 == null) {
                    statement.bindNull(5);
                }
                else {
                    statement.bindLong(5, _tmp_2);
                }
                // startTime is a primitive long, so it is bound directly with no null branch.
                statement.bindLong(6, entity.startTime);
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<MovieEntity>(database) {
            @Override
            protected String createQuery() {
                // Matches rows by Hash alone, so bind supplies just that one parameter.
                return "DELETE FROM `MovieDbTable` WHERE `Hash` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, MovieEntity entity) {
                if (entity.hash == null) {
                    statement.bindNull(1);
                }
                else {
                    statement.bindString(1, entity.hash);
                }
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<MovieEntity>(database) {
            @Override
            protected String createQuery() {
                // Seven parameters: the six new column values, then the Hash used to find the row.
                // Parameters 1 and 7 both come from entity.hash, so an update never changes a
                // row's Hash; it rewrites the other columns of the row with that Hash.
                return "UPDATE OR ABORT `MovieDbTable` SET `Hash` = ?,`activePath` = ?,`tempDecision` = ?,`finalDecision` = ?,`userDecision` = ?,`StartTime` = ? WHERE `Hash` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, MovieEntity entity) {
                if (entity.hash == null) {
                    statement.bindNull(1);
                }
                else {
                    statement.bindString(1, entity.hash);
                }
                if (entity.activePath == null) {
                    statement.bindNull(2);
                }
                else {
                    statement.bindString(2, entity.activePath);
                }
                final Integer _tmp;
                _tmp = entity.tempDecision == null ? null : (entity.tempDecision ? 1 : 0);
                if (_tmp == null) {
                    statement.bindNull(3);
                }
                else {
                    statement.bindLong(3, _tmp);
                }
                final Integer _tmp_1;
                _tmp_1 = entity.finalDecision == null ? null : (entity.finalDecision ? 1 : 0);
                if (_tmp_1 == null) {
                    statement.bindNull(4);
                }
                else {
                    statement.bindLong(4, _tmp_1);
                }
                final Integer _tmp_2;
                _tmp_2 = entity.userDecision == null ? null : (entity.userDecision ? 1 : 0);
                if (_tmp_2 == null) {
                    statement.bindNull(5);
                }
                else {
                    statement.bindLong(5, _tmp_2);
                }
                statement.bindLong(6, entity.startTime);
                // Parameter 7 is the WHERE Hash = ? value; it repeats entity.hash so the row is
                // found by the same hash that parameter 1 writes back.
                if (entity.hash == null) {
                    statement.bindNull(7);
                }
                else {
                    statement.bindString(7, entity.hash);
                }
            }
        };
        this.deleteOlderStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Deletes rows whose window has ended, with offset as parameter 1 and currentTime
                // as parameter 2. Example: StartTime 1000, offset 500 and currentTime 1600 give
                // 1500 < 1600, so the row is deleted; at currentTime 1500 the strict comparison
                // keeps it.
                final String _query = "DELETE FROM MovieDbTable WHERE (StartTime + ?) < ? ";
                return _query;
            }
        };
        this.deleteByHashStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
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
        // Every method calls assertNotSuspendingTransaction() before touching the database and pairs
        // beginTransaction() with endTransaction() in a finally block; setTransactionSuccessful() runs only when the work succeeded, so a thrown error ends the transaction
        // without committing.
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // The adapter inserts the array entries within this one transaction, so one failing
            // row rolls back the whole batch; an empty array inserts nothing and still commits.
            this.insertionAdapter.insert(movies);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public List getRecent(final long currentTime, final int offset) {
        // Selects rows still inside the window, the strict opposite of deleteOlderThan. Example: a
        // row with StartTime 1000 and offset 500 is returned while currentTime is below 1500. At
        // exactly 1500 it is neither returned here nor deleted by deleteOlderThan.
        final String _sql = "SELECT * FROM MovieDbTable WHERE (StartTime + ?) > ? ";
        // Takes a query object from Room's pool, sized for two arguments; it must be released in
        // the finally block below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        // offset fills the placeholder inside StartTime + ? and currentTime fills the second one;
        // swapping them changes which rows match. The int offset is widened to long for binding.
        _statement.bindLong(_argIndex, offset);
        _argIndex = 2;
        _statement.bindLong(_argIndex, currentTime);
        // The read is a single SELECT and runs outside any transaction.
        this.database.assertNotSuspendingTransaction();
        // false means the cursor is not copied first and null means no cancellation signal, so
        // rows are read from the live cursor.
        final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
        try {
            // Column positions are looked up by name once before the loop; a missing column throws
            // rather than reading the wrong field.
            final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "Hash");
            final int _cursorIndexOfActivePath = CursorUtil.getColumnIndexOrThrow(_cursor, "activePath");
            final int _cursorIndexOfTempDecision = CursorUtil.getColumnIndexOrThrow(_cursor, "tempDecision");
            final int _cursorIndexOfFinalDecision = CursorUtil.getColumnIndexOrThrow(_cursor, "finalDecision");
            final int _cursorIndexOfUserDecision = CursorUtil.getColumnIndexOrThrow(_cursor, "userDecision");
            final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "StartTime");
            // The list is presized to the row count; with no matching rows an empty list is
            // returned, never null.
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
                // Reverses the bind mapping: NULL gives null, 0 gives false and any other stored
                // integer gives true, so a stored 2 reads as true.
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
                _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
                // The argument order must match MovieEntity's constructor: hash, activePath, the
                // three decisions, then startTime.
                _item = new MovieEntity(_tmpHash,_tmpActivePath,_tmpTempDecision,_tmpFinalDecision,_tmpUserDecision,_tmpStartTime);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the query returned to the pool in finally, so both happen
            // even when a column lookup or row mapping throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void update(final MovieEntity entity) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Rewrites the row whose Hash equals entity.hash. If no row has that Hash, nothing
            // changes and no error is raised, so update never creates a row.
            this.updateAdapter.handle(entity);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void deleteOlderThan(final long currentTime, final int offset) {
        this.database.assertNotSuspendingTransaction();
        // The shared statement is acquired before the transaction and released in the outer
        // finally after the transaction ends, so it returns for reuse even when the delete throws.
        final SupportSQLiteStatement _stmt = this.deleteOlderStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, offset);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, currentTime);
        try {
            this.database.beginTransaction();
            try {
                // The deleted-row count that executeUpdateDelete returns is discarded; deleting
                // nothing still commits.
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
    public void deleteByHash(final String hash) {
        this.database.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = this.deleteByHashStatement.acquire();
        // A null hash binds NULL, and Hash = NULL is never true in SQL, so the call deletes no
        // rows, not even rows whose Hash is NULL.
        if (hash == null) {
            _stmt.bindNull(1);
        }
        else {
            _stmt.bindString(1, hash);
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
            this.deleteByHashStatement.release(_stmt);
        }
    }
}
