package ui;

import android.content.Context;

/**
 * The start screen, as StatusChecker drives it.
 */
public interface IntroView {
    Context getContext();

    void showProgress(boolean loading);

    void showError(int errorCode);

    void continueWithHint(String hint);
}
