/*
 * Writes the supplied BlackCheck into ChatFragment's presenter field.
 */
package com.zennelio.view.fragment;

import app.login.BlackCheck;

public final class ChatFragmentInjector {
  public static void setNavigator(ChatFragment instance, BlackCheck presenter) {
    instance.presenter = presenter;
  }
}
