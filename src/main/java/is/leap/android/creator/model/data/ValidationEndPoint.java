/*
 * Describes one endpoint to validate, with its name, URL and success and error messages, plus a
 * log text and ApiState that track the call. As a Parcelable, writeToParcel writes the five
 * strings and then the state, and the Parcel constructor reads them back in that same order,
 * turning a missing log into an empty string and a missing state into Loading. equals, hashCode
 * and toString span all six fields.
 */
package is.leap.android.creator.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ValidationEndPoint implements Parcelable {

    public static final ValidationEndPointCreator CREATOR = new ValidationEndPointCreator(null);

    /**
     * Only this field and apiState change after construction, through setApiLog and setApiState.
     */
    private String apiLog;

    private ApiState apiState;

    private final String errorMsg;

    private final String name;

    private final String successMsg;

    private final String url;

    /**
     * Only apiLog and apiState are checked; name, url and both messages may be null.
     */
    public ValidationEndPoint(String name, String url, String successMsg, String errorMsg, String apiLog, ApiState apiState) {
        Intrinsics.checkNotNullParameter(apiLog, "apiLog");
        Intrinsics.checkNotNullParameter(apiState, "apiState");
        this.name = name;
        this.url = url;
        this.successMsg = successMsg;
        this.errorMsg = errorMsg;
        this.apiLog = apiLog;
        this.apiState = apiState;
    }

    public final String getApiLog() {
        return apiLog;
    }

    public final ApiState getApiState() {
        return apiState;
    }

    public final String getErrorMsg() {
        return errorMsg;
    }

    public final String getName() {
        return name;
    }

    public final String getSuccessMsg() {
        return successMsg;
    }

    public final String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        parcel.writeString(name);
        parcel.writeString(url);
        parcel.writeString(successMsg);
        parcel.writeString(errorMsg);
        parcel.writeString(apiLog);
        // writeParcelable records the state's class so readApiState can find that class's Creator,
        // which returns its singleton.
        parcel.writeParcelable(apiState, flags);
    }

    public final void setApiLog(String apiLog) {
        Intrinsics.checkNotNullParameter(apiLog, "<set-?>");
        this.apiLog = apiLog;
    }

    public final void setApiState(ApiState apiState) {
        Intrinsics.checkNotNullParameter(apiState, "<set-?>");
        this.apiState = apiState;
    }

    // Bits 16 and 32 of the mask select the defaults for apiLog and apiState.
    public ValidationEndPoint(String name, String url, String successMsg, String errorMsg, String apiLog, ApiState apiState, int defaultsMask, DefaultConstructorMarker marker) {
        // Example: defaultsMask 48 sets both bits, giving an empty log and the Loading state
        // whatever was passed; mask 0 keeps both arguments.
        this(name, url, successMsg, errorMsg, (defaultsMask & 16) != 0 ? "" : apiLog, (defaultsMask & 32) != 0 ? ApiState.Loading.instance : apiState);
    }

    public ValidationEndPoint(Parcel parcel) {
        // Arguments are evaluated left to right, so requireParcel rejects a null parcel before any
        // read, and the six reads follow writeToParcel's order; reordering either side shifts
        // every field.
        this(requireParcel(parcel).readString(), parcel.readString(), parcel.readString(), parcel.readString(), readApiLog(parcel), readApiState(parcel));
    }

    @Override  // java.lang.Object
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ValidationEndPoint)) {
            return false;
        }
        ValidationEndPoint validationEndPoint = (ValidationEndPoint) obj;
        // Two endpoints match only if all six fields match, with null equal to null; the state
        // compares by identity, so equal states must be the same singleton.
        if (!Intrinsics.areEqual(name, validationEndPoint.name) || !Intrinsics.areEqual(url, validationEndPoint.url) || !Intrinsics.areEqual(successMsg, validationEndPoint.successMsg) || !Intrinsics.areEqual(errorMsg, validationEndPoint.errorMsg) || !Intrinsics.areEqual(apiLog, validationEndPoint.apiLog) || !Intrinsics.areEqual(apiState, validationEndPoint.apiState)) {
            return false;
        }
        return true;
    }

    @Override  // java.lang.Object
    public int hashCode() {
        String nameValue = name;
        int errorHash = 0;
        // Null strings hash as 0, while apiLog and apiState are hashed directly because the
        // constructor and setters keep them non-null.
        int hashCode = (nameValue == null ? 0 : nameValue.hashCode()) * 31;
        String urlValue = url;
        int hashCode2 = (hashCode + (urlValue == null ? 0 : urlValue.hashCode())) * 31;
        String successValue = successMsg;
        int hashCode3 = (hashCode2 + (successValue == null ? 0 : successValue.hashCode())) * 31;
        String errorValue = errorMsg;
        if (errorValue != null) {
            errorHash = errorValue.hashCode();
        }
        return ((((hashCode3 + errorHash) * 31) + apiLog.hashCode()) * 31) + apiState.hashCode();
    }

    @Override  // java.lang.Object
    public String toString() {
        return "ValidationEndPoint(name=" + name + ", url=" + url + ", successMsg=" + successMsg + ", errorMsg=" + errorMsg + ", apiLog=" + apiLog + ", apiState=" + apiState + ')';
    }

    private static Parcel requireParcel(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        return parcel;
    }

    private static String readApiLog(Parcel parcel) {
        // A null string from the parcel becomes empty, matching the non-null rule for apiLog.
        String readString = parcel.readString();
        return readString == null ? "" : readString;
    }

    private static ApiState readApiState(Parcel parcel) {
        // The ApiState class loader resolves the recorded class; a null result falls back to
        // Loading.
        ApiState parcelable = parcel.readParcelable(ApiState.class.getClassLoader());
        return parcelable == null ? ApiState.Loading.instance : parcelable;
    }

    /**
     * Parcelable lookup goes through the static CREATOR field; createFromParcel delegates to the
     * Parcel constructor.
     */
    public static final class ValidationEndPointCreator implements Creator<ValidationEndPoint> {
        private ValidationEndPointCreator() {
        }

        public ValidationEndPointCreator(DefaultConstructorMarker marker) {
            this();
        }

        @Override  // android.os.Parcelable.Creator
        public ValidationEndPoint createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new ValidationEndPoint(parcel);
        }

        @Override  // android.os.Parcelable.Creator
        public ValidationEndPoint[] newArray(int size) {
            return new ValidationEndPoint[size];
        }
    }
}
