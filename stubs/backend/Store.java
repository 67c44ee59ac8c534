/*
 * The stand-in backend's in-memory store: named tables of JSON records keyed by their "_id", in
 * insertion order.
 */
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONObject;

public final class Store {
    private final Map<String, Map<String, JSONObject>> tables = new HashMap<>();

    public Map<String, JSONObject> table(String name) {
        return tables.computeIfAbsent(name, key -> new LinkedHashMap<>());
    }

    /** Gives the record a new "_id" unless it has one, and keeps it. */
    public JSONObject insert(String table, JSONObject record) throws Exception {
        if (!record.has("_id")) record.put("_id", Server.id());
        table(table).put(record.getString("_id"), record);
        return record;
    }

    /** The record, or a 404 with the given message. */
    public JSONObject get(String table, String id, String missing) {
        JSONObject record = table(table).get(id);
        if (record == null) throw new Server.Failure(404, missing);
        return record;
    }

    public List<JSONObject> find(String table, Predicate<JSONObject> test) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject record : table(table).values()) if (test.test(record)) result.add(record);
        return result;
    }
}
