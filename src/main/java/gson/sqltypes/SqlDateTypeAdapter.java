package gson.sqltypes;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import json.adapter.n_2;
import json.adapter.o_2;

final class SqlDateTypeAdapter extends n_2 {
  /**
   * Returns null for any type other than java.sql.Date, so Gson moves on to the next factory. Each
   * match gets its own adapter and its own format.
   */
  static final o_2 FACTORY = new o_2() {
    @Override public n_2 a(w7.d_2 gson, d8.a_2 type) {
      return type.c() == java.sql.Date.class ? new SqlDateTypeAdapter() : null;
    }
  };

  /**
   * The pattern uses the default locale, so month names written under one locale may not parse
   * under another.
   */
  private final DateFormat format = new SimpleDateFormat("MMM d, yyyy");

  private SqlDateTypeAdapter() {
  }

  @Override public java.sql.Date b(e8.a_2 in) throws IOException {
    // Consumes a JSON null and returns null instead of failing.
    if (in.G() == e8.b_2.NULL) {
      in.x();
      return null;
    }

    String s = in.z();
    try {
      // SimpleDateFormat keeps mutable state, so parse and format are serialized on this adapter.
      synchronized (this) {
        java.util.Date utilDate = format.parse(s);
        return new java.sql.Date(utilDate.getTime());
      }
    } catch (ParseException e) {
      throw new JsonSyntaxException("Failed parsing '" + s + "' as SQL Date; at path "
          + in.l(), e);
    }
  }
  @Override public void d(e8.c_2 out, Object value) throws IOException {
    writeDate(out, (java.sql.Date) value);
  }
  public void writeDate(e8.c_2 out, java.sql.Date value) throws IOException {
    java.sql.Date sqlDate = (java.sql.Date) value;
    if (sqlDate == null) {
      out.p();
      return;
    }

    String dateStr;
    synchronized (this) {
      dateStr = format.format(sqlDate);
    }
    out.N(dateStr);
  }
}
