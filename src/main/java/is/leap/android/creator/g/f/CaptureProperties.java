/*
 * Records two boolean flags for a capture and writes them as a two-key JSONObject nested inside
 * Capture's JSON. equals and hashCode compare and fold both flags, so there are only four distinct
 * values.
 */
package is.leap.android.creator.g.f;

import org.json.JSONException;
import org.json.JSONObject;

public final class CaptureProperties {
    private final boolean zIndexMultiBounds;
    private final boolean isHierarchyBase64Encoded;

    public CaptureProperties(boolean zIndexMultiBounds, boolean isHierarchyBase64Encoded) {
        this.zIndexMultiBounds = zIndexMultiBounds;
        this.isHierarchyBase64Encoded = isHierarchyBase64Encoded;
    }

    /**
     * Keys match the field names; put of a boolean cannot fail, but JSONException is still
     * declared and is rethrown by Capture.toJson.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("zIndexMultiBounds", this.zIndexMultiBounds);
        json.put("isHierarchyBase64Encoded", this.isHierarchyBase64Encoded);
        return json;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CaptureProperties)) return false;
        CaptureProperties properties = (CaptureProperties) other;
        if (this.zIndexMultiBounds != properties.zIndexMultiBounds) return false;
        if (this.isHierarchyBase64Encoded != properties.isHierarchyBase64Encoded) return false;
        return true;
    }

    @Override
    public int hashCode() {
        boolean multiBounds = this.zIndexMultiBounds;
        // Each flag counts as 1 or 0 and the first is multiplied by 31: (true, false) gives 31,
        // (false, true) gives 1, (true, true) gives 32 and (false, false) gives 0.
        int result = multiBounds ? 1 : 0;
        result = result * 31;
        boolean base64Encoded = this.isHierarchyBase64Encoded;
        return result + (base64Encoded ? 1 : 0);
    }

    @Override
    public String toString() {
        return "Properties(zIndexMultiBounds=" + this.zIndexMultiBounds + ", isHierarchyBase64Encoded=" + this.isHierarchyBase64Encoded + ")";
    }
}
