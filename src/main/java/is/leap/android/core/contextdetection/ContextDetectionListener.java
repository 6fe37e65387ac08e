/*
 * Callbacks that context detection sends out for logout, a client-set user id, user attribute
 * events, project property updates, activity lifecycle, app background and foreground, and finding
 * no discovery, plus orientation changes inherited from OrientationListener.
 */
package is.leap.android.core.contextdetection;

import android.app.Activity;

import is.leap.android.core.data.model.ProjectProps;

public interface ContextDetectionListener extends OrientationListener {
    void onLogout();

    void onSetUserIdCalledByClient();

    void onUserEvent(String attributeName, String attributeValue, String locale);

    void onProjectPropsUpdated(ProjectProps projectProps);

    void onActivityResume(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityCreated(Activity activity);

    void onAppBackground();

    void onAppForeground();

    void onNoDiscoveryDetected();

}
