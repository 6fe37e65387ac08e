/*
 * Holds one project's id, trigger event, trigger and termination frequencies, start-screen
 * properties and locale codes as an immutable value that can travel in an Android Parcel.
 * writeToParcel stores the six fields in a fixed order, and the Parcel constructor, reached
 * through CREATOR, reads them back in that same order, so the two must change together. Any field
 * may be null: the id goes through writeValue, the four nested objects through writeParcelable and
 * the locale codes as a string. equals, hashCode and toString cover all six fields.
 */
package is.leap.android.creator.model.project.info;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ProjectData implements Parcelable {
    /**
     * Android looks up this field by the name CREATOR when it rebuilds a ProjectData from a
     * Parcel; the marker argument is not used and is passed as null.
     */
    public static final ProjectDataCreator CREATOR = new ProjectDataCreator(null);
    /**
     * Kept as one string exactly as given; nothing in this class splits or checks it.
     */
    private final String localeCodes;
    private final TerminationFrequency terminationFrequency;
    private final Integer id;
    private final StartScreenProps startScreenProps;
    private final TriggerEvent triggerEvent;
    private final TriggerFrequency triggerFrequency;

    /**
     * Stores every argument as given; none is checked for null, so every getter may return null.
     */
    public ProjectData(Integer id, TriggerEvent triggerEvent, TriggerFrequency triggerFrequency, TerminationFrequency terminationFrequency, StartScreenProps startScreenProps, String localeCodes) {
        this.id = id;
        this.triggerEvent = triggerEvent;
        this.triggerFrequency = triggerFrequency;
        this.terminationFrequency = terminationFrequency;
        this.startScreenProps = startScreenProps;
        this.localeCodes = localeCodes;
    }

    public final Integer getId() {
        return this.id;
    }

    public final String getLocaleCodes() {
        return this.localeCodes;
    }

    public final StartScreenProps getStartScreenProps() {
        return this.startScreenProps;
    }

    public final TerminationFrequency getTerminationFrequency() {
        return this.terminationFrequency;
    }

    public final TriggerEvent getTriggerEvent() {
        return this.triggerEvent;
    }

    public final TriggerFrequency getTriggerFrequency() {
        return this.triggerFrequency;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // writeValue tags the boxed id with its type, so a null id is written as well and comes
        // back as null instead of breaking the read order.
        parcel.writeValue(this.id);
        // The order id, trigger event, trigger frequency, termination frequency, start-screen
        // props, locale codes is the wire layout and must match the reads in ProjectData(Parcel).
        parcel.writeParcelable(this.triggerEvent, i);
        parcel.writeParcelable(this.triggerFrequency, i);
        parcel.writeParcelable(this.terminationFrequency, i);
        parcel.writeParcelable(this.startScreenProps, i);
        parcel.writeString(this.localeCodes);
    }

    /**
     * Factory the Parcel framework calls: createFromParcel hands the parcel to the Parcel
     * constructor, and newArray returns an array of the requested size with every slot null.
     */
    public static final class ProjectDataCreator implements Creator<ProjectData> {
        private ProjectDataCreator() {
        }

        public ProjectDataCreator(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        @Override
        public ProjectData createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new ProjectData(parcel);
        }

        @Override
        public ProjectData[] newArray(int i) {
            return new ProjectData[i];
        }
    }

    public ProjectData(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        Object readValue = parcel.readValue(Integer.TYPE.getClassLoader());
        // Anything that is not an Integer, including the null written for a missing id, becomes
        // null here instead of failing the cast below.
        boolean isInteger = readValue instanceof Integer;
        Object localeCodesValue = null;
        if (!isInteger) {
            readValue = null;
        }
        this.id = (Integer) readValue;
        // Each nested object is read with its own class's loader so that class's CREATOR can be
        // found.
        this.triggerEvent = (TriggerEvent) parcel.readParcelable(TriggerEvent.class.getClassLoader());
        this.triggerFrequency = (TriggerFrequency) parcel.readParcelable(TriggerFrequency.class.getClassLoader());
        this.terminationFrequency = (TerminationFrequency) parcel.readParcelable(TerminationFrequency.class.getClassLoader());
        this.startScreenProps = (StartScreenProps) parcel.readParcelable(StartScreenProps.class.getClassLoader());
        // readString gives null when a null string was written, and the instanceof test then
        // leaves localeCodes null.
        String readString = parcel.readString();
        if (readString instanceof String) {
            localeCodesValue = readString;
        }
        this.localeCodes = (String) localeCodesValue;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ProjectData)) {
            return false;
        }
        ProjectData projectData = (ProjectData) other;
        // Instances are equal only when all six fields match; Intrinsics.areEqual treats two nulls
        // as equal.
        if (!Intrinsics.areEqual((Object) this.id, (Object) projectData.id)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.triggerEvent, (Object) projectData.triggerEvent)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.triggerFrequency, (Object) projectData.triggerFrequency)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.terminationFrequency, (Object) projectData.terminationFrequency)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.startScreenProps, (Object) projectData.startScreenProps)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.localeCodes, (Object) projectData.localeCodes)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        Integer id = this.id;
        int localeCodesHash = 0;
        // Folds the six fields in constructor order with the multiplier 31, using 0 for each null
        // field; for example with only id 5 set the result is 5 * 31^5 = 143145755.
        int idHash = (id != null ? id.hashCode() : 0) * 31;
        TriggerEvent triggerEvent = this.triggerEvent;
        int triggerEventHash = (idHash + (triggerEvent != null ? triggerEvent.hashCode() : 0)) * 31;
        TriggerFrequency triggerFrequency = this.triggerFrequency;
        int triggerFrequencyHash = (triggerEventHash + (triggerFrequency != null ? triggerFrequency.hashCode() : 0)) * 31;
        TerminationFrequency terminationFrequency = this.terminationFrequency;
        int terminationFrequencyHash = (triggerFrequencyHash + (terminationFrequency != null ? terminationFrequency.hashCode() : 0)) * 31;
        StartScreenProps startScreenProps = this.startScreenProps;
        int startScreenPropsHash = (terminationFrequencyHash + (startScreenProps != null ? startScreenProps.hashCode() : 0)) * 31;
        String localeCodes = this.localeCodes;
        if (localeCodes != null) {
            localeCodesHash = localeCodes.hashCode();
        }
        return startScreenPropsHash + localeCodesHash;
    }

    @Override
    public String toString() {
        return "ProjectData(id=" + this.id + ", triggerEvent=" + this.triggerEvent + ", triggerFrequency=" + this.triggerFrequency + ", terminationFrequency=" + this.terminationFrequency + ", startScreenProps=" + this.startScreenProps + ", localeCodes=" + this.localeCodes + ")";
    }
}
