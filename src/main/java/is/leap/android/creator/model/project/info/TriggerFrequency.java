/*
 * Wraps a trigger-type string, maps the known types to display labels, classifies four of them as
 * persistent, and is passed between Android components as a Parcelable. The type may be null:
 * label then returns "NA", isPersistent returns false, and the parcel round-trip writes and reads
 * the same nullable string. Equality and hashing depend on the type string alone.
 */
package is.leap.android.creator.model.project.info;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TriggerFrequency implements Parcelable {

    /**
     * Android looks up this field by the name CREATOR when unparceling, so renaming it breaks
     * reading instances back.
     */
    public static final TriggerFrequencyCreator CREATOR = new TriggerFrequencyCreator(null);
    private final String type;

    public TriggerFrequency(String type) {
        this.type = type;
    }

    public final String label() {
        String label;
        String str = type;
        // The null check must come first because a switch on a null String throws a
        // NullPointerException.
        if (str != null) {
            switch (str) {
                case "MANUAL_TRIGGER":
                    return "On Icon click";
                case "EVERY_SESSION":
                    return "In every session";
                case "PLAY_ONCE":
                    return "Play once in life-time";
                case "EVERY_SESSION_UNTIL_DISMISSED":
                    return "In every session until dismissed by user";
                case "EVERY_SESSION_UNTIL_FLOW_COMPLETE":
                    return "Every session until flow complete";
                case "EVERY_SESSION_UNTIL_ALL_FLOWS_ARE_COMPLETED":
                    return "Every session until all flows are completed";
                default:
                    // Unknown types are returned unchanged as their own label, e.g. "CUSTOM"
                    // yields "CUSTOM".
                    label = str;
                    break;
            }
        } else {
            label = "NA";
            return label;
        }
        return label;
    }

    public final String getType() {
        return type;
    }

    public final boolean isPersistent() {
        String str = this.type;
        // Of the types label knows, only MANUAL_TRIGGER and EVERY_SESSION are not persistent;
        // unknown and null types also return false.
        return (str != null && (Intrinsics.areEqual(str, "PLAY_ONCE") || Intrinsics.areEqual(this.type, "EVERY_SESSION_UNTIL_DISMISSED") || Intrinsics.areEqual(this.type, "EVERY_SESSION_UNTIL_FLOW_COMPLETE") || Intrinsics.areEqual(this.type, "EVERY_SESSION_UNTIL_ALL_FLOWS_ARE_COMPLETED")));
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // The type is the only field written, so createFromParcel must read exactly one string;
        // adding a field means changing both sides in the same order.
        parcel.writeString(this.type);
    }

    public static final class TriggerFrequencyCreator implements Parcelable.Creator<TriggerFrequency> {
        private TriggerFrequencyCreator() {
        }

        public TriggerFrequencyCreator(DefaultConstructorMarker marker) {
            this();
        }

        @Override // android.os.Parcelable.Creator
        public TriggerFrequency createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Delegates to the Parcel constructor, which reads the single string that
            // writeToParcel wrote.
            return new TriggerFrequency(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public TriggerFrequency[] newArray(int i) {
            return new TriggerFrequency[i];
        }
    }

    public TriggerFrequency(Parcel parcel) {
        this(parcel.readString());
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TriggerFrequency)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.type, ((TriggerFrequency) obj).type)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        String str = this.type;
        // A null type hashes to 0, consistent with equals treating two null types as equal.
        return str == null ? 0 : str.hashCode();
    }

    public String toString() {
        return "TriggerFrequency(type=" + this.type + ')';
    }
}
