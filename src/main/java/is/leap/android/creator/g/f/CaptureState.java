/*
 * Models the outcome a capture reports as one of three states: shared Success and Cancelled
 * instances, or an Error carrying a nullable message. The private no-argument constructor is
 * reached through the marker constructor, which the nested classes call with null.
 */
package is.leap.android.creator.g.f;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class CaptureState {
    public static final class Success extends CaptureState {
        /**
         * Success and Cancelled have a single shared instance each and no equals override, so they
         * compare by reference, and instanceof checks are how callers tell them apart.
         */
        public static final Success INSTANCE = new Success();
        private Success() {
            super(null);
        }
    }

    public static final class Cancelled extends CaptureState {
        public static final Cancelled INSTANCE = new Cancelled();
        private Cancelled() {
            super(null);
        }
    }

    public static final class Error extends CaptureState {
        private final String data;
        public Error(String data) {
            super(null);
            this.data = data;
        }

        /**
         * Error compares by its data string, with two null messages counting as equal.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Error)) return false;
            Error error = (Error) other;
            if (!Intrinsics.areEqual(data, error.data)) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // A null message hashes to 0, matching equals, which treats two null messages as
            // equal.
            return data == null ? 0 : data.hashCode();
        }

        @Override
        public String toString() {
            return "Error(data=" + data + ")";
        }
    }

    private CaptureState() {
    }

    public CaptureState(DefaultConstructorMarker marker) {
        this();
    }
}
