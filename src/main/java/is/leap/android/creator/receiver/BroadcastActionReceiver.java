package is.leap.android.creator.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import is.leap.android.creator.CreatorSdk;

import oa.m_2;

/**
 * This Broadcast receiver is used to receive an intent action to initiate the creator sdk with the session id
 */
public final class BroadcastActionReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    m_2.f(context, "context");
    m_2.f(intent, "intent");
    if ("matchingApiKey".equals(intent.getStringExtra("action"))) {
      String sessionId = intent.getStringExtra("sessionId");
      CreatorSdk.getInstance().startWithConfig(sessionId);
    }
  }
}
