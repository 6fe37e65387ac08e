/*
 * Holds the string identifiers and labels of one deployment and its project, namely type, version,
 * id, names, config id and priority, and moves them through an Android Parcel. Eight of the nine
 * strings must be non-null, and only priority may be null. writeToParcel writes all nine as
 * strings in constructor order, and the Parcel constructor reads them back in that order. When a
 * required string reads as null it becomes an empty string, so the non-null rule still holds after
 * a round trip. Only some fields have getters; the rest are used by equals, hashCode and toString.
 */
package is.leap.android.creator.model.project.info;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ProjectParameters implements Parcelable {
    public static final ProjectParametersCreator CREATOR = new ProjectParametersCreator(null);
    private final String configId;
    private final String deploymentId;
    private final String deploymentName;
    private final String deploymentType;
    private final String deploymentVersion;
    private final String priority;
    private final String projectId;
    private final String projectName;
    private final String projectType;

    /**
     * Each of the first eight arguments is checked and throws when null; priority is not checked
     * and may be null.
     */
    public ProjectParameters(String deploymentType, String deploymentVersion, String deploymentId, String projectType, String deploymentName, String projectName, String projectId, String configId, String priority) {
        Intrinsics.checkNotNullParameter(deploymentType, "deploymentType");
        Intrinsics.checkNotNullParameter(deploymentVersion, "deploymentVersion");
        Intrinsics.checkNotNullParameter(deploymentId, "deploymentId");
        Intrinsics.checkNotNullParameter(projectType, "projectType");
        Intrinsics.checkNotNullParameter(deploymentName, "deploymentName");
        Intrinsics.checkNotNullParameter(projectName, "projectName");
        Intrinsics.checkNotNullParameter(projectId, "projectId");
        Intrinsics.checkNotNullParameter(configId, "configId");
        this.deploymentType = deploymentType;
        this.deploymentVersion = deploymentVersion;
        this.deploymentId = deploymentId;
        this.projectType = projectType;
        this.deploymentName = deploymentName;
        this.projectName = projectName;
        this.projectId = projectId;
        this.configId = configId;
        this.priority = priority;
    }

    public final String getDeploymentId() {
        return this.deploymentId;
    }

    public final String getDeploymentTypeLabel() {
        // The comparison is exact and case-sensitive: a type of "LINK" shows as "Project Id", and
        // any other type, for example "X", is returned unchanged.
        return Intrinsics.areEqual("LINK", this.deploymentType) ? "Project Id" : this.deploymentType;
    }

    public final String getPriority() {
        return this.priority;
    }

    public final String getProjectName() {
        return this.projectName;
    }

    public final String getProjectType() {
        return this.projectType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // This sequence of nine writes is the wire layout and must match the reads in
        // ProjectParameters(Parcel) one for one.
        parcel.writeString(this.deploymentType);
        parcel.writeString(this.deploymentVersion);
        parcel.writeString(this.deploymentId);
        parcel.writeString(this.projectType);
        parcel.writeString(this.deploymentName);
        parcel.writeString(this.projectName);
        parcel.writeString(this.projectId);
        parcel.writeString(this.configId);
        parcel.writeString(this.priority);
    }

    public static final class ProjectParametersCreator implements Creator<ProjectParameters> {
        private ProjectParametersCreator() {
        }

        public ProjectParametersCreator(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        @Override
        public ProjectParameters createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new ProjectParameters(parcel);
        }

        @Override
        public ProjectParameters[] newArray(int i) {
            return new ProjectParameters[i];
        }
    }

    public ProjectParameters(Parcel parcel) {
        Object deploymentTypeValue;
        Object deploymentVersionValue;
        Object deploymentIdValue;
        Object projectTypeValue;
        Object deploymentNameValue;
        Object projectNameValue;
        Object projectIdValue;
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        // Each required string is read in write order, and a null result is swapped for the shared
        // empty-string fallback.
        String readDeploymentType = parcel.readString();
        // Shared fallback for the eight required fields; the configId step below reassigns this
        // variable, but configId is the last required read, so no later field sees the changed
        // value.
        String fallback = "";
        if (readDeploymentType == null) {
            deploymentTypeValue = fallback;
        } else {
            deploymentTypeValue = readDeploymentType;
        }
        this.deploymentType = (String) deploymentTypeValue;
        String readDeploymentVersion = parcel.readString();
        if (readDeploymentVersion == null) {
            deploymentVersionValue = fallback;
        } else {
            deploymentVersionValue = readDeploymentVersion;
        }
        this.deploymentVersion = (String) deploymentVersionValue;
        String readDeploymentId = parcel.readString();
        if (readDeploymentId == null) {
            deploymentIdValue = fallback;
        } else {
            deploymentIdValue = readDeploymentId;
        }
        this.deploymentId = (String) deploymentIdValue;
        String readProjectType = parcel.readString();
        if (readProjectType == null) {
            projectTypeValue = fallback;
        } else {
            projectTypeValue = readProjectType;
        }
        this.projectType = (String) projectTypeValue;
        String readDeploymentName = parcel.readString();
        if (readDeploymentName == null) {
            deploymentNameValue = fallback;
        } else {
            deploymentNameValue = readDeploymentName;
        }
        this.deploymentName = (String) deploymentNameValue;
        String readProjectName = parcel.readString();
        if (readProjectName == null) {
            projectNameValue = fallback;
        } else {
            projectNameValue = readProjectName;
        }
        this.projectName = (String) projectNameValue;
        String readProjectId = parcel.readString();
        if (readProjectId == null) {
            projectIdValue = fallback;
        } else {
            projectIdValue = readProjectId;
        }
        this.projectId = (String) projectIdValue;
        String readConfigId = parcel.readString();
        // Same null-to-empty rule as the fields above, written by overwriting the fallback
        // variable itself.
        if (readConfigId != null) {
            fallback = readConfigId;
        }
        this.configId = (String) fallback;
        // priority is stored as read and may stay null, as the main constructor also allows.
        this.priority = parcel.readString();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ProjectParameters)) {
            return false;
        }
        ProjectParameters projectParameters = (ProjectParameters) other;
        // All nine fields must match; priority compares equal when it is null on both sides.
        if (!Intrinsics.areEqual((Object) this.deploymentType, (Object) projectParameters.deploymentType)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.deploymentVersion, (Object) projectParameters.deploymentVersion)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.deploymentId, (Object) projectParameters.deploymentId)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.projectType, (Object) projectParameters.projectType)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.deploymentName, (Object) projectParameters.deploymentName)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.projectName, (Object) projectParameters.projectName)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.projectId, (Object) projectParameters.projectId)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.configId, (Object) projectParameters.configId)) {
            return false;
        }
        if (!Intrinsics.areEqual((Object) this.priority, (Object) projectParameters.priority)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the eight required strings with the multiplier 31 and no null tests, which relies
        // on both constructors keeping them non-null; priority adds 0 when null.
        int hashCode = ((((((((((((((this.deploymentType.hashCode() * 31) + this.deploymentVersion.hashCode()) * 31) + this.deploymentId.hashCode()) * 31) + this.projectType.hashCode()) * 31) + this.deploymentName.hashCode()) * 31) + this.projectName.hashCode()) * 31) + this.projectId.hashCode()) * 31) + this.configId.hashCode()) * 31;
        String priority = this.priority;
        return hashCode + (priority != null ? priority.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "ProjectParameters(deploymentType=" + this.deploymentType + ", deploymentVersion=" + this.deploymentVersion + ", deploymentId=" + this.deploymentId + ", projectType=" + this.projectType + ", deploymentName=" + this.deploymentName + ", projectName=" + this.projectName + ", projectId=" + this.projectId + ", configId=" + this.configId + ", priority=" + this.priority + ")";
    }
}
