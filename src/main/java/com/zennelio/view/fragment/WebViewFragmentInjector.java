/*
 * Sets two package-visible fields on WebViewFragment, one static method each: the ErrorHandler
 * goes into errorTracker and the WebViewDownloader into presenter.
 */
package com.zennelio.view.fragment;

import app.login.WebViewDownloader;

import app.core.ErrorHandler;

public final class WebViewFragmentInjector {
  public static void setErrorTracker(WebViewFragment instance, ErrorHandler errorTracker) {
    instance.errorTracker = errorTracker;
  }

  public static void setController(WebViewFragment instance, WebViewDownloader controller) {
    instance.presenter = controller;
  }
}
