/*
 * Keeps the floating capture icon as an overlay, adding it again on each mode switch at a
 * remembered or default position. Each show*Mode call first syncs position and interactivity into
 * the shared overlay params and re-adds the icon view, then changes which controls the view shows.
 * Click listeners go straight to the view, except the alignment listener, which is held here and
 * called when the overlay controller reports a mode change. release removes the overlays until the
 * next show*Mode call.
 */
package is.leap.android.creator.g.h;

import android.app.Application;
import android.graphics.Point;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.R;
import is.leap.android.creator.data.CreatorSettings;
import is.leap.android.creator.g.f.IconModeView;
import is.leap.android.creator.window.iconmode.overlay.DragListener;
import is.leap.android.creator.window.iconmode.overlay.OverlayController;

import kotlin.jvm.internal.Intrinsics;

public final class IconModeManagerImpl implements IconModeManager, DragListener {
    private final IconModeView iconModeWindow;
    private final OverlayController iconModeStore;
    /**
     * Position, tag and interactivity for the icon overlay; the same instance is updated and
     * passed on every sync.
     */
    private final OverlayController.OverlayParams state;
    /**
     * Copied into state.interactive only during a sync, so a setVisible call affects interactivity
     * from the next show*Mode call.
     */
    private boolean visible;

    /**
     * Stays null until setAlignmentChangeListener runs; onModeChanged checks for null before
     * calling it.
     */
    private IconModeView.ModeChangeListener alignmentChangeListener;

    public IconModeManagerImpl() {
        this.state = new OverlayController.OverlayParams();
        Application application = CreatorSdk.getInstance().getApplication();
        Intrinsics.checkNotNullExpressionValue(application, "getInstance().app");
        this.iconModeWindow = new IconModeView(application, R.drawable.ic_wfx_camera);
        // The store is given this object as its drag listener, which is how onModeChanged is
        // reached.
        this.iconModeStore = new OverlayController(CreatorSdk.getInstance().getApplication(), this);
        // This tag is the same key syncIconModeState reads from tagPositions; the two must stay in
        // step for a saved position to be found.
        state.tag = "IconMode";
    }

    @Override
    public final void showIdleMode() {
        syncIconModeState();
        iconModeWindow.updateBeaconVisibility();
        iconModeWindow.showBottomControls();
        iconModeWindow.showDismissMode();
    }

    @Override
    public final void showCaptureMode() {
        syncIconModeState();
        iconModeWindow.updateBeaconVisibility();
        iconModeWindow.showBottomControls();
        iconModeWindow.showCameraMode();
    }

    @Override
    public final void showRecordingMode() {
        syncIconModeState();
        iconModeWindow.updateBeaconVisibility();
        iconModeWindow.showBottomControls();
        iconModeWindow.showPreviewMode();
    }

    @Override
    public final void showPreviewMode() {
        syncIconModeState();
        iconModeWindow.updateBeaconVisibility();
        // The only mode that hides the bottom controls, and it sets no icon mode on the view.
        iconModeWindow.hideBottomControls();
    }

    @Override
    public final void setVisible(boolean visible) {
        this.visible = visible;
        // Only the view's corner mode changes right away; the overlay's interactivity waits for
        // the next sync.
        iconModeWindow.applyCornerMode(visible);
    }

    public final void reset() {
        // Rounds every corner, whereas a sync without a saved position rounds only the left
        // corners.
        iconModeWindow.roundAllCorners();
    }

    @Override
    public final void setCaptureCrossClickListener(IconModeView.CaptureCrossClickListener captureCrossClickListener) {
        Intrinsics.checkNotNullParameter(captureCrossClickListener, "captureCrossClickListener");
        // The capture cross and preview cross listeners replace each other, so at most one cross
        // listener is set on the view at a time.
        iconModeWindow.setIconModeCaptureCrossClickListener(captureCrossClickListener);
        iconModeWindow.setIconModePreviewCrossClickListener(null);
    }

    @Override
    public final void setPreviewCrossClickListener(IconModeView.PreviewCrossClickListener previewCrossClickListener) {
        Intrinsics.checkNotNullParameter(previewCrossClickListener, "previewCrossClickListener");
        iconModeWindow.setIconModeCaptureCrossClickListener(null);
        iconModeWindow.setIconModePreviewCrossClickListener(previewCrossClickListener);
    }

    @Override
    public final void setCameraClickListener(IconModeView.CameraClickListener cameraClickListener) {
        Intrinsics.checkNotNullParameter(cameraClickListener, "cameraClickListener");
        iconModeWindow.setIconModeCameraClickListener(cameraClickListener);
    }

    @Override
    public final void setHomeClickListener(IconModeView.HomeClickListener wfxHomeClickListener) {
        Intrinsics.checkNotNullParameter(wfxHomeClickListener, "wfxHomeClickListener");
        iconModeWindow.setIconModeHomeClickListener(wfxHomeClickListener);
    }

    @Override
    public final void setAlignmentChangeListener(IconModeView.ModeChangeListener iconAlignmentChangeListener) {
        Intrinsics.checkNotNullParameter(iconAlignmentChangeListener, "iconAlignmentChangeListener");
        alignmentChangeListener = iconAlignmentChangeListener;
    }

    @Override
    public final void setPreviewIconClickListener(IconModeView.PreviewClickListener previewIconClickListener) {
        Intrinsics.checkNotNullParameter(previewIconClickListener, "previewIconClickListener");
        iconModeWindow.setIconModePreviewClickListener(previewIconClickListener);
    }

    @Override
    public final void onDragStateChanged(boolean isDragging, int x, int y) {
    }

    @Override
    public final void onModeChanged(boolean cornerMode, int x, int y) {
        // The view's corner mode is updated before the listener hears of the change.
        iconModeWindow.setCornerMode(cornerMode);
        IconModeView.ModeChangeListener modeChangeListener = alignmentChangeListener;
        if (modeChangeListener != null) {
            modeChangeListener.onModeChanged(cornerMode, x, y);
        }
    }

    // Restores the stored icon position (or a default one) and re-attaches the icon window
    private final void syncIconModeState() {
        // Looks up the position saved under the "IconMode" tag; a null result means none is stored
        // and the default below is used.
        Point point = iconModeStore.tagPositions.get("IconMode");
        if (point != null) {
            this.state.posX = point.x;
            this.state.posY = point.y;
        } else {
            // The default x reads CreatorSettings.screenHeight as stored there, and the default y
            // is a fifth of buildNumber truncated to int, so a buildNumber of 1920 gives 384.
            this.state.posX = CreatorSettings.screenHeight;
            this.state.posY = (int) (CreatorSettings.buildNumber * 0.2d);
            // Left corners are rounded only when the default position is used; a saved position
            // keeps the current corners.
            this.iconModeWindow.roundLeftCorners();
        }
        // Interactivity is taken from the last setVisible value, which is false until
        // setVisible(true) is called.
        this.state.interactive = this.visible;
        // Runs on every mode switch, so a mode change after release puts the icon back.
        this.iconModeStore.addOverlay(this.iconModeWindow, this.state);
    }

    @Override
    public final void release() {
        this.iconModeStore.removeOverlays();
    }
}
