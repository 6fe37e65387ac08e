/*
 * FrameLayout that adds pull-to-refresh to its first child. onFinishInflate takes that child as
 * the target and adds a ProgressCircleView above it. onInterceptTouchEvent decides when a gesture
 * becomes a pull, and onTouchEvent moves the circle and decides what happens on release.
 * setRefreshing is the one place that parks or hides the circle, and the refreshing flag blocks
 * new pulls until the owner clears it.
 */
package is.leap.android.creator.ui.debug.logging.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import is.leap.android.creator.R;

/**
 * Pull to refresh around one scrolling child: a downward drag that starts with the child at its
 * top pulls the progress circle down, and letting go past the trigger distance keeps it shown and
 * asks the listener to refresh, until setRefreshing(false).
 */
public class WfxSwipeRefreshLayout extends FrameLayout {
    public interface OnRefreshListener {
        void onRefresh();
    }

    private final ProgressCircleView progress;
    /**
     * 64 dp in pixels; for example, at density 2 it is 128 px.
     */
    private final int triggerDistance;
    /**
     * The smallest move the system counts as a drag, so taps and jitter don't start a pull.
     */
    private final int touchSlop;
    private View target;
    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean dragging;
    private float downY;

    public WfxSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        triggerDistance = (int) (64 * density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        progress = new ProgressCircleView(context);
        progress.setImageResource(R.drawable.ic_wfx_progress);
        progress.setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The first child, read before the circle is added, so the circle is never the target.
        target = getChildAt(0);
        int size = (int) (40 * getResources().getDisplayMetrics().density);
        // Added last, the 40 dp circle draws above the list, pinned to the top centre.
        addView(progress, new LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        // While refreshing, the circle rests at half the trigger distance, for example 64 px at
        // density 2.
        progress.setTranslationY(refreshing ? triggerDistance / 2f : 0);
        progress.setVisibility(refreshing ? VISIBLE : GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Each gesture starts unpulled, remembering where the finger went down.
            downY = event.getY();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing
                && event.getY() - downY > touchSlop && !target.canScrollVertically(-1)) {
            // A pull begins only when not refreshing, when the finger moves down beyond the touch
            // slop, and when the child cannot scroll further up, that is, it sits at its top.
            dragging = true;
        }
        // Returning true takes the rest of the gesture from the child and sends it to
        // onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float pulled = event.getY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                progress.setVisibility(VISIBLE);
                // The circle follows half the pull, capped at the trigger; for example, a 200 px
                // pull with a 128 px trigger moves it 64 px.
                progress.setTranslationY(Math.min(pulled, triggerDistance) / 2f);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Only a release at or past the trigger refreshes; a shorter pull or a cancel
                // hides the circle through setRefreshing(false).
                boolean refresh = event.getActionMasked() == MotionEvent.ACTION_UP && pulled >= triggerDistance;
                setRefreshing(refresh);
                if (refresh && listener != null) listener.onRefresh();
                return true;
            default:
                // Every other action is consumed as well.
                return true;
        }
    }
}
