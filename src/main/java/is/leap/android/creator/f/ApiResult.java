/*
 * Two-case result of an upload call, either Success or Error, each carrying an optional string
 * that the uploaders pass to their callbacks.
 */
package is.leap.android.creator.f;

import java.util.Objects;

public abstract class ApiResult {
    
    /**
     * The private constructor means only the nested Success and Error classes can extend it, so a
     * result is always one of the two.
     */
    private ApiResult() {}
    
    // Success case
    public static final class Success extends ApiResult {
        private final String data;
        
        public Success(String data) {
            this.data = data;
        }
        
        public String getData() {
            return data;
        }
        
        /**
         * Equal only to another Success with equal data, null included. hashCode uses 0 for null
         * data to stay consistent with this.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Success)) return false;
            Success success = (Success) o;
            if (!Objects.equals(data, success.data)) return false;
            return true;
        }
        
        @Override
        public int hashCode() {
            return data != null ? data.hashCode() : 0;
        }
        
        @Override
        public String toString() {
            return "Success(data=" + data + ")";
        }
    }
    
    // Error case
    public static final class Error extends ApiResult {
        private final String data;
        
        public Error(String data) {
            this.data = data;
        }
        
        public String getData() {
            return data;
        }
        
        /**
         * Same value semantics as Success, but an Error never equals a Success even with the same
         * data, because the instanceof checks differ.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Error)) return false;
            Error error = (Error) o;
            if (!Objects.equals(data, error.data)) return false;
            return true;
        }
        
        @Override
        public int hashCode() {
            return data != null ? data.hashCode() : 0;
        }
        
        @Override
        public String toString() {
            return "Error(data=" + data + ")";
        }
    }
}
