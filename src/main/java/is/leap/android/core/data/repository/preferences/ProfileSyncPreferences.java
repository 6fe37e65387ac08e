/*
 * Sends user profile properties to a server instead of storing them locally. Only putAll does
 * anything here; every other read and write comes from NullPreferenceStorage. putAll wraps the map
 * into a payload holding the properties, the cached leap uid and the last update time, then gives
 * it to the UserProfileSender.
 */
package is.leap.android.core.data.repository.preferences;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.data.LeapCoreCache;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileSyncPreferences extends NullPreferenceStorage {
    private final UserProfileSender uploader;

    private JSONObject wrapProperties(JSONObject properties) {
        JSONObject payload = new JSONObject();

        try {
            payload.put("properties", properties);
            payload.put("id", LeapCoreCache.leapUid);
            // If "last_updated_at" is missing, get throws; the catch then leaves the payload with
            // properties and id but no updatedAt.
            Object updated = properties.get("last_updated_at");
            payload.put("updatedAt", updated);
        } catch (JSONException ignore) {
        }

        return payload;
    }

    @Override
    public void putAll(Map<String, ?> allProperties) {
        // Nothing is sent unless the client has set its own unique id.
        if (!LeapSharedPref.getInstance().isUniqueIdSetByClient()) return;

        JSONObject properties = new JSONObject(allProperties);
        properties = wrapProperties(properties);
        uploader.sendProfile(properties);
    }

    public ProfileSyncPreferences(UserProfileSender uploader) {
        this.uploader = uploader;
    }
}
