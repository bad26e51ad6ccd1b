/*
 * Wraps one Gson instance so any value becomes JSON text.
 */
package json;

import com.google.gson.Gson;

/**
 * Turns values into JSON text for the Dart side.
 */
public class JsonSerializer {
    private final Gson gson = new Gson();

    public String toJson(Object value) {
        return gson.toJson(value);
    }
}
