/*
 * One callback; the meaning of the boolean is decided by whoever calls it.
 */
package is.leap.android.core.contextdetection;

import is.leap.android.core.data.model.LeapContext;

/**
 * Told when a tracked native view or web element of a context is clicked.
 */
public interface ViewClickListener {

    void onViewClicked(LeapContext context, boolean res);
}
