package is.leap.android.core.util;

import android.content.Intent;

import is.leap.android.core.LeapCoreInternal;

public class MatchingApiKeySender {
    /**
     * Sends the session id to the creator's receiver in this app's own package; requires the app
     * context to be set.
     */
    public static void sendMatchingApiKeyBroadcast(String ssid) {
        Intent matchApiIntent = new Intent("is.leap.android.creator.receiver.NotificationActionReceiver");
        matchApiIntent.putExtra("action", "matchingApiKey");
        matchApiIntent.putExtra("sessionId", ssid);
        matchApiIntent.setPackage(LeapCoreInternal.getApp().getPackageName());

        LeapCoreInternal.getApp().sendBroadcast(matchApiIntent);
    }
}
