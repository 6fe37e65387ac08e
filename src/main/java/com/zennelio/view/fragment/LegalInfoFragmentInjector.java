/*
 * Fills LegalInfoFragment's fields from outside: the ErrorHandler goes into settingsHelper and the
 * ProfileRefresher into presenter, each through its own static method.
 */
package com.zennelio.view.fragment;

import app.login.ProfileRefresher;

import app.core.ErrorHandler;

public final class LegalInfoFragmentInjector {
  public static void setErrorTracker(LegalInfoFragment instance,
      ErrorHandler errorTracker) {
    instance.settingsHelper = errorTracker;
  }

  public static void setController(LegalInfoFragment instance,
      ProfileRefresher controller) {
    instance.presenter = controller;
  }
}
