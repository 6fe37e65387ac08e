/*
 * Callback for bounds changes, settled bounds, and layout size with its clip rectangle.
 */
package is.leap.android.aui.assist.layout.callback;

import android.graphics.Rect;

public interface BoundsListener {
  void onBoundsChanged(Rect bounds);

  void onBoundsSettled(Rect bounds);

  void onLayoutSized(int width, int height, Rect clipRect);
}
