package ui;

import android.content.Context;

import model.AccountSettings;
import model.BlockedUserInfo;

/**
 * The PIN login screen, as AuthManager drives it.
 */
public interface PinLoginView {
    Context getContext();

    void showLoading(boolean loading);

    void showError(int errorCode);

    void onLoggedOut();

    void onTavRequired();

    void onDeviceRegistered();

    void onDeviceNotRegistered();

    void showBlockedInfo(BlockedUserInfo info);

    void showAccountSettings(AccountSettings settings);
}
