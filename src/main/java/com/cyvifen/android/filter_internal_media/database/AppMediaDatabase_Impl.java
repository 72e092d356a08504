package com.cyvifen.android.filter_internal_media.database;

import g1.f_2;
import g1.s_2;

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

import k1.g_2;
import k1.h_2;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppMediaDatabase_Impl extends AppMediaDatabase {
  private volatile PathDao pathDao;

  private volatile MovieDao movieDao;

  // Builds the open helper. The version passed to the callback is 12, and the two hash strings
  // must match the schema this class creates and validates.
  @Override
  protected h_2 i(f_2 config) {
    final s_2 _openCallback = new s_2(config, new s_2.b_2(12) {
      @Override
      public void a(g_2 _db) {
        // Creation order: tables first, then their indexes, then the master table with its
        // identity row. Every statement uses IF NOT EXISTS, so running it again is harmless.
        _db.Q("CREATE TABLE IF NOT EXISTS `PathMovieDbTable` (`Path` TEXT NOT NULL, `shortHash` TEXT, `startTime` INTEGER NOT NULL, PRIMARY KEY(`Path`))");
        _db.Q("CREATE UNIQUE INDEX IF NOT EXISTS `index_PathMovieDbTable_Path` ON `PathMovieDbTable` (`Path`)");
        _db.Q("CREATE INDEX IF NOT EXISTS `index_PathMovieDbTable_shortHash` ON `PathMovieDbTable` (`shortHash`)");
        _db.Q("CREATE INDEX IF NOT EXISTS `index_PathMovieDbTable_startTime` ON `PathMovieDbTable` (`startTime`)");
        _db.Q("CREATE TABLE IF NOT EXISTS `MovieDbTable` (`Hash` TEXT NOT NULL, `activePath` TEXT, `tempDecision` INTEGER, `finalDecision` INTEGER, `userDecision` INTEGER, `StartTime` INTEGER NOT NULL, PRIMARY KEY(`Hash`))");
        _db.Q("CREATE UNIQUE INDEX IF NOT EXISTS `index_MovieDbTable_Hash` ON `MovieDbTable` (`Hash`)");
        _db.Q("CREATE INDEX IF NOT EXISTS `index_MovieDbTable_activePath` ON `MovieDbTable` (`activePath`)");
        _db.Q("CREATE INDEX IF NOT EXISTS `index_MovieDbTable_StartTime` ON `MovieDbTable` (`StartTime`)");
        _db.Q("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The row id 42 and the identity hash written here are what later opens compare against
        // the expected schema.
        _db.Q("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '07bde82344f850153b3041b2d6f8ff64')");
      }

      // Drops both data tables. Any other table would have to be added here too, or it would
      // survive the reset.
      @Override
      public void b(g_2 _db) {
        _db.Q("DROP TABLE IF EXISTS `PathMovieDbTable`");
        _db.Q("DROP TABLE IF EXISTS `MovieDbTable`");
        List _callbacks = AppMediaDatabase_Impl.this.h;
        if (_callbacks != null) {
          Iterator _iterator = _callbacks.iterator();
          // If any callback is registered, this path throws, so the list must be null or empty for
          // a drop to finish.
          if (_iterator.hasNext()) {
            android.support.v4.media.a_2.a(_iterator.next());
            throw null;
          }
        }
      }

      @Override
      public void c(g_2 _db) {
        List _callbacks = AppMediaDatabase_Impl.this.h;
        if (_callbacks != null) {
          Iterator _iterator = _callbacks.iterator();
          if (_iterator.hasNext()) {
            android.support.v4.media.a_2.a(_iterator.next());
            throw null;
          }
        }
      }

      // The opened handle is stored before v() runs and before callbacks fire, so both of them see
      // the live database.
      @Override
      public void d(g_2 _db) {
        AppMediaDatabase_Impl.this.a = _db;
        AppMediaDatabase_Impl.this.v(_db);
        List _callbacks = AppMediaDatabase_Impl.this.h;
        if (_callbacks != null) {
          Iterator _iterator = _callbacks.iterator();
          if (_iterator.hasNext()) {
            android.support.v4.media.a_2.a(_iterator.next());
            throw null;
          }
        }
      }

      @Override
      public void e(g_2 _db) {
      }

      @Override
      public void f(g_2 _db) {
        i1.b_2.a(_db);
      }

      // Validates the on-disk schema against the expected columns and indexes, table by table. The
      // first mismatch returns false with both descriptions, and later tables are not checked.
      @Override
      public s_2.c_2 g(g_2 _db) {
        final HashMap<String, i1.d_2.a_2> _columnsPathMovieDbTable = new HashMap<String, i1.d_2.a_2>(3);
        // Path is the only primary key column (position 1), is TEXT and is not null. This must
        // stay in step with the CREATE statement above.
        _columnsPathMovieDbTable.put("Path", new i1.d_2.a_2("Path", "TEXT", true, 1, null, 1));
        _columnsPathMovieDbTable.put("shortHash", new i1.d_2.a_2("shortHash", "TEXT", false, 0, null, 1));
        _columnsPathMovieDbTable.put("startTime", new i1.d_2.a_2("startTime", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysPathMovieDbTable = new HashSet(0);
        final HashSet<i1.d_2.e_2> _indicesPathMovieDbTable = new HashSet<i1.d_2.e_2>(3);
        _indicesPathMovieDbTable.add(new i1.d_2.e_2("index_PathMovieDbTable_Path", true, Arrays.asList("Path"), Arrays.asList("ASC")));
        _indicesPathMovieDbTable.add(new i1.d_2.e_2("index_PathMovieDbTable_shortHash", false, Arrays.asList("shortHash"), Arrays.asList("ASC")));
        _indicesPathMovieDbTable.add(new i1.d_2.e_2("index_PathMovieDbTable_startTime", false, Arrays.asList("startTime"), Arrays.asList("ASC")));
        final i1.d_2 _infoPathMovieDbTable = new i1.d_2("PathMovieDbTable", _columnsPathMovieDbTable, _foreignKeysPathMovieDbTable, _indicesPathMovieDbTable);
        final i1.d_2 _existingPathMovieDbTable = i1.d_2.a(_db, "PathMovieDbTable");
        if (!_infoPathMovieDbTable.equals(_existingPathMovieDbTable)) {
          return new s_2.c_2(false, "PathMovieDbTable(com.cyvifen.android.filter_internal_media.database.tables.PathMovieDbTable).\n"
                  + " Expected:\n" + _infoPathMovieDbTable + "\n"
                  + " Found:\n" + _existingPathMovieDbTable);
        }
        final HashMap<String, i1.d_2.a_2> _columnsMovieDbTable = new HashMap<String, i1.d_2.a_2>(6);
        _columnsMovieDbTable.put("Hash", new i1.d_2.a_2("Hash", "TEXT", true, 1, null, 1));
        _columnsMovieDbTable.put("activePath", new i1.d_2.a_2("activePath", "TEXT", false, 0, null, 1));
        _columnsMovieDbTable.put("tempDecision", new i1.d_2.a_2("tempDecision", "INTEGER", false, 0, null, 1));
        _columnsMovieDbTable.put("finalDecision", new i1.d_2.a_2("finalDecision", "INTEGER", false, 0, null, 1));
        _columnsMovieDbTable.put("userDecision", new i1.d_2.a_2("userDecision", "INTEGER", false, 0, null, 1));
        _columnsMovieDbTable.put("StartTime", new i1.d_2.a_2("StartTime", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysMovieDbTable = new HashSet(0);
        final HashSet<i1.d_2.e_2> _indicesMovieDbTable = new HashSet<i1.d_2.e_2>(3);
        _indicesMovieDbTable.add(new i1.d_2.e_2("index_MovieDbTable_Hash", true, Arrays.asList("Hash"), Arrays.asList("ASC")));
        _indicesMovieDbTable.add(new i1.d_2.e_2("index_MovieDbTable_activePath", false, Arrays.asList("activePath"), Arrays.asList("ASC")));
        _indicesMovieDbTable.add(new i1.d_2.e_2("index_MovieDbTable_StartTime", false, Arrays.asList("StartTime"), Arrays.asList("ASC")));
        final i1.d_2 _infoMovieDbTable = new i1.d_2("MovieDbTable", _columnsMovieDbTable, _foreignKeysMovieDbTable, _indicesMovieDbTable);
        final i1.d_2 _existingMovieDbTable = i1.d_2.a(_db, "MovieDbTable");
        if (!_infoMovieDbTable.equals(_existingMovieDbTable)) {
          return new s_2.c_2(false, "MovieDbTable(com.cyvifen.android.filter_internal_media.database.tables.MovieDbTable).\n"
                  + " Expected:\n" + _infoMovieDbTable + "\n"
                  + " Found:\n" + _existingMovieDbTable);
        }
        return new s_2.c_2(true, null);
      }
    }, "07bde82344f850153b3041b2d6f8ff64", "ae25f3c09b55c505fdbb3816691ad54f");
    // The helper uses the configured name and factory, with the callback above handling create,
    // open and validation.
    final h_2.b_2 _sqliteConfig = h_2.b_2.a(config.a)
        .c(config.b)
        .b(_openCallback)
        .a();
    final h_2 _helper = config.c.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected androidx.room.c_2 h() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Lists the two tables whose changes are tracked. A new entity table has to be named here as
    // well.
    return new androidx.room.c_2(this, _shadowTablesMap, _viewTables, "PathMovieDbTable","MovieDbTable");
  }

  // Clears both tables in one transaction. The checkpoint and VACUUM run in finally, so they
  // happen even if a delete throws.
  @Override
  public void f() {
    super.c();
    final g_2 _db = super.n().Y0();
    try {
      super.e();
      _db.Q("DELETE FROM `PathMovieDbTable`");
      _db.Q("DELETE FROM `MovieDbTable`");
      super.A();
    } finally {
      super.j();
      // A full WAL checkpoint writes the deletions into the main file before VACUUM shrinks it.
      _db.d1("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while one is still open.
      if (!_db.t0()) {
        _db.Q("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> q() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // No type converters are needed by either DAO, so each maps to an empty list.
    _typeConvertersMap.put(PathDao.class, PathDaoImpl.emptyList());
    _typeConvertersMap.put(MovieDao.class, MovieDaoImpl.emptyList());
    return _typeConvertersMap;
  }

  @Override
  public Set p() {
    final HashSet _requiredAutoMigrationSpecsSet = new HashSet();
    return _requiredAutoMigrationSpecsSet;
  }

  @Override
  public List k(Map autoMigrationSpecsMap) {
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
