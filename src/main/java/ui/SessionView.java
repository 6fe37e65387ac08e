package ui;

/**
 * What the shop page's web client asks of the session: EtradeController answers it.
 */
public interface SessionView {
    Boolean getRememberMe();

    String getPin();

    void showTimeoutDialog();

    void openEmail(String email);

    void openUrl(String url);

    void setRememberMe(Boolean rememberMe);

    void onLogout();
}
