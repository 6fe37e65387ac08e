/*
 * Places a tooltip the size of contentRect next to targetRect while keeping it inside anchorRect.
 * The constructor picks, once, whether the tooltip goes above or below, based on the room above
 * the target. computeRect sets the vertical position from that placement, the offset and the gap.
 * It then calls alignRect, which picks left, right or centered alignment and pulls the result back
 * inside the anchor. getEdgeY and getTargetCenterX give the target's padded edge and its center.
 */
package is.leap.android.aui.ui.assist.view;

import android.graphics.Rect;

public class TooltipPositioner {
    /**
     * Alignment codes are used only inside this class; the placement codes come back from
     * getPlacement and are accepted by getEdgeY.
     */
    private static final int ALIGN_LEFT = 1;
    private static final int ALIGN_RIGHT = 2;
    private static final int ALIGN_CENTER = 5;
    private static final int PLACEMENT_ABOVE = 3;
    private static final int PLACEMENT_BELOW = 4;

    private final Rect contentRect;
    private final Rect anchorRect;
    private final int padding;
    private final Rect targetRect;
    private final float offset;
    private final int gap;
    private int placement = PLACEMENT_BELOW;
    private Rect resultRect;

    /**
     * Any value other than PLACEMENT_BELOW counts as above: target bottom 500 and gap 10 give 510
     * for below.
     */
    public int getEdgeY(int direction) {
        if (PLACEMENT_BELOW == direction) {
            return targetRect.bottom + gap;
        } else {
            return targetRect.top - gap;
        }
    }


    /**
     * Writes only the horizontal edges of resultRect, so computeRect must set the vertical edges
     * and create the rect first.
     */
    private void alignRect() {
        final int width = contentRect.width();
        final int horizontalAlignment = computeHorizontalAlignment();
        if (horizontalAlignment == ALIGN_RIGHT) {
            // Anchor right 1080, padding 20 and width 400 give right 1060 and left 660.
            resultRect.right = anchorRect.right - padding;
            resultRect.left = anchorRect.right - width - padding;
        } else if (horizontalAlignment == ALIGN_CENTER) {
            // Integer halving drops a pixel when the width is odd.
            resultRect.left = targetRect.centerX() - width / 2;
            resultRect.right = targetRect.centerX() + width / 2;
        } else if (horizontalAlignment == ALIGN_LEFT) {
            resultRect.left = anchorRect.left + padding;
            resultRect.right = anchorRect.left + width + padding;
        }
        // keep the result inside the anchor bounds
        if (resultRect.right > anchorRect.right) {
            resultRect.right = anchorRect.right - padding;
            resultRect.left = resultRect.right - width - padding;
            if (resultRect.left < anchorRect.left) {
                resultRect.left = anchorRect.left + padding;
            }
        } else if (resultRect.left < anchorRect.left) {
            resultRect.left = anchorRect.left + padding;
            resultRect.right = resultRect.left + width + padding;
            if (resultRect.right > anchorRect.right) {
                resultRect.right = anchorRect.right - padding;
            }
        }
    }

    /**
     * topLimit is the room between the anchor top plus topInset and padding and the target top
     * less any positive gap. Target top 900, gap 10, anchor top 0, inset 60 and padding 20 give
     * 810. This beats offset 16 plus height 300 plus bottomInset 120, so the tooltip goes above.
     */
    private void choosePlacement(int topInset, int bottomInset, boolean showTooltipOnTop) {
        int shiftedTargetRectTop = targetRect.top;
        if (gap > 0) {
            shiftedTargetRectTop = targetRect.top - gap;
        }
        final int topLimit = shiftedTargetRectTop - anchorRect.top - topInset - padding;
        if (topLimit > offset + contentRect.height() + bottomInset) {
            placement = PLACEMENT_ABOVE;
        } else if (showTooltipOnTop) {
            // Without enough room, above wins only when there is more space above than the anchor
            // bottom leaves: bottom 2000 and topLimit 810 give 1190, so the tooltip goes below.
            if (topLimit > anchorRect.bottom - topLimit) {
                placement = PLACEMENT_ABOVE;
            } else {
                placement = PLACEMENT_BELOW;
            }
        } else {
            placement = PLACEMENT_BELOW;
        }
    }

    public TooltipPositioner(Rect contentRect,
                             Rect anchorRect,
                             Rect targetRect,
                             float offset,
                             int padding,
                             int gap,
                             int statusBarHeight,
                             int navigationBarSize,
                             boolean showTooltipOnTop) {
        this.contentRect = contentRect;
        this.anchorRect = anchorRect;
        this.targetRect = targetRect;
        this.offset = offset;
        this.padding = padding;
        this.gap = gap;
        // Placement is fixed here; computeRect only reads it.
        choosePlacement(statusBarHeight, navigationBarSize, showTooltipOnTop);
    }

    /**
     * A target right of the anchor center gets right alignment when less than half the content
     * width fits to its right: anchor 0 to 1080, target center 900 and width 400 give 180 < 200.
     * The left side mirrors this, and everything else is centered.
     */
    private int computeHorizontalAlignment() {
        final int contentWidth = contentRect.width();
        final int targetCenterX = targetRect.centerX();
        final int anchorCenterX = anchorRect.centerX();
        if (targetCenterX > anchorCenterX) {
            if (anchorRect.right - targetCenterX < contentWidth / 2) {
                return ALIGN_RIGHT;
            } else {
                return ALIGN_CENTER;
            }
        } else if (targetCenterX < anchorCenterX) {
            if (targetCenterX - anchorRect.left < contentWidth / 2) {
                return ALIGN_LEFT;
            } else {
                return ALIGN_CENTER;
            }
        }
        return ALIGN_CENTER;
    }

    public int getPlacement() {
        return placement;
    }

    public int getTargetCenterX() {
        return targetRect.left + (targetRect.width() / 2);
    }

    public Rect computeRect() {
        // A new Rect is made on each call, so earlier results are not changed.
        resultRect = new Rect();
        final int height = contentRect.height();
        switch (placement) {
            case PLACEMENT_ABOVE:
                // The float offset is cut to int after the sum: target top 900, offset 16.5 and
                // gap 10 give bottom 873.
                resultRect.bottom = (int) (targetRect.top - offset - gap);
                resultRect.top = resultRect.bottom - height;
                alignRect();
                break;
            case PLACEMENT_BELOW:
                resultRect.top = (int) (offset + targetRect.bottom + gap);
                resultRect.bottom = resultRect.top + height;
                alignRect();
                break;
        }

        return resultRect;
    }
}
