/*
 * Fills EtradeFragment's fields from outside: the ErrorHandler goes into logger and the
 * EtradeController into presenter, each through its own static method.
 */
package com.zennelio.view.fragment;

import app.login.EtradeController;

import app.core.ErrorHandler;

public final class EtradeFragmentInjector {
  public static void setErrorTracker(EtradeFragment instance, ErrorHandler errorTracker) {
    instance.logger = errorTracker;
  }

  public static void setController(EtradeFragment instance, EtradeController controller) {
    instance.presenter = controller;
  }
}
