/*
 * Two getters and no behaviour of its own; implementers decide which view and activity they
 * return.
 */
package is.leap.android.aui.ui.host;

import android.app.Activity;
import android.view.View;

/**
 * The view whose layout is watched and the activity whose keyboard is checked.
 */
public interface ViewHost {
    View getHostView();

    Activity getKeyboardTarget();
}
