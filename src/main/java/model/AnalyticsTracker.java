package model;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Logs the app's named events to Firebase Analytics.
 */
public class AnalyticsTracker {
    private final Context context;

    public AnalyticsTracker(Context context) {
        this.context = context;
    }

    public void track(String event) {
        FirebaseAnalytics.getInstance(context).logEvent(event, null);
    }
}
