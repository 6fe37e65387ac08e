/*
 * Debug screen that lists built-in developer settings and custom properties as UserProperty rows
 * and saves edits to them. showSettings rebuilds the shared list from PrefsStore, CreatorSettings
 * and the core storage each time it runs. edit either toggles developer mode at once or opens a
 * key/value dialog. save writes the value to its store, pushes it to AuiControl where needed, and
 * then rebuilds the list.
 */
package is.leap.android.creator.ui.debug.developer;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.R;
import is.leap.android.creator.data.CreatorSettings;
import is.leap.android.creator.data.PrefsStore;
import is.leap.android.creator.h.AuiControl;
import is.leap.android.creator.model.data.UserProperty;
import is.leap.android.creator.ui.debug.userProps.PropertyListAdapter;
import is.leap.android.creator.utils.ProjectConfigParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The SDK's developer settings, which the core reads: developer mode on or off, its server's base
 * URL, its API key, the project to embed, the app's locale and the custom properties. A tapped
 * setting is switched or edited; the embedded project, the locale and the custom properties also
 * go to the UI layer at once.
 */
public class DeveloperModeActivity extends Activity {
    /**
     * Owned by this activity and given to the adapter; showSettings clears and refills it in place
     * rather than replacing it, so the adapter stays bound to it.
     */
    private final List<UserProperty> settings = new ArrayList<>();
    private PropertyListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wfx_activity_list);
        ((TextView) findViewById(R.id.wfx_txt_title)).setText(R.string.wfx_developer_mode);
        adapter = new PropertyListAdapter(this, settings, new ItemClickHandler(this));
        ((ListView) findViewById(R.id.wfx_list)).setAdapter(adapter);
        showSettings();
    }

    /**
     * The order is fixed: five built-in rows, then the stored custom properties, then the add row
     * last.
     */
    private void showSettings() {
        PrefsStore store = PrefsStore.getInstance();
        settings.clear();
        settings.add(setting("dev_mode_enabled", "Developer mode",
                ProjectConfigParser.INSTANCE.toEnabledText(CreatorSettings.INSTANCE.isDevModeEnabled())));
        settings.add(setting("dev_mode_base_url", "Base URL", store.getDevModeBaseUrl()));
        settings.add(setting("dev_mode_leap_api_key", "API key", store.getDevModeApiKey()));
        settings.add(setting("dev_mode_embed_project_id", "Embed project", store.getDevModeEmbedProjectId()));
        settings.add(setting("client_app_locale", "App locale", CreatorSdk.getInstance().getStorage().getClientAppLocale()));
        settings.addAll(CreatorSettings.INSTANCE.getCustomPropertyList());
        // The empty key marks the add row: edit shows the key field only for it, and save names it
        // from the form.
        settings.add(setting("", "Add custom property", ""));
        adapter.notifyDataSetChanged();
    }

    private static UserProperty setting(String key, String name, String value) {
        // Null values become empty text, so the dialog and the list always get a string; the
        // "DevMode" type is what save uses to tell built-in rows from custom ones.
        return new UserProperty(key, "DevMode", value == null ? "" : value, name);
    }

    /**
     * Static entry point that forwards a tapped row to the activity's edit.
     */
    static void handleItemClick(DeveloperModeActivity activity, UserProperty setting) {
        activity.edit(setting);
    }

    private void edit(UserProperty setting) {
        // The developer mode row is toggled straight away, with no dialog, and never reaches save.
        if (setting.getKey().equals("dev_mode_enabled")) {
            if (CreatorSettings.INSTANCE.isDevModeEnabled()) {
                CreatorSettings.INSTANCE.disableDevMode();
            } else {
                CreatorSettings.INSTANCE.enableDevMode();
            }
            showSettings();
            return;
        }
        // Inflated with no parent because the dialog holds the form.
        View form = getLayoutInflater().inflate(R.layout.wfx_dialog_edit_property, null);
        EditText key = form.findViewById(R.id.wfx_edit_key);
        EditText value = form.findViewById(R.id.wfx_edit_value);
        value.setText(setting.getValue());
        if (setting.getKey().isEmpty()) key.setVisibility(View.VISIBLE);
        // Both fields are trimmed on save; cancel discards the edits.
        new AlertDialog.Builder(this).setTitle(setting.getName()).setView(form)
                .setPositiveButton(R.string.wfx_save, (dialog, which) ->
                        save(setting, key.getText().toString().trim(), value.getText().toString().trim()))
                .setNegativeButton(R.string.wfx_cancel, null).show();
    }

    private void save(UserProperty setting, String key, String value) {
        PrefsStore store = PrefsStore.getInstance();
        // Built-in rows switch on their key and every other row on "custom", so custom properties
        // go to the default branch. The add row has type "DevMode" but an empty key, which matches
        // no case, so it lands in the default branch as well.
        switch (setting.getType().equals("DevMode") ? setting.getKey() : "custom") {
            case "dev_mode_base_url":
                // Base URL and API key are only stored in PrefsStore.
                store.setDevModeBaseUrl(value);
                break;
            case "dev_mode_leap_api_key":
                store.setDevModeApiKey(value);
                break;
            case "dev_mode_embed_project_id":
                store.setDevModeEmbedProjectId(value);
                // The embedded project is both stored and sent to the UI layer.
                AuiControl.instance.embedProject(value);
                break;
            case "client_app_locale":
                // The locale is only passed to AuiControl here, not to PrefsStore.
                AuiControl.instance.setAppLocale(value);
                break;
            default:
                // A custom property, or a new one named in the form.
                if (setting.getKey().isEmpty()) setting.setKey(key);
                setting.setValue(value);
                // Only this one property is passed to saveCustomProperties, followed by a flush to
                // the UI layer.
                CreatorSettings.INSTANCE.saveCustomProperties(Collections.singletonList(setting));
                AuiControl.instance.flushDevProperties();
        }
        // Rebuilding shows the saved row in its place and adds a fresh add row at the end.
        showSettings();
    }
}
