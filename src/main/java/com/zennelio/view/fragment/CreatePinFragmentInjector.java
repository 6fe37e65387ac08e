/*
 * Writes the supplied BiometricLoginPresenter into CreatePinFragment's presenter field, one static
 * setter per dependency.
 */
package com.zennelio.view.fragment;

import app.login.BiometricLoginPresenter;

public final class CreatePinFragmentInjector {
  public static void setController(CreatePinFragment instance,
      BiometricLoginPresenter controller) {
    instance.presenter = controller;
  }
}
