/*
 * Draws a pulsing two-ring beacon at a chosen point of an anchor and forwards taps to the web
 * action callback. Construction builds an AnchorFrameLayout holding a RippleView, unhides and
 * attaches it, then resets the ripple to red at 18 dp. applyStyle recolours and resizes the ripple
 * from the style and extra props. layoutAnchor centres it on the aligned point, clamps it inside
 * the root window and gives the container the union of the beacon and clip rectangles as anchor
 * bounds. show starts the ripple on a posted pass, and hide stops it.
 */
package is.leap.android.aui.assist.layout.presenter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import is.leap.android.aui.flow.assist.AssistBoundsHelper;
import is.leap.android.aui.widget.listener.AnchorClickListener;
import is.leap.android.aui.widget.views.AnchorFrameLayout;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.aui.ui.assist.view.RippleView;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.ExtraProps;
import is.leap.android.core.data.model.Style;

import java.util.ArrayList;

public class BeaconPresenter extends AnchoredPresenterBase
  implements AnchorClickListener {

  private AnchorFrameLayout anchorContainer;
  private RippleView beaconView;
  private int rippleSize;

  public BeaconPresenter(Activity activity, View anchorView, String target) {
    super(activity, anchorView);
    initView(activity, target, false);
  }

  /**
   * resetRipple must run here, before any applyStyle or layoutAnchor call, because both read
   * rippleSize and the ripple colours.
   */
  public void initView(Activity activity, String target, boolean resizeToBounds) {
    anchorContainer = new AnchorFrameLayout(getContext());
    beaconView = new RippleView(getContext());
    anchorContainer.addView(beaconView);
    anchorContainer.setOnAnchorClickListener(this);

    setHidden(false);
    attachView();
    resetRipple();
    ViewUtils.setAccessibilityDescription(beaconView, target);
  }

  private void resetRipple() {
    applyRippleColor("#FF0000");
    beaconView.setAlpha(1f);
    rippleSize = ViewUtils.dipToPixelsInt(getContext(), 18);
  }

  /**
   * Both rings get the same colour, matching the ripple count of 2. Color.parseColor throws
   * IllegalArgumentException on a string it cannot parse, so style.bgColor must be a valid colour.
   */
  private void applyRippleColor(String colorStr) {
    ArrayList<Integer> colors = new ArrayList<>();
    Integer colorInt = Color.parseColor(colorStr);
    colors.add(colorInt);
    colors.add(colorInt);

    beaconView.setRippleCount(2);
    beaconView.setRippleColors(colors);
  }

  @Override
  public View getContentView() {
    return anchorContainer;
  }

  @Override
  public void applyDismissAction(DismissAction dismissAction) {
     // not needed for beacons
  }


  @Override
  public void applyStyle(Style style) {
    // With a null style the beacon keeps its current colour and size, and the timing values below
    // are not set.
    if (style == null) {
      return;
    }

    applyRippleColor(style.bgColor);

    ExtraProps props = getExtraProps();
    if (props != null) {
      // A size of zero or less falls back to 18 dp. When there are no extra props, rippleSize
      // keeps its earlier value.
      int size = props.getIntProp("beaconRippleSize");
      if (size <= 0) {
        size = 18;
      }
      rippleSize = ViewUtils.dipToPixelsInt(getContext(), size);
    }
    beaconView.setWidth(rippleSize);
    beaconView.setAnimationTime(2500);
    beaconView.setDelayTime(350);
  }

  // centers the beacon on the point of the anchor given by the alignment
  @Override
  public void layoutAnchor(Rect anchorRect, Rect clipRect, String alignment) {
    // Existing params are reused so that other fields set on them survive; only the size is forced
    // to rippleSize.
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) beaconView.getLayoutParams();
    if (params == null) {
      params = new FrameLayout.LayoutParams(rippleSize, rippleSize);
    } else {
      params.width = params.height = rippleSize;
    }
    int leftMargin = 0, topMargin = 0;
    // Half the ripple size is subtracted so the beacon's centre lands on the target point. E.g.
    // size 48 and clip centre (200,300) give leftMargin 176 and topMargin 276 for "center".
    int hh = rippleSize / 2;
    // A null alignment makes the string switch throw NullPointerException. An unlisted value
    // leaves both margins at 0, which is the container's top-left corner.
    switch (alignment) {
      case "center":
        topMargin = clipRect.centerY() - hh;
        leftMargin = clipRect.centerX() - hh;
        break;
      case "right_center":
        topMargin = clipRect.centerY() - hh;
        leftMargin = clipRect.right - hh;
        break;
      case "right":
      case "top_right":
        topMargin = clipRect.top - hh;
        leftMargin = clipRect.right - hh;
        break;
      case "left_center":
        topMargin = clipRect.centerY() - hh;
        leftMargin = clipRect.left - hh;
        break;
      case "left":
      case "top_left":
        topMargin = clipRect.top - hh;
        leftMargin = clipRect.left - hh;
        break;
      case "bottom_center":
      case "bottom":
        topMargin = clipRect.bottom - hh;
        leftMargin = clipRect.centerX() - hh;
        break;
      case "bottom_left":
        topMargin = clipRect.bottom - hh;
        leftMargin = clipRect.left - hh;
        break;
      case "bottom_right":
        topMargin = clipRect.bottom - hh;
        leftMargin = clipRect.right - hh;
        break;
      case "top_center":
      case "top":
        topMargin = clipRect.top - hh;
        leftMargin = clipRect.centerX() - hh;
        break;
    }
    params.gravity = Gravity.TOP | Gravity.START;
    Rect rootRect = AssistBoundsHelper.getRootWindowRect(getActivity(), getTrackedView());
    // adjust layoutParams in case part of the beacon view falls out of the screen
    if (!ViewUtils.isDecorView(getActivity(), getTrackedView())) {
      // Adjust leftMargin
      if (leftMargin < rootRect.left) {
        leftMargin = rootRect.left;
      }
      if (leftMargin + rippleSize > rootRect.right) {
        leftMargin = rootRect.right - rippleSize;
      }
      // Adjust topMargin
      if (topMargin < rootRect.top) {
        topMargin = rootRect.top;
      }
      if (topMargin + rippleSize > rootRect.bottom) {
        topMargin = rootRect.bottom - rippleSize;
      }
    }
    params.leftMargin = leftMargin;
    params.topMargin = topMargin;

    beaconView.setLayoutParams(params);
    // Union of the beacon square and the clip rect. E.g. clip (100,100,300,200) with "top_left"
    // and size 48 gives margins 76 and bounds (76,76,300,200).
    Rect anchorBounds = new Rect();
    anchorBounds.left = Math.min(leftMargin, clipRect.left);
    anchorBounds.top = Math.min(topMargin, clipRect.top);
    anchorBounds.right = Math.max(leftMargin + rippleSize, clipRect.right);
    anchorBounds.bottom = Math.max(topMargin + rippleSize, clipRect.bottom);
    anchorContainer.setAnchorBounds(anchorBounds);
  }

  @Override
  public void onAnchorClick() {
    // Taps are ignored while the presenter is disabled.
    if (!enabled) {
      return;
    }

    if (callback != null) {
      callback.onClick("anchorClick");
    }
  }

  @Override
  public void hide() {
    super.hide();
    anchorContainer.setVisibility(View.GONE);
    beaconView.stopRipple();
  }

  @Override
  public void show() {
    super.show();
    anchorContainer.setVisibility(View.VISIBLE);
    // Posting starts the ripple on a later main-loop pass, after the container has been made
    // visible.
    beaconView.post(new Runnable() {
      @Override
      public void run() {
        beaconView.startRipple();
      }
    });
  }
}
