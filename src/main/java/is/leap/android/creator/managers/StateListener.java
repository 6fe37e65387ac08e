/*
 * Callback that StateHolder invokes with its current or newly set Failure.
 */
package is.leap.android.creator.managers;

import is.leap.android.creator.model.network.Failure;

public interface StateListener {
    void onStateChanged(Failure state);
}
