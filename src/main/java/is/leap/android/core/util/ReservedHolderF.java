/*
 * Declares an empty final class with no members or behaviour.
 */
package is.leap.android.core.util;

public final class ReservedHolderF {}
