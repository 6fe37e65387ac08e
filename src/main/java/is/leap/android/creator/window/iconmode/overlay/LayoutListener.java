package is.leap.android.creator.window.iconmode.overlay;

import android.graphics.Rect;

/* Internal listener that receives the visible window frame together with
 * the latest system UI visibility flags. */
interface LayoutListener {
    /**
     * A systemUiVisibility of -1 means no flags have been reported yet.
     */
    void onVisibleFrameChanged(Rect visibleFrame, int systemUiVisibility);
}
