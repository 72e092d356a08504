/*
 * Reads one numeric value from a Gson JsonReader and returns it as a Number.
 */
package json.adapter;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

public interface NumberReader {
    Number readNumber(JsonReader reader) throws IOException;
}
