/*
 * Stores the given presenter in SettingsFragment's package-visible field, with no checks.
 */
package com.zennelio.view.fragment;

import app.login.SettingsPresenter;

public final class SettingsFragmentInjector {
  public static void setPresenter(SettingsFragment instance, SettingsPresenter presenter) {
    instance.presenter = presenter;
  }
}
