/*
 * Shows HTML content in a LeapWebView wrapped in a ContainerLayout, floated over the host activity
 * and centered on a chosen point of an anchor's rectangle. The constructor builds, attaches and
 * styles the views. After that, layoutWebView records the content size in width and height, and
 * layoutAnchor reads those fields to turn the anchor rectangle and an alignment name into top and
 * left margins. animateIn and animateOut scale the container between 0 and 1 and then pass the end
 * event on to the caller's listener.
 */
package is.leap.android.aui.assist.layout.presenter;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import is.leap.android.aui.assist.layout.callback.AnimatorEndAdapter;
import is.leap.android.aui.widget.views.LeapWebView;
import is.leap.android.aui.ui.view.layout.ContainerLayout;
import is.leap.android.aui.util.AnimatorUtils;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.model.DismissAction;
import is.leap.android.core.data.model.Style;
import is.leap.android.core.util.StringUtils;

public class AnchoredPopup extends BaseOverlayView {

    /**
     * The last size passed to layoutWebView; layoutAnchor subtracts half of each from the anchor
     * point, so a resize must come before positioning for the margins to match the drawn size.
     */
    int width;
    int height;
    /**
     * Outer view: returned by getContentView, scaled by both animations and moved by layoutAnchor
     * through its FrameLayout margins.
     */
    ContainerLayout container3;

    private LeapWebView content;

    @Override
    public void applyStyle(Style style) {
        super.applyStyle(style);
        if (style == null) {
            return;
        }
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a bad
        // strokeColor stops the corner radius and elevation from being applied.
        this.container3.setStroke(style.strokeWidth, Color.parseColor(style.strokeColor));
        final float cornerRadius = resolveCornerRadius(style, 4);
        this.container3.setCornerRadius(cornerRadius);
        final float elevation = resolveElevation(style, 0);
        this.container3.setElevation(elevation);
    }

    private void applyDefaults() {
        Context context = getContext();
        this.container3.setAlpha(1);
        this.container3.setBackgroundColor(Color.parseColor("#109A0D"));
        // This height only lasts until the next layoutWebView call overwrites it; width is not
        // touched here.
        this.height = ViewUtils.dipToPixelsInt(context, 16);
    }

    private void showViews() {
        container3.setVisibility(View.VISIBLE);
        content.setVisibility(View.VISIBLE);
    }

    @Override
    public View getContentView() {
        return container3;
    }

    @Override
    public void animateIn(final AnimatorEndAdapter listener) {
        showViews();

        // Starting at scale 0 keeps the popup from being drawn at full size before the animator's
        // first frame.
        this.container3.setScaleX(0f);
        this.container3.setScaleY(0f);
        AnimatorUtils.scaleAnimator(this.container3, 0f, 1f, 0f, 1f, 40, null, 0, new AnimatorEndAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Snaps to exactly 1 so the view ends at full size whatever value the animator's
                // last frame left, and only then tells the caller.
                container3.setScaleX(1);
                container3.setScaleY(1);

                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        }).start();
    }

    @Override
    public void animateOut(final AnimatorEndAdapter listener) {
        // Visibility is forced on so the shrink is seen even if the views were hidden before.
        showViews();
        this.container3.setScaleX(1);
        this.container3.setScaleY(1);
        AnimatorUtils.scaleAnimator(this.container3, 1f, 0f, 1f, 0f, 40, null, 0, new AnimatorEndAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                container3.setScaleX(0);
                container3.setScaleY(0);

                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        }).start();
    }

    @Override
    void layoutWebView(int width, int height) {
        this.width = width;
        this.height = height;
        content.resize(width, height);
        // Reuses the container's params when it has them; otherwise new FrameLayout params of the
        // new size are created.
        FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) container3.getLayoutParams();
        if (containerParams == null) {
            containerParams = new FrameLayout.LayoutParams(this.width, this.height);
        } else {
            containerParams.width = this.width;
            containerParams.height = this.height;
        }
        container3.setLayoutParams(containerParams);
    }

    @Override
    public void layoutAnchor(Rect preferredRect, Rect anchorRect, String align) {
        super.layoutAnchor(preferredRect, anchorRect, align);
        // positioned comes from the base layoutAnchor; while it is false, the margins and size
        // stay as they were.
        if (!this.positioned) {
            return;
        }

        FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) container3.getLayoutParams();
        containerParams.width = width;
        containerParams.height = height;

        // A null alignment falls back to bottom_center; an empty string fails the check below, so
        // only the width and height are applied.
        if (align == null) {
            align = "bottom_center";
        }

        if (StringUtils.isNotNullAndNotEmpty(align)) {
            // Each case puts the container's center on a point of the anchor: each margin is that
            // point minus half the size. For example, bottom_center with anchor bottom 500,
            // centerX 300 and size 200x100 gives topMargin 450 and leftMargin 200. right and left
            // share the top_right and top_left cases, so the center sits on a top corner. Unknown
            // names leave the margins unchanged.
            switch (align) {
                case "center":
                    containerParams.topMargin = anchorRect.centerY() - (height / 2);
                    containerParams.leftMargin = anchorRect.centerX() - (width / 2);
                    break;
                case "top_right":
                case "right":
                    containerParams.topMargin = anchorRect.top - (height / 2);
                    containerParams.leftMargin = anchorRect.right - (width / 2);
                    break;
                case "bottom_right":
                    containerParams.topMargin = anchorRect.bottom - (height / 2);
                    containerParams.leftMargin = anchorRect.right - (width / 2);
                    break;
                case "top_left":
                case "left":
                    containerParams.topMargin = anchorRect.top - (height / 2);
                    containerParams.leftMargin = anchorRect.left - (width / 2);
                    break;
                case "bottom_left":
                    containerParams.topMargin = anchorRect.bottom - (height / 2);
                    containerParams.leftMargin = anchorRect.left - (width / 2);
                    break;
                case "top_center":
                case "top":
                    containerParams.topMargin = anchorRect.top - (height / 2);
                    containerParams.leftMargin = anchorRect.centerX() - (width / 2);
                    break;
                case "left_center":
                    containerParams.topMargin = anchorRect.centerY() - (height / 2);
                    containerParams.leftMargin = anchorRect.left - (width / 2);
                    break;
                case "right_center":
                    containerParams.topMargin = anchorRect.centerY() - (height / 2);
                    containerParams.leftMargin = anchorRect.right - (width / 2);
                    break;
                case "bottom_center":
                case "bottom":
                    containerParams.topMargin = anchorRect.bottom - (height / 2);
                    containerParams.leftMargin = anchorRect.centerX() - (width / 2);
                    break;
                default:
                    break;
            }
        }
        container3.setLayoutParams(containerParams);
    }

    @Override
    public void applyDismissAction(DismissAction dismissAction) {

    }

    public AnchoredPopup(Activity hostActivity, View anchorView, String htmlData) {
        super(hostActivity, anchorView);
        initialize(hostActivity, htmlData, false);
    }

    /**
     * buildViews must run first because container3 and content are null until then. applyDefaults
     * runs after attachView, so its alpha, background and height are set on the already attached
     * container.
     */
    public void initialize(Activity hostActivity, String htmlData, boolean isSecure) {
        Context context = getContext();
        buildViews(context, false);

        ViewUtils.setAccessibilityDescription(container3, htmlData);

        attachWebView(content);

        updateHostLayout();
        setHidden(false);
        attachView();

        applyDefaults();
    }

    public void buildViews(final Context context, final boolean isSecure) {
        container3 = new ContainerLayout(context);
        content = new LeapWebView(context, isSecure);
        container3.addView(content);
        // The cast relies on container3 having given the web view FrameLayout params in addView;
        // CENTER keeps the web view centered inside the container.
        FrameLayout.LayoutParams coreParams = (FrameLayout.LayoutParams) content.getLayoutParams();
        coreParams.gravity = Gravity.CENTER;
        content.setLayoutParams(coreParams);
    }
}
