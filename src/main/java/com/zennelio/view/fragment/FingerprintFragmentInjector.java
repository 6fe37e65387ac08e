/*
 * Writes the supplied FingerprintAuthenticator into FingerprintFragment's presenter field through
 * one static setter.
 */
package com.zennelio.view.fragment;

import app.login.FingerprintAuthenticator;

public final class FingerprintFragmentInjector {
  public static void setController(FingerprintFragment instance,
      FingerprintAuthenticator controller) {
    instance.presenter = controller;
  }
}
