/*
 * Immutable pair of a filter type and its display text, with value equality over both fields.
 */
package is.leap.android.creator.model.data;

import kotlin.jvm.internal.Intrinsics;

public final class FilterType {

    private final String text;

    private final String type;

    public FilterType(String type, String text) {
        // A null for either argument is rejected with an exception.
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(text, "text");
        this.type = type;
        this.text = text;
    }

    public final String getText() {
        return text;
    }

    public final String getType() {
        return type;
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FilterType)) {
            return false;
        }
        FilterType filterType = (FilterType) obj;
        return Intrinsics.areEqual(type, filterType.type) && Intrinsics.areEqual(text, filterType.text);
    }

    @Override
    public String toString() {
        return "FilterType(type=" + type + ", text=" + text + ')';
    }
}
