package app.login;

import util.ErrorHandler;

public final class SessionHelperInjector {
  public static void setPresenter(SessionHelper instance, ErrorHandler presenter) {
    instance.presenter = presenter;
  }
}
