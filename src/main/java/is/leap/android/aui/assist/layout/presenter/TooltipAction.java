/*
 * After the base layout, works out where the content box goes beside the anchor, within the host's
 * area minus its stable insets. It uses TooltipPositioner with an 8 dp gap and margin plus the
 * status and navigation bar heights. It then applies the result's top-left to the container's
 * margins.
 */
package is.leap.android.aui.assist.layout.presenter;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import is.leap.android.aui.ui.assist.view.TooltipPositioner;
import is.leap.android.aui.util.ViewUtils;

/**
 * Web content beside its anchor: above it when there is room, else below, kept within the host.
 */
public class TooltipAction extends AnchoredPopup {

    public TooltipAction(Activity activity, View anchorView, String accessibilityText) {
        super(activity, anchorView, accessibilityText);
    }

    @Override
    public void layoutAnchor(Rect previousRect, Rect anchorRect, String align) {
        super.layoutAnchor(previousRect, anchorRect, align);
        View host = getTrackedView();
        if (!positioned || anchorRect == null || host == null) {
            return;
        }
        Activity activity = getActivity();
        int space = ViewUtils.dipToPixelsInt(activity, 8);
        // The host rect starts at 0,0, so it is in the host's own coordinates, which is the space
        // the anchor rect is compared in.
        Rect hostRect = ViewUtils.applyStableInsets(activity, new Rect(0, 0, host.getWidth(), host.getHeight()), false);
        TooltipPositioner positioner = new TooltipPositioner(new Rect(0, 0, width, height), hostRect, anchorRect,
                0, space, space, ViewUtils.getStatusBarHeight(activity), ViewUtils.getNavigationBarHeight(activity), false);
        // Only the computed left and top are used; the container keeps its own width and height.
        Rect rect = positioner.computeRect();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container3.getLayoutParams();
        params.leftMargin = rect.left;
        params.topMargin = rect.top;
        container3.setLayoutParams(params);
    }
}
