/*
 * Holds one screen capture as seven immutable values: app version name and code, app name, capture
 * properties, unfiltered and filtered hierarchy strings, and an image string. toJson copies each
 * field under a key equal to its field name and nests the properties object's own JSON. equals,
 * hashCode and toString all cover the same seven fields, so captures with equal values behave as
 * equal keys in hash-based collections.
 */
package is.leap.android.creator.g.f;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class Capture {
    private final String appVersionName;
    private final String appVersionCode;
    private final String appName;
    private final CaptureProperties properties;
    private final String unfilteredHierarchy;
    private final String filteredHierarchy;
    private final String image;

    /**
     * The four checked parameters throw on null, while the three app fields may be null; Android's
     * JSONObject.put removes the key for a null value, so a null app field is left out of toJson's
     * output rather than written as null.
     */
    public Capture(String appVersionName, String appVersionCode, String appName, CaptureProperties properties, String unfilteredHierarchy, String filteredHierarchy, String image) {
        Intrinsics.checkNotNullParameter(properties, "properties");
        Intrinsics.checkNotNullParameter(unfilteredHierarchy, "unfilteredHierarchy");
        Intrinsics.checkNotNullParameter(filteredHierarchy, "filteredHierarchy");
        Intrinsics.checkNotNullParameter(image, "image");
        this.appVersionName = appVersionName;
        this.appVersionCode = appVersionCode;
        this.appName = appName;
        this.properties = properties;
        this.unfilteredHierarchy = unfilteredHierarchy;
        this.filteredHierarchy = filteredHierarchy;
        this.image = image;
    }

    // Default-argument constructor: bit 0x10 of the mask replaces unfilteredHierarchy with ""
    public Capture(String appVersionName, String appVersionCode, String appName, CaptureProperties properties, String unfilteredHierarchy, String filteredHierarchy, String image, int mask, DefaultConstructorMarker marker) {
        // Only bit 0x10 is tested: a mask of 0x11 or 0x10 swaps in "", while 0x01 keeps the passed
        // unfilteredHierarchy.
        this(appVersionName, appVersionCode, appName, properties, (mask & 0x10) != 0 ? "" : unfilteredHierarchy, filteredHierarchy, image);
    }

    public final JSONObject toJson() {
        try {
            var json = new JSONObject();
            json.put("appVersionName", appVersionName);
            json.put("appVersionCode", appVersionCode);
            json.put("appName", appName);
            // The nested properties JSON can throw JSONException, which falls into the catch below
            // along with any failure from put.
            json.put("properties", properties.toJson());
            json.put("unfilteredHierarchy", unfilteredHierarchy);
            json.put("filteredHierarchy", filteredHierarchy);
            json.put("image", image);
            return json;
        } catch (Throwable thrown) {
            // The caught exception is rethrown unchanged, so callers see the original type even
            // though toJson declares no checked exception.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Capture)) return false;
        Capture capture = (Capture) other;
        // Fields are compared in the same order hashCode folds them; Intrinsics.areEqual counts
        // two nulls as equal, which matters only for the three nullable app fields.
        if (!Intrinsics.areEqual(appVersionName, capture.appVersionName)) return false;
        if (!Intrinsics.areEqual(appVersionCode, capture.appVersionCode)) return false;
        if (!Intrinsics.areEqual(appName, capture.appName)) return false;
        if (!Intrinsics.areEqual(properties, capture.properties)) return false;
        if (!Intrinsics.areEqual(unfilteredHierarchy, capture.unfilteredHierarchy)) return false;
        if (!Intrinsics.areEqual(filteredHierarchy, capture.filteredHierarchy)) return false;
        if (!Intrinsics.areEqual(image, capture.image)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Each step multiplies by 31 and adds the next field's hash, with 0 for a null app field;
        // the last four fields skip the null check because the constructor rejects null for them.
        int result = appVersionName == null ? 0 : appVersionName.hashCode();
        result = result * 31 + (appVersionCode == null ? 0 : appVersionCode.hashCode());
        result = result * 31 + (appName == null ? 0 : appName.hashCode());
        result = result * 31 + properties.hashCode();
        result = result * 31 + unfilteredHierarchy.hashCode();
        result = result * 31 + filteredHierarchy.hashCode();
        result = result * 31 + image.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // The full hierarchy and image strings are concatenated in, so the result is at least as
        // long as those three strings combined.
        return "Capture(appVersionName=" + appVersionName + ", appVersionCode=" + appVersionCode + ", appName=" + appName + ", properties=" + properties + ", unfilteredHierarchy=" + unfilteredHierarchy + ", filteredHierarchy=" + filteredHierarchy + ", image=" + image + ")";
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
