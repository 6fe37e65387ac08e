/*
 * Sets the package-private reporter field on a presenter built without it.
 */
package app.login;

import app.core.ErrorHandler;

public final class LoginPresenterInjector {
    public static void injectReporter(BiometricLoginPresenter instance, ErrorHandler reporter) {
        instance.reporter = reporter;
    }
}
