package is.leap.android.creator.ui.debug.home.activity;

import is.leap.android.creator.f.LogUploader;
import is.leap.android.creator.f.OkHttpManager;

import na.a_2;

import oa.n_2;

final class ControllerFactory extends n_2<LogUploader> implements a_2<LogUploader> {
  public static final ControllerFactory INSTANCE = new ControllerFactory();

  @Override
  public final LogUploader invoke() {
    return new LogUploader(new OkHttpManager());
  }

  ControllerFactory() {
    super(0);
  }
}
