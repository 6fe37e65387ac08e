/*
 * Presents the dialog assist as a full-height drawer that slides in from the left or right edge of
 * the screen, with the icon shown beside it near the bottom. The alignment label decides the side.
 * It sets the card's gravity and which corners stay rounded, and after layout it places the icon
 * next to the drawer. applyStyle fixes the drawer width, and animateIn and animateOut fade the
 * background while sliding the drawer across its own width.
 */
package is.leap.android.aui.assist.layout.presenter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import is.leap.android.aui.cache.DiscoveryCache;
import is.leap.android.aui.assist.layout.callback.AnimatorEndAdapter;
import is.leap.android.aui.util.AnimatorUtils;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.LayoutInfo;
import is.leap.android.core.data.model.Style;

public class SlideDrawerPresenter extends AssistDialogPresenter {

    /**
     * Runs after the base constructor has already built and shown the dialog. It turns off
     * web-view resizing so the drawer keeps the width set in applyStyle, and starts with square
     * corners.
     */
    public SlideDrawerPresenter(Activity activity, String impressionUrl) {
        super(activity, impressionUrl, false);
        innerView.setResizeWidth(false);
        innerView.setResizeHeight(false);
        container.setCornerRadius(0);
    }

    /**
     * Unlike the base, this keeps the dialog window as is and moves the card within the root
     * layout, then re-places the icon once layout has run.
     */
    @Override
    void applyLabel(String label) {
        updateCorners(label);
        int gravity = LayoutInfo.getAlignment(label);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();
        layoutParams.gravity = gravity;
        container.setLayoutParams(layoutParams);
        postAnchorUpdate();
    }

    /**
     * Puts the icon 12dp above the bottom and 12dp beyond the drawer's inner edge. Example at two
     * pixels per dip, left-aligned, with the drawer's right edge at 400: the left margin is
     * 400+24=424. When right-aligned, the right margin is the drawer width plus 24.
     */
    @Override
    protected void applyBounds(Rect bounds) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView2.getLayoutParams();
        float marginBottom = ViewUtils.dipToPixels(getContext(), 12);
        params.bottomMargin = (int) marginBottom;
        int gravity;
        if (isLeftAligned()) {
            params.leftMargin = (int) (bounds.right + marginBottom);
            gravity = Gravity.START | Gravity.BOTTOM;
        } else {
            params.rightMargin = (int) (bounds.width() + marginBottom);
            gravity = Gravity.END | Gravity.BOTTOM;
        }

        params.gravity = gravity;
        webView2.setLayoutParams(params);
    }

    @Override
    void layoutWebView(int parentWidth, int parentHeight) {
        // no-op
    }

    /**
     * The drawer width is 80% of a cached screen dimension; a cached 1080 gives 864. Tablets use
     * 80% of 450dp instead: at two pixels per dip that is 900 scaled to 720 by the compound
     * assignment.
     */
    @Override
    public void applyStyle(Style style) {
        super.applyStyle(style);
        int initialMaxY = isTablet() ? DiscoveryCache.initialMaxY : DiscoveryCache.initialMaxX;
        int width = (int) (initialMaxY * 0.8F);

        if (ViewUtils.isTablet(getContext())) {
            int maxDipWidth = 450;
            int maxPxWidth = ViewUtils.dipToPixelsInt(getContext(), maxDipWidth);
            maxPxWidth *= 0.8F;
            width = maxPxWidth;
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        params.width = width;
        container.setLayoutParams(params);
    }

    private boolean isLeftAligned() {
        boolean leftAligned = false;
        if (assistInfo != null && assistInfo.layoutInfo != null) {
            LayoutInfo layoutInfo = assistInfo.layoutInfo;
            String alignment = layoutInfo.alignment;
            leftAligned = isLeftAlignment(alignment);
        }
        return leftAligned;
    }

    /**
     * Only these four labels mean the left edge; every other label, including unknown ones, is
     * treated as the right edge.
     */
    private boolean isLeftAlignment(String alignment) {
        switch (alignment) {
            case "left_center":
            case "top_left":
            case "bottom_left":
            case "left":
                return true;
        }
        return false;
    }

    /**
     * Only the corners against the screen edge lose their rounding, so the inner side facing the
     * content stays rounded.
     */
    private void updateCorners(String alignment) {
        if (isLeftAlignment(alignment)) {
            container.setEnableTopLeftCorner(false);
            container.setEnableBottomLeftCorner(false);
            return;
        }
        container.setEnableTopRightCorner(false);
        container.setEnableBottomRightCorner(false);
    }

    /**
     * The root is made visible at alpha zero first, so it does not flash fully opaque before the
     * fade starts. The drawer starts one full width off-screen, negative for the left edge and
     * positive for the right, and slides to zero. The card and icon become visible when the
     * background fade ends.
     */
    @Override
    public void animateIn(final AnimatorEndAdapter listener) {

        AnimatorEndAdapter animatorListener = new AnimatorEndAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                showInnerViews();
                if (isIconEnabled2()) {
                    showContent();
                }
            }
        };

        // fade in background
        showRootLayout();
        rootLayout.setAlpha(0.0F);

        ObjectAnimator rootAnimAlpha = AnimatorUtils.fadeAnimator(rootLayout, 0, 1,
                180, null, 0, animatorListener);
        int width = isLeftAligned() ? -container.getWidth() : container.getWidth();

        // translate in container view

        final ObjectAnimator translateIn = AnimatorUtils.translateXAnimator(container, 180,new LinearInterpolator(), 0, null, width, 0);

        webView2.setAlpha(0.0F);

        ObjectAnimator webAnimAlpha = AnimatorUtils.fadeAnimator(webView2, 0, 1, 40, null, 180, null);

        AnimatorUtils.playAnimators(220, new Animator[] {
                        translateIn,
                        webAnimAlpha, }, new Animator[] {
                        rootAnimAlpha,
                        translateIn, },
                new AnimatorEndAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Alphas are forced to their final values in case an animator ended early.
                        rootLayout.setAlpha(1.0F);
                        webView2.setAlpha(1.0F);
                        if (listener != null) {
                            listener.onAnimationEnd(animation);
                        }
                    }
                });
    }

    /**
     * Mirrors the entry: the drawer slides out toward its own edge while the background and icon
     * fade. The "DRAWER" action is reported when the icon fade ends. The caller's listener, which
     * dismisses the dialog when called from setHidden, runs when the whole set finishes.
     */
    @Override
    public void animateOut(AnimatorEndAdapter listener) {
        ObjectAnimator rootAlphaOut = AnimatorUtils.fadeAnimator(
                rootLayout, 1, 0,
                80, null,
                180, null);

        int width = isLeftAligned() ? -container.getWidth() : container.getWidth();

        ObjectAnimator translateOut = AnimatorUtils.translateXAnimator(
                container, 180,
                null, 0, null, width);

        ObjectAnimator iconAlphaOut = AnimatorUtils.fadeAnimator(webView2, 1, 0, 180, null, 0,
                new AnimatorEndAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (assistActionListener != null) {
                            assistActionListener.onAssistAction("DRAWER");
                        }
                    }
                });

        AnimatorUtils.playAnimators(260, new Animator[]{
                        rootAlphaOut,
                        translateOut,
                        iconAlphaOut
                }
                , null, listener);
    }
}
