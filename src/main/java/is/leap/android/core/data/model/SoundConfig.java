package is.leap.android.core.data.model;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for sound effects.
 */
public class SoundConfig {

    private static final String[] requiredKeys = {"sounds"};
    public final Map<String, List<SoundInfo>> sounds;

    /**
     * Parses the "sounds" object, whose keys map to arrays of sound entries, into lists kept under
     * the same keys. Throws JSONException if "sounds" is missing or any value is not an array of
     * objects.
     */
    public static SoundConfig fromJson(JSONObject json, String scriptletId) throws JSONException {
        JsonUtils.checkMandatoryKeys(json, requiredKeys);
        // A cached base URL takes precedence over the one in the JSON.
        String baseUrl = LeapCoreCache.isAppIdSuffixed ? LeapCoreCache.appIdWithSuffix : json.optString("baseUrl");
        // When the app id is suffixed, every SoundInfo gets the cached suffixed id as its base URL
        // and the JSON "baseUrl" is ignored.
        JSONObject soundsJo = json.getJSONObject("sounds");
        Map<String, List<SoundInfo>> soundsMap = new HashMap<>();
        Iterator<String> keys = soundsJo.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray sarr = soundsJo.getJSONArray(key);
            List<SoundInfo> soundInfos = new ArrayList<>();
            for (int i = 0; i < sarr.length(); i++) {
                JSONObject si = sarr.getJSONObject(i);
                SoundInfo sound = SoundInfo.build(key, si, baseUrl, scriptletId);
                soundInfos.add(sound);
            }
            soundsMap.put(key, soundInfos);
        }
        return new SoundConfig(baseUrl, soundsMap);
    }

    /**
     * The base URL is passed in but not stored; only the sound map is kept.
     */
    private SoundConfig(String baseUrl, Map<String, List<SoundInfo>> sounds) {
        this.sounds = sounds;
    }


    /**
     * Merges a list of sound maps, concatenating the lists stored under the same key.
     * @param configArr List of sound maps, may be null.
     * @return Merged Map of sound objects, or null if the list is null or empty.
     */
    public static Map<String, List<SoundInfo>> mergeSounds(List<Map<String, List<SoundInfo>>> configArr) {
        // Callers must handle null here, not an empty map.
        if (null == configArr || configArr.isEmpty()){
            return null;
        }
        Map<String, List<SoundInfo>> soundMap = new HashMap<>();
        for (Map<String, List<SoundInfo>> sounds : configArr) {
            for (Map.Entry<String, List<SoundInfo>> entry : sounds.entrySet()) {
                String key = entry.getKey();
                List<SoundInfo> value = entry.getValue();
                // A key with a null list is skipped, so it never shows up in the result unless
                // another map supplies a list for it.
                if(null==value){
                    continue;
                }
                List<SoundInfo> soundInfos = soundMap.get(key);
                if (null == soundInfos) {
                    soundInfos = new ArrayList<>();
                }
                // Lists are appended in input order, so two maps with one sound each under "tap"
                // give a "tap" list of two.
                soundInfos.addAll(value);
                soundMap.put(key, soundInfos);

            }
        }
        return soundMap;

    }
}
