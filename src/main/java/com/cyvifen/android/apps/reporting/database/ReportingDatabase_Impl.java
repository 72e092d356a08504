/*
 * Concrete Room database behind ReportingDatabase, at schema version 2. It creates, validates,
 * drops and clears the DAILY_USAGE, EVENTS and PICKUP_TIMES tables, and hands out one lazily
 * created object per DAO type. createOpenHelper plugs a RoomOpenHelper delegate into the SQLite
 * open helper. Its hooks create the tables on a fresh file, validate the schema after open or
 * migration, and drop everything when no migration applies. The invalidation tracker watches the
 * same three tables, and clearAllTables empties them in one transaction before compacting the
 * file.
 */
package com.cyvifen.android.apps.reporting.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;

import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ReportingDatabase_Impl extends ReportingDatabase {
  // Volatile, so a DAO stored under the lock in a getter is seen fully built by threads that read
  // it without the lock.
  private volatile DailySummaryDao _dailySummaryDao;

  private volatile EventDao _eventDao;

  private volatile PickupTimesDao _pickupTimesDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Version 2 here must match the migration target in ReportingDatabase; the first hash after
    // the delegate is the same identity string that createAllTables stores.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DAILY_USAGE` (`day` TEXT NOT NULL, `duration` INTEGER NOT NULL, `category` INTEGER NOT NULL, PRIMARY KEY(`day`, `category`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `EVENTS` (`package_name` TEXT NOT NULL, `title` TEXT, `start_time` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `category` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PICKUP_TIMES` (`date` TEXT NOT NULL, `hour` INTEGER NOT NULL, `count` INTEGER NOT NULL, PRIMARY KEY(`date`, `hour`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 of room_master_table holds the schema identity hash, which Room compares on later
        // opens to detect a changed schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd8c70e3d2b3bfc268a52753fb9bc5763')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `DAILY_USAGE`");
        _db.execSQL("DROP TABLE IF EXISTS `EVENTS`");
        _db.execSQL("DROP TABLE IF EXISTS `PICKUP_TIMES`");
        // Reached on destructive fallback: once all three tables are gone, registered callbacks
        // are told the data was wiped.
        List _callbacks = ReportingDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          Iterator _iterator = _callbacks.iterator();
          while (_iterator.hasNext()) {
            ((RoomDatabase.Callback) _iterator.next()).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        List _callbacks = ReportingDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          Iterator _iterator = _callbacks.iterator();
          while (_iterator.hasNext()) {
            ((RoomDatabase.Callback) _iterator.next()).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open handle is stored and the invalidation tracker set up before user callbacks run,
        // so the callbacks see the database already attached.
        ReportingDatabase_Impl.this.mDatabase = _db;
        ReportingDatabase_Impl.this.internalInitInvalidationTracker(_db);
        List _callbacks = ReportingDatabase_Impl.this.mCallbacks;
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
        // Removes full-text-search sync triggers before a migration; none of the three tables here
        // is an FTS table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsDailyUsage = new HashMap<String, TableInfo.Column>(3);
        // The Column arguments are name, type, notNull, primaryKeyPosition, default and
        // createdFrom. Positions 1 and 2 for day and category mirror PRIMARY KEY(day, category); 0
        // means the column is not in the key.
        _columnsDailyUsage.put("day", new TableInfo.Column("day", "TEXT", true, 1, null, 1));
        _columnsDailyUsage.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
        _columnsDailyUsage.put("category", new TableInfo.Column("category", "INTEGER", true, 2, null, 1));
        final HashSet _foreignKeysDailyUsage = new HashSet(0);
        final HashSet _indicesDailyUsage = new HashSet(0);
        final TableInfo _infoDailyUsage = new TableInfo("DAILY_USAGE", _columnsDailyUsage, _foreignKeysDailyUsage, _indicesDailyUsage);
        final TableInfo _existingDailyUsage = TableInfo.read(_db, "DAILY_USAGE");
        // Checks stop at the first table whose stored layout differs, returning a failure that
        // prints both the expected and the found layouts.
        if (!_infoDailyUsage.equals(_existingDailyUsage)) {
          return new RoomOpenHelper.ValidationResult(false, "DAILY_USAGE(com.cyvifen.android.apps.reporting.database.DailySummary).\n"
                  + " Expected:\n" + _infoDailyUsage + "\n"
                  + " Found:\n" + _existingDailyUsage);
        }
        final HashMap<String, TableInfo.Column> _columnsEvents = new HashMap<String, TableInfo.Column>(6);
        _columnsEvents.put("package_name", new TableInfo.Column("package_name", "TEXT", true, 0, null, 1));
        _columnsEvents.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, 1));
        _columnsEvents.put("start_time", new TableInfo.Column("start_time", "INTEGER", true, 0, null, 1));
        _columnsEvents.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
        _columnsEvents.put("category", new TableInfo.Column("category", "INTEGER", true, 0, null, 1));
        // id is the sole key column, matching its INTEGER PRIMARY KEY AUTOINCREMENT definition.
        _columnsEvents.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        final HashSet _foreignKeysEvents = new HashSet(0);
        final HashSet _indicesEvents = new HashSet(0);
        final TableInfo _infoEvents = new TableInfo("EVENTS", _columnsEvents, _foreignKeysEvents, _indicesEvents);
        final TableInfo _existingEvents = TableInfo.read(_db, "EVENTS");
        if (!_infoEvents.equals(_existingEvents)) {
          return new RoomOpenHelper.ValidationResult(false, "EVENTS(com.cyvifen.android.apps.reporting.database.ReportEvent).\n"
                  + " Expected:\n" + _infoEvents + "\n"
                  + " Found:\n" + _existingEvents);
        }
        final HashMap<String, TableInfo.Column> _columnsPickupTimes = new HashMap<String, TableInfo.Column>(3);
        _columnsPickupTimes.put("date", new TableInfo.Column("date", "TEXT", true, 1, null, 1));
        _columnsPickupTimes.put("hour", new TableInfo.Column("hour", "INTEGER", true, 2, null, 1));
        _columnsPickupTimes.put("count", new TableInfo.Column("count", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysPickupTimes = new HashSet(0);
        final HashSet _indicesPickupTimes = new HashSet(0);
        final TableInfo _infoPickupTimes = new TableInfo("PICKUP_TIMES", _columnsPickupTimes, _foreignKeysPickupTimes, _indicesPickupTimes);
        final TableInfo _existingPickupTimes = TableInfo.read(_db, "PICKUP_TIMES");
        if (!_infoPickupTimes.equals(_existingPickupTimes)) {
          return new RoomOpenHelper.ValidationResult(false, "PICKUP_TIMES(com.cyvifen.android.apps.reporting.database.PickupsTimes).\n"
                  + " Expected:\n" + _infoPickupTimes + "\n"
                  + " Found:\n" + _existingPickupTimes);
        }
        // Reached only when all three tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "d8c70e3d2b3bfc268a52753fb9bc5763", "c6e839e4e8620b9aad9e9fcb8b455f78");
    // The open helper built from the configured factory gets the database name and this callback,
    // so the hooks above run on every open.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Writes to any of these three tables notify observers; no shadow (FTS) or view tables are
    // mapped.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "DAILY_USAGE","EVENTS","PICKUP_TIMES");
  }

  @Override
  public void clearAllTables() {
    // Room's main-thread check; it is waived when main-thread queries are allowed, as the builder
    // in ReportingDatabase does.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes commit or roll back together.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `DAILY_USAGE`");
      _db.execSQL("DELETE FROM `EVENTS`");
      _db.execSQL("DELETE FROM `PICKUP_TIMES`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends. A full WAL checkpoint moves logged pages into the main
      // file. VACUUM, which SQLite forbids inside a transaction, then shrinks the file, but only
      // when no outer transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the type converters it needs; DailySummaryDaoImpl reports none.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DailySummaryDao.class, DailySummaryDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(EventDao.class, EventDaoImpl.emptyList());
    _typeConvertersMap.put(PickupTimesDao.class, PickupTimesDaoImpl.emptyList());
    return _typeConvertersMap;
  }

  @Override
  public Set getRequiredAutoMigrationSpecs() {
    final HashSet _autoMigrationSpecsSet = new HashSet();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List getAutoMigrations(
      Map autoMigrationSpecsMap) {
    return new ArrayList<>();
  }

  @Override
  public DailySummaryDao getDailySummaryDao() {
    // Double-checked creation: the unlocked read is the fast path, and the second null test under
    // the lock keeps two threads from each building a DAO.
    if (_dailySummaryDao != null) {
      return _dailySummaryDao;
    } else {
      synchronized(this) {
        if(_dailySummaryDao == null) {
          _dailySummaryDao = new DailySummaryDaoImpl(this);
        }
        return _dailySummaryDao;
      }
    }
  }

  @Override
  public EventDao getEventDao() {
    if (_eventDao != null) {
      return _eventDao;
    } else {
      synchronized(this) {
        if(_eventDao == null) {
          _eventDao = new EventDaoImpl(this);
        }
        return _eventDao;
      }
    }
  }

  @Override
  public PickupTimesDao getPickupTimeDao() {
    if (_pickupTimesDao != null) {
      return _pickupTimesDao;
    } else {
      synchronized(this) {
        if(_pickupTimesDao == null) {
          _pickupTimesDao = new PickupTimesDaoImpl(this);
        }
        return _pickupTimesDao;
      }
    }
  }
}
