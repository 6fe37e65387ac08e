/*
 * Holds the outcome of validating one endpoint, a name, status and message, and serializes it as
 * the flat JSON object that Report places in its results array.
 */
package is.leap.android.creator.model.data;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class ValidationEndpointResult {

    private final String message;

    private final String name;

    private final String status;

    /**
     * name may be null; status and message must not be.
     */
    public ValidationEndpointResult(String name, String status, String message) {
        Intrinsics.checkNotNullParameter(status, "status");
        Intrinsics.checkNotNullParameter(message, "message");
        this.name = name;
        this.status = status;
        this.message = message;
    }

    /**
     * JSONException is declared here; Report.toJson rethrows it unchecked.
     */
    public final JSONObject toJson() throws JSONException {
        // JSONObject.put removes a key whose value is null, so a null name leaves "name" out of
        // the object rather than writing JSON null.
        JSONObject json = new JSONObject().put("name", name).put("status", status).put("message", message);
        Intrinsics.checkNotNullExpressionValue(json, "JSONObject()\n            .put(\"name\", name)\n            .put(\"status\", status)\n            .put(\"message\", message)");
        return json;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ValidationEndpointResult)) {
            return false;
        }
        ValidationEndpointResult validationEndpointResult = (ValidationEndpointResult) obj;
        return Intrinsics.areEqual(name, validationEndpointResult.name) && Intrinsics.areEqual(status, validationEndpointResult.status) && Intrinsics.areEqual(message, validationEndpointResult.message);
    }

    @Override
    public int hashCode() {
        // A null name hashes as 0 before the usual 31-multiplier mixing.
        String nameValue = name;
        return ((((nameValue == null ? 0 : nameValue.hashCode()) * 31) + status.hashCode()) * 31) + message.hashCode();
    }

    @Override
    public String toString() {
        return "ValidationEndpointResult(name=" + name + ", status=" + status + ", message=" + message + ')';
    }
}
