/*
 * Describes one user property as key, type, value and a display name; key and value can be changed
 * later while type and name stay fixed. Equality and hashing cover all four fields, so setKey or
 * setValue also changes hashCode.
 */
package is.leap.android.creator.model.data;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class UserProperty {

    private String key;

    private final String name;

    private final String type;

    private String value;

    /**
     * All four arguments are required; a null is rejected with an exception before any field is
     * set.
     */
    public UserProperty(String key, String type, String value, String name) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(value, "value");
        Intrinsics.checkNotNullParameter(name, "name");
        this.key = key;
        this.type = type;
        this.value = value;
        this.name = name;
    }

    public final String getKey() {
        return key;
    }

    public final String getName() {
        return name;
    }

    public final String getType() {
        return type;
    }

    public final String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UserProperty)) {
            return false;
        }
        UserProperty userProperty = (UserProperty) obj;
        return Intrinsics.areEqual(key, userProperty.key) && Intrinsics.areEqual(type, userProperty.type) && Intrinsics.areEqual(value, userProperty.value) && Intrinsics.areEqual(name, userProperty.name);
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier mixing over key, type, value and name in that order.
        return (((((key.hashCode() * 31) + type.hashCode()) * 31) + value.hashCode()) * 31) + name.hashCode();
    }

    public final void setKey(String key) {
        // Both setters keep the constructor's non-null rule.
        Intrinsics.checkNotNullParameter(key, "<set-?>");
        this.key = key;
    }

    public final void setValue(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        this.value = value;
    }

    // Bit 8 of the mask: derive the display name from the key.
    public UserProperty(String key, String type, String value, String name, int defaultsMask, DefaultConstructorMarker marker) {
        this(key, type, value, (defaultsMask & 8) != 0 ? UserPropertyLabels.labelFor(key) : name);
    }

    @Override
    public String toString() {
        return "UserProperty(key=" + key + ", type=" + type + ", value=" + value + ", name=" + name + ')';
    }
}
