/*
 * Drives the creator overlay as a state machine over Action values: Home, IconMode, ScreenCapture,
 * Preview and ProjectPreview. Clicks from the floating icon, the home dialog, the preview scanner
 * and the permission dialog change the state and show or hide the matching UI. Host lifecycle
 * calls go through onActivityPause, which tears down what the current state shows. They also go
 * through onActivityResume, which checks overlay permission and then rebuilds that state's UI via
 * applyState. The home dialog is rebuilt each time it is shown, bound to the activity current at
 * that moment.
 */
package is.leap.android.creator.g;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.R;
import is.leap.android.creator.data.CreatorSettings;
import is.leap.android.creator.g.f.CaptureListener;
import is.leap.android.creator.g.f.IconModeView;
import is.leap.android.creator.view.home.HomeDialog;
import is.leap.android.creator.g.h.IconModeManager;
import is.leap.android.creator.window.scanner.PreviewStopListener;
import is.leap.android.creator.window.scanner.ScannerController;
import is.leap.android.creator.h.AndroidUtils;
import is.leap.android.creator.h.AuiControl;
import is.leap.android.creator.managers.StateHolder;
import is.leap.android.creator.model.network.Action;
import is.leap.android.creator.ui.debug.home.activity.DebugToolsActivity;
import is.leap.android.creator.ui.preview.activity.LeapScannerActivity;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

public final class MainPresenter implements PresenterContract,
    IconModeView.HomeClickListener,
    IconModeView.ModeChangeListener,
    HomeDialog.HomeActionListener,
    PreviewStopListener,
    PermissionDialog.PermissionClickListener {

  private HomeDialog overlayController;
  private final CaptureListener captureUi;
  private final IconModeManager iconMode;
  private final ScannerController previewUi;
  private final StateHolder configStateManager;
  /**
   * Starts as IconMode. Handlers set it, and applyState and onActivityPause read it to decide what
   * to rebuild or tear down.
   */
  private Action state;
  /**
   * Starts true and is passed to setVisible once here. After that, onModeChanged overwrites it
   * with the icon's alignment flag, which each new HomeDialog receives.
   */
  private boolean overlayEnabled;

  /**
   * @param captureUIManager   controls screen capture
   * @param iconModeManager    controls the floating icon
   * @param previewUIManager   controls project previews
   * @param configStateManager holds the config state passed to the home dialog
   */
  public MainPresenter(
      CaptureListener captureUIManager,
      IconModeManager iconModeManager,
      ScannerController previewUIManager,
      StateHolder configStateManager) {
    Intrinsics.checkNotNullParameter(captureUIManager, "captureUIManager");
    Intrinsics.checkNotNullParameter(iconModeManager, "iconModeManager");
    Intrinsics.checkNotNullParameter(previewUIManager, "previewUIManager");
    Intrinsics.checkNotNullParameter(configStateManager, "configStateManager");

    this.captureUi = captureUIManager;
    this.iconMode = iconModeManager;
    this.previewUi = previewUIManager;
    this.configStateManager = configStateManager;
    this.state = Action.IconMode.INSTANCE;
    this.overlayEnabled = true;
    // These registrations make the icon manager and the preview manager call back into this
    // presenter for clicks, mode changes and preview stops.
    iconModeManager.setHomeClickListener(this);
    iconModeManager.setAlignmentChangeListener(this);
    iconModeManager.setVisible(this.overlayEnabled);
    previewUIManager.setPreviewStopListener(this);
  }

  private void applyState() {
    Action state = this.state;
    if (Intrinsics.areEqual(state, Action.Home.INSTANCE)) {
      this.iconMode.release();
      // A new dialog is built for the current activity instead of reusing one that onActivityPause
      // dismissed.
      this.createOverlayController();
      HomeDialog test = overlayController;

      if (test != null) {
        test.show();
      }
    } else {
      if (Intrinsics.areEqual(state, Action.IconMode.INSTANCE)) {
        this.iconMode.showPreviewMode();
      } else {
        if (Intrinsics.areEqual(state, Action.ScreenCapture.INSTANCE)) {
          iconMode.showCaptureMode();
        } else {
          if (Intrinsics.areEqual(state, Action.Preview.INSTANCE)) {
            iconMode.showRecordingMode();
          } else {
            // Only ProjectPreview resumes the preview UI; the other states switch the icon's mode.
            // An unmatched state does nothing here, unlike in onActivityPause.
            if (Intrinsics.areEqual(state, Action.ProjectPreview.INSTANCE)) {
              previewUi.resume();
            }
          }
        }
      }
    }
  }

  private void createOverlayController() {
    // The activity is held weakly, so the dialog does not keep it reachable.
    overlayController = new HomeDialog(
        new WeakReference<>(CreatorSdk.getCurrentActivity()),
        this,
        overlayEnabled,
        configStateManager);
  }

  // =================== Implementation for Contract ======================

  @Override
  public void openProject(String projectName) {
    Intrinsics.checkNotNullParameter(projectName, "projectName");
    // The state is set before the scan starts, so a resume during the scan restores it through
    // previewUi.resume.
    state = Action.ProjectPreview.INSTANCE;
    previewUi.startScan(projectName);
  }

  @Override
  public void onCrossClicked() {
    state = Action.IconMode.INSTANCE;
    iconMode.showPreviewMode();
  }

  @Override
  public void onDismissRequested() {
    // A dismissal is treated like the cross button: back to IconMode with the icon shown.
    onCrossClicked();
  }

  @Override
  public void onDebuggingToolsClicked() {
    // IconMode is set so that, on returning to a host activity, applyState shows the icon again.
    // The dialog and the icon are removed before the debug screen opens.
    state = Action.IconMode.INSTANCE;
    HomeDialog overlayControllerTmp = overlayController;
    if (overlayControllerTmp != null) {
      overlayControllerTmp.dismiss(true);
    }

    iconMode.release();

    Intent intent = new Intent(CreatorSdk.getInstance().getApplication(), DebugToolsActivity.class);
    // NEW_TASK is required because the start comes from the Application context, not an activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    CreatorSdk.getInstance().getApplication().startActivity(intent);
  }

  @Override
  public void onPreviewStopped() {
    // The Preview state makes applyState show the icon in recording mode on the next resume.
    state = Action.Preview.INSTANCE;
  }

  @Override
  public void onRelinkSampleAppClicked() {
    state = Action.IconMode.INSTANCE;
    Intent intent = new Intent(CreatorSdk.getInstance().getApplication(), LeapScannerActivity.class);
    // Documentation and help links from CreatorSettings are passed under these extra keys.
    intent.putExtra("connectSampleAppDocLink", CreatorSettings.connectSampleAppDocLink);
    intent.putExtra("previewDeviceDocLink", CreatorSettings.previewDeviceDocLink);
    intent.putExtra("generateQrHelp", CreatorSettings.generateQrHelpLink);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    CreatorSdk.getInstance().getApplication().startActivity(intent);
  }

  @Override
  public void onCancel() {
    Toast.makeText(CreatorSdk.getInstance().getApplication(),
        R.string.wfx_message_permission_not_granted,
        Toast.LENGTH_LONG).show();
  }

  @Override
  public void onHomeClick() {
    // Capture is stopped in every state before the dialog opens; the ScreenCapture branch below
    // calls stopCapture again.
    captureUi.stopCapture();
    if (!Intrinsics.areEqual(state, Action.Home.INSTANCE)) {
      if (Intrinsics.areEqual(state, Action.IconMode.INSTANCE)) {
        iconMode.release();
      } else {
        if (Intrinsics.areEqual(state, Action.ScreenCapture.INSTANCE)) {
          captureUi.stopCapture();
        } else {
          if (Intrinsics.areEqual(state, Action.Preview.INSTANCE)) {
            previewUi.pause();

            // In both preview states the preview is paused and AuiControl stopped before the home
            // dialog appears.
            AuiControl.instance.stop();
          } else {
            if (Intrinsics.areEqual(state, Action.ProjectPreview.INSTANCE)) {
              previewUi.pause();

              AuiControl.instance.stop();
            }
          }
        }
      }
    }
    // Reached even when the state is already Home. The teardown is then skipped, but a new dialog
    // is still created and shown.
    createOverlayController();
    HomeDialog dialog = overlayController;
    if (dialog != null) {
      dialog.show();
    }
    state = Action.Home.INSTANCE;

  }

  @Override
  public void onScreenCaptureClicked() {
    AuiControl.instance.stop();
    if (overlayController != null) {
      overlayController.dismiss(true);
    }
    state = Action.ScreenCapture.INSTANCE;
    // Hiding the icon is delegated to the capture manager, not to iconMode.
    captureUi.hideIconMode();
  }

  @Override
  public void onActivityPause() {
    Action state = this.state;
    if (Intrinsics.areEqual(state, Action.Home.INSTANCE)) {
      HomeDialog currentOverlayController = overlayController;
      if (currentOverlayController != null) {
        currentOverlayController.dismiss(false);
      }
    } else {
      if (Intrinsics.areEqual(state, Action.IconMode.INSTANCE)) {
        iconMode.release();
      } else {
        if (Intrinsics.areEqual(state, Action.ScreenCapture.INSTANCE)) {
          captureUi.stopCapture();
        } else {
          if (Intrinsics.areEqual(state, Action.Preview.INSTANCE)) {
            previewUi.pause();
          } else {
            if (Intrinsics.areEqual(state, Action.ProjectPreview.INSTANCE)) {
              previewUi.pause();
            } else {
              // An unmatched state throws here, whereas applyState ignores it.
              throw new kotlin.NoWhenBranchMatchedException();
            }
          }
        }
      }
    }
  }

  @Override
  public void onActivityResume(Activity activity) {
    // From Android 6.0, overlay permission is granted at runtime. Without it, a permission dialog
    // is shown and the state is not reapplied. The creator's own activities are also left
    // untouched.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
      new PermissionDialog(new WeakReference<>(activity), this).show();
    } else if (AndroidUtils.isCreatorUiActivity(activity)) {
      // Nothing to restore on the creator's own screens.
    } else {
      applyState();
    }
  }

  @Override
  public void start() {
    Application application = CreatorSdk.getInstance().getApplication();
    Intrinsics.checkNotNullExpressionValue(application, "getInstance().app");
    // Below Android 6.0 this method does nothing, so the icon is not shown here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!Settings.canDrawOverlays(application)) {
        new PermissionDialog(new WeakReference<>(CreatorSdk.getCurrentActivity()), this).show();
      } else {
        iconMode.showPreviewMode();
        return;
      }
    }

  }

  @Override
  public void onPreviewProjectsClicked() {
    state = Action.Preview.INSTANCE;
    if (overlayController != null) {
      overlayController.dismiss(true);
    }

    // The overlay is dismissed and the preview stopped; state Preview later maps to the icon's
    // recording mode.
    previewUi.stop();
  }

  @Override
  public void onModeChanged(boolean newAlignmentMode, int newX, int newY) {
    // Updates the flag and any existing dialog's alignment; newX and newY are not used.
    overlayEnabled = newAlignmentMode;
    HomeDialog dialog = overlayController;

    if (dialog != null) {
      dialog.setLeftAligned(newAlignmentMode);
    }
  }

  @Override
  public void onRequestPermission(Activity activity) {
    Intrinsics.checkNotNullParameter(activity, "activity");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Opens the system overlay-permission screen for the package from CreatorSettings, with
      // request code 0; below Android 6.0 nothing happens.
      Intent myIntent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
      myIntent.setData(Uri.parse("package:" + CreatorSettings.INSTANCE.getPackageName()));
      activity.startActivityForResult(myIntent, 0);
    }
  }
}
