/*
 * Declares a final class with no fields or methods.
 */
package is.leap.android.creator.ui.debug.home.activity;

public final class DebugToolsUtils {}
