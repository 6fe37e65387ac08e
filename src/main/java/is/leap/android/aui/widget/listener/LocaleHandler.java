/*
 * Either a locale code is chosen, or the choice is skipped for the given id.
 */
package is.leap.android.aui.widget.listener;

/**
 * The outcome of the language panel.
 */
public interface LocaleHandler {
    void onLocaleSelected(String localeCode);

    void onLanguageSelectionSkipped(String id);
}
