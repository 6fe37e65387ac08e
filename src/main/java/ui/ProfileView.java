package ui;

/**
 * The legal-info screen, as ProfileRefresher drives it.
 */
public interface ProfileView {
    void reload();
}
