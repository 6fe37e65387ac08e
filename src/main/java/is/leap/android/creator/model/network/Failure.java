/*
 * Closed hierarchy of failure states, two of them value classes compared by their field and two
 * stateless singletons. NotConnectedError holds a connectivity flag and StatusCodeError an integer
 * status code; each overrides equals, hashCode and toString over that single field.
 */
package is.leap.android.creator.model.network;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Closed failure type. Fetching and Fetched have no state and are singletons, so compare them
 * with ==.
 */
public abstract class Failure {
    private Failure() {
    }

    public static final class NotConnectedError extends Failure {
        private final boolean isInternetNotConnected;

        /**
         * Two instances are equal exactly when their flags match, so any two with the same flag
         * are interchangeable as map keys.
         */
        public NotConnectedError(boolean internetNotConnected) {
            super(null);
            this.isInternetNotConnected = internetNotConnected;
        }

        public final boolean isInternetNotConnected() {
            return this.isInternetNotConnected;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof NotConnectedError)) {
                return false;
            }
            return this.isInternetNotConnected == ((NotConnectedError) obj).isInternetNotConnected;
        }

        /**
         * Returns 1 for true and 0 for false; the early return and the final ternary yield the
         * same values.
         */
        public int hashCode() {
            boolean internetNotConnected = this.isInternetNotConnected;
            if (internetNotConnected) {
                return 1;
            }
            return internetNotConnected ? 1 : 0;
        }

        public String toString() {
            // Prints with the label "Exception", not the class name, so log searches for this
            // failure must match that text.
            return "Exception(isInternetNotConnected=" + this.isInternetNotConnected + ')';
        }
    }

    public static final class StatusCodeError extends Failure {
        private final int statusCode;

        public StatusCodeError(int i) {
            super(null);
            this.statusCode = i;
        }

        public final int getStatusCode() {
            return this.statusCode;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof StatusCodeError)) {
                return false;
            }
            // Equality depends only on the code, e.g. two separate StatusCodeError(404) objects
            // are equal.
            return this.statusCode == ((StatusCodeError) obj).statusCode;
        }

        public int hashCode() {
            // The status code itself serves as the hash, which stays consistent with equals.
            return this.statusCode;
        }

        public String toString() {
            return "Error(statusCode=" + this.statusCode + ')';
        }
    }

    public static final class Fetching extends Failure {
        public static final Fetching INSTANCE = new Fetching();

        private Fetching() {
            super(null);
        }
    }

    public static final class Fetched extends Failure {
        public static final Fetched INSTANCE = new Fetched();

        private Fetched() {
            super(null);
        }
    }

    /**
     * The marker is ignored; it only lets the nested subclasses reach the private constructor.
     */
    public Failure(DefaultConstructorMarker marker) {
        this();
    }
}
