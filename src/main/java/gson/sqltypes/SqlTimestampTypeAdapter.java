/*
 * Handles java.sql.Timestamp by reusing the Gson adapter registered for java.util.Date. FACTORY
 * looks up that adapter when it is created, so the timestamp JSON follows whatever date format the
 * Gson instance is configured with.
 */
package gson.sqltypes;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.TypeAdapterFactory;

class SqlTimestampTypeAdapter extends TypeAdapter {
  static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @Override
    public TypeAdapter create(Gson gson, TypeToken type) {
      if (type.getRawType() != java.sql.Timestamp.class) {
        return null;
      }

      // The delegate is resolved once per adapter, when the factory runs.
      TypeAdapter dateTypeAdapter = gson.getAdapter(Date.class);
      return new SqlTimestampTypeAdapter(dateTypeAdapter);
    }
  };
  private final TypeAdapter dateTypeAdapter;

  private SqlTimestampTypeAdapter(TypeAdapter dateTypeAdapter) {
    this.dateTypeAdapter = dateTypeAdapter;
  }

  @Override public java.sql.Timestamp read(JsonReader in) throws IOException {
    Date date = (Date) dateTypeAdapter.read(in);
    // A null from the delegate stays null. Otherwise the milliseconds are copied into a new
    // Timestamp, so precision finer than a millisecond is not restored.
    return date != null ? new Timestamp(date.getTime()) : null;
  }

  @Override public void write(JsonWriter out, Object value) throws IOException {
    writeTimestamp(out, (java.sql.Timestamp) value);
  }
  public void writeTimestamp(JsonWriter out, Timestamp value) throws IOException {
    // A Timestamp is a java.util.Date, so it is passed unchanged to the delegate, which also
    // handles null.
    dateTypeAdapter.write(out, value);
  }
}
