/*
 * Reports touches that land inside a given rectangle to a listener while leaving normal touch
 * handling unchanged. Both setAnchorBounds and setOnAnchorClickListener must be called before any
 * touch is reported.
 */
package is.leap.android.aui.widget.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import is.leap.android.aui.widget.listener.AnchorClickListener;

public class AnchorFrameLayout extends FrameLayout {
    private Rect anchorBounds;
    private AnchorClickListener anchorClickListener;

    public AnchorFrameLayout(Context context) {
        super(context);
        setTag("LeapView");
    }

    /**
     * x and y are relative to this view, and edges count as inside: with bounds 10,10,50,50 a
     * touch at x 50, y 20 matches. Null bounds match nothing.
     */
    boolean isInsideAnchor(float x, float y) {
        if (anchorBounds == null) {
            return false;
        }
        return x >= anchorBounds.left && x <= anchorBounds.right
                && y >= anchorBounds.top && y <= anchorBounds.bottom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Fires on any event type inside the bounds, not only on a tap, and super still receives
        // the event.
        if (anchorClickListener != null && isInsideAnchor(x, y)) {
            anchorClickListener.onAnchorClick();
        }
        return super.onTouchEvent(event);
    }

    public void setAnchorBounds(Rect anchorBounds) {
        this.anchorBounds = anchorBounds;
    }

    public void setOnAnchorClickListener(AnchorClickListener listener) {
        anchorClickListener = listener;
    }
}
