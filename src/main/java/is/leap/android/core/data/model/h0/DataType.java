/*
 * Kinds of value a segment Rule compares, each selecting its own matcher.
 */
package is.leap.android.core.data.model.h0;

public enum DataType {
    INTEGER,
    TIME,
    STRING,
    APP_VERSION_CODE
}
