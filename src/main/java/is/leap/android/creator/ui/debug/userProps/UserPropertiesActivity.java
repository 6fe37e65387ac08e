/*
 * Shows the user properties kept in the SDK's storage as one list under a title, built once in
 * onCreate.
 */
package is.leap.android.creator.ui.debug.userProps;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.R;
import is.leap.android.creator.data.CoreDataStore;
import is.leap.android.creator.model.data.UserProperty;
import is.leap.android.creator.ui.debug.properties.selection.NoOpSelectionHandler;

import java.util.ArrayList;
import java.util.List;

/** The user properties the SDK keeps: the session's, then the app's custom ones. */
public class UserPropertiesActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wfx_activity_list);
        ((TextView) findViewById(R.id.wfx_txt_title)).setText(R.string.wfx_user_properties);
        CoreDataStore storage = CreatorSdk.getInstance().getStorage();
        // A new list is built so that appending the custom properties leaves the storage's own
        // session list untouched; session properties come first, and a property found in both
        // lists is shown twice.
        List<UserProperty> properties = new ArrayList<>(storage.getSessionProperties());
        properties.addAll(storage.getCustomUserProperties());
        ((ListView) findViewById(R.id.wfx_list)).setAdapter(new PropertyListAdapter(this, properties, NoOpSelectionHandler.INSTANCE));
    }
}
