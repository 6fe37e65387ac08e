/*
 * Shows the assist as a sheet pinned to the bottom of the screen with only its top corners
 * rounded. Height follows the content's reported height, but once that reaches
 * DiscoveryCache.initialMaxY it is capped at a ratio of at most 0.8 of that value. In landscape or
 * on tablets the width is fixed instead. animateIn fades the root in and slides the container up
 * from below. animateOut slides it back down, fades the root, and reports "BOTTOMUP" to the action
 * listener when the slide ends. applyBounds places webView2 beside the anchor according to the
 * icon alignment.
 */
package is.leap.android.aui.assist.layout.presenter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import is.leap.android.aui.cache.DiscoveryCache;
import is.leap.android.aui.assist.layout.callback.AnimatorEndAdapter;
import is.leap.android.aui.util.AnimatorUtils;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.Style;

public class BottomSheetPresenter extends AssistDialogPresenter {

    public BottomSheetPresenter(Activity activity, String target, boolean resizeToBounds) {
      super(activity, target, resizeToBounds);
      container.setEnableBottomLeftCorner(false);
      container.setEnableBottomRightCorner(false);
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)  container.getLayoutParams();
      params.gravity = Gravity.BOTTOM;
      container.setLayoutParams(params);
      // In portrait the inner view keeps its width; on a device ViewUtils treats as a tablet, the
      // next check turns width resizing back on whatever the orientation.
      if (!isTablet())
        innerView.setResizeWidth(false);
      if (ViewUtils.isTablet(getContext()))
        innerView.setResizeWidth(true);
    }

    @Override
    protected void applyBounds(Rect anchorRect) {
      // In landscape the bottom margin is 12 dp; otherwise it is the anchor height plus 12 dp,
      // which lifts webView2 above the anchor. E.g. with a 12 px margin, width 300 and anchor
      // right 1000, a right-aligned icon in portrait gives leftMargin 688.
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView2.getLayoutParams();
      float margin = ViewUtils.dipToPixels(getContext(), 12);
      params.bottomMargin = isTablet() ? ViewUtils.dipToPixelsInt(getContext(), 12) : (int) (anchorRect.height() + margin);
      if (isIconLeftAligned()) {
        params.leftMargin = (int) (isTablet() ?
                anchorRect.left - margin - params.width :
                anchorRect.left + margin);
      } else {
        params.leftMargin = (int) (isTablet() ?
                anchorRect.right + margin :
                anchorRect.right - margin - params.width);
      }
      params.gravity = Gravity.START | Gravity.BOTTOM;
      webView2.setLayoutParams(params);
    }

    /**
     * On a ViewUtils tablet the 450 dp width wins because it is set last; in landscape alone the
     * width is initialMaxY.
     */
    private void applySize(FrameLayout.LayoutParams params, int adjustedHeight) {
      params.height= adjustedHeight;
      if (isTablet()) {
        params.width = DiscoveryCache.initialMaxY;
      }

      if (ViewUtils.isTablet(getContext())) {
        params.width = ViewUtils.dipToPixelsInt(getContext(), 450);
      }
    }

    @Override
    public void animateIn(final AnimatorEndAdapter listener) {
      showRootLayout();

      // Alpha starts at 0 so the root does not show at full opacity before the fade begins; inner
      // views are revealed only when that fade ends.
      rootLayout.setAlpha(0f);
      ObjectAnimator rootLayoutAnimator = AnimatorUtils.fadeAnimator(rootLayout, 0f, 1f, 180, null, 0,
                                                                     new AnimatorEndAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          showInnerViews();

          if (isIconEnabled2()) {
            showContent();
          }

          // webView2 is zeroed again after the inner views appear, so it becomes visible only
          // through its own 40 ms fade and the final listener.
          webView2.setAlpha(0f);
        }
      });
      // Slides the container from its full layout height below its resting place up to 0 over 180
      // ms at linear speed.
      ObjectAnimator webAnimator = AnimatorUtils.translateYAnimator(container, 180, new LinearInterpolator(),
              0, null,
        container.getLayoutParams().height, 0f);
      ObjectAnimator webViewFadeAnimator = AnimatorUtils.fadeAnimator(webView2, 0f, 1f, 40, null,
              180, null);
      Animator[] regularAnimators = new Animator[] { webAnimator, webViewFadeAnimator};
      Animator[] lateAnimators = new Animator[] { rootLayoutAnimator, webAnimator };
      // The final listener forces both alphas to 1, then notifies the caller's listener if one was
      // given.
      AnimatorUtils.playAnimators(220, regularAnimators, lateAnimators, new AnimatorEndAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          rootLayout.setAlpha(1f);
          webView2.setAlpha(1f);
          if (listener != null) {
            listener.onAnimationEnd(animation);
          }
        }
      });

    }

    @Override
    public void applyStyle(Style style) {
      super.applyStyle(style);

      if (style == null) {
        return;
      }
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)  container.getLayoutParams();
      params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
      float ratio = computeMaxRatio(style);
      // E.g. initialMaxY 2000 with maxHeight 0.5 gives a sheet height of 1000.
      int adjustedHeight = (int) (DiscoveryCache.initialMaxY * ratio);
      applySize(params, adjustedHeight);
    }

    /**
     * Any maxHeight outside (0, 0.8], including 0, negatives, values above 0.8 and NaN, becomes
     * 0.8; e.g. 0.9 becomes 0.8.
     */
    private float computeMaxRatio(Style style) {
      float ratio = style.maxHeight;
      // this value should not be higher than 0.8
      if (!(ratio > 0 && ratio <= 0.8f))
        ratio = 0.8f;
      return ratio;
    }

    @Override
    public void animateOut(final AnimatorEndAdapter listener) {
      // The root fades over 80 ms after a 180 ms delay, so it fades once the 180 ms slide down to
      // the container's current height has run.
      ObjectAnimator rootLayoutAnimator = AnimatorUtils.fadeAnimator(rootLayout, 1f, 0f, 80, null, 180, null);
      ObjectAnimator webAnimator = AnimatorUtils.translateYAnimator(container, 180, null,
              0, new AnimatorEndAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          if (assistActionListener != null) {
            assistActionListener.onAssistAction("BOTTOMUP");
          }
        }
      },
        container.getHeight());
      // webView2 is hidden at once, not faded, before the exit animation plays.
      webView2.setVisibility(View.GONE);
      Animator[] regularAnimators = new Animator[] { rootLayoutAnimator, webAnimator };
      AnimatorUtils.playAnimators(260, regularAnimators, null, listener);
    }

    @Override
    public void layoutWebView(int width, int height) {
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)  container.getLayoutParams();
      float ratio = computeMaxRatio(getStyle());
      // Only heights at or above initialMaxY are capped. E.g. with 2000 and 0.8, a reported 2500
      // becomes 1600 while 1800 stays 1800.
      int adjustedHeight = height >= DiscoveryCache.initialMaxY ? (int) (DiscoveryCache.initialMaxY * ratio) : height;
      params.height = adjustedHeight;
      container.setLayoutParams(params);
      postAnchorUpdate();
    }
}
