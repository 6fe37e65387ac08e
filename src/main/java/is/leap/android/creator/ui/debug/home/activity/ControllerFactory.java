/*
 * Singleton zero-argument Kotlin function whose every invoke builds a new LogUploader around a
 * fresh OkHttpManager.
 */
package is.leap.android.creator.ui.debug.home.activity;

import is.leap.android.creator.f.LogUploader;
import is.leap.android.creator.f.OkHttpManager;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class ControllerFactory extends Lambda<LogUploader> implements Function0<LogUploader> {
  public static final ControllerFactory INSTANCE = new ControllerFactory();

  @Override
  public final LogUploader invoke() {
    return new LogUploader(new OkHttpManager());
  }

  ControllerFactory() {
    // Arity 0 tells the Lambda base that invoke takes no arguments.
    super(0);
  }
}
