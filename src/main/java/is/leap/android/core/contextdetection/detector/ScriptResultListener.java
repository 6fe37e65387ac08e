/*
 * A callback contract that receives a script's result as a raw string.
 */
package is.leap.android.core.contextdetection.detector;

public interface ScriptResultListener {
    void onResult(String result);
}
