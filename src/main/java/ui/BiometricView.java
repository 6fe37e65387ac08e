package ui;

import android.content.Context;

/**
 * The create-PIN screen, as BiometricLoginPresenter drives it.
 */
public interface BiometricView {
    Context getContext();

    void setLoading(boolean loading);

    void onDeviceRegistered();

    void showErrorCode(int errorCode);

    void onStatusChecked();

    void showBiometricPrompt();
}
