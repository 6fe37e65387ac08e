/*
 * Fills LoginPinFragment's fields from outside: the AnalyticsTracker goes into tracker and the
 * AuthManager into authManager, one static method each.
 */
package com.zennelio.view.fragment;

import app.login.AuthManager;

import model.AnalyticsTracker;

public final class LoginPinFragmentInjector {
  public static void setAnalytics(LoginPinFragment instance, AnalyticsTracker analytics) {
    instance.tracker = analytics;
  }

  public static void setController(LoginPinFragment instance, AuthManager controller) {
    instance.authManager = controller;
  }
}
