package is.leap.android.aui.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import is.leap.android.aui.cache.DiscoveryCache;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.AppExecutors;

/**
 * Touch listener that lets a view be dragged within bounds, performs a click when
 * the view was neither moved nor long pressed, and reports drag states to a callback.
 */
public class DraggableTouchListener implements View.OnTouchListener {

    /**
     * Callback receiving drag states and default positions for the dragged view.
     */
    public interface DragCallback {

        void onStateChanged(int state);

        boolean isSnapped();

        void onDragEnd();

        float getDefaultX();

        float getDefaultY();
    }

    private final DragCallback callback;
    private final AppExecutors executors;
    private View clickView;

    private float touchOffsetY = 0f;
    private float touchOffsetX = 0f;
    /**
     * -1 marks no active gesture; the move threshold check is skipped while it is set.
     */
    private float downY = -1f;
    private float downX = -1f;

    // Indicates whether the touch moved the view vertically by more than 5px
    private boolean moved = false;
    // Indicates whether the long click was performed by the user
    private boolean longPressed = false;
    // The maximum value permitted for the view to drag on the Y axis
    private int bottomBound = DiscoveryCache.initialMaxY;
    // When set, X is clamped by the view's left edge instead of its centre
    private boolean snapToEdge;
    // Size of the dragged view
    private final int viewSize;
    // Marks the touch as a long press once the long-press timeout passes
    private final Runnable longPressRunnable = () -> longPressed = true;

    // Width of the area the view may be dragged in, measured from originX
    private int rightBound = DiscoveryCache.initialMaxX;
    private boolean notifiesCallback = false;
    private int originX;
    private int originY;

    /**
     * Returns the new X clamped to originX plus a 20dp margin on each side of the rightBound-wide
     * area.
     */
    private float computeLeftPosition(View view, MotionEvent event) {
        float newX = event.getRawX() + touchOffsetX;
        int margin = ViewUtils.dipToPixelsInt(view.getContext(), 20F);

        if (snapToEdge) {
            float minBound = originX + margin;
            if (newX <= minBound) {  // Min X boundary
                newX = minBound;
            }
            // With snapping the left edge stops viewSize plus margin before the right limit; e.g.
            // originX 0, rightBound 1080, viewSize 100, margin 50 gives 930.
            float maxBound  = originX + rightBound - viewSize - margin;
            if (newX >= maxBound) {  // Max X boundary
                newX = maxBound;
            }
        } else {
            float halfWidth = viewSize / 2F;
            // Without snapping the view's centre is clamped, with touchOffsetX removed before
            // comparing and added back after.
            if (newX - touchOffsetX - halfWidth <= originX + margin) {  // Min X boundary
                newX = originX + touchOffsetX + margin + halfWidth;
            }
            float maxBound  = originX + rightBound - viewSize / 2F - margin;
            if (newX - touchOffsetX >= maxBound) {  // Max X boundary
                newX = maxBound + touchOffsetX;
            }
        }
        return newX;
    }

    private float computeTopPosition(View view, MotionEvent event) {
        float newY = event.getRawY() + touchOffsetY;
        int margin = ViewUtils.dipToPixelsInt(view.getContext(), 20F);

        float minBound = originY + margin;
        if (newY <= minBound) newY = minBound;  // Min Y boundary

        // bottomBound is an absolute Y, unlike rightBound which is relative to originX.
        float maxBoundary = bottomBound - viewSize - margin;
        if (newY >= maxBoundary) newY = maxBoundary;  // Max Y boundary

        return newY;
    }

    public void cancelDrag() {
        longPressed = false;
        moved = false;
        downY = -1;
        downX = -1;
        // Removes the pending long-press task so a quick tap is not marked as a long press later.
        executors.stopMainRunnable(longPressRunnable);
    }

    public void setOriginY(int originY) {
        this.originY = originY;
    }

    public void setOriginX(int originX) {
        this.originX = originX;
    }

    public void setClickView(View clickView) {
        this.clickView = clickView;
    }

    public void resetPosition(View v) {
        animatePosition(v, callback.getDefaultY(), callback.getDefaultX());
        cancelDrag();
    }

    public void setSnapToEdge(boolean snap) {
        this.snapToEdge = snap;
    }

    private void animatePosition(View v, float y, float x) {
        animatePositionWithDuration(v, y, x, 0);
    }

    private void animatePositionWithDuration(View v, float y, float x, int duration) {
        v.animate().x(x).y(y).setDuration(duration).start();
    }

    public void setNotifiesCallback(boolean notify) {
        notifiesCallback = notify;
    }

    public DraggableTouchListener(DragCallback callback, AppExecutors executors, int viewSize) {
        this.callback = callback;
        this.executors = executors;
        this.viewSize = viewSize;
    }

    public void setBottomBound(int bottomBound) {
        this.bottomBound = bottomBound;
    }

    public void setRightBound(int rightBound) {
        this.rightBound = rightBound;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = v.getY();
                downX = v.getX();
                moved = false;
                // Offsets keep the grab point under the finger instead of jumping the view's
                // corner to it.
                touchOffsetY = v.getY() - event.getRawY();
                touchOffsetX = v.getX() - event.getRawX();
                // longPressed turns true only if no up or cancel arrives before the system
                // long-press timeout.
                executors.mainThread().postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                float newY = event.getRawY() + touchOffsetY;
                // Only vertical travel beyond 5px counts as moving; horizontal dragging alone does
                // not.
                if (downY != -1 && (newY > (downY + 5) || newY < (downY - 5))) {
                    moved = true;
                }

                float leftPosition = computeLeftPosition(v, event);
                float topPosition = computeTopPosition(v, event);

                animatePosition(v, topPosition, leftPosition);

                // Notify the callback
                if (notifiesCallback) {
                    if (callback.isSnapped()) {
                        // State 1 means snapped; state 3 is sent only after a long press and only
                        // while not snapped.
                        callback.onStateChanged(1);
                    } else if (longPressed) {
                        callback.onStateChanged(3);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                boolean isMoving = this.moved;
                if (longPressed || isMoving) {
                    if (isMoving) {
                        callback.onDragEnd();
                        if (notifiesCallback && callback.isSnapped()) { // If view is snapped, set it to the default position
                            callback.onStateChanged(0);
                            // A snapped view is sent back to its default position at once and the
                            // gesture ends here.
                            animatePosition(v, callback.getDefaultY(), callback.getDefaultX());
                            cancelDrag();
                            return true;
                        }
                    }
                    if (notifiesCallback) {
                        callback.onStateChanged(2);
                    }

                    topPosition = computeTopPosition(v, event);

                    if (event.getRawX() + touchOffsetX != downX || topPosition != downY) { // Animate back to the default X if the view was moved
                        // X always returns to the default position over 400ms; Y stays where the
                        // drag ended.
                        animatePositionWithDuration(v, topPosition, callback.getDefaultX(), 400);
                    }
                } else { // If no movement/long press was done, perform the click
                    topPosition = computeTopPosition(v, event);
                    animatePosition(v, topPosition, callback.getDefaultX());

                    if (notifiesCallback) {
                        callback.onStateChanged(2);
                    }

                    // Without a separate click view the touched view receives the click.
                    if (clickView == null) clickView = v;
                    clickView.performClick();
                }
                cancelDrag();
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancelDrag();
                break;
        }
        return false;
    }
}
