/*
 * Shows web content in a full-size overlay whose touches are handed on to the views beneath it.
 * initView builds a match-parent FrameLayout that wraps a LeapWebView. It then attaches the web
 * view and the overlay, applies a null style and installs the touch forwarding. Entry animation is
 * switched off, and layoutWebView resizes the content to the reported size, using a hardware layer
 * when the assist asks for it. isAnchorAttached always returns true, so setAssistInfo calls
 * applyLabel and isLayoutSupported returns false.
 */
package is.leap.android.aui.assist.layout.presenter;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import is.leap.android.aui.assist.layout.callback.AnimatorEndAdapter;
import is.leap.android.aui.widget.views.LeapWebView;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.Style;

public class OverlayPresenter extends BaseOverlayView {

  FrameLayout container2;
  LeapWebView contentView;

  public OverlayPresenter(Activity activity, View anchorView, String target) {
    super(activity, anchorView);
    initView(activity, target, false);
    // The resize flags are turned off only after initView has run; layoutWebView still sizes the
    // content explicitly through resize.
    contentView.setResizeWidth(false);
    contentView.setResizeHeight(false);
  }

  public void initView(Activity activity, String target, boolean resizeToBounds) {
    container2 = new FrameLayout(activity);
    contentView = new LeapWebView(activity, false);
    // A single params instance serves both the container and the content view, and both match
    // their parent.
    FrameLayout.LayoutParams frameLp = new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT);
    container2.setLayoutParams(frameLp);
    contentView.setLayoutParams(frameLp);
    container2.addView(contentView);
    ViewUtils.setAccessibilityDescription(container2, target);
    attachWebView(contentView);
    updateHostLayout();
    setHidden(false);
    attachView();
    applyStyle((Style) null);
    setupTouchPassthrough();
  }

  @Override
  public void applyDismissAction(DismissAction dismissAction) {
    // not needed here
  }



  @Override
  public void animateIn(final AnimatorEndAdapter listener) {
    // stop all animation for overlays
  }

  @Override
  public View getContentView() {
    return container2;
  }

  // forwards touches on the overlay to the sibling views below it
  public void setupTouchPassthrough() {
    // Redispatches the same MotionEvent, without any coordinate offset, to each child of the
    // touched view's parent except container2. Returning true consumes the touch, so the overlay
    // itself never acts on it.
    View.OnTouchListener touchListener = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        View parent = (View) view.getParent();
        // A detached view returns false, leaving the touch unconsumed.
        if (parent == null) {
          return false;
        }
        ViewGroup grand = (ViewGroup) parent;
        for (int i = 0; i < grand.getChildCount(); i++) {
          View child = grand.getChildAt(i);
          if (child != container2) {
            child.dispatchTouchEvent(motionEvent);
          }
        }
        return true;
      }
    };
    container2.setOnTouchListener(touchListener);
    contentView.delegateTouchListener(touchListener);

  }

  @Override
  void layoutWebView(int reportedWidth, int reportedHeight) {
    // A hardware layer is only switched on here and is never switched back on a later call.
    if (assistInfo != null && assistInfo.enableHardwareAcceleration) {
      contentView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }
    contentView.resize(reportedWidth, reportedHeight);
  }

  @Override
  public boolean isAnchorAttached() {
    return true;
  }
}
