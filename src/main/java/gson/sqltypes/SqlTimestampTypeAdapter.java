package gson.sqltypes;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

import json.adapter.n_2;
import json.adapter.o_2;

class SqlTimestampTypeAdapter extends n_2 {
  static final o_2 FACTORY = new o_2() {
    @Override
    public n_2 a(w7.d_2 gson, d8.a_2 type) {
      if (type.c() != java.sql.Timestamp.class) {
        return null;
      }

      // Reading and writing delegate to the Date adapter of this Gson instance, so the text format
      // follows however Date is configured there.
      n_2 dateTypeAdapter = gson.m(Date.class);
      return new SqlTimestampTypeAdapter(dateTypeAdapter);
    }
  };
  private final n_2 dateTypeAdapter;

  private SqlTimestampTypeAdapter(n_2 dateTypeAdapter) {
    this.dateTypeAdapter = dateTypeAdapter;
  }

  @Override public java.sql.Timestamp b(e8.a_2 in) throws IOException {
    Date date = (Date) dateTypeAdapter.b(in);
    // Built from milliseconds, so any sub-millisecond part of the nanos is zero after reading.
    return date != null ? new Timestamp(date.getTime()) : null;
  }

  @Override public void d(e8.c_2 out, Object value) throws IOException {
    writeTimestamp(out, (java.sql.Timestamp) value);
  }
  public void writeTimestamp(e8.c_2 out, Timestamp value) throws IOException {
    dateTypeAdapter.d(out, value);
  }
}
