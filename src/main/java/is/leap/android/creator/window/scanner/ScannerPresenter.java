/*
 * Drives the scan preview through the icon mode manager and a status toast. startScan switches to
 * idle mode and shows the project name. A click on the preview icon releases icon mode and opens
 * LeapScannerActivity. A click on its cross stops AuiControl, returns to recording mode and
 * notifies the PreviewStopListener.
 */
package is.leap.android.creator.window.scanner;

import android.app.Activity;
import android.content.Intent;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.h.AuiControl;
import is.leap.android.creator.ui.preview.activity.LeapScannerActivity;
import is.leap.android.creator.g.OverlayWindow;
import is.leap.android.creator.g.h.IconModeManager;
import is.leap.android.creator.g.j.StatusToastView;
import is.leap.android.creator.g.f.IconModeView;

public final class ScannerPresenter implements ScannerController, IconModeView.PreviewClickListener,
        IconModeView.PreviewCrossClickListener {
    private final IconModeManager iconModeManager;
    private final StatusToastView scanSession;
    private PreviewStopListener previewStopListener;

    public ScannerPresenter(IconModeManager iconModeManager, OverlayWindow wfxCreatorWindow) {
        this.iconModeManager = iconModeManager;
        scanSession = new StatusToastView(CreatorSdk.getInstance().getApplication(), wfxCreatorWindow);
        // Preview clicks are handled from construction, while the cross listener is only
        // registered by startScan.
        iconModeManager.setPreviewIconClickListener(this);
    }

    private void launchScannerActivity() {
        iconModeManager.release();
        // A current activity must exist here, since it serves both as the Intent context and as
        // the launcher.
        final Activity activity = CreatorSdk.getCurrentActivity();
        final Intent intent = new Intent(activity, LeapScannerActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void startScan(String projectName) {
        iconModeManager.setPreviewCrossClickListener(this);
        iconModeManager.showIdleMode();
        scanSession.showProjectPreview(projectName);
    }

    @Override
    public void pause() {
        iconModeManager.release();
    }

    @Override
    public void onPreviewClick() {
        launchScannerActivity();
    }

    @Override
    public void stop() {
        iconModeManager.showRecordingMode();
    }

    @Override
    public void onPreviewCrossClick() {
        AuiControl.instance.stop();
        iconModeManager.showRecordingMode();
        // setPreviewStopListener must have been called before a cross click, since the field is
        // used without a null check.
        previewStopListener.onPreviewStopped();
    }

    @Override
    public void resume() {
        iconModeManager.showIdleMode();
    }

    @Override
    public void setPreviewStopListener(PreviewStopListener previewStopListener) {
        this.previewStopListener = previewStopListener;
    }
}
