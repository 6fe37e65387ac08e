/*
 * Starts, pauses, resumes and stops a scan session, and takes the preview stop callback.
 */
package is.leap.android.creator.window.scanner;

public interface ScannerController {
    void startScan(String projectName);

    void pause();

    void resume();

    void stop();

    void setPreviewStopListener(PreviewStopListener previewStopListener);
}
