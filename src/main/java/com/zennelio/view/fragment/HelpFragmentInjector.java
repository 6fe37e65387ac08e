/*
 * Fills HelpFragment's fields from outside: the ErrorHandler goes into errorHandler and the
 * CallSupport into presenter, one static method each.
 */
package com.zennelio.view.fragment;

import app.login.CallSupport;

import app.core.ErrorHandler;

public final class HelpFragmentInjector {
  public static void setErrorTracker(HelpFragment instance, ErrorHandler errorTracker) {
    instance.errorHandler = errorTracker;
  }

  public static void setController(HelpFragment instance, CallSupport controller) {
    instance.presenter = controller;
  }
}
