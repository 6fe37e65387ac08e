/*
 * Base storage that keeps nothing: each getter ignores its key and default and returns null, -1 or
 * false, and each write, remove and clear does nothing. putAll is left unimplemented, so each
 * concrete subclass must supply it and may override any other method.
 */
package is.leap.android.core.data.repository.preferences;

import java.util.Map;
import java.util.Set;

/**
 * Base implementation of PreferenceStorage that stores nothing and returns no data.
 */
public abstract class NullPreferenceStorage implements PreferenceStorage {

    @Override
    public Set<String> getStringSet(String key, Set<String> defaultValue) {
        return null;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        // Returns -1 even when the caller passes another default.
        return -1;
    }

    @Override
    public void clear() {
    }

    @Override
    public String getString(String key, String defaultValue) {
        return null;
    }

    @Override
    public void remove(String key) {

    }

    @Override
    public Map<String, ?> getAll() {
        return null;
    }

    @Override public void putInt(String key, int value) {

    }

    @Override public void putStringSet(String key, Set<String> values) {

    }

    @Override public void putString(String key, String value) {

    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        // Returns false even when the caller passes true as the default.
        return false;
    }

    @Override
    public void putBoolean(String key, boolean value) {

    }
}
