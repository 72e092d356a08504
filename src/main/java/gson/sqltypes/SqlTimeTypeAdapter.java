package gson.sqltypes;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.sql.Time;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import json.adapter.n_2;
import json.adapter.o_2;

final class SqlTimeTypeAdapter extends n_2 {
  static final o_2 FACTORY = new o_2() {
    @Override
    public n_2 a(w7.d_2 gson, d8.a_2 type) {
      // Returns null for other types, so Gson tries the next factory.
      return type.c() == java.sql.Time.class ? new SqlTimeTypeAdapter() : null;
    }
  };

  /**
   * Twelve-hour clock with an AM/PM marker that follows the default locale. Only the time of day
   * is written or read.
   */
  private final DateFormat format = new SimpleDateFormat("hh:mm:ss a");

  private SqlTimeTypeAdapter() {
  }

  @Override public java.sql.Time b(e8.a_2 in) throws IOException {
    if (in.G() == e8.b_2.NULL) {
      in.x();
      return null;
    }

    String s = in.z();
    try {
      // Locked because SimpleDateFormat is not safe for concurrent use.
      synchronized (this) {
        java.util.Date date = format.parse(s);
        return new java.sql.Time(date.getTime());
      }
    } catch (ParseException e) {
      // The message carries the rejected text and the JSON path.
      throw new JsonSyntaxException("Failed parsing '" + s + "' as SQL Time; at path "
          + in.l(), e);
    }
  }
  @Override public void d(e8.c_2 out, Object value) throws IOException {
    writeTime(out, (java.sql.Time) value);
  }
  public void writeTime(e8.c_2 out, Time value) throws IOException {
    java.sql.Time time = (java.sql.Time) value;
    if (time == null) {
      out.p();
      return;
    }

    String timeStr;
    synchronized (this) {
      timeStr = format.format(time);
    }
    out.N(timeStr);
  }
}
