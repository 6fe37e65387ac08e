package is.leap.android.creator.window.iconmode.overlay;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Adds overlay views to the window manager and reacts to changes of the visible window frame.
 * <p>
 * Only one overlay at a time can be added.
 */
public class OverlayController implements LayoutListener, View.OnTouchListener {
    private final Context context;
    private final Resources resources;
    private final WindowManager windowManager;
    private final DisplayMetrics displayMetrics;
    private final DragListener dragListener;
    private final Rect visibleRect;
    private final ArrayList<WeakReference<OverlayView>> overlayViews;
    private final WeakReference<LayoutWatcherView> layoutWatcher;
    /**
     * Strong reference that keeps the layout watcher alive for the lifetime of this controller.
     */
    private final LayoutWatcherView layoutWatcherView;
    /**
     * Weak reference to the first added overlay, so that it can be released
     * without clearing this reference.
     */
    private WeakReference<OverlayView> topView;
    /**
     * Set while a touch gesture on an overlay is in progress.
     */
    private boolean dragging;
    /**
     * Visibility mode, applied to all overlays.
     */
    private int visibilityMode;

    /**
     * The layout watcher is created here but only attached to the window manager when the first
     * overlay is added, so no frame callbacks arrive before then.
     */
    public OverlayController(Context context, DragListener dragListener) {
        this.context = context;
        resources = context.getResources();
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        displayMetrics = new DisplayMetrics();
        this.dragListener = dragListener;
        dragging = false;
        visibilityMode = 3;
        visibleRect = new Rect();
        overlayViews = new ArrayList<>();
        // The watcher is also held strongly, so it is not collected before it is attached.
        layoutWatcherView = new LayoutWatcherView(context, this);
        layoutWatcher = new WeakReference<>(layoutWatcherView);
    }

    @Override
    public void onVisibleFrameChanged(Rect newVisibleFrame, int systemUiVisibility) {
        boolean fullscreen;
        // A frame starting at 0 means nothing (such as a status bar) occupies the top edge; in
        // mode 3 this hides every overlay.
        final boolean frameAtTop = (newVisibleFrame.top == 0);
        // -1 is the watcher's marker for "no system UI flags reported yet".
        if (systemUiVisibility == -1) {
            /* No flags reported yet, compare the frame with the real display size. */
            windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
            // For example, a 1080x2340 frame on a 1080x2340 display counts as fullscreen, while a
            // bottom of 2214 (navigation bar shown) does not.
            fullscreen =
                ((newVisibleFrame.width() - displayMetrics.widthPixels == 0) &&
                    (newVisibleFrame.bottom - displayMetrics.heightPixels == 0));
        } else {
            fullscreen = ((systemUiVisibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        final boolean inPortrait = (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        final OverlayView currentTopView = getTopView();
        if (currentTopView != null) {
            // The layout is updated before the visibility pass, so the overlay gets the new frame
            // even when it is about to be hidden.
            currentTopView.updateLayout(frameAtTop, fullscreen, inPortrait, newVisibleFrame);
        }

        switch (visibilityMode) {
        case 3:
            // Any frame change in mode 3 ends a tracked gesture, so later move and up events are
            // ignored until the next down.
            dragging = false;
            if (currentTopView == null) return;
            // Visibility only changes while the top view reports drag state 0; otherwise overlays
            // keep their current visibility.
            if (currentTopView.getDragState() == 0) {
                final int overlayCount = overlayViews.size();
                for (int i = 0; i < overlayCount; i++) {
                    OverlayView overlay = overlayViews.get(i).get();
                    if (overlay == null) continue;
                    /* Hide overlays while the visible frame starts at the top of the screen. */
                    overlay.setVisibility(frameAtTop ? View.GONE : View.VISIBLE);
                }
            }
            break;
        }
    }

    public void removeOverlays() {
        LayoutWatcherView layoutWatcher = getLayoutWatcher();
        if (layoutWatcher != null) {
            // The watcher goes first so no frame callback runs against overlays that are half
            // removed.
            removeImmediately(layoutWatcher);
        }
        final int overlayCount = overlayViews.size();
        for (int i = 0; i < overlayCount; i++) {
            final OverlayView overlay = overlayViews.get(i).get();
            if (overlay == null) continue;
            /* Remember the last position of tagged overlays. */
            final Object tag = overlay.getTag();
            if (tag != null) {
                final WindowManager.LayoutParams params = overlay.getWindowParams();
                // The position is read before removal so that a later overlay with the same tag
                // can be restored there; a tag that is not a String throws ClassCastException
                // here.
                tagPositions.put((String)tag, new Point(params.x, params.y));
            }
            removeImmediately(overlay);
        }
        // Emptying the list lets the next addOverlay go through, although the top view still
        // points at the removed overlay until it is replaced.
        overlayViews.clear();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();
        // Events from gestures that started before this listener saw a down are ignored.
        if (action != MotionEvent.ACTION_DOWN && !dragging) return false;
        if (action == MotionEvent.ACTION_DOWN) {
            /* Track the gesture so that its later events are handled. */
            dragging = true;
        } else if (action == MotionEvent.ACTION_MOVE) {
            final OverlayView currentTopView = getTopView();
            if (dragListener != null && currentTopView != null) {
                final WindowManager.LayoutParams params = currentTopView.getWindowParams();
                dragListener.onDragStateChanged(true, params.x, params.y);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            if (dragListener != null) {
                final OverlayView currentTopView = getTopView();
                if (currentTopView != null) {
                    // The reported x and y come from the overlay's window params after the drag.
                    final WindowManager.LayoutParams params = currentTopView.getWindowParams();
                    dragListener.onDragStateChanged(false, params.x, params.y);
                }
            }
        }
        // Returning false lets the overlay handle the events for the drag itself.
        return false;
    }

    private OverlayView getTopView() {
        return (topView == null) ? null : topView.get();
    }

    private static void removeFromParent(View view) {
        /* Remove from previous parent if required. */
        final ViewParent prevParent = view.getParent();
        if (prevParent != null) {
            // Any failure while detaching from the old parent is swallowed, and the view is still
            // added to the overlay.
            try {
                ((ViewGroup)prevParent).removeView(view);
            } catch (Exception e) {
            }
        }
    }

    private LayoutWatcherView getLayoutWatcher() {
        return (layoutWatcher == null) ? null : layoutWatcher.get();
    }

    public void addOverlay(View view, OverlayParams overlayParams) {
        // One flag serves both rules: an empty list both allows the add and means the watcher
        // still has to be attached.
        final boolean addLayoutWatcher = overlayViews.isEmpty();
        /* Only one view at a time is supported. */
        if (!addLayoutWatcher) return;

        removeFromParent(view);
        /* Add overlay to the window. */
        final OverlayView overlay = new OverlayView(context, dragListener, overlayParams.interactive);
        if (overlayParams.tag != null) overlay.setTag(overlayParams.tag);
        // Integer.MIN_VALUE is the default for both coordinates when the caller sets no position.
        overlay.setPosition(overlayParams.posX, overlayParams.posY);
        overlay.setOnTouchListener(this);
        overlay.setOverlayGravity(overlayParams.gravity);
        overlay.setAnchor(overlayParams.anchor);
        overlay.setSnapToEdge(overlayParams.snapToEdge);
        overlay.setDraggable(overlayParams.draggable);
        // The same rect instance is passed to every overlay.
        overlay.setVisibleFrame(visibleRect);
        view.setLayoutParams(new FrameLayout.LayoutParams(overlayParams.width, overlayParams.height));
        overlay.addView(view);
        /* Visibility mode 2 starts the overlay hidden. */
        if (visibilityMode == 2) overlay.setVisibility(View.GONE);
        /* Store weak pointer in order to later apply the current visibility mode. */
        overlayViews.add(new WeakReference<>(overlay));
        // The overlay is recorded before it is added to the window, so if addView throws the list
        // stays non-empty and later adds are refused.
        windowManager.addView(overlay, overlay.getWindowParams());
        /* The layout watcher is added together with the first overlay. */
        if (addLayoutWatcher) {
            final LayoutWatcherView layoutWatcher = getLayoutWatcher();
            if (layoutWatcher == null) return;
            windowManager.addView(layoutWatcher, layoutWatcher.getParams());
            topView = new WeakReference<>(overlay);
        }
    }

    private void removeImmediately(View view) {
        try {
            // removeViewImmediate detaches synchronously, unlike removeView.
            windowManager.removeViewImmediate(view);
        } catch (IllegalArgumentException e) {
            /* Ignore exceptions. The view may have already been removed. */
        }
    }

    /**
     * Holds the parameters of an overlay to add.
     */
    public static class OverlayParams {
        public int gravity = 0;
        /**
         * Integer.MIN_VALUE is kept as the marker for an unset position.
         */
        public int posX = Integer.MIN_VALUE;
        public int posY = Integer.MIN_VALUE;
        /* Default to wrap content for both axes. */
        public int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        public int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        public boolean interactive;
        public int anchor = 0;
        /**
         * Overlays snap to an edge and can be dragged unless the caller turns this off.
         */
        public boolean snapToEdge = true;
        public boolean draggable = true;
        public String tag;
    }

    /* Last positions of tagged overlays, keyed by tag. */
    public final Map<String, Point> tagPositions = new HashMap<String, Point>();
}
