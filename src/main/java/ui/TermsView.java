package ui;

import android.content.Context;

/**
 * The terms-acceptance dialog, as AuthTokenLoader drives it.
 */
public interface TermsView {
    Context getContext();

    void setLoading(boolean loading);

    void showError(int errorCode);

    void onLoginSuccess();

    void onLoginFailure();

    boolean hasAuthToken();
}
