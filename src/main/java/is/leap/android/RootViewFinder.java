/*
 * Hands the activity to AppUtils.getDecorView and returns its result unchanged, null included.
 */
package is.leap.android;

import android.app.Activity;
import android.view.View;

import is.leap.android.core.util.AppUtils;

/**
 * Finds the root view of the activity's window for the detection loop; null makes the loop retry.
 */
public class RootViewFinder {

    public static View findRootView(Activity activity) {
        return AppUtils.getDecorView(activity);
    }
}
