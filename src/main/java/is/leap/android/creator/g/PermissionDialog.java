/*
 * Shows a non-cancelable AlertDialog asking for the draw-over-other-apps permission and reports
 * the user's choice to a PermissionClickListener. The dialog is built on whatever activity the
 * weak reference still holds at show time, and the listener decides what requesting or cancelling
 * does.
 */
package is.leap.android.creator.g;

import android.app.Activity;
import android.app.AlertDialog;

import is.leap.android.creator.R;

import java.lang.ref.WeakReference;

/**
 * Asks the user for the permission to draw over other apps, which the floating icon needs.
 */
public final class PermissionDialog {
    /**
     * Weak, so this helper does not keep an activity in memory after that activity's life ends.
     */
    private final WeakReference<Activity> activityRef;
    private final PermissionClickListener listener;

    public PermissionDialog(WeakReference<Activity> activityRef, PermissionClickListener listener) {
        this.activityRef = activityRef;
        this.listener = listener;
    }

    /**
     * Shows nothing while no activity is in front to hold the dialog; the next resume asks again.
     */
    public void show() {
        final Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) return;
        // setCancelable(false) means back presses and outside taps do not dismiss the dialog, so
        // the user closes it with one of the two buttons, each calling its listener method; the
        // allow button passes along the activity captured here.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.wfx_permission_title)
                .setMessage(R.string.wfx_permission_message)
                .setCancelable(false)
                .setPositiveButton(R.string.wfx_permission_allow, (dialog, which) -> listener.onRequestPermission(activity))
                .setNegativeButton(R.string.wfx_permission_cancel, (dialog, which) -> listener.onCancel())
                .show();
    }

    public interface PermissionClickListener {
        void onRequestPermission(Activity activity);

        void onCancel();
    }
}
