/*
 * Bundles SDK metadata with a list of endpoint validation results and renders them as one JSON
 * object, {"wfxSdkMetadata": {...}, "validationEndpointResults": [...]}, by delegating to each
 * part's own toJson. equals, hashCode and toString cover both fields, so two reports match when
 * their metadata match and their lists hold equal results in the same order.
 */
package is.leap.android.creator.model.data;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Report {

    private final List<ValidationEndpointResult> validationEndpointResults;

    private final WfxSdkMetadata wfxSdkMetadata;

    public Report(WfxSdkMetadata wfxSdkMetadata, List<ValidationEndpointResult> validationEndpointResults) {
        Intrinsics.checkNotNullParameter(wfxSdkMetadata, "wfxSdkMetadata");
        Intrinsics.checkNotNullParameter(validationEndpointResults, "validationEndpointResults");
        this.wfxSdkMetadata = wfxSdkMetadata;
        this.validationEndpointResults = validationEndpointResults;
    }

    public final JSONObject toJson() {
        try {
            // Results keep list order in the array; an empty list yields an empty array rather
            // than a missing key.
            JSONArray resultsArray = new JSONArray();
            for (ValidationEndpointResult validationEndpointResult : validationEndpointResults) {
                resultsArray.put(validationEndpointResult.toJson());
            }
            JSONObject json = new JSONObject().put("wfxSdkMetadata", wfxSdkMetadata.toJson()).put("validationEndpointResults", resultsArray);
            Intrinsics.checkNotNullExpressionValue(json, "JSONObject()\n            .put(\"wfxSdkMetadata\", wfxSdkMetadata.toJSON())\n            .put(\"validationEndpointResults\", validationResultsArray)");
            return json;
        } catch (Throwable thrown) {
            // Checked JSON exceptions are passed on without being declared.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Report)) {
            return false;
        }
        Report report = (Report) obj;
        return Intrinsics.areEqual(wfxSdkMetadata, report.wfxSdkMetadata) && Intrinsics.areEqual(validationEndpointResults, report.validationEndpointResults);
    }

    @Override
    public int hashCode() {
        return (wfxSdkMetadata.hashCode() * 31) + validationEndpointResults.hashCode();
    }

    @Override
    public String toString() {
        return "Report(wfxSdkMetadata=" + wfxSdkMetadata + ", validationEndpointResults=" + validationEndpointResults + ')';
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
