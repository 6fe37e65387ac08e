/*
 * Drives the screen-capture flow between the floating icon, an overlay window hosting an upload
 * progress view, a status toast and the capture controller. The constructor builds the progress
 * view and toast and registers itself for camera clicks; a click puts the icon in idle mode, opens
 * the window centred, shows the capturing toast and starts a countdown. When the countdown ends
 * the icon overlays are removed, the window is closed and reopened, and the controller is asked to
 * capture the hierarchy, with each reported state turned into a progress-view update on the main
 * thread. Cancel, retry, the capture cross and stopCapture each undo or restart parts of this
 * flow.
 */
package is.leap.android.creator.g.f;

import kotlin.Unit;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.g.OverlayWindow;
import is.leap.android.creator.g.h.IconModeManager;
import is.leap.android.creator.g.j.StatusToastView;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class CaptureCoordinator implements CaptureListener, UploadProgressView.UploadUiListener, IconModeView.CaptureCrossClickListener, IconModeView.CameraClickListener {
    private final IconModeManager iconModeManager;
    private final CaptureController captureManager;
    private final OverlayWindow wfxCreatorWindow;
    private final UploadProgressView previewWindow;
    private final StatusToastView captureOverlay;

    public CaptureCoordinator(IconModeManager iconModeManager, CaptureController captureManager, OverlayWindow wfxCreatorWindow) {
        Intrinsics.checkNotNullParameter(iconModeManager, "iconModeManager");
        Intrinsics.checkNotNullParameter(captureManager, "captureManager");
        Intrinsics.checkNotNullParameter(wfxCreatorWindow, "wfxCreatorWindow");
        this.iconModeManager = iconModeManager;
        this.captureManager = captureManager;
        this.wfxCreatorWindow = wfxCreatorWindow;
        // The progress view receives this coordinator as its listener, so its countdown and button
        // events return here as onCountdownAlmostDone, onCountdownFinished, onCancel and onRetry.
        Application application = CreatorSdk.getInstance().getApplication();
        Intrinsics.checkNotNullExpressionValue(application, "getInstance().app");
        this.previewWindow = new UploadProgressView(application, this);
        Application application2 = CreatorSdk.getInstance().getApplication();
        Intrinsics.checkNotNullExpressionValue(application2, "getInstance().app");
        this.captureOverlay = new StatusToastView(application2, wfxCreatorWindow);
        // Only the camera listener is set here; the capture cross listener is added later in
        // onCameraClick.
        iconModeManager.setCameraClickListener(this);
    }

    /**
     * Static accessors give the capture-state callback and its posted runnables access to the
     * private fields and to hideWfxWindow.
     */
    public static final UploadProgressView getPreviewWindow(CaptureCoordinator coordinator) {
        return coordinator.previewWindow;
    }

    public static final IconModeManager getIconModeManager(CaptureCoordinator coordinator) {
        return coordinator.iconModeManager;
    }

    public static final void hideWfxWindowOf(CaptureCoordinator coordinator) {
        coordinator.hideWfxWindow();
    }

    /**
     * Opening is posted to the main looper rather than done inline, so the window is shown on the
     * UI thread and after whatever the calling method does synchronously.
     */
    private final void postShowWfxWindow() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public final void run() {
                CaptureCoordinator.showWfxWindow(CaptureCoordinator.this);
            }
        });
    }

    private final void postShowWfxWindowCentered() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public final void run() {
                CaptureCoordinator.showWfxWindowCentered(CaptureCoordinator.this);
            }
        });
    }

    private final void hideWfxWindow() {
        // Closing uses the same previewWindow that open2 attaches, so the window being closed is
        // always the one holding the progress view.
        this.wfxCreatorWindow.close2(this.previewWindow);
    }

    @Override
    public void onDismiss() {
        this.captureOverlay.hideToast();
    }

    @Override
    public void hideIconMode() {
        this.iconModeManager.showCaptureMode();
    }

    @Override
    public void stopCapture() {
        // The countdown and the controller's pending callbacks are stopped before the window, icon
        // overlays and toast are torn down.
        this.previewWindow.cancelCountdown();
        this.captureManager.cancelCallbacks();
        hideWfxWindow();
        this.iconModeManager.release();
        this.captureOverlay.hideToast();
    }

    @Override
    public void onCameraClick() {
        this.iconModeManager.showIdleMode();
        // Setting the capture cross listener also clears the icon's preview cross listener, so the
        // cross tapped during capture reaches onCaptureCrossClick.
        this.iconModeManager.setCaptureCrossClickListener(this);
        // The centred open and the countdown start below are posted to the same main looper, which
        // runs them in posting order, so the window is open before the countdown begins.
        postShowWfxWindowCentered();
        // The toast shown here is hidden again by onCountdownAlmostDone, onDismiss, or
        // stopCapture.
        this.captureOverlay.showCapturingScreen();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public final void run() {
                CaptureCoordinator.dismissPreviewOnMain(CaptureCoordinator.this);
            }
        });
    }

    @Override
    public void onCountdownFinished() {
        // Icon overlays are removed and the window is closed synchronously while its reopening is
        // queued; when this runs on the main thread, captureHierarchy is called before that queued
        // reopen can run.
        this.iconModeManager.release();
        hideWfxWindow();
        postShowWfxWindow();
        // Callback for the capture result, updating the preview window on the main thread
        final class CaptureStateCallback extends Lambda implements Function1 {
            CaptureStateCallback() {
                super(1);
            }

            @Override
            public Object invoke(Object o) {
                CaptureState data = (CaptureState) o;
                if (data instanceof CaptureState.Success) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // A Success state switches the progress view to showProgress.
                            CaptureCoordinator.this.getPreviewWindow(CaptureCoordinator.this).showProgress();
                        }
                    });
                } else if (data instanceof CaptureState.Cancelled) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // A Cancelled state shows showSuccess, then one second later closes
                            // the window and returns the icon to capture mode.
                            CaptureCoordinator.this.getPreviewWindow(CaptureCoordinator.this).showSuccess();
                            // This no-argument Handler binds to the current thread's looper, which
                            // is the main looper because this runnable was posted there.
                            new Handler().postDelayed(() -> {
                                CaptureCoordinator.this.hideWfxWindowOf(CaptureCoordinator.this);
                                CaptureCoordinator.this.getIconModeManager(CaptureCoordinator.this).showCaptureMode();
                            }, 1000L);
                        }
                    });
                } else if (data instanceof CaptureState.Error) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            CaptureCoordinator.this.getPreviewWindow(CaptureCoordinator.this).showError();
                        }
                    });
                }
                return Unit.INSTANCE;
            }
        }
        // A fresh callback is created for each countdown finish, and onRetry restarts the
        // countdown that leads back here.
        this.captureManager.captureHierarchy(new CaptureStateCallback());
    }

    @Override
    public void onCountdownAlmostDone() {
        this.captureOverlay.hideToast();
    }

    @Override
    public void onCancel() {
        // Clears the progress view before closing the window so it is empty the next time the
        // window opens.
        this.previewWindow.hideAll();
        hideWfxWindow();
        this.iconModeManager.showCaptureMode();
    }

    @Override
    public void onRetry() {
        // Retrying reopens the window and restarts the countdown, which ends in
        // onCountdownFinished and a new captureHierarchy call.
        postShowWfxWindow();
        this.previewWindow.startCountdown();
    }

    @Override
    public void onCaptureCrossClick() {
        // Same teardown as onCancel without clearing the progress view; the countdown is cancelled
        // so it cannot reach onCountdownFinished after the window closes.
        this.iconModeManager.showCaptureMode();
        this.previewWindow.cancelCountdown();
        hideWfxWindow();
    }

    /**
     * Opens with default placement.
     */
    private static final void showWfxWindow(CaptureCoordinator coordinator) {
        Intrinsics.checkNotNullParameter(coordinator, "this$0");
        coordinator.wfxCreatorWindow.open2(coordinator.previewWindow, false);
    }

    private static final void showWfxWindowCentered(CaptureCoordinator coordinator) {
        Intrinsics.checkNotNullParameter(coordinator, "this$0");
        // Unlike showWfxWindow, this passes true and the extra argument 17 to open2.
        coordinator.wfxCreatorWindow.open2(coordinator.previewWindow, true, 17);
    }

    private static final void dismissPreviewOnMain(CaptureCoordinator coordinator) {
        Intrinsics.checkNotNullParameter(coordinator, "this$0");
        // Despite the helper's name, this starts the progress view's countdown; it is what
        // onCameraClick queues after the centred open.
        coordinator.previewWindow.startCountdown();
    }
}
