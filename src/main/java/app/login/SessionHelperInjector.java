/*
 * Sets an EtradeController's errorLogger to the given ErrorHandler after construction.
 */
package app.login;

import app.core.ErrorHandler;

public final class SessionHelperInjector {
  public static void setPresenter(EtradeController instance, ErrorHandler presenter) {
    instance.errorLogger = presenter;
  }
}
