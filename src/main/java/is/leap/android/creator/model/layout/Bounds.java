/*
 * Immutable left, top, right and bottom edges; toRect builds a fresh android.graphics.Rect on each
 * call, so edits to the returned Rect never reach this object.
 */
package is.leap.android.creator.model.layout;

import android.graphics.Rect;

public class Bounds {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public Bounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public Rect toRect() {
        return new Rect(
            this.left,
            this.top,
            this.right,
            this.bottom
        );
    }
}
