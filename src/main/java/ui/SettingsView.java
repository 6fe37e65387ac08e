package ui;

/**
 * The settings screen, as SettingsPresenter drives it.
 */
public interface SettingsView {
    void setLoading(boolean loading);

    void showError(int errorCode);

    void showStartScreen();

    void showFingerprintUnavailable();

    void refreshMode();

    void showPinMode();

    void showFingerprintMode();

    void showFingerprintFallback();

    void showPinFallback();
}
