/*
 * Measures how far the anchor's centre is from the visible frame's centre and scrolls the given
 * view by that amount. It then reports the anchor rect, shifted by the same amount, to the
 * listener on a later main-loop turn. A scroll up also expands an AppBarLayout, without animation.
 */
package is.leap.android.aui.flow.assist;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import com.google.android.material.appbar.AppBarLayout;

import is.leap.android.aui.util.ViewUtils;

/**
 * Brings an anchor that lies off screen, or behind the keyboard, into view by scrolling the view
 * that holds it and expanding the app bar above it.
 */
public class AssistPositioner {

    public interface PositionerListener {
        void onPositionRequested(Rect location, int mode, boolean isCustomize);
    }

    /**
     * Scrolls so that the anchor's centre comes to the centre of the visible frame; mode -2 means
     * the keyboard is up, so the frame is what the keyboard leaves. Returns false when there is
     * nothing to scroll; otherwise the listener gets the anchor's new place once the scroll is done.
     */
    public static boolean tryPosition(Activity activity, Rect anchorRect, View scrollView, View appBarLayout,
                                      PositionerListener listener, int mode) {
        if (activity == null || anchorRect == null || scrollView == null) {
            return false;
        }
        Rect frame = ViewUtils.getVisibleFrame(activity);
        // A positive dy means the anchor is below the frame's centre. For example, an anchor
        // centre at 1500 and a frame centre at 1000 give dy 500: the view scrolls down 500 px and
        // the reported rect is 500 px higher.
        int dy = anchorRect.centerY() - frame.centerY();
        int direction = dy > 0 ? 1 : -1;
        // If the offset is zero, or the view is already at its end in that direction, the method
        // returns false and the listener is not called.
        if (dy == 0 || !scrollView.canScrollVertically(direction)) {
            return false;
        }
        if (dy < 0 && appBarLayout instanceof AppBarLayout) {
            ((AppBarLayout) appBarLayout).setExpanded(true, false);
        }
        scrollView.scrollBy(0, dy);
        final Rect moved = new Rect(anchorRect);
        moved.offset(0, -dy);
        final int positionMode = mode;
        // Posting lets the scroll take effect before the listener acts. The reported rect is
        // computed from dy, not measured again.
        scrollView.post(() -> listener.onPositionRequested(moved, positionMode, false));
        return true;
    }
}
