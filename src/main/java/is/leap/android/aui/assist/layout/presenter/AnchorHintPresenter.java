/*
 * Shows a pulsing finger-ripple hint centred over an anchor view and turns taps on that anchor
 * into an "anchorClick" callback. The constructor builds a container holding the ripple view,
 * hides it and attaches it through the base class. After that, updatePosition sizes and centres
 * the ripple on each new anchor rectangle. show starts the ripple, and setHidden and dismiss stop
 * it only while the ripple view is visible. Clicks are reported by the container, and
 * onAnchorClick forwards them only when the presenter is enabled.
 */
package is.leap.android.aui.assist.layout.presenter;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import is.leap.android.aui.AssistantManager;
import is.leap.android.aui.widget.listener.AnchorClickListener;
import is.leap.android.aui.widget.views.AnchorFrameLayout;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.aui.ui.assist.view.FingerRippleView;
import is.leap.android.core.data.model.DismissAction;

/**
 * Wraps the ripple in an AnchorFrameLayout so the container, not the ripple, owns the anchor
 * bounds used for click detection.
 */
public class AnchorHintPresenter extends AnchoredPresenterBase implements AnchorClickListener {

    private AnchorFrameLayout anchorContainer;
    private FingerRippleView anchorHintView;

    public AnchorHintPresenter(Activity activity, View anchorView, String impressionUrl) {
        super(activity, anchorView);
        init(activity, impressionUrl, false);
    }

    /**
     * Builds the container before calling setHidden and attachView, because getContentView returns
     * this container and the hide and attach steps work on it; activity and isInputEnabled are not
     * used here.
     */
    public void init(final Activity activity, String impressionUrl, final boolean isInputEnabled) {
        anchorContainer = new AnchorFrameLayout(AssistantManager.getInstance().getContext());
        // Clipping is turned off so the ripple can draw past its own layout bounds without being
        // cut off by the container.
        anchorContainer.setClipChildren(false);
        anchorContainer.setClipToPadding(false);
        anchorHintView = new FingerRippleView(AssistantManager.getInstance().getContext());
        anchorContainer.addView(anchorHintView);
        anchorContainer.setOnAnchorClickListener(this);
        setHidden(false);
        attachView();
        ViewUtils.setAccessibilityDescription(anchorHintView, impressionUrl);
    }

    @Override
    public View getContentView() {
        return anchorContainer;
    }

    /**
     * Sizes the ripple as a square of up to 100dp, shrunk to fit the anchor. Example at one pixel
     * per dip: the anchor view's right edge is 300 and the computed bounds start at 200 with width
     * 80, so the gap is 300-240=60. That clamps to at least 50 and, being under 100, becomes the
     * size. The rect width is 80, which is not below 60, so the size stays 60. Width becomes
     * max(80,60)=80 and height becomes max(40,60)=60, centred on the rect.
     */
    @Override
    public void updatePosition(Rect parentRect, Rect anchorRect, String alignmentStr) {
        int size = ViewUtils.dipToPixelsInt(getContext(), 100);
        View anchorView = getTrackedView();
        Rect originalAnchorBounds = computeAnchorBounds(anchorRect, anchorView);
        // The gap shrinking applies only to real anchor views; when the tracked view is the
        // window's decor view, the full 100dp size is kept.
        if (!ViewUtils.isDecorView(getActivity(), anchorView)) {
            Rect anchorBounds = ViewUtils.getViewRectOnScreen(anchorView, getActivity());
            int nearestGap = anchorBounds.right - (originalAnchorBounds.left + originalAnchorBounds.width() / 2);
            int minSizeDip = 50;
            int minSizePx = ViewUtils.dipToPixelsInt(getContext(), minSizeDip);

            if (nearestGap < minSizePx) {
                nearestGap = minSizePx;
            }
            if (nearestGap <= size) {
                size = nearestGap;
            }
            // If even the shrunk size is wider than the anchor, the size falls back to the 50dp
            // minimum, so the ripple is never far wider than a small anchor.
            if (size > anchorRect.width()) {
                size = minSizePx;
            }
        }

        int height = Math.max(anchorRect.height(), size);
        int width = Math.max(anchorRect.width(), size);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        int top = anchorRect.centerY() - height / 2;
        int left = anchorRect.centerX() - width / 2;

        params.topMargin = top;
        params.leftMargin = left;
        params.gravity = Gravity.TOP | Gravity.START;
        anchorHintView.setLayoutParams(params);
        // The container gets the same rectangle so its click handling matches the area the ripple
        // is drawn over.
        anchorContainer.setAnchorBounds(anchorRect);
        updateAnchorRect(anchorRect);
    }

    @Override
    public void applyDismissAction(DismissAction dismissAction) {

    }

    @Override
    public void setHidden(boolean isAnimated) {
        super.setHidden(isAnimated);
        if(anchorHintView.getVisibility()!=View.VISIBLE) return;
        anchorHintView.hideRipple();
    }

    @Override
    public void onAnchorClick() {
        if (!enabled) return;
        if (callback!=null){
            callback.onClick("anchorClick");
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if(anchorHintView.getVisibility()!=View.VISIBLE) return;
        anchorHintView.hideRipple();
    }

    @Override
    public void show() {
        super.show();
        anchorHintView.showRipple();
    }
}
