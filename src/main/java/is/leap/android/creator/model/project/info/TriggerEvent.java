/*
 * Pairs an optional type string with an optional delay and carries them through an Android Parcel,
 * writing the type with writeString and the delay with writeValue. The Parcel constructor, reached
 * through CREATOR, reads them back in that order, and either value may be null.
 */
package is.leap.android.creator.model.project.info;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TriggerEvent implements Parcelable {
    public static final TriggerEventCreator CREATOR = new TriggerEventCreator(null);
    private final Long delay;
    private final String type;

    /**
     * No checks are made; both arguments may be null.
     */
    public TriggerEvent(String type, Long delay) {
        this.type = type;
        this.delay = delay;
    }

    public final Long getDelay() {
        return this.delay;
    }

    public final String getType() {
        return this.type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        parcel.writeString(this.type);
        // writeValue keeps a null delay apart from a number, which a primitive long write could
        // not do.
        parcel.writeValue(this.delay);
    }

    public static final class TriggerEventCreator implements Creator<TriggerEvent> {
        private TriggerEventCreator() {
        }

        public TriggerEventCreator(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        @Override
        public TriggerEvent createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new TriggerEvent(parcel);
        }

        @Override
        public TriggerEvent[] newArray(int i) {
            return new TriggerEvent[i];
        }
    }

    public TriggerEvent(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // The type is read first to keep the read order the same as in writeToParcel.
        String readString = parcel.readString();
        Object readValue = parcel.readValue(Long.TYPE.getClassLoader());
        // A value that is not a Long, such as a stored null, becomes null instead of failing the
        // cast.
        if (!(readValue instanceof Long)) {
            readValue = null;
        }
        this.type = readString;
        this.delay = (Long) readValue;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TriggerEvent)) {
            return false;
        }
        TriggerEvent triggerEvent = (TriggerEvent) other;
        if (!Intrinsics.areEqual((Object) this.type, (Object) triggerEvent.type)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.delay, (Object) triggerEvent.delay)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String type = this.type;
        int delayHash = 0;
        // For example a null type and a delay of 7 give 0 * 31 + Long.hashCode(7) = 7.
        int typeHash = (type != null ? type.hashCode() : 0) * 31;
        Long delay = this.delay;
        if (delay != null) {
            delayHash = delay.hashCode();
        }
        return typeHash + delayHash;
    }

    @Override
    public String toString() {
        return "TriggerEvent(type=" + this.type + ", delay=" + this.delay + ")";
    }
}
