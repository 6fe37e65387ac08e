/*
 * Converts a JSONObject into a flat HashMap of its top-level values and merges a Map into a JSON
 * object's content to produce a JSON string. The merge always returns a string: on a null or empty
 * overlay, or on a JSON error, it falls back to serializing the source object unchanged.
 * Serialization is delegated to JsonUtilsKt.
 */
package is.leap.android.creator.h;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

@SuppressWarnings("unchecked,rawtypes")
public final class JsonMaps {

    public static final JsonMaps instance;

    static {
        instance = new JsonMaps();
    }

    /**
     * Keys from dst replace those in src. For example, src {"a":1,"b":2} with dst {"b":3} yields
     * {"a":1,"b":3}.
     */
    public static final String mergeJson(JSONObject src, Map<String, ? extends Object> dst) {
        String json;
        if (dst != null && !dst.isEmpty()) {
            try {
                // A null src starts from an empty map, so the result holds only dst's entries.
                Map map = src == null ? (Map)(new HashMap()) : toMap(src);
                Set entries = dst.entrySet();

                for (Object o : entries) {
                    Map.Entry entry = (Map.Entry) o;
                    map.put(entry.getKey(), entry.getValue());
                }

                JSONObject merged = JsonUtilsKt.toJsonObject(map);
                json = JsonUtilsKt.toJsonString(merged);
            } catch (JSONException e) {
                json = JsonUtilsKt.toJsonString(src);
            }
        } else {
            json = JsonUtilsKt.toJsonString(src);
        }

        return json;
    }

    /**
     * Copies only the top-level keys. Strings, Integers, Longs, Booleans and Doubles are re-read
     * with typed getters, and values of any other runtime type are left out.
     */
    public static final HashMap<String, Object> toMap(JSONObject src) throws JSONException {
        if (src == null) {
            return new HashMap<>();
        } else {
            HashMap<String, Object> dst = new HashMap<>();
            Iterator keys = src.keys();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                Object value = src.get(key);
                if (value instanceof String) {
                    String stringValue = src.getString(key);
                    Intrinsics.checkNotNullExpressionValue(stringValue, "jsonObject.getString(mapKey)");
                    dst.put(key, stringValue);
                }

                if (value instanceof Integer) {
                    dst.put(key, src.getInt(key));
                }

                if (value instanceof Long) {
                    dst.put(key, src.getLong(key));
                }

                if (value instanceof Boolean) {
                    dst.put(key, src.getBoolean(key));
                }

                if (value instanceof Double) {
                    dst.put(key, src.getDouble(key));
                }

                // Nested objects, arrays and JSON null are stored as they are, not converted into
                // maps or lists.
                if (value instanceof JSONObject || value instanceof JSONArray || value == JSONObject.NULL) {
                    dst.put(key, value);
                }
            }

            return dst;
        }
    }

    private JsonMaps() {}

}
