package views;

import android.content.Context;

/**
 * The chat dialog's status, as BlackCheck drives it.
 */
public interface BlackCheckView {
    Context getContext();

    void showLoading(boolean loading);

    void showStatus(String title, String message);

    void showError(int errorCode);
}
