/*
 * Converts java.sql.Date to and from JSON strings for Gson. FACTORY builds a new adapter only when
 * the requested raw type is exactly java.sql.Date, and returns null otherwise so Gson moves on to
 * other factories. Reading and writing share one SimpleDateFormat per adapter. Each use of it is
 * synchronized on the adapter, because SimpleDateFormat is not thread-safe. JSON null maps to a
 * null Date in both directions.
 */
package gson.sqltypes;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.TypeAdapterFactory;

final class SqlDateTypeAdapter extends TypeAdapter {
  static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @Override public TypeAdapter create(Gson gson, TypeToken type) {
      return type.getRawType() == java.sql.Date.class ? new SqlDateTypeAdapter() : null;
    }
  };

  /**
   * The pattern uses the default locale, so month names such as "Jan 5, 2020" depend on the device
   * locale when both read and written.
   */
  private final DateFormat format = new SimpleDateFormat("MMM d, yyyy");

  private SqlDateTypeAdapter() {
  }

  @Override public java.sql.Date read(JsonReader in) throws IOException {
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }

    String s = in.nextString();
    try {
      synchronized (this) {
        // DateFormat.parse reads from the start of the string, and trailing text after a valid
        // date may be ignored; only the millisecond value is carried into the SQL Date.
        java.util.Date utilDate = format.parse(s);
        return new java.sql.Date(utilDate.getTime());
      }
    } catch (ParseException e) {
      // Parse failures become a JsonSyntaxException that carries the rejected text and the
      // reader's JSON path.
      throw new JsonSyntaxException("Failed parsing '" + s + "' as SQL Date; at path "
          + in.getPath(), e);
    }
  }
  @Override public void write(JsonWriter out, Object value) throws IOException {
    writeDate(out, (java.sql.Date) value);
  }
  public void writeDate(JsonWriter out, java.sql.Date value) throws IOException {
    java.sql.Date sqlDate = (java.sql.Date) value;
    if (sqlDate == null) {
      out.nullValue();
      return;
    }

    String dateStr;
    synchronized (this) {
      dateStr = format.format(sqlDate);
    }
    out.value(dateStr);
  }
}
