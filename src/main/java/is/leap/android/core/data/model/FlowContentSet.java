/*
 * Turns a server JSON object into a FlowContentSet, which holds a base URL plus a set of
 * CachedFile entries, one for each non-empty file name in the "content" array. build chooses the
 * base URL first, either the server value or the cached suffixed app id. It then passes that URL
 * to parseContent, so each CachedFile is created against the same URL that the set stores.
 */
package is.leap.android.core.data.model;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.util.JsonUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlowContentSet {

    public final Set<CachedFile> contents;
    public final String baseUrl;


    /**
     * Returns null for null input. A missing or non-array "content" key makes getJSONArray throw
     * JSONException. Null or empty file names are skipped, and duplicates collapse according to
     * CachedFile equality.
     */
    public static FlowContentSet build(JSONObject json, String appId) throws JSONException {
        if (json == null)   return null;

        String baseUrl = json.optString("baseUrl");
        // A cached override replaces the base URL sent by the server
        if (LeapCoreCache.isAppIdSuffixed) {
            baseUrl = LeapCoreCache.appIdWithSuffix;
        }

        Set<CachedFile> contents = parseContent(baseUrl, json, appId);
        return new FlowContentSet(contents, baseUrl);
    }

    private static Set<CachedFile> parseContent(String baseUrl, JSONObject json, String appId) throws JSONException {
        Set<CachedFile> contents = new HashSet<>();
        JSONArray arr = json.getJSONArray("content");

        for (int i = 0; i < arr.length(); ++i) {
            String fileName = arr.getString(i);
            if (JsonUtils.isEmptyOrNullString(fileName))   continue;
            contents.add(CachedFile.create(baseUrl, appId, fileName));
        }
        return contents;
    }

    public FlowContentSet(Set<CachedFile> contents, String baseUrl) {
        this.contents = contents;
        this.baseUrl = baseUrl;
    }

}
