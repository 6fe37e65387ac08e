/*
 * Wraps two private SharedPreferences files behind a single process-wide instance. One file holds
 * general keys (API key, unique id, last saved log id) and the other holds dev-mode settings. init
 * must run once with a Context before getInstance, which throws otherwise, and later init calls
 * are ignored. Each setter opens its own editor and applies one key, and each getter falls back to
 * its default if the read throws.
 */
package is.leap.android.creator.data;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsStore {

    public static final Companion Companion = new Companion();

    private static PrefsStore instance;

    private final SharedPreferences leapPrefs;
    private final SharedPreferences devModePrefs;

    private PrefsStore(Context mContext) {
        leapPrefs = mContext.getSharedPreferences("leap_creator_shared_pref", Context.MODE_PRIVATE);
        devModePrefs = mContext.getSharedPreferences("leap_dev_mode_shared_pref", Context.MODE_PRIVATE);
    }

    /**
     * These static entry points delegate to Companion, whose synchronized methods hold the
     * create-once and fail-if-missing logic.
     */
    public static synchronized void init(Context mContext) {
        Companion.init(mContext);
    }

    public static synchronized PrefsStore getInstance() {
        return Companion.getInstance();
    }

    //leap prefs
    public final void setApiKey(String apiKey) {
        SharedPreferences.Editor editor = leapPrefs.edit();
        saveString(editor, "leap_api_key", apiKey);
    }

    public final String getApiKey() {
        return readString(leapPrefs, "leap_api_key", null);
    }

    public final void setLeapUniqueId(String leapUniqueId) {
        SharedPreferences.Editor editor = leapPrefs.edit();
        saveString(editor, "leap_unique_id", leapUniqueId);
    }

    public final String getLeapUniqueId() {
        return readString(leapPrefs, "leap_unique_id", null);
    }

    public final void setLastSavedLogId(String logId) {
        SharedPreferences.Editor editor = leapPrefs.edit();
        saveString(editor, "last_saved_log_id", logId);
    }

    public final String getLastSavedLogId() {
        return readString(leapPrefs, "last_saved_log_id", null);
    }

    //dev mode prefs
    public final void setDevModeEnabled(boolean enabled) {
        SharedPreferences.Editor editor = devModePrefs.edit();
        saveBoolean(editor, "dev_mode_enabled", enabled);
    }

    public final boolean isDevModeEnabled() {
        return readBoolean(devModePrefs, "dev_mode_enabled", false);
    }

    /**
     * Read by CreatorSettings.loadAppInfo, where an absent or empty value keeps the default base
     * URL.
     */
    public final void setDevModeBaseUrl(String url) {
        SharedPreferences.Editor editor = devModePrefs.edit();
        saveString(editor, "dev_mode_base_url", url);
    }

    public final String getDevModeBaseUrl() {
        return readString(devModePrefs, "dev_mode_base_url", null);
    }

    public final void setDevModeApiKey(String apiKey) {
        SharedPreferences.Editor editor = devModePrefs.edit();
        saveString(editor, "dev_mode_leap_api_key", apiKey);
    }

    public final String getDevModeApiKey() {
        return readString(devModePrefs, "dev_mode_leap_api_key", null);
    }

    public final void setDevModeEmbedProjectId(String embedProjectId) {
        SharedPreferences.Editor editor = devModePrefs.edit();
        saveString(editor, "dev_mode_embed_project_id", embedProjectId);
    }

    public final String getDevModeEmbedProjectId() {
        return readString(devModePrefs, "dev_mode_embed_project_id", null);
    }

    /**
     * Holds the whole custom property set as one JSON object string, rewritten in full by
     * CreatorSettings on each save.
     */
    public final void setDevModeCustomProperties(String customProperties) {
        SharedPreferences.Editor editor = devModePrefs.edit();
        saveString(editor, "dev_mode_custom_properties", customProperties);
    }

    public final String getDevModeCustomProperties() {
        return readString(devModePrefs, "dev_mode_custom_properties", null);
    }

    ///////////////////////////////helpers------------------------------------------------
    private void saveString(SharedPreferences.Editor editor, String key, String value) {
        editor.putString(key, value).apply();
    }

    private void saveBoolean(SharedPreferences.Editor editor, String key, boolean value) {
        editor.putBoolean(key, value).apply();
    }

    /**
     * A read that throws, such as when the key holds a value of another type, yields defaultValue
     * instead.
     */
    private String readString(SharedPreferences prefs, String Key, String defaultValue) {
        try {
            return prefs.getString(Key, defaultValue);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    private boolean readBoolean(SharedPreferences prefs, String Key, boolean defaultValue) {
        try {
            return prefs.getBoolean(Key, defaultValue);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    public static final PrefsStore getInstanceOrNull() {
        return instance;
    }

    /**
     * Unlike init, this replaces any existing instance, including with null, after which
     * getInstance throws.
     */
    public static final void setInstance(PrefsStore store) {
        instance = store;
    }

    ///////////////////////////////companion-----------------------------------------------------------------
    public static final class Companion {
        private Companion() {
        }

        /**
         * Creates the store only on the first call; the Context passed to later calls is ignored.
         */
        public final synchronized void init(Context mContext) {
            if (PrefsStore.getInstanceOrNull() != null) return;
            setInstance(new PrefsStore(mContext));
        }

        public final synchronized PrefsStore getInstance() {
            if (PrefsStore.getInstanceOrNull() == null) {
                throw new RuntimeException("Make sure to call init at-least once.");
            }
            return PrefsStore.getInstanceOrNull();
        }
    }
}
