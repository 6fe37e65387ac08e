package is.leap.android.creator.ui.debug.home.activity;

import android.os.HandlerThread;

import is.leap.android.creator.h.AndroidUtils;

import na.a_2;

import oa.n_2;

final class LogUploadThreadProvider extends n_2<HandlerThread> implements a_2<HandlerThread> {
  public static final LogUploadThreadProvider INSTANCE = new LogUploadThreadProvider();

  @Override
  public final HandlerThread invoke() {
    return AndroidUtils.startHandlerThread("log-upload");
  }

  LogUploadThreadProvider() {
    super(0);
  }
}
