/*
 * Two callbacks, implemented by CaptureCoordinator, that end or reset a capture.
 */
package is.leap.android.creator.g.f;

public interface CaptureListener {
    void stopCapture();

    void hideIconMode();
}
