package com.cyvifen.android.apps.reporting.database;

import androidx.room.InvalidationTracker;

import g1.s_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ReportingDatabase_Impl extends ReportingDatabase {
  private volatile DailySummaryDao _dailySummaryDao;

  private volatile EventDao _eventDao;

  private volatile PickupTimesDao _pickupTimesDao;

  @Override
  protected k1.h_2 i(g1.f_2 config) {
    // The version passed here must match the migration target, and the identity hash below must
    // match the one written into room_master_table.
    final s_2 _openCallback = new s_2(config, new s_2.b_2(2) {
      @Override
      public void a(k1.g_2 _db) {
        // Creates the full version 2 schema for a new file; these statements must stay in step
        // with MIGRATION_1_2 and the checks in g.
        _db.Q("CREATE TABLE IF NOT EXISTS `DAILY_USAGE` (`day` TEXT NOT NULL, `duration` INTEGER NOT NULL, `category` INTEGER NOT NULL, PRIMARY KEY(`day`, `category`))");
        _db.Q("CREATE TABLE IF NOT EXISTS `EVENTS` (`package_name` TEXT NOT NULL, `title` TEXT, `start_time` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `category` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        _db.Q("CREATE TABLE IF NOT EXISTS `PICKUP_TIMES` (`date` TEXT NOT NULL, `hour` INTEGER NOT NULL, `count` INTEGER NOT NULL, PRIMARY KEY(`date`, `hour`))");
        _db.Q("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.Q("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd8c70e3d2b3bfc268a52753fb9bc5763')");
      }

      @Override
      public void b(k1.g_2 _db) {
        // Drops every table when the file is recreated from scratch, which loses all report data.
        _db.Q("DROP TABLE IF EXISTS `DAILY_USAGE`");
        _db.Q("DROP TABLE IF EXISTS `EVENTS`");
        _db.Q("DROP TABLE IF EXISTS `PICKUP_TIMES`");
        // a registered callback is not supported and ends in an exception
        List _callbacks = ReportingDatabase_Impl.this.h;
        if (_callbacks != null) {
          Iterator _iterator = _callbacks.iterator();
          if (_iterator.hasNext()) {
            android.support.v4.media.a_2.a(_iterator.next());
            throw null;
          }
        }
      }

      @Override
      public void c(k1.g_2 _db) {
        List _callbacks = ReportingDatabase_Impl.this.h;
        if (_callbacks != null) {
          Iterator _iterator = _callbacks.iterator();
          if (_iterator.hasNext()) {
            android.support.v4.media.a_2.a(_iterator.next());
            throw null;
          }
        }
      }

      @Override
      public void d(k1.g_2 _db) {
        // Keeps the open connection before the database's own open handling runs.
        ReportingDatabase_Impl.this.a = _db;
        ReportingDatabase_Impl.this.v(_db);
        List _callbacks = ReportingDatabase_Impl.this.h;
        if (_callbacks != null) {
          Iterator _iterator = _callbacks.iterator();
          if (_iterator.hasNext()) {
            android.support.v4.media.a_2.a(_iterator.next());
            throw null;
          }
        }
      }

      @Override
      public void e(k1.g_2 _db) {
      }

      @Override
      public void f(k1.g_2 _db) {
        i1.b_2.a(_db);
      }

      @Override
      public s_2.c_2 g(k1.g_2 _db) {
        // Expected column shapes; the number after the not-null flag is the column's place in the
        // primary key, 0 meaning not part of it. DAILY_USAGE is keyed on day first, then category.
        final HashMap<String, i1.d_2.a_2> _columnsDailyUsage = new HashMap<String, i1.d_2.a_2>(3);
        _columnsDailyUsage.put("day", new i1.d_2.a_2("day", "TEXT", true, 1, null, 1));
        _columnsDailyUsage.put("duration", new i1.d_2.a_2("duration", "INTEGER", true, 0, null, 1));
        _columnsDailyUsage.put("category", new i1.d_2.a_2("category", "INTEGER", true, 2, null, 1));
        final HashSet _foreignKeysDailyUsage = new HashSet(0);
        final HashSet _indicesDailyUsage = new HashSet(0);
        final i1.d_2 _infoDailyUsage = new i1.d_2("DAILY_USAGE", _columnsDailyUsage, _foreignKeysDailyUsage, _indicesDailyUsage);
        final i1.d_2 _existingDailyUsage = i1.d_2.a(_db, "DAILY_USAGE");
        // Any difference between expected and found table layout returns a failed result with both
        // printed, and the database will not open.
        if (!_infoDailyUsage.equals(_existingDailyUsage)) {
          return new s_2.c_2(false, "DAILY_USAGE(com.cyvifen.android.apps.reporting.database.DailySummary).\n"
                  + " Expected:\n" + _infoDailyUsage + "\n"
                  + " Found:\n" + _existingDailyUsage);
        }
        final HashMap<String, i1.d_2.a_2> _columnsEvents = new HashMap<String, i1.d_2.a_2>(6);
        _columnsEvents.put("package_name", new i1.d_2.a_2("package_name", "TEXT", true, 0, null, 1));
        _columnsEvents.put("title", new i1.d_2.a_2("title", "TEXT", false, 0, null, 1));
        _columnsEvents.put("start_time", new i1.d_2.a_2("start_time", "INTEGER", true, 0, null, 1));
        _columnsEvents.put("duration", new i1.d_2.a_2("duration", "INTEGER", true, 0, null, 1));
        _columnsEvents.put("category", new i1.d_2.a_2("category", "INTEGER", true, 0, null, 1));
        // id is the only key column of EVENTS.
        _columnsEvents.put("id", new i1.d_2.a_2("id", "INTEGER", true, 1, null, 1));
        final HashSet _foreignKeysEvents = new HashSet(0);
        final HashSet _indicesEvents = new HashSet(0);
        final i1.d_2 _infoEvents = new i1.d_2("EVENTS", _columnsEvents, _foreignKeysEvents, _indicesEvents);
        final i1.d_2 _existingEvents = i1.d_2.a(_db, "EVENTS");
        if (!_infoEvents.equals(_existingEvents)) {
          return new s_2.c_2(false, "EVENTS(com.cyvifen.android.apps.reporting.database.ReportEvent).\n"
                  + " Expected:\n" + _infoEvents + "\n"
                  + " Found:\n" + _existingEvents);
        }
        final HashMap<String, i1.d_2.a_2> _columnsPickupTimes = new HashMap<String, i1.d_2.a_2>(3);
        // PICKUP_TIMES is keyed on date, then hour, which is what makes one counter row per hour
        // per day.
        _columnsPickupTimes.put("date", new i1.d_2.a_2("date", "TEXT", true, 1, null, 1));
        _columnsPickupTimes.put("hour", new i1.d_2.a_2("hour", "INTEGER", true, 2, null, 1));
        _columnsPickupTimes.put("count", new i1.d_2.a_2("count", "INTEGER", true, 0, null, 1));
        final HashSet _foreignKeysPickupTimes = new HashSet(0);
        final HashSet _indicesPickupTimes = new HashSet(0);
        final i1.d_2 _infoPickupTimes = new i1.d_2("PICKUP_TIMES", _columnsPickupTimes, _foreignKeysPickupTimes, _indicesPickupTimes);
        final i1.d_2 _existingPickupTimes = i1.d_2.a(_db, "PICKUP_TIMES");
        if (!_infoPickupTimes.equals(_existingPickupTimes)) {
          return new s_2.c_2(false, "PICKUP_TIMES(com.cyvifen.android.apps.reporting.database.PickupsTimes).\n"
                  + " Expected:\n" + _infoPickupTimes + "\n"
                  + " Found:\n" + _existingPickupTimes);
        }
        return new s_2.c_2(true, null);
      }
    }, "d8c70e3d2b3bfc268a52753fb9bc5763", "c6e839e4e8620b9aad9e9fcb8b455f78");
    final k1.h_2.b_2 _sqliteConfig = k1.h_2.b_2.a(config.a).c(config.b).b(_openCallback).a();
    final k1.h_2 _helper = config.c.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker h() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Queries that watch these three tables are told when they change.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "DAILY_USAGE","EVENTS","PICKUP_TIMES");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> q() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DailySummaryDao.class, DailySummaryDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(EventDao.class, EventDaoImpl.emptyList());
    _typeConvertersMap.put(PickupTimesDao.class, PickupTimesDaoImpl.emptyList());
    return _typeConvertersMap;
  }

  @Override
  public Set p() {
    final HashSet _autoMigrationSpecsSet = new HashSet();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List k(
      Map autoMigrationSpecsMap) {
    return new ArrayList<>();
  }

  // Double-checked lazy creation: the volatile field gives lock-free reads once set, and the lock
  // ensures only one DAO is built.
  @Override
  public DailySummaryDao getDailySummaryDao() {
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
