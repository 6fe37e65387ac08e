package is.leap.android.core.util;

import android.content.Intent;

import is.leap.android.core.LeapCoreInternal;

public class MatchingApiKeySender {
    /**
     * Sends an implicit broadcast with the session id for a receiver listening on this action;
     * requires the app context to be set.
     */
    public static void sendMatchingApiKeyBroadcast(String ssid) {
        Intent matchApiIntent = new Intent("is.leap.android.creator.receiver.NotificationActionReceiver");
        matchApiIntent.putExtra("action", "matchingApiKey");
        matchApiIntent.putExtra("sessionId", ssid);

        LeapCoreInternal.getApp().sendBroadcast(matchApiIntent);
    }
}
