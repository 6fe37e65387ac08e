/*
 * Shared helpers for the config processors that store response headers in LeapSharedPref under the
 * main, per-project or offline slot, and that read the x-config-compressed header. Each saver
 * converts the headers with NetworkHeaders.toJsonHeaders and returns without writing when that
 * gives null.
 */
package is.leap.android.core.data.repository.config;

import is.leap.android.LeapSharedPref;
import is.leap.android.core.data.model.AppProject;
import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.networking.NetworkHeaders;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigResponseHandler {

    protected void saveDeploymentProjectParams(AppProject project) {
        // Each non-null parameter is saved under its own deploymentId, so if two parameters share
        // an id, the one saved later wins.
        for (String key : project.projectParams.keySet()) {
            ProjectParam pp = project.projectParams.get(key);
            if (pp == null) continue;
            LeapSharedPref leapSharedPref = LeapSharedPref.getInstance();
            leapSharedPref.saveDeploymentProjectParam(pp.deploymentId, pp.getDeploymentProjectParamJSON());
        }
    }

    protected void saveProjectHeaders(String projectId, Map<String, List<String>> headers) {
        JSONObject allHeadersHashMap = NetworkHeaders.toJsonHeaders(headers);
        if (allHeadersHashMap == null) return;
        LeapSharedPref leapSharedPref = LeapSharedPref.getInstance();
        leapSharedPref.saveProjectConfigResponseHeaders(projectId, allHeadersHashMap);
    }

    protected void mergeOfflineHeaders(Map<String, List<String>> headers) {
        LeapSharedPref leapSharedPref = LeapSharedPref.getInstance();
        JSONObject offlineHeadersHashMap = leapSharedPref.getOfflineProjectConfigResponseHeaders();
        String ifvValue;
        try {
            // The header value is read as a JSON object that maps deployment ids to timestamps.
            ifvValue = NetworkHeaders.getFirstHeaderValue(headers, "x-jiny-last-updated-at");
            if (ifvValue != null) {
                JSONObject newTimestamps = new JSONObject(ifvValue);
                JSONObject existingTimestamps = new JSONObject(offlineHeadersHashMap.getString("x-jiny-last-updated-at"));
                for (Iterator<String> iter = newTimestamps.keys(); iter.hasNext(); ) {
                    String deploymentId = iter.next();
                    // Overlay: stored {"a":"t1","b":"t2"} plus incoming {"b":"t3"} becomes
                    // {"a":"t1","b":"t3"}, so ids missing from the header keep their old
                    // timestamps.
                    existingTimestamps.put(deploymentId, newTimestamps.getString(deploymentId));
                }
                offlineHeadersHashMap.put("x-jiny-last-updated-at", existingTimestamps);
            }
        } catch (JSONException ignored) {
        }
        leapSharedPref.saveOfflineProjectConfigResponseHeaders(offlineHeadersHashMap);
    }

    protected void saveOfflineHeaders(Map<String, List<String>> headers) {
        // Replaces the offline headers wholesale, unlike mergeOfflineHeaders.
        JSONObject allHeadersHashMap = NetworkHeaders.toJsonHeaders(headers);
        if (allHeadersHashMap == null) return;
        LeapSharedPref leapSharedPref = LeapSharedPref.getInstance();
        leapSharedPref.saveOfflineProjectConfigResponseHeaders(allHeadersHashMap);
    }

    protected void saveConfigHeaders(Map<String, List<String>> headers) {
        JSONObject allHeadersHashMap = NetworkHeaders.toJsonHeaders(headers);
        if (allHeadersHashMap == null) return;
        LeapSharedPref leapSharedPref = LeapSharedPref.getInstance();
        leapSharedPref.saveConfigResponseHeaders(allHeadersHashMap);
    }

    protected boolean isCompressed(Map<String, List<String>> headers) {
        if (headers == null || headers.isEmpty()) {
            return false;
        }
        if (!headers.containsKey("x-config-compressed")) {
            return false;
        }
        String value = NetworkHeaders.getFirstHeaderValue(headers, "x-config-compressed");
        if (value == null || value.isEmpty()) {
            return false;
        }
        // Boolean.parseBoolean ignores case: "TRUE" gives true, while "yes" or "1" gives false.
        return Boolean.parseBoolean(value);
    }
}
