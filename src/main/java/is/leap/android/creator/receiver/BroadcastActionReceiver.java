/*
 * Listens for a broadcast and, when its action extra matches, starts the shared CreatorSdk
 * instance with the session id carried in the same intent; all other broadcasts are ignored.
 */
package is.leap.android.creator.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import is.leap.android.creator.CreatorSdk;

import kotlin.jvm.internal.Intrinsics;

/**
 * This Broadcast receiver is used to receive an intent action to initiate the creator sdk with the session id
 */
public final class BroadcastActionReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(intent, "intent");
    // Calling equals on the literal keeps a missing action extra from throwing.
    if ("matchingApiKey".equals(intent.getStringExtra("action"))) {
      String sessionId = intent.getStringExtra("sessionId");
      CreatorSdk.getInstance().startWithConfig(sessionId);
    }
  }
}
