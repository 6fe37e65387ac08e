package ui;

/**
 * The help screen, as CallSupport drives it.
 */
public interface HelpView {
    void close();

    void startCall();

    void requestCallPermission();

    void openUrl(String url, boolean flag);
}
