/*
 * Tracks the app's current activity through Android lifecycle callbacks and forwards pause and
 * resume events to the context detector given to the constructor, logging each through LogFacade.
 * Activities whose class sits under the is.leap.android.creator.ui package are never stored as
 * current; for them, pause only unregisters and resume only registers the preference listener. The
 * activity is held through a WeakReference, and getActivity returns null until a non-excluded
 * activity has been created or resumed.
 */
package is.leap.android.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import is.leap.android.core.contextdetection.ContextDetectionListener;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.logging.LogFacade;

import java.lang.ref.WeakReference;

public class LeapActivityCallbacks implements Application.ActivityLifecycleCallbacks {
	private final ContextDetectionListener contextDetector;
	/**
	 * Replaced on each create or resume of a non-excluded activity; weak so it does not keep a
	 * finished activity in memory.
	 */
	private WeakReference<Activity> activityRef;

	Activity getActivity() {
		if (activityRef == null) return null;
		return activityRef.get();
	}

	public boolean isCreatorActivity(Activity activity) {
		if (activity == null) return false;
		// getCanonicalName returns null for anonymous and local classes, so such activities are
		// treated as not excluded.
		String className = activity.getClass().getCanonicalName();
		return className != null && className.startsWith("is.leap.android.creator.ui");
	}

	LeapActivityCallbacks(ContextDetectionListener contextDetector) {
		this.contextDetector = contextDetector;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

		if (isCreatorActivity(activity)) return;

		activityRef = new WeakReference<>(activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// When disabled, excluded activities skip unregisterPrefListener on pause, while resume
		// still registers it regardless of the flag.
		if (!LeapCoreCache.isLeapEnabled) return;

		if (isCreatorActivity(activity)) {
			LogFacade.unregisterPrefListener();
			return;
		}

		LeapLogger.core("ActivityLifecycleCallbacks: onActivityPaused(): " + activity.getClass()
				.getSimpleName());
		contextDetector.onActivityPaused(activity);
		LogFacade.updateSessionInfo(LeapCoreCache.leapSessionId, System.currentTimeMillis());
		LogFacade.logAppEvent(activity.getClass().getSimpleName(), "paused");
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (isCreatorActivity(activity)) {
			LogFacade.registerPrefListener();
			return;
		}
		LeapLogger.core(activity.getClass().getSimpleName());
		// Stored before the enabled check, so getActivity tracks the latest resumed activity even
		// while the feature is off.
		activityRef = new WeakReference<>(activity);

		if (!LeapCoreCache.isLeapEnabled) return;

		LeapLogger.core("ActivityLifecycleCallbacks: onActivityResumed(): " + activity.getClass()
				.getSimpleName());

		contextDetector.onActivityResume(activity);
		LogFacade.logAppEvent(activity.getClass().getSimpleName(), "resumed");
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
