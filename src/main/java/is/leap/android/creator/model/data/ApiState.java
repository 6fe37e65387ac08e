/*
 * Models the three states of an API call, Error, Loading and Success, as Parcelable singletons.
 * None of them has fields, so writeToParcel writes nothing and each Creator returns the shared
 * instance. That keeps reference identity after a parcel round trip, which matters because equals
 * is not overridden and comparisons fall back to identity.
 */
package is.leap.android.creator.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class ApiState implements Parcelable {
    private ApiState() {
    }

    /**
     * Subclasses pass null here; the marker only separates this signature from the private
     * no-argument one.
     */
    public ApiState(DefaultConstructorMarker marker) {
        this();
    }

    /**
     * Singleton for a failed call; its toString text ERROR is what ValidationEndPoint.toString
     * embeds for this state.
     */
    public static final class Error extends ApiState {

        public static final Creator<Error> CREATOR = new ErrorCreator();

        /**
         * Only instance, since the constructor is private; createFromParcel hands this back
         * instead of building a new object.
         */
        public static final Error instance = new Error();

        private Error() {
            super(null);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return "ERROR";
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // Only the null check runs: the class name that Parcel.writeParcelable records is
            // enough to pick this Creator, so no payload is needed.
            Intrinsics.checkNotNullParameter(parcel, "parcel");
        }

        private static final class ErrorCreator implements Creator<Error> {
            @Override
            public Error createFromParcel(Parcel parcel) {
                Intrinsics.checkNotNullParameter(parcel, "parcel");
                return Error.instance;
            }

            @Override
            public Error[] newArray(int size) {
                return new Error[size];
            }
        }
    }

    /**
     * Singleton for a call in progress; ValidationEndPoint falls back to it when no state is given
     * or none is read from a parcel.
     */
    public static final class Loading extends ApiState {

        public static final Creator<Loading> CREATOR = new LoadingCreator();

        public static final Loading instance = new Loading();

        private Loading() {
            super(null);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return "LOADING";
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
        }

        private static final class LoadingCreator implements Creator<Loading> {
            @Override
            public Loading createFromParcel(Parcel parcel) {
                Intrinsics.checkNotNullParameter(parcel, "parcel");
                return Loading.instance;
            }

            @Override
            public Loading[] newArray(int size) {
                return new Loading[size];
            }
        }
    }

    /**
     * Singleton for a completed call, handled exactly like Error and Loading.
     */
    public static final class Success extends ApiState {

        public static final Creator<Success> CREATOR = new SuccessCreator();

        public static final Success instance = new Success();

        private Success() {
            super(null);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return "SUCCESS";
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
        }

        private static final class SuccessCreator implements Creator<Success> {
            @Override
            public Success createFromParcel(Parcel parcel) {
                Intrinsics.checkNotNullParameter(parcel, "parcel");
                return Success.instance;
            }

            @Override
            public Success[] newArray(int size) {
                return new Success[size];
            }
        }
    }
}
