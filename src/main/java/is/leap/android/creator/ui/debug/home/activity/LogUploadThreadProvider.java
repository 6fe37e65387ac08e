/*
 * Singleton zero-argument Kotlin function that, on each invoke, asks AndroidUtils to start a
 * handler thread named log-upload and returns that thread.
 */
package is.leap.android.creator.ui.debug.home.activity;

import android.os.HandlerThread;

import is.leap.android.creator.h.AndroidUtils;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class LogUploadThreadProvider extends Lambda<HandlerThread> implements Function0<HandlerThread> {
  public static final LogUploadThreadProvider INSTANCE = new LogUploadThreadProvider();

  @Override
  public final HandlerThread invoke() {
    return AndroidUtils.startHandlerThread("log-upload");
  }

  LogUploadThreadProvider() {
    super(0);
  }
}
