/*
 * Null-guarded lookup of an activity's window decor view.
 */
package is.leap.android.creator.h;

import android.app.Activity;
import android.view.View;

public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * The decor view of the activity's window, where a screen capture starts; null without an
     * activity or window.
     */
    public static View getRootView(Activity activity) {
        // Both checks come before getDecorView, which would otherwise be called on a null window.
        if (activity == null || activity.getWindow() == null) {
            return null;
        }
        return activity.getWindow().getDecorView();
    }
}
