/*
 * Lifecycle hooks called when an activity resumes, with that activity, and when it pauses.
 */
package is.leap.android.creator.managers;

import android.app.Activity;

public interface ActivityCallback {
    void onActivityResume(Activity activity);

    void onActivityPause();
}
