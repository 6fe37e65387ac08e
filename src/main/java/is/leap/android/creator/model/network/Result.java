/*
 * Closed result type with three data-carrying subclasses: a JSON success payload, an error message
 * paired with a numeric code, and an exception message. Each constructor rejects a null payload
 * through checkNotNullParameter, which throws, so the getters never return null. Each subclass
 * implements value equality and a matching hashCode over its own fields.
 */
package is.leap.android.creator.model.network;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public abstract class Result {
    private Result() {
    }

    public static final class SuccessResult extends Result {
        private final JSONObject data;

        public SuccessResult(JSONObject data) {
            super(null);
            // Null data throws here, which is why hashCode can call data.hashCode() without a null
            // check.
            Intrinsics.checkNotNullParameter(data, "data");
            this.data = data;
        }

        public final JSONObject getData() {
            return this.data;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof SuccessResult)) {
                return false;
            }
            // org.json's JSONObject does not override equals, so two successes compare equal only
            // when they share the same JSONObject instance, not merely the same content.
            if (!Intrinsics.areEqual(this.data, ((SuccessResult) obj).data)) {
                return false;
            }
            return true;
        }

        public int hashCode() {
            return this.data.hashCode();
        }

        public String toString() {
            return "Success(data=" + this.data + ')';
        }
    }

    public static final class ErrorResult extends Result {
        private final int code;
        private final String data;

        /**
         * The message comes first and the code second, e.g. new ErrorResult("Not found", 404).
         */
        public ErrorResult(String str, int i) {
            super(null);
            Intrinsics.checkNotNullParameter(str, "data");
            this.data = str;
            this.code = i;
        }

        public final int getCode() {
            return this.code;
        }

        public final String getData() {
            return this.data;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ErrorResult)) {
                return false;
            }
            ErrorResult errorResult = (ErrorResult) obj;
            if (!Intrinsics.areEqual(this.data, errorResult.data)) {
                return false;
            }
            return this.code == errorResult.code;
        }

        public int hashCode() {
            // Combines the fields as messageHash * 31 + code, covering exactly the two fields
            // equals compares.
            return (this.data.hashCode() * 31) + this.code;
        }

        public String toString() {
            // Uses the same "Error(" prefix as StatusCodeError's text, so the field names are what
            // set the two apart in logs.
            return "Error(data=" + this.data + ", code=" + this.code + ')';
        }
    }

    public static final class ExceptionResult extends Result {
        private final String data;

        public ExceptionResult(String str) {
            super(null);
            Intrinsics.checkNotNullParameter(str, "data");
            this.data = str;
        }

        public final String getData() {
            return this.data;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ExceptionResult)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.data, ((ExceptionResult) obj).data)) {
                return false;
            }
            return true;
        }

        public int hashCode() {
            return this.data.hashCode();
        }

        public String toString() {
            return "Exception(data=" + this.data + ')';
        }
    }

    /**
     * The marker is ignored; it only lets the nested subclasses reach the private constructor.
     */
    public Result(DefaultConstructorMarker marker) {
        this();
    }
}
