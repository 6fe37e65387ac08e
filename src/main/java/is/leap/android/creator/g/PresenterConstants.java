/*
 * A final class with no fields, methods or constructors declared.
 */
package is.leap.android.creator.g;

public final class PresenterConstants {
}
