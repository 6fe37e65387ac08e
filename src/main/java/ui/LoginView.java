package ui;

import android.content.Context;

import model.AccountSettings;
import model.BlockedUserInfo;

/**
 * The fingerprint login screen, as FingerprintAuthenticator drives it.
 */
public interface LoginView {
    Context getContext();

    void showProgress(boolean loading);

    void showError(int errorCode);

    void onLoginCompleted(boolean flag);

    void onTrustedDevice();

    void onUntrustedDevice();

    void onFingerprintFailed();

    void showAccountSettings(AccountSettings settings);

    void showBlockedUser(BlockedUserInfo info);

    void showStatusMessage(String message);

    void showInvalidCredentials();
}
