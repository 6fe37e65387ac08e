/*
 * Writes the supplied SignInPresenter into LoginFragment's loginPresenter field.
 */
package com.zennelio.view.fragment;

import app.login.SignInPresenter;

public final class LoginFragmentInjector {
  public static void setController(LoginFragment instance, SignInPresenter controller) {
    instance.loginPresenter = controller;
  }
}
