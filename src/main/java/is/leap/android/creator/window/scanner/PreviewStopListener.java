/*
 * Callback run after the project preview is closed from its cross icon.
 */
package is.leap.android.creator.window.scanner;

public interface PreviewStopListener {
    void onPreviewStopped();
}
