/*
 * Watches the window layout through an invisible overlay window that is one pixel wide, as tall as
 * its parent, and never takes focus or touches. While attached, each global layout pass and each
 * system UI visibility change reads the window's visible display frame into one shared Rect. It
 * then passes that Rect, with the last known visibility flags, to the LayoutListener.
 * OverlayController uses these reports to lay out its overlays and show or hide them.
 */
package is.leap.android.creator.window.iconmode.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

class LayoutWatcherView extends View
    implements ViewTreeObserver.OnGlobalLayoutListener, View.OnSystemUiVisibilityChangeListener {
    private static int overlayWindowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

    static {
        // TYPE_APPLICATION_OVERLAY exists only from API 26, so API 25 and lower fall back to
        // TYPE_SYSTEM_OVERLAY.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
            overlayWindowType = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
    }

    /* Latest reported system UI visibility flags, -1 until reported. */
    private int systemUiVisibility;
    private final LayoutListener layoutListener;
    private final Rect visibleFrame;
    private final WindowManager.LayoutParams params;

    LayoutWatcherView(Context context, LayoutListener listener) {
        super(context);
        layoutListener = listener;
        params = new WindowManager.LayoutParams();
        /* Set view dimensions and properties. */
        params.width = 1;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.type = overlayWindowType;
        params.flags =
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.format = PixelFormat.TRANSLUCENT;
        visibleFrame = new Rect();
        // -1 means no flags were reported yet; OverlayController then decides fullscreen by
        // comparing the frame with the real display size.
        systemUiVisibility = -1;
    }

    WindowManager.LayoutParams getParams() {
        return params;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Both listeners are registered only while attached and are removed in
        // onDetachedFromWindow, so no callbacks reach a detached view.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
        setOnSystemUiVisibilityChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        setOnSystemUiVisibilityChangeListener(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void onGlobalLayout() {
        if (layoutListener == null) return;
        /* Report the visible display frame of this window. */
        getWindowVisibleDisplayFrame(visibleFrame);
        // The same Rect is overwritten on every report, so a listener must copy it to keep its
        // values.
        layoutListener.onVisibleFrameChanged(visibleFrame, systemUiVisibility);
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Stored before the null check so that later layout reports carry the newest flags.
        systemUiVisibility = visibility;
        if (layoutListener == null) return;
        getWindowVisibleDisplayFrame(visibleFrame);
        layoutListener.onVisibleFrameChanged(visibleFrame, visibility);
    }
}
