/*
 * Wraps one private SharedPreferences file in a Prefs. Every build() opens the file by the same
 * name, so all Prefs it returns share the stored values.
 */
package data;

import android.content.Context;

import storage.Prefs;

/**
 * Opens the app's private session preferences.
 */
public class PrefsBuilder {
    private static final String FILE_NAME = "etrade_session";

    private final Context context;

    public PrefsBuilder(Context context) {
        this.context = context;
    }

    public Prefs build() {
        return new Prefs(context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE));
    }
}
