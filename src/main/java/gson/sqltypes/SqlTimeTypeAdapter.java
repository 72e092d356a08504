/*
 * Converts java.sql.Time to and from JSON strings for Gson, using a 12-hour clock with an AM/PM
 * marker. FACTORY returns an adapter only for the exact raw type java.sql.Time, and null
 * otherwise. The one SimpleDateFormat per adapter is used only inside blocks synchronized on the
 * adapter. JSON null reads as null, and a null value is written as JSON null.
 */
package gson.sqltypes;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.sql.Time;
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

final class SqlTimeTypeAdapter extends TypeAdapter {
  static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @Override
    public TypeAdapter create(Gson gson, TypeToken type) {
      return type.getRawType() == java.sql.Time.class ? new SqlTimeTypeAdapter() : null;
    }
  };

  /**
   * For example, 14:05:09 is written as "02:05:09 PM". Since the pattern has no date fields,
   * parsing sets the date part to 1 January 1970 in the formatter's time zone.
   */
  private final DateFormat format = new SimpleDateFormat("hh:mm:ss a");

  private SqlTimeTypeAdapter() {
  }

  @Override public java.sql.Time read(JsonReader in) throws IOException {
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }

    String s = in.nextString();
    try {
      synchronized (this) {
        java.util.Date date = format.parse(s);
        // Only the milliseconds from the parsed java.util.Date are kept.
        return new java.sql.Time(date.getTime());
      }
    } catch (ParseException e) {
      // An unparseable string, such as one using a 24-hour clock without a marker, ends up here
      // with its text and JSON path.
      throw new JsonSyntaxException("Failed parsing '" + s + "' as SQL Time; at path "
          + in.getPath(), e);
    }
  }
  @Override public void write(JsonWriter out, Object value) throws IOException {
    writeTime(out, (java.sql.Time) value);
  }
  public void writeTime(JsonWriter out, Time value) throws IOException {
    java.sql.Time time = (java.sql.Time) value;
    if (time == null) {
      out.nullValue();
      return;
    }

    String timeStr;
    synchronized (this) {
      timeStr = format.format(time);
    }
    out.value(timeStr);
  }
}
