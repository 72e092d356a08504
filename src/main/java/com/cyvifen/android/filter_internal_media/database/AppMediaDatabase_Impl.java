package com.cyvifen.android.filter_internal_media.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import app.db.MovieDao;
import app.db.MovieDaoImpl;
import app.db.PathDao;
import app.db.PathDaoImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppMediaDatabase_Impl extends AppMediaDatabase {
  private volatile PathDao pathDao;

  private volatile MovieDao movieDao;

  // Builds the open helper. The version passed to the callback is 12, and the two hash strings
  // must match the schema this class creates and validates.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(12) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Creation order: tables first, then their indexes, then the master table with its
        // identity row. Every statement uses IF NOT EXISTS, so running it again is harmless.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PathMovieDbTable` (`Path` TEXT NOT NULL, `shortHash` TEXT, `startTime` INTEGER NOT NULL, PRIMARY KEY(`Path`))");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_PathMovieDbTable_Path` ON `PathMovieDbTable` (`Path`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_PathMovieDbTable_shortHash` ON `PathMovieDbTable` (`shortHash`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_PathMovieDbTable_startTime` ON `PathMovieDbTable` (`startTime`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MovieDbTable` (`Hash` TEXT NOT NULL, `activePath` TEXT, `tempDecision` INTEGER, `finalDecision` INTEGER, `userDecision` INTEGER, `StartTime` INTEGER NOT NULL, PRIMARY KEY(`Hash`))");
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_MovieDbTable_Hash` ON `MovieDbTable` (`Hash`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_MovieDbTable_activePath` ON `MovieDbTable` (`activePath`)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_MovieDbTable_StartTime` ON `MovieDbTable` (`StartTime`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The row id 42 and the identity hash written here are what later opens compare against
        // the expected schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '07bde82344f850153b3041b2d6f8ff64')");
      }

      // Drops both data tables. Any other table would have to be added here too, or it would
      // survive the reset.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `PathMovieDbTable`");
        _db.execSQL("DROP TABLE IF EXISTS `MovieDbTable`");
        List _callbacks = AppMediaDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          Iterator _iterator = _callbacks.iterator();
          while (_iterator.hasNext()) {
            ((RoomDatabase.Callback) _iterator.next()).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        List _callbacks = AppMediaDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          Iterator _iterator = _callbacks.iterator();
          while (_iterator.hasNext()) {
            ((RoomDatabase.Callback) _iterator.next()).onCreate(_db);
          }
        }
      }

      // The opened handle is stored before v() runs and before callbacks fire, so both of them see
      // the live database.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        AppMediaDatabase_Impl.this.mDatabase = _db;
        AppMediaDatabase_Impl.this.internalInitInvalidationTracker(_db);
        List _callbacks = AppMediaDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          Iterator _iterator = _callbacks.iterator();
          while (_iterator.hasNext()) {
            ((RoomDatabase.Callback) _iterator.next()).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Validates the on-disk schema against the expected columns and indexes, table by table. The
      // first mismatch returns false with both descriptions, and later tables are not checked.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsPathMovieDbTable = new HashMap<String, TableInfo.Column>(3);
        // Path is the only primary key column (position 1), is TEXT and is not null. This must
        // stay in step with the CREATE statement above.
        _columnsPathMovieDbTable.put("Path", new TableInfo.Column("Path", "TEXT", true, 1, null, 1));
        _columnsPathMovieDbTable.put("shortHash", new TableInfo.Column("shortHash", "TEXT", false, 0, null, 1));
        _columnsPathMovieDbTable.put("startTime", new TableInfo.Column("startTime", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysPathMovieDbTable = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesPathMovieDbTable = new HashSet<TableInfo.Index>(3);
        _indicesPathMovieDbTable.add(new TableInfo.Index("index_PathMovieDbTable_Path", true, Arrays.asList("Path"), Arrays.asList("ASC")));
        _indicesPathMovieDbTable.add(new TableInfo.Index("index_PathMovieDbTable_shortHash", false, Arrays.asList("shortHash"), Arrays.asList("ASC")));
        _indicesPathMovieDbTable.add(new TableInfo.Index("index_PathMovieDbTable_startTime", false, Arrays.asList("startTime"), Arrays.asList("ASC")));
        final TableInfo _infoPathMovieDbTable = new TableInfo("PathMovieDbTable", _columnsPathMovieDbTable, _foreignKeysPathMovieDbTable, _indicesPathMovieDbTable);
        final TableInfo _existingPathMovieDbTable = TableInfo.read(_db, "PathMovieDbTable");
        if (!_infoPathMovieDbTable.equals(_existingPathMovieDbTable)) {
          return new RoomOpenHelper.ValidationResult(false, "PathMovieDbTable(com.cyvifen.android.filter_internal_media.database.tables.PathMovieDbTable).\n"
                  + " Expected:\n" + _infoPathMovieDbTable + "\n"
                  + " Found:\n" + _existingPathMovieDbTable);
        }
        final HashMap<String, TableInfo.Column> _columnsMovieDbTable = new HashMap<String, TableInfo.Column>(6);
        _columnsMovieDbTable.put("Hash", new TableInfo.Column("Hash", "TEXT", true, 1, null, 1));
        _columnsMovieDbTable.put("activePath", new TableInfo.Column("activePath", "TEXT", false, 0, null, 1));
        _columnsMovieDbTable.put("tempDecision", new TableInfo.Column("tempDecision", "INTEGER", false, 0, null, 1));
        _columnsMovieDbTable.put("finalDecision", new TableInfo.Column("finalDecision", "INTEGER", false, 0, null, 1));
        _columnsMovieDbTable.put("userDecision", new TableInfo.Column("userDecision", "INTEGER", false, 0, null, 1));
        _columnsMovieDbTable.put("StartTime", new TableInfo.Column("StartTime", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysMovieDbTable = new HashSet(0);
        final HashSet<TableInfo.Index> _indicesMovieDbTable = new HashSet<TableInfo.Index>(3);
        _indicesMovieDbTable.add(new TableInfo.Index("index_MovieDbTable_Hash", true, Arrays.asList("Hash"), Arrays.asList("ASC")));
        _indicesMovieDbTable.add(new TableInfo.Index("index_MovieDbTable_activePath", false, Arrays.asList("activePath"), Arrays.asList("ASC")));
        _indicesMovieDbTable.add(new TableInfo.Index("index_MovieDbTable_StartTime", false, Arrays.asList("StartTime"), Arrays.asList("ASC")));
        final TableInfo _infoMovieDbTable = new TableInfo("MovieDbTable", _columnsMovieDbTable, _foreignKeysMovieDbTable, _indicesMovieDbTable);
        final TableInfo _existingMovieDbTable = TableInfo.read(_db, "MovieDbTable");
        if (!_infoMovieDbTable.equals(_existingMovieDbTable)) {
          return new RoomOpenHelper.ValidationResult(false, "MovieDbTable(com.cyvifen.android.filter_internal_media.database.tables.MovieDbTable).\n"
                  + " Expected:\n" + _infoMovieDbTable + "\n"
                  + " Found:\n" + _existingMovieDbTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "07bde82344f850153b3041b2d6f8ff64", "ae25f3c09b55c505fdbb3816691ad54f");
    // The helper uses the configured name and factory, with the callback above handling create,
    // open and validation.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists the two tables whose changes are tracked. A new entity table has to be named here as
    // well.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "PathMovieDbTable","MovieDbTable");
  }

  // Clears both tables in one transaction. The checkpoint and VACUUM run in finally, so they
  // happen even if a delete throws.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `PathMovieDbTable`");
      _db.execSQL("DELETE FROM `MovieDbTable`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint writes the deletions into the main file before VACUUM shrinks it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while one is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // No type converters are needed by either DAO, so each maps to an empty list.
    _typeConvertersMap.put(PathDao.class, PathDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(MovieDao.class, MovieDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set getRequiredAutoMigrationSpecs() {
    final HashSet _requiredAutoMigrationSpecsSet = new HashSet();
    return _requiredAutoMigrationSpecsSet;
  }

  @Override
  public List getAutoMigrations(Map autoMigrationSpecsMap) {
    final List _autoMigrations = new ArrayList();
    return _autoMigrations;
  }

  // Double-checked creation, made correct by the volatile field, so only one PathDaoImpl is ever
  // published.
  @Override
  public PathDao pathDao() {
    if (pathDao != null) {
      return pathDao;
    } else {
      synchronized(this) {
        if(pathDao == null) {
          pathDao = new PathDaoImpl(this);
        }
        return pathDao;
      }
    }
  }

  @Override
  public MovieDao movieDao() {
    if (movieDao != null) {
      return movieDao;
    } else {
      synchronized(this) {
        if(movieDao == null) {
          movieDao = new MovieDaoImpl(this);
        }
        return movieDao;
      }
    }
  }
}
