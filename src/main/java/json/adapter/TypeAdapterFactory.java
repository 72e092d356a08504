package json.adapter;

import reflect.TypeToken;

/**
 * Returns an adapter for the given type, built with the given Gson.
 */
public interface TypeAdapterFactory {
    TypeAdapter create(Gson gson, TypeToken type);
}
