/*
 * Writes the supplied StatusChecker into IntroFragment's presenter field.
 */
package com.zennelio.view.fragment;

import app.login.StatusChecker;

public final class IntroFragmentInjector {
  public static void setController(IntroFragment instance, StatusChecker controller) {
    instance.presenter = controller;
  }
}
