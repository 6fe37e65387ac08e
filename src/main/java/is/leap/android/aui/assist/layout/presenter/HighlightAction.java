/*
 * Extends the tooltip with a yellow rounded outline view, added to the tracked host beside the
 * tooltip. On every anchor layout, the outline takes the anchor's bounds as its margins and size.
 * It shows only when the tooltip is positioned and the assist asks for a highlight. It hides
 * together with the tooltip and is removed from its parent on release.
 */
package is.leap.android.aui.assist.layout.presenter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;

import is.leap.android.aui.util.ViewUtils;

/**
 * A tooltip whose anchor is also outlined, when the assist asks for its anchor to be highlighted.
 */
public class HighlightAction extends TooltipAction {

    private final View outline;

    public HighlightAction(Activity activity, View anchorView, String accessibilityText) {
        super(activity, anchorView, accessibilityText);
        outline = new View(activity);
        outline.setTag("LeapView");
        GradientDrawable frame = new GradientDrawable();
        frame.setStroke(ViewUtils.dipToPixelsInt(activity, 3), Color.parseColor("#FFCC00"));
        frame.setCornerRadius(ViewUtils.dipToPixels(activity, 4));
        outline.setBackground(frame);
        // The outline starts invisible and zero-sized: layoutAnchor sizes it and show reveals it.
        outline.setVisibility(View.INVISIBLE);
        View host = getTrackedView();
        // Only a FrameLayout host gets the outline. Otherwise the outline has no layout params,
        // layoutAnchor returns at its instanceof check, and the outline is never placed.
        if (host instanceof FrameLayout) {
            ((FrameLayout) host).addView(outline, new FrameLayout.LayoutParams(0, 0));
        }
    }

    @Override
    public void layoutAnchor(Rect previousRect, Rect anchorRect, String align) {
        super.layoutAnchor(previousRect, anchorRect, align);
        if (outline == null || anchorRect == null || !(outline.getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) outline.getLayoutParams();
        // The margins put the outline's top-left on the anchor. For example, an anchor (40, 300,
        // 240, 380) gives margins 40 and 300 and a 200 by 80 outline.
        params.leftMargin = anchorRect.left;
        params.topMargin = anchorRect.top;
        params.width = anchorRect.width();
        params.height = anchorRect.height();
        outline.setLayoutParams(params);
    }

    @Override
    public void show() {
        super.show();
        // If the presenter is not yet positioned, show leaves the outline hidden even when a
        // highlight is asked for, and a later show call is needed to reveal it.
        if (positioned && isHighlighted()) {
            outline.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setHidden(boolean animate) {
        super.setHidden(animate);
        // Called while the popup builds itself, before the outline exists.
        if (outline != null) {
            outline.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void release() {
        super.release();
        // Removal goes through the outline's actual parent, so an outline that was never attached
        // is left alone.
        if (outline.getParent() instanceof FrameLayout) {
            ((FrameLayout) outline.getParent()).removeView(outline);
        }
    }
}
