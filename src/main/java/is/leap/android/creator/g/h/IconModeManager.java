/*
 * Contract for the floating capture icon: registering the click and mode-change listeners,
 * switching among idle, capture, recording and preview modes, setting visibility and removing the
 * icon's overlays.
 */
package is.leap.android.creator.g.h;

import is.leap.android.creator.g.f.IconModeView;

public interface IconModeManager {
    /**
     * In IconModeManagerImpl this removes every overlay the store holds; a later mode switch adds
     * the icon back.
     */
    void release();

    void setAlignmentChangeListener(IconModeView.ModeChangeListener iconAlignmentChangeListener);

    void setCameraClickListener(IconModeView.CameraClickListener cameraClickListener);

    void setCaptureCrossClickListener(IconModeView.CaptureCrossClickListener captureCrossClickListener);

    void setHomeClickListener(IconModeView.HomeClickListener wfxHomeClickListener);

    void setPreviewCrossClickListener(IconModeView.PreviewCrossClickListener previewCrossClickListener);

    void setPreviewIconClickListener(IconModeView.PreviewClickListener previewIconClickListener);

    void setVisible(boolean visible);

    void showCaptureMode();

    void showIdleMode();

    void showPreviewMode();

    void showRecordingMode();
}
