/*
 * Writes the supplied SliderUploader into IntroSliderFragment's uploader field.
 */
package com.zennelio.view.fragment;

import app.login.SliderUploader;

public final class IntroSliderFragmentInjector {
  public static void setController(IntroSliderFragment instance,
      SliderUploader controller) {
    instance.uploader = controller;
  }
}
