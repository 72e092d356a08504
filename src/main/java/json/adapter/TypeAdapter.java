/*
 * Converts objects to and from Gson JSON streams through abstract write and read methods. nullSafe
 * adds JSON-null handling around them, and toJsonTree reuses write to build an in-memory element
 * tree.
 */
package json.adapter;

import com.google.gson.JsonIOException;

import com.google.gson.JsonElement;
import com.google.gson.internal.bind.JsonTreeWriter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public abstract class TypeAdapter {
    public abstract void write(JsonWriter writer, Object object) throws IOException;

    public abstract Object read(JsonReader reader) throws IOException;

    /**
     * The returned adapter writes JSON null for a null object and consumes a NULL token by
     * returning null. All other values go to this adapter.
     */
    public final TypeAdapter nullSafe() {
        return new TypeAdapter() {
            @Override
            public void write(JsonWriter writer, Object object) throws IOException {
                if (object == null) {
                    writer.nullValue();
                } else {
                    TypeAdapter.this.write(writer, object);
                }
            }

            @Override
            public Object read(JsonReader reader) throws IOException {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    return null;
                }
                return TypeAdapter.this.read(reader);
            }
        };
    }

    /**
     * Writes src into a tree writer and returns the element it built. An IOException is rethrown
     * as the unchecked JsonIOException.
     */
    public final JsonElement toJsonTree(Object src) {
        try {
            JsonTreeWriter jsonWriter = new JsonTreeWriter();
            write(jsonWriter, src);
            return jsonWriter.get();
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
    }
}
