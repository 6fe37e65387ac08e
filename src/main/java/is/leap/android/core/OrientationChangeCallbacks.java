/*
 * Passes the orientation from each configuration change on to an orientation listener.
 */
package is.leap.android.core;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;

public class OrientationChangeCallbacks implements ComponentCallbacks {

    private final is.leap.android.core.contextdetection.OrientationListener detector;

    public OrientationChangeCallbacks(is.leap.android.core.contextdetection.OrientationListener detector) {
        this.detector = detector;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // This runs on any configuration change, not only rotation, so the listener can receive an
        // unchanged orientation.
        detector.onOrientationChange(newConfig.orientation);
    }

    @Override
    public void onLowMemory() {

    }
}
