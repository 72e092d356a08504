package gson.sqltypes;

import java.sql.Date;
import java.sql.Timestamp;

import json.adapter.o_2;

/**
 * Sql Date & Time type adapters.
 *
 */
public abstract class SqlTypeAdapters {
  public static final boolean HAS_SQL;
  public static z7.d_2 DATE_TYPE;
  public static z7.d_2 TIMESTAMP_TYPE;
  public static o_2 DATE_FACTORY = null;
  public static o_2 TIME_FACTORY = null;

  public static o_2 TIMESTAMP_FACTORY = null;

  static {
    // Probes for java.sql because some runtimes lack it. When it is absent every field below stays
    // null, so callers must check HAS_SQL first.
    boolean hasSql;
    try {
      Class.forName("java.sql.Date");
      hasSql = true;
    } catch (ClassNotFoundException e) {
      hasSql = false;
    }
    HAS_SQL = hasSql;
    if (HAS_SQL) {
      DATE_TYPE = new z7.d_2(Date.class) { };
      TIMESTAMP_TYPE = new z7.d_2(Timestamp.class) { };
      DATE_FACTORY = SqlDateTypeAdapter.FACTORY;
      TIME_FACTORY = SqlTimeTypeAdapter.FACTORY;
      TIMESTAMP_FACTORY = SqlTimestampTypeAdapter.FACTORY;
    } else {
      DATE_TYPE = null;
      TIMESTAMP_TYPE = null;
      DATE_FACTORY = null;
      TIME_FACTORY = null;
      TIMESTAMP_FACTORY = null;
    }
  }
}
