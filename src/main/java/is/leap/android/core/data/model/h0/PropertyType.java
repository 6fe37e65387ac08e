/*
 * Category of property a Rule targets, parsed from its propertyType string.
 */
package is.leap.android.core.data.model.h0;

public enum PropertyType {
    DEFAULT,
    CUSTOM
}
