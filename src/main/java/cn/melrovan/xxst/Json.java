/*
 * Wraps org.json so callers never handle JSONException. Values of the wrong type become empty
 * objects or arrays, bad text parses to an empty object, and write errors are rethrown as
 * IllegalArgumentException.
 */
package cn.melrovan.xxst;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Json {

    private Json() {
    }

    static JSONObject obj(Object value) {
        return value instanceof JSONObject ? (JSONObject) value : new JSONObject();
    }

    static JSONArray arr(Object value) {
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    }

    static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException error) {
            return new JSONObject();
        }
    }

    /**
     * Arguments alternate key and value, so ("a", 1, "b", 2) gives {"a":1,"b":2}. Keys must be
     * Strings and the count must be even.
     */
    static JSONObject of(Object... items) {
        JSONObject result = new JSONObject();
        try {
            for (int i = 0; i < items.length; i += 2) {
                result.put((String) items[i], items[i + 1]);
            }
            return result;
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Returns the first named value that is present, not null and not empty. Returns the empty
     * string if none qualifies.
     */
    static String text(JSONObject value, String... names) {
        for (String name : names) {
            if (value.has(name) && !value.isNull(name) && !value.optString(name).isEmpty()) {
                return value.optString(name);
            }
        }
        return "";
    }

    static void put(JSONObject value, String name, Object item) {
        try {
            value.put(name, item);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }
}
