/*
 * Probes at class load whether java.sql is available. If it is, DATE_TYPE and TIMESTAMP_TYPE are
 * filled with DateType subclasses, and the three factories from the package's adapters are
 * exposed. If it is not, every one of these fields stays null. Callers are expected to check
 * HAS_SQL, or check for null, before registering or using them.
 */
package gson.sqltypes;

import java.sql.Date;
import java.sql.Timestamp;

import com.google.gson.internal.bind.DefaultDateTypeAdapter.DateType;

import com.google.gson.TypeAdapterFactory;

/**
 * Sql Date & Time type adapters.
 *
 */
public abstract class SqlTypeAdapters {
  public static final boolean HAS_SQL;
  public static DateType DATE_TYPE;
  public static DateType TIMESTAMP_TYPE;
  public static TypeAdapterFactory DATE_FACTORY = null;
  public static TypeAdapterFactory TIME_FACTORY = null;

  public static TypeAdapterFactory TIMESTAMP_FACTORY = null;

  static {
    boolean hasSql;
    try {
      // Loading java.sql.Date by name avoids a hard link to the class, so an environment without
      // it raises ClassNotFoundException here instead of failing when this class is loaded.
      Class.forName("java.sql.Date");
      hasSql = true;
    } catch (ClassNotFoundException e) {
      hasSql = false;
    }
    HAS_SQL = hasSql;
    if (HAS_SQL) {
      // Each DateType turns an already parsed java.util.Date into the SQL subtype by copying its
      // millisecond value.
      DATE_TYPE = new DateType<Date>(Date.class) {
        @Override protected Date deserialize(java.util.Date date) {
          return new Date(date.getTime());
        }
      };
      TIMESTAMP_TYPE = new DateType<Timestamp>(Timestamp.class) {
        @Override protected Timestamp deserialize(java.util.Date date) {
          return new Timestamp(date.getTime());
        }
      };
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
