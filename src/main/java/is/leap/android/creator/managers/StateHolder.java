/*
 * Holds the latest Failure and pushes it to at most one StateListener, both on each setState and
 * once when a listener is attached.
 */
package is.leap.android.creator.managers;

import is.leap.android.creator.model.network.Failure;

import kotlin.jvm.internal.Intrinsics;

public final class StateHolder {

    private StateListener listener;
    private Failure state;

    public StateHolder() {
    }

    /**
     * Replaces any earlier listener and replays the current state at once, which is null if
     * setState has not yet run.
     */
    public final void setListener(StateListener stateListener) {
        this.listener = stateListener;
        if (stateListener != null) {
            stateListener.onStateChanged(state);
        }
    }

    public final Failure getState() {
        return state;
    }

    public final void setState(Failure newState) {
        Intrinsics.checkNotNullParameter(newState, "newState");
        this.state = newState;
        StateListener currentListener = listener;
        if (currentListener != null) {
            currentListener.onStateChanged(newState);
        }
    }
}
