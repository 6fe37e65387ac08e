/*
 * Pairs the required project parameters with optional project data and an assist flag, and carries
 * them through an Android Parcel. writeToParcel writes the flag as one byte, then the parameters,
 * then the data, and the Parcel constructor, reached through CREATOR, reads them back in that
 * order. projectParameters is never null: the main constructor checks its argument and the Parcel
 * constructor checks what it read, while projectData may be null.
 */
package is.leap.android.creator.model.project.info;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ProjectInfo implements Parcelable {
    public static final ProjectInfoCreator CREATOR = new ProjectInfoCreator(null);
    private final boolean isAssist;
    private final ProjectData projectData;
    private final ProjectParameters projectParameters;

    public ProjectInfo(boolean isAssist, ProjectParameters projectParameters, ProjectData projectData) {
        // Throws at once when the parameters are null; hashCode calls projectParameters.hashCode()
        // without a null test and depends on this.
        Intrinsics.checkNotNullParameter(projectParameters, "projectParameters");
        this.isAssist = isAssist;
        this.projectParameters = projectParameters;
        this.projectData = projectData;
    }

    public final ProjectData getProjectData() {
        return this.projectData;
    }

    public final ProjectParameters getProjectParameters() {
        return this.projectParameters;
    }

    public final boolean isAssist() {
        return this.isAssist;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // The flag is stored as a byte, 1 for true and 0 for false, because the read side compares
        // it with 0.
        parcel.writeByte(this.isAssist ? (byte) 1 : 0);
        parcel.writeParcelable(this.projectParameters, i);
        parcel.writeParcelable(this.projectData, i);
    }

    public static final class ProjectInfoCreator implements Creator<ProjectInfo> {
        private ProjectInfoCreator() {
        }

        public ProjectInfoCreator(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        @Override
        public ProjectInfo createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new ProjectInfo(parcel);
        }

        @Override
        public ProjectInfo[] newArray(int i) {
            return new ProjectInfo[i];
        }
    }

    public ProjectInfo(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // Any nonzero byte reads back as true.
        boolean isAssist = parcel.readByte() != 0;
        ProjectParameters projectParameters = (ProjectParameters) parcel.readParcelable(ProjectParameters.class.getClassLoader());
        // A parcel that held null parameters throws here rather than producing an instance with a
        // null required field.
        Intrinsics.checkNotNull(projectParameters);
        this.isAssist = isAssist;
        this.projectParameters = projectParameters;
        // projectData is read last and may come back null.
        this.projectData = (ProjectData) parcel.readParcelable(ProjectData.class.getClassLoader());
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ProjectInfo)) {
            return false;
        }
        ProjectInfo projectInfo = (ProjectInfo) other;
        if (this.isAssist != projectInfo.isAssist) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.projectParameters, (Object) projectInfo.projectParameters)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.projectData, (Object) projectInfo.projectData)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int assist = this.isAssist ? 1 : 0;
        // The flag adds 1 or 0 before the first multiply; for example an assist instance with null
        // data hashes to (31 + parameters hash) * 31.
        int hashCode = ((assist != 0 ? 1 : assist) * 31 + this.projectParameters.hashCode()) * 31;
        ProjectData projectData = this.projectData;
        return hashCode + (projectData != null ? projectData.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "ProjectInfo(isAssist=" + this.isAssist + ", projectParameters=" + this.projectParameters + ", projectData=" + this.projectData + ")";
    }
}
