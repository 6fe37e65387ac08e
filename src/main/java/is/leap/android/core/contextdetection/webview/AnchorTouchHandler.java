/*
 * Singleton bridge that page JavaScript calls when an anchor is touched. setListener stores a
 * listener and a touchInside flag together, and onAnchorTouched passes the touched index and that
 * flag to the listener. While no listener is registered, touches are dropped.
 */
package is.leap.android.core.contextdetection.webview;

import android.webkit.JavascriptInterface;

public class AnchorTouchHandler {
  private static final AnchorTouchHandler instance = new AnchorTouchHandler();
  private boolean touchInside;
  private AnchorTouchHandler.OnTouchListener listener;

  public static AnchorTouchHandler getInstance() {
    return instance;
  }

  public void setListener(OnTouchListener registered, boolean touchInside) {
    this.listener = registered;
    this.touchInside = touchInside;
  }

  private AnchorTouchHandler() {
  }

  public void clearListener() {
    if (listener != null) listener = null;
  }

  // Invoked from the page's JavaScript.
  @JavascriptInterface
  public void onAnchorTouched(int index) {
    // The field is copied into a local once, so a clearListener call from another thread between
    // the null check and the call cannot make it dereference null.
    OnTouchListener current = listener;
    if (current != null) {
      current.onTouch(index, touchInside);
    }
  }

  public interface OnTouchListener {
    void onTouch(int index, boolean touchInside);
  }
}
