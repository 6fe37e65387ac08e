package is.leap.android.core;

/**
 * The host's listener for element actions; it is stored and handed back by LeapCoreCache.
 */
public interface LeapElementActionCallbacks {
}
