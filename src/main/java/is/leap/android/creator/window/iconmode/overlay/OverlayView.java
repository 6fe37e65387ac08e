/*
 * Keeps the window's layout params and moves the window through WindowManager.updateViewLayout
 * once it is attached. Touches go through trackDrag from both onInterceptTouchEvent and
 * onTouchEvent. A down records the finger and window positions, a move past the touch slop
 * switches to DRAG_MOVING and shifts the window by the finger's offset, and an up or cancel
 * returns to idle and snaps when snapToEdge is set. Snap and clamp positions are measured in the
 * visible frame, or in the display size before a frame is set.
 */
package is.leap.android.creator.window.iconmode.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * The application-overlay window that holds one overlay view. It follows the finger while dragged
 * (also when the drag starts on a clickable child) and, when let go or first laid out, snaps to the
 * nearer side edge of the visible frame and reports that side to its DragListener.
 */
class OverlayView extends FrameLayout {
    /** Drag states: idle, or following the finger. */
    static final int DRAG_IDLE = 0;
    static final int DRAG_MOVING = 1;

    private final WindowManager windowManager;
    private final DragListener dragListener;
    private final WindowManager.LayoutParams params;
    /**
     * Minimum finger travel, in pixels, before a press becomes a drag, so that taps still reach
     * the children.
     */
    private final int touchSlop;
    /**
     * Kept here instead of being registered on the view, so that dispatchTouchEvent can call it
     * for every event.
     */
    private OnTouchListener touchListener;
    /**
     * Starts empty, which makes frame() fall back to the display size.
     */
    private Rect visibleFrame = new Rect();
    private boolean snapToEdge;
    private boolean draggable;
    /** Distance kept from the edge the overlay snaps to, in pixels. */
    private int anchor;
    private int dragState = DRAG_IDLE;
    /**
     * Raw screen coordinates of the down event. The drag moves by their difference from later raw
     * positions, which the moving window does not shift.
     */
    private float downRawX;
    private float downRawY;
    /**
     * Window position at the down event; the drag offset is added to it.
     */
    private int downX;
    private int downY;

    /**
     * A view that is not interactive lets every touch pass through to the app below.
     */
    OverlayView(Context context, DragListener dragListener, boolean interactive) {
        super(context);
        this.dragListener = dragListener;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // A wrap-content window that never takes focus and may be placed past the screen bounds;
        // it uses TYPE_PHONE before Android O.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | (interactive ? 0 : WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE),
                PixelFormat.TRANSLUCENT);
        // Top-start gravity makes params.x and params.y offsets from the top-left, which is what
        // drag and snap compute.
        params.gravity = Gravity.TOP | Gravity.START;
    }

    WindowManager.LayoutParams getWindowParams() {
        return params;
    }

    int getDragState() {
        return dragState;
    }

    /**
     * Integer.MIN_VALUE leaves that coordinate where the gravity puts it.
     */
    void setPosition(int x, int y) {
        if (x != Integer.MIN_VALUE) params.x = x;
        if (y != Integer.MIN_VALUE) params.y = y;
    }

    /**
     * 0 keeps the top-start placement that drag and snap positions are measured from.
     */
    void setOverlayGravity(int gravity) {
        if (gravity != 0) params.gravity = gravity;
    }

    void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    void setSnapToEdge(boolean snapToEdge) {
        this.snapToEdge = snapToEdge;
    }

    void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    /**
     * The frame is shared with the controller's other overlays; updateLayout refreshes it.
     */
    void setVisibleFrame(Rect visibleFrame) {
        this.visibleFrame = visibleFrame;
    }

    /**
     * Takes the new visible frame and moves the overlay back inside it, to its edge when it snaps.
     */
    void updateLayout(boolean frameAtTop, boolean fullscreen, boolean inPortrait, Rect newVisibleFrame) {
        // The frame is copied in place, so the Rect shared with the other overlays changes for
        // them too.
        visibleFrame.set(newVisibleFrame);
        // Before the first layout the width is 0 and onSizeChanged snaps instead; during a drag
        // the finger keeps control.
        if (getWidth() == 0 || dragState != DRAG_IDLE) return;
        if (snapToEdge) {
            snap();
        } else {
            Rect frame = frame();
            // Clamping keeps the whole view inside the frame: for a frame 1080 wide and a view 200
            // wide, x is kept in 0..880.
            moveTo(clamp(params.x, frame.left, frame.right - getWidth()), clamp(params.y, frame.top, frame.bottom - getHeight()));
        }
    }

    /**
     * The controller watches every event of a gesture, also those that a child consumes.
     */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        touchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The listener's return value is ignored, so it can watch events but not consume them; the
        // children and the drag handling still get every one.
        if (touchListener != null) touchListener.onTouch(this, event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Takes the gesture from the children once the finger has moved past the touch slop.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returns false on down so the children still receive the press; the first move past the
        // slop returns true, and the children then get a cancel.
        return trackDrag(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        trackDrag(event);
        // Returning draggable keeps the gesture coming to this view when no child took the down.
        return draggable;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The first layout gives the size that the edge position needs.
        if (oldWidth == 0 && snapToEdge) post(this::snap);
    }

    private boolean trackDrag(MotionEvent event) {
        if (!draggable) return false;
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downRawX = event.getRawX();
            downRawY = event.getRawY();
            downX = params.x;
            downY = params.y;
            // Nothing moves yet; a tap that never passes the slop leaves dragState idle.
            return false;
        case MotionEvent.ACTION_MOVE:
            float dx = event.getRawX() - downRawX;
            float dy = event.getRawY() - downRawY;
            // The slop applies only before the drag starts: with a slop of 24, a move of (10, 15)
            // is about 18, so it is still a tap.
            if (dragState == DRAG_IDLE && Math.hypot(dx, dy) < touchSlop) return false;
            dragState = DRAG_MOVING;
            // The cast truncates toward zero, so a sub-pixel move leaves the window where it is.
            moveTo(downX + (int) dx, downY + (int) dy);
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // An up without a drag is left to the children as a normal click.
            if (dragState == DRAG_IDLE) return false;
            dragState = DRAG_IDLE;
            // Without snapping, the window stays where it was dropped, even partly off screen,
            // because a drag doesn't clamp.
            if (snapToEdge) snap();
            return true;
        default:
            return false;
        }
    }

    /**
     * Moves to the nearer side edge, inside the frame vertically, and reports the side: the left
     * edge is corner mode.
     */
    private void snap() {
        Rect frame = frame();
        // Compares the view's centre with the frame's: for a frame 0..1080, a width of 200 and x =
        // 400, the centre is 500 < 540, so the view goes left to x = anchor.
        boolean left = params.x + getWidth() / 2 < frame.centerX();
        int x = left ? frame.left + anchor : frame.right - getWidth() - anchor;
        // If the view is taller than the frame, y ends up at the frame's top.
        int y = clamp(params.y, frame.top, frame.bottom - getHeight());
        moveTo(x, y);
        if (dragListener != null) dragListener.onModeChanged(left, x, y);
    }

    /**
     * The visible frame once reported, the whole display before that.
     */
    private Rect frame() {
        // Returns the shared Rect itself, so callers must not change it.
        if (!visibleFrame.isEmpty()) return visibleFrame;
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    private void moveTo(int x, int y) {
        params.x = x;
        params.y = y;
        // Before the view is attached only the params change, since updateViewLayout needs an
        // attached view.
        if (isAttachedToWindow()) windowManager.updateViewLayout(this, params);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }
}
