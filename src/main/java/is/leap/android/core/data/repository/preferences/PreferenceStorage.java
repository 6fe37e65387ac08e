/*
 * Declares a key-value store with typed getters that each take a default value, typed setters,
 * single-key removal, clearing, reading all entries at once, and a bulk putAll for a map of mixed
 * values.
 */
package is.leap.android.core.data.repository.preferences;

import java.util.Map;
import java.util.Set;

/**
 * Abstraction for key-value preference storage
 */
public interface PreferenceStorage {

    int getInt(String key, int defValue);

    Set<String> getStringSet(String key, Set<String> defValue);

    void clear();

    String getString(String key, String defValue);

    void remove(String key);

    Map<String, ?> getAll();

    void putInt(String key, int value);

    void putStringSet(String key, Set<String> values);

    void putString(String key, String value);

    boolean getBoolean(String key, boolean defValue);

    void putBoolean(String key, boolean value);

    /**
     * Values may be of mixed types, so each implementation chooses which types it handles.
     */
    void putAll(Map<String, ?> values);
}
