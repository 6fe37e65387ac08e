/*
 * Receives a new orientation value whenever orientation changes.
 */
package is.leap.android.core.contextdetection;

public interface OrientationListener {
    void onOrientationChange(int orientation);
}
