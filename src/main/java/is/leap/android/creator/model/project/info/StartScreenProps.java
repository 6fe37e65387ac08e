/*
 * Holds three optional start-screen switches and a set of connected project strings, and moves
 * them through an Android Parcel. The three Boolean flags are written with writeValue so a null
 * flag survives the trip, and the set is written as a list and rebuilt into a LinkedHashSet on
 * read. The Parcel constructor, reached through CREATOR, reads the values in the same order they
 * were written.
 */
package is.leap.android.creator.model.project.info;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class StartScreenProps implements Parcelable {
    public static final StartScreenPropsCreator CREATOR = new StartScreenPropsCreator(null);
    private final Set<String> connectedProjectedSet;
    private final Boolean autoStart;
    private final Boolean iconEnabled;
    private final Boolean isDragDismissEnabled;

    /**
     * Keeps the given set reference as it is; any of the four arguments may be null.
     */
    public StartScreenProps(Boolean autoStart, Boolean iconEnabled, Boolean isDragDismissEnabled, Set<String> connectedProjectedSet) {
        this.autoStart = autoStart;
        this.iconEnabled = iconEnabled;
        this.isDragDismissEnabled = isDragDismissEnabled;
        this.connectedProjectedSet = connectedProjectedSet;
    }

    public final Boolean getAutoStart() {
        return this.autoStart;
    }

    public final Set<String> getConnectedProjectedSet() {
        // Returns the stored set itself, not a copy, so changes made through it are seen by this
        // object.
        return this.connectedProjectedSet;
    }

    public final Boolean getIconEnabled() {
        return this.iconEnabled;
    }

    public final Boolean getIsDragDismissEnabled() {
        return this.isDragDismissEnabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // writeValue tags each Boolean with its type, so a null flag is kept and read back as
        // null.
        parcel.writeValue(this.autoStart);
        parcel.writeValue(this.iconEnabled);
        parcel.writeValue(this.isDragDismissEnabled);
        Set<String> set = this.connectedProjectedSet;
        // A null set writes a null list, so a list always follows the flags in the parcel.
        parcel.writeList(set != null ? CollectionsKt.toList(set) : null);
    }

    public static final class StartScreenPropsCreator implements Creator<StartScreenProps> {
        private StartScreenPropsCreator() {
        }

        public StartScreenPropsCreator(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        @Override
        public StartScreenProps createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new StartScreenProps(parcel);
        }

        @Override
        public StartScreenProps[] newArray(int i) {
            return new StartScreenProps[i];
        }
    }

    public StartScreenProps(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        Object readValue = parcel.readValue(Boolean.TYPE.getClassLoader());
        Boolean dragDismissEnabled = null;
        // Anything but a Boolean, including a stored null, becomes null instead of failing the
        // cast; the same guard is repeated for the other two flags.
        if (!(readValue instanceof Boolean)) {
            readValue = null;
        }
        this.autoStart = (Boolean) readValue;
        Object readIconEnabled = parcel.readValue(Boolean.TYPE.getClassLoader());
        if (!(readIconEnabled instanceof Boolean)) {
            readIconEnabled = null;
        }
        this.iconEnabled = (Boolean) readIconEnabled;
        Object readDragDismissEnabled = parcel.readValue(Boolean.TYPE.getClassLoader());
        if (readDragDismissEnabled instanceof Boolean) {
            dragDismissEnabled = (Boolean) readDragDismissEnabled;
        }
        this.isDragDismissEnabled = dragDismissEnabled;
        // a set is no list, so the entries are read into a list first
        List<String> connectedProjects = new ArrayList<>();
        // readList appends to the list it is given, so starting from a new empty list means only
        // the parcel's entries end up in it.
        parcel.readList(connectedProjects, String.class.getClassLoader());
        // LinkedHashSet keeps the first occurrence of each string in list order and drops repeats,
        // so the field is non-null after this constructor.
        this.connectedProjectedSet = new LinkedHashSet<>(connectedProjects);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof StartScreenProps)) {
            return false;
        }
        StartScreenProps startScreenProps = (StartScreenProps) other;
        if (!Intrinsics.areEqual((Object) this.autoStart, (Object) startScreenProps.autoStart)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.iconEnabled, (Object) startScreenProps.iconEnabled)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.isDragDismissEnabled, (Object) startScreenProps.isDragDismissEnabled)) {
            return false;
        }
        // Set equality ignores order, so two sets with the same strings match even when their
        // iteration order differs.
        if (!Intrinsics.areEqual((Object) this.connectedProjectedSet, (Object) startScreenProps.connectedProjectedSet)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        Boolean autoStart = this.autoStart;
        int setHash = 0;
        int autoStartHash = (autoStart != null ? autoStart.hashCode() : 0) * 31;
        Boolean iconEnabled = this.iconEnabled;
        int iconEnabledHash = (autoStartHash + (iconEnabled != null ? iconEnabled.hashCode() : 0)) * 31;
        Boolean dragDismissEnabled = this.isDragDismissEnabled;
        int dragDismissHash = (iconEnabledHash + (dragDismissEnabled != null ? dragDismissEnabled.hashCode() : 0)) * 31;
        Set<String> set = this.connectedProjectedSet;
        // A Set's hashCode is the sum of its elements' hashes, which also ignores order and so
        // agrees with equals.
        if (set != null) {
            setHash = set.hashCode();
        }
        return dragDismissHash + setHash;
    }

    @Override
    public String toString() {
        return "StartScreenProps(autoStart=" + this.autoStart + ", iconEnabled=" + this.iconEnabled + ", isDragDismissEnabled=" + this.isDragDismissEnabled + ", connectedProjectedSet=" + this.connectedProjectedSet + ")";
    }
}
