/*
 * Writes the given AuthTokenLoader into TACFragment's package-visible loader field as is.
 */
package com.zennelio.view.fragment;

import app.login.AuthTokenLoader;

public final class TACFragmentInjector {
  public static void setLoader(TACFragment instance, AuthTokenLoader loader) {
    instance.loader = loader;
  }
}
