/*
 * Follows the app's activity lifecycle to keep a weak handle on the foreground activity and to
 * pass pause and resume events to the shared CreatorManager. A created or resumed activity becomes
 * the current one, and a pause clears it. While CreatorSettings.sdkEnabled is false, the handle is
 * still kept up to date, but the manager is not notified and no screen values are written on
 * resume. Callers read the handle through getCurrentActivity, which CreatorSdk exposes statically.
 */
package is.leap.android.creator;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import is.leap.android.creator.data.CreatorSettings;
import is.leap.android.creator.h.AndroidUtils;
import is.leap.android.creator.managers.CreatorManager;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private final CreatorManager creatorManager;

    public ActivityTracker(CreatorManager creatorManager) {
        Intrinsics.checkNotNullParameter(creatorManager, "creatorManager");
        this.creatorManager = creatorManager;
    }

    /**
     * Weak, so tracking never keeps a finished activity from being garbage collected. It stays
     * null until the first create or resume callback.
     */
    private WeakReference<Activity> activityRef;

    public final Activity getCurrentActivity() {

        WeakReference<Activity> weakReference = activityRef;
        // Null before any activity was seen, and again after a pause cleared the reference, until
        // the next resume.
        return weakReference == null ? null : weakReference.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        Logger.logCapture(Intrinsics.stringPlus("onActivityCreated(): ", activity.getClass().getCanonicalName()));
        activityRef = new WeakReference<Activity>(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        Logger.logCapture(Intrinsics.stringPlus("onActivityPaused(): ", activity.getClass().getCanonicalName()));
        WeakReference<Activity> weakReference = activityRef;
        if (weakReference != null) {
            // Clearing instead of replacing means getCurrentActivity returns null from this pause
            // until the next onActivityResumed.
            weakReference.clear();
        }
        if (!CreatorSettings.sdkEnabled) return;
        creatorManager.onActivityPause();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // Set before the sdkEnabled check, so the current activity is tracked even while the SDK
        // is disabled.
        activityRef = new WeakReference<Activity>(activity);

        Logger.logCapture(Intrinsics.stringPlus("onActivityResumed(): ", activity.getClass().getCanonicalName()));
        if (!CreatorSettings.sdkEnabled) return;
        CreatorSettings.buildNumber = AndroidUtils.getActivityHeight(activity);
        CreatorSettings.screenHeight = AndroidUtils.getWidth(activity);
        creatorManager.onActivityResume(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(bundle, "bundle");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }
}
