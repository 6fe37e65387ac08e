package ui;

import android.content.Context;

import model.AccountSettings;
import model.BlockedUserInfo;
import model.LoginContent;

/**
 * The login form, as SignInPresenter drives it.
 */
public interface SignInView {
    Context getContext();

    void setLoading(boolean loading);

    void showTav(boolean flag);

    void onTavRequired();

    void showErrorCode(int errorCode);

    void showErrorMessage(int errorCode, String message);

    void navigateHome();

    void showBlockedUser(BlockedUserInfo info);

    void showAccountSettings(AccountSettings settings);

    void showEmptyFieldsError();

    void showOauthClient(LoginContent content);
}
