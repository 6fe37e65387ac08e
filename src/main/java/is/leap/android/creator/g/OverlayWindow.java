/*
 * Adds and removes small views as separate system overlay windows. open2 wraps a view in a new
 * FrameLayout and adds that frame to the WindowManager. From then on, the view's parent serves as
 * the handle to its window: a later open2 uses it to reposition the window, and close2 uses it to
 * remove the window. The shorter overloads fill in centre gravity or pass-through touches.
 */
package is.leap.android.creator.g;

import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Shows plain views (the capture countdown and result, the status line) above the app, each in an
 * application-overlay window of its own placed by a gravity. A view is held in a frame inside the
 * window, so it leaves that frame when its window closes.
 */
public final class OverlayWindow {
    private final Application application;
    private final WindowManager windowManager;

    public OverlayWindow(Application application) {
        this.application = application;
        this.windowManager = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Opens the view in the middle of the screen.
     */
    public void open2(View view, boolean touchThrough) {
        open2(view, touchThrough, Gravity.CENTER);
    }

    /**
     * Opens the view so that touches pass through it to the app.
     */
    public void open2(View view, int gravity) {
        open2(view, true, gravity);
    }

    /**
     * A view already open only takes the new placement.
     */
    public void open2(View view, boolean touchThrough, int gravity) {
        // The window is sized to its content. TYPE_APPLICATION_OVERLAY replaced TYPE_PHONE for
        // overlays from Android O, and both need the draw-over-other-apps permission.
        // FLAG_NOT_FOCUSABLE keeps key input and back presses going to the app beneath, and
        // FLAG_NOT_TOUCHABLE is added only for pass-through views.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | (touchThrough ? WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE : 0),
                PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        // A parent means the view is already in a frame from an earlier call, so only that
        // window's layout is updated with the new gravity and flags.
        ViewGroup frame = (ViewGroup) view.getParent();
        if (frame != null) {
            windowManager.updateViewLayout(frame, params);
            return;
        }
        // A fresh frame per view gives each view its own window.
        frame = new FrameLayout(application);
        frame.addView(view);
        windowManager.addView(frame, params);
    }

    public void close2(View view) {
        // A view with no parent has no window open, so closing twice does nothing.
        View frame = (View) view.getParent();
        if (frame == null) return;
        try {
            // removeViewImmediate takes the window off synchronously. Afterwards the view is
            // detached from its frame so that a later open2 can put it in a new frame, since a
            // view that already has a parent cannot be added to another.
            windowManager.removeViewImmediate(frame);
        } catch (IllegalArgumentException ignored) {
            // The window was already gone.
        }
        ((ViewGroup) frame).removeView(view);
    }
}
