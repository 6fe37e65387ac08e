/*
 * Lets the panel follow a downward drag. When swipe-down is enabled, intercept takes the gesture
 * from the children on a downward move. onTouchEvent moves the panel by the distance dragged. On
 * release, the panel either reports a swipe or animates back to zero over 150 ms.
 */
package is.leap.android.aui.ui.assist.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A panel the user can drag down; let go past a quarter of its height, it reports the swipe, else
 * it springs back.
 */
public class DraggableLayout extends FrameLayout {

    public interface SwipeActionListener {
        void onSwipeAction(int swipeType);
    }

    public static class DraggableParams {
        // 1: swipe down
        public int swipeGesture;
    }

    /**
     * Defaults to swipeGesture 0, so no drag is intercepted until params that enable it are set.
     */
    private DraggableParams params = new DraggableParams();
    private SwipeActionListener listener;
    /**
     * Raw Y of the latest down event, recorded in both intercept and touch so either path measures
     * from it.
     */
    private float downY;

    public DraggableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParams(DraggableParams params) {
        this.params = params;
    }

    public void setSwipeActionListener(SwipeActionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The down is recorded here because a child may consume it, in which case onTouchEvent
        // never sees it.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) downY = event.getRawY();
        // A downward move takes the gesture from the children.
        return params.swipeGesture == 1 && event.getActionMasked() == MotionEvent.ACTION_MOVE
                && event.getRawY() - downY > 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Upward moves are clamped to zero, so the panel never rises above its resting place.
        float dragged = Math.max(0, event.getRawY() - downY);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                setTranslationY(dragged);
                return true;
            case MotionEvent.ACTION_UP:
                // Example: an 800 px tall panel needs more than 200 px of drag. Below that, or
                // with no listener set, the panel springs back.
                if (params.swipeGesture == 1 && dragged > getHeight() / 4f && listener != null) {
                    listener.onSwipeAction(1);
                } else {
                    animate().translationY(0).setDuration(150).start();
                }
                return true;
        }
        // Other actions, cancel included, go to the default FrameLayout handling.
        return super.onTouchEvent(event);
    }
}
