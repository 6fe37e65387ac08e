/*
 * Static helpers that convert between org.json objects and Java maps, lists and sets, read
 * optional keys as null, merge extra values into a JSON string and pull timestamped values out of
 * an object. Serialisation goes through JSONObjectInstrumentation.toString, matching the
 * @Instrumented marker on the class. Many helpers return null rather than an empty collection for
 * null or empty input, so callers must check results. Read failures surface as JSONException
 * except where a method catches them.
 */
package is.leap.android.core.util;

import android.util.SparseBooleanArray;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.LeapCoreCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class JsonUtils {

    /**
     * Every key must parse as an int and every value read as a boolean; a non-numeric key throws
     * NumberFormatException and a non-boolean value throws JSONException. A null object gives an
     * empty array.
     */
    public static SparseBooleanArray toSparseBooleanArray(JSONObject jsonObject) throws JSONException {
        SparseBooleanArray map = new SparseBooleanArray();
        if(jsonObject == null) return map;
        Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            boolean value = jsonObject.getBoolean(key);
            map.put(Integer.parseInt(key), value);
        }
        return map;
    }

    /**
     * Null when the object is null or lacks the key; a present value of the wrong type throws
     * instead of returning null.
     */
    public static Boolean getBooleanOrNull(final JSONObject jsonObject, final String key) throws JSONException {
        return (jsonObject != null && jsonObject.has(key)) ? jsonObject.getBoolean(key) : null;
    }

    public static Integer getIntegerOrNull(final JSONObject jsonObject, final String key) throws JSONException {
        return (jsonObject != null && jsonObject.has(key)) ? jsonObject.getInt(key) : null;
    }

    public static String getStringOrNull(final JSONObject jsonObject, final String key) throws JSONException {
        return (jsonObject != null && jsonObject.has(key)) ? jsonObject.getString(key) : null;
    }

    /**
     * Map entries override keys of the object. Example: object {a:1, b:2} with map {b:3} gives
     * {a:1, b:3}. The object passes through toMap, so nested objects, arrays and JSON nulls are
     * dropped from the result; on a JSONException the unmerged object is serialised instead.
     */
    public static String mergeToJsonString(final JSONObject jsonObject, final Map<String, Object> map){
        if (map == null || map.isEmpty()) return toJsonStringOrNull(jsonObject);
        try {
            final Map<String, Object> mapJson = (jsonObject == null)? new HashMap<>() : toMap(jsonObject);
            for(Map.Entry<String, Object> entry : map.entrySet()) {
                mapJson.put(entry.getKey(), entry.getValue());
            }
            return toJsonStringOrNull(JsonUtils.toJsonObject(mapJson));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return toJsonStringOrNull(jsonObject);
    }

    /**
     * Keeps only String, Integer, Long, Boolean and Double values; any other value type is skipped
     * without error. A null object gives null.
     */
    public static Map<String, Object> toMap(final JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) return null;
        final Map<String, Object> map = new HashMap<>();
        final Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            final Object value = jsonObject.get(key);
            if (value instanceof String) {
                map.put(key, jsonObject.getString(key));
            }
            if (value instanceof Integer) {
                map.put(key, jsonObject.getInt(key));
            }
            if (value instanceof Long) {
                map.put(key, jsonObject.getLong(key));
            }
            if (value instanceof Boolean) {
                map.put(key, jsonObject.getBoolean(key));
            }
            if (value instanceof Double) {
                map.put(key, jsonObject.getDouble(key));
            }
        }
        return map;
    }

    /**
     * Unlike toMap, a null object gives an empty map rather than null.
     */
    public static Map<String, Boolean> toBooleanMap(final JSONObject jsonObject) throws JSONException {
        final Map<String, Boolean> map = new HashMap<>();
        if(jsonObject == null) return map;
        Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            boolean value = jsonObject.getBoolean(key);
            map.put(key, value);
        }
        return map;
    }

    public static Map<String, String> toStringMap(final JSONObject jsonObject) throws JSONException {
        if(jsonObject == null) return null;
        return getStringMap(jsonObject, null);
    }

    /**
     * A null array gives null and an empty array an empty list; null, empty and literal "null"
     * strings are skipped.
     */
    public static List<String> toStringList(final JSONArray jArray) throws JSONException {
        List<String> list = null;
        if(jArray != null) {
            list = new ArrayList<>();
            for(int i=0; i<jArray.length(); i++) {
                String value = jArray.getString(i);
                if (!JsonUtils.isEmptyOrNullString(value)) {
                    list.add(value);
                }
            }
        }
        return list;
    }

    public static Set<String> toStringSet(final JSONArray jArray) throws JSONException {
        Set<String> set = null;
        if(jArray != null) {
            set = new HashSet<>();
            for(int i=0; i<jArray.length(); i++) {
                String value = jArray.getString(i);
                if (!JsonUtils.isEmptyOrNullString(value)) {
                    set.add(value);
                }
            }
        }
        return set;
    }

    /**
     * When optional, a missing or non-array key gives null; otherwise getJSONArray throws. The
     * object itself must not be null.
     */
    public static List<String> getStringList(final JSONObject jsonObject, final String key, boolean optional) throws JSONException {
        final JSONArray jArray = optional ? jsonObject.optJSONArray(key) : jsonObject.getJSONArray(key);
        return toStringList(jArray);
    }

    public static Set<String> getStringSet(final JSONObject jsonObject, final String key, boolean optional) throws JSONException {
        final JSONArray jArray = optional ? jsonObject.optJSONArray(key) : jsonObject.getJSONArray(key);
        Set<String> set = null;
        if(jArray != null) {
            set = new HashSet<>();
            for(int i=0; i<jArray.length(); i++) {
                String value = jArray.getString(i);
                if (!JsonUtils.isEmptyOrNullString(value)) {
                    set.add(value);
                }
            }
        }
        return set;
    }

    /**
     * With a key, reads the nested object and returns null if it is absent, not an object or
     * empty; with a null key, reads the object itself and may return an empty map. Values are read
     * with getString.
     */
    public static Map<String, String> getStringMap(final JSONObject jsonObject, final String key) throws JSONException {
        if(jsonObject == null) return null;
        JSONObject innerJsonObject = jsonObject;
        Map<String, String> map = new HashMap<>();
        if(key != null) {
            innerJsonObject = jsonObject.optJSONObject(key);
            if(innerJsonObject == null || innerJsonObject.length() == 0) return null;
        }
        Iterator<String> iter = innerJsonObject.keys();
        while (iter.hasNext()) {
            String mapKey = iter.next();
            String value = innerJsonObject.getString(mapKey);
            map.put(mapKey, value);
        }
        return map;
    }

    /**
     * The literal text "null" counts as absent too.
     */
    public static boolean isEmptyOrNullString(String value){
        return value == null || value.isEmpty() || "null".equals(value);
    }

    /**
     * Null rather than an empty array for a null or empty set.
     */
    public static JSONArray toJsonArray(final Set<String> stringSet){
        if(stringSet == null || stringSet.isEmpty()) return null;
        JSONArray jArray = new JSONArray();
        for(String value: stringSet){
            jArray.put(value);
        }
        return jArray;
    }

    /**
     * Malformed content is logged as a warning and gives null, as does null or empty content.
     */
    public static JSONObject parseJsonObject(final String content) {
        if (StringUtils.isNullOrEmpty(content)) return null;
        try {
            return new JSONObject(content);
        } catch (JSONException e) {
            LeapLogger.coreWarning(e.getMessage());
        }
        return null;
    }

    /**
     * putOpt skips null keys and values, so such entries are dropped; an empty or null map gives
     * null.
     */
    public static JSONObject toJsonObject(final Map<String, Object> map) throws JSONException {
        if (map == null || map.isEmpty()) return null;

        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String,Object> entry : map.entrySet()) {
            jsonObject.putOpt(entry.getKey(), entry.getValue());
        }
        return jsonObject;
    }

    /**
     * An empty object is reported as null rather than "{}".
     */
    private static String toJsonStringOrNull(JSONObject jsonObject) {
        return (jsonObject == null || jsonObject.length() == 0)? null :JSONObjectInstrumentation.toString(jsonObject);
    }

    /**
     * Long values are copied to values as they are. A String value whose companion key
     * "timeStamp_" + key exists has that companion parsed as an ISO date and converted by
     * getElapsedTime; a String without a companion goes to valueStr. Companion keys themselves are
     * skipped, as are values of other types, including Integer.
     */
    public static void extractTimestamps(final JSONObject jsonObject, final Map<String, Long> values,
                                          final Map<String, String> valueStr) throws JSONException {
        if (jsonObject == null || jsonObject.length() == 0) return;

        Iterator<String> iterator = jsonObject.keys();
        while(iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.get(key);
            if(key.startsWith("timeStamp_")) continue;
            Date timeStamp;
            if (value instanceof Long){
                values.put(key, (Long) value);
            }else if(value instanceof String){
                String timeKey = "timeStamp_" + key;
                if (!jsonObject.has(timeKey)) {
                    valueStr.put(key, String.valueOf(value));
                    continue;
                }
                timeStamp = AppUtils.parseIsoDate((String) jsonObject.get(timeKey));
                // An unparseable date drops the key from both maps.
                if (timeStamp == null) continue;
                values.put(key, LeapCoreCache.getElapsedTime(timeStamp));
            }
        }
    }

    /**
     * Throws on the first missing key; a null object or an empty key list passes without checks.
     */
    public static void checkMandatoryKeys(final JSONObject jsonObject, String[] keys) throws JSONException {
        if (jsonObject == null || keys == null || keys.length == 0) return;
        for (String key : keys) {
            if (!jsonObject.has(key)) {
                throw new JSONException("Missing Mandatory key " + key);
            }
        }
    }

}
