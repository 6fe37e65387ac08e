/*
 * Stores preferences in an Android SharedPreferences file. One Editor is made in the constructor
 * and reused by every write method. Each single write calls apply right away, while putAll writes
 * many keys before a single apply. Each typed read catches any exception, such as a
 * ClassCastException when the key holds a value of another type, and returns the caller's default
 * instead.
 */
package is.leap.android.core.data.repository.preferences;

import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

import is.leap.android.core.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class SharedPreferencesStorage extends NullPreferenceStorage {

    private final SharedPreferences sharedPreferences;

    private final SharedPreferences.Editor editor;

    private int readInt(String key, int defaultValue) {
        // For example, if the key holds the String "5", getInt throws and the caller's default
        // comes back in place of 5.
        try {
            return sharedPreferences.getInt(key, defaultValue);
        } catch (Exception exception) {

            return defaultValue;
        }
    }

    @Override
    public Set<String> getStringSet(String key, final Set<String> defaultValue) {
        return readStringSet(key, defaultValue);
    }

    @Override public int getInt(String key, int defaultValue) {
        return readInt(key, defaultValue);
    }

    private String readString(String key, String defaultValue) {
        try {
            return sharedPreferences.getString(key, defaultValue);
        } catch (Exception e) {

            return defaultValue;
        }
    }

    @Override
    public void clear() {
        // Removes every key in the underlying preferences file, including keys this class did not
        // write.
        editor.clear().apply();
    }

    @Override
    public String getString(String key, String defaultValue) {
        return readString(key, defaultValue);
    }

    private Set<String> readStringSet(String key, Set<String> defaultValue) {
        try {
            // The caller's default is returned both when the key is absent and when reading it
            // throws.
            return sharedPreferences.getStringSet(key, defaultValue);
        } catch (Exception e) {

            return defaultValue;
        }
    }

    @Override
    public void remove(String key) {
        // Like the put methods, this calls apply so the removal is written at once.
        editor.remove(key).apply();
    }

    @Override
    public Map<String, ?> getAll() {
        // Unlike the typed getters, this read has no exception guard.
        return sharedPreferences.getAll();
    }

    private boolean readBoolean(String key, boolean defaultValue) {
        try {
            return sharedPreferences.getBoolean(key, defaultValue);
        } catch (Exception e) {

            return defaultValue;
        }
    }

    @Override
    public void putInt(String key, int value) {
        editor.putInt(key, value).apply();
    }

    @Override
    public void putStringSet(String key, Set<String> values) {
        editor.putStringSet(key, values).apply();
    }

    @Override
    public void putString(String key, String value) {
        editor.putString(key, value).apply();
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return readBoolean(key, defaultValue);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        editor.putBoolean(key, value).apply();
    }

    /**
     * Writes only String, Integer, Long, Float, Boolean and JSONArray values; other types are
     * skipped without notice. Apply is called once after all values are written.
     */
    @Override
    public void putAll(Map<String, ?> values) {
        // A null or empty map returns before apply, so nothing is committed.
        if (values == null || values.isEmpty()) return;

        for (String key : values.keySet()) {
            Object value = values.get(key);

            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                // Long and Float values are written here, but this class has no getters that read
                // them back.
                editor.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof JSONArray) {
                // Each array element is turned into a string by JsonUtils.toStringSet; if that
                // throws, only this key is skipped and the loop goes on.
                try {
                    Set<String> set = JsonUtils.toStringSet((JSONArray) value);
                    editor.putStringSet(key, set);
                } catch (JSONException ignore) {}
            }
        }
        // Also commits any edits still pending on the shared editor.
        editor.apply();
    }

    public SharedPreferencesStorage(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
        // The editor is created once, so every write method shares the same pending edits.
        this.editor = this.sharedPreferences.edit();
    }
}
