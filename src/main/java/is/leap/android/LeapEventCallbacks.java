/*
 * Callback that receives each event as a map of string keys to values.
 */
package is.leap.android;

import java.util.Map;

public interface LeapEventCallbacks {

    void onEvent(Map<String, Object> jsonMap);
}
