/*
 * Builds a 50dp-square arrow from an inflated layout, attaches it to a parent ViewGroup held only
 * weakly, and pins it near the bottom of the screen. The constructor runs bind, which inflates,
 * sizes, hides and attaches the arrow. Callers get a rect from computeArrowRect and pass it to
 * showAt. showAt rotates the image for the direction, sets its accessibility description, stores
 * the scroll reason, lays the arrow out and, depending on its show flag, makes it visible. A click
 * on the image hands the stored scroll reason to the listener.
 */
package is.leap.android.aui.ui.assist.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import is.leap.android.aui.AssistantManager;
import is.leap.android.aui.Logger;
import is.leap.android.aui.R;
import is.leap.android.aui.cache.DiscoveryCache;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.util.AppUtils;

import java.lang.ref.WeakReference;

public class ArrowView {
    // arrow directions as passed in by callers
    private static final int ARROW_UP = 2;
    private static final int ARROW_DOWN = 3;

    private final OnArrowClickListener listener;
    private final boolean alignRight;
    private View arrowView;
    private ImageView arrowImage;
    /**
     * Weak, so once the parent is collected attachToParent quietly adds nothing.
     */
    private WeakReference<ViewGroup> parentRef;
    private int arrowWidth;
    private int arrowHeight;
    /**
     * Last value given to setScrollReason, which showAt calls; read only when the arrow is
     * clicked.
     */
    private int scrollReason;
    /**
     * Reports the scroll reason that showAt was given.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            listener.onArrowClick(scrollReason);
        }
    };

    /**
     * Null both before bind has run and after the referent is cleared.
     */
    private ViewGroup getParentGroup() {
        return parentRef == null ? null : parentRef.get();
    }

    /**
     * INVISIBLE rather than GONE, so the arrow keeps its layout slot.
     */
    public void hide() {
        arrowView.setVisibility(View.INVISIBLE);
    }

    /**
     * Leaves parentRef in place, so a later attachToParent can add the same view back.
     */
    public void detach() {
        removeFromParent(arrowView);
    }

    /**
     * Returns null when either argument is null; otherwise the rect spans the available width less
     * insets and 8dp each side, and sits 50dp tall above the navigation bar height and belowMargin.
     */
    public Rect computeArrowRect(Activity context, View anchorView, int belowMargin) {
        if (context == null || anchorView == null) {
            return null;
        }
        final int bottomInset = AppUtils.getInsetBottom(context);
        final Rect availableRect = ViewUtils.getAvailableRect(context, ViewUtils.isKeyboardVisible(context), anchorView);
        final int availableWidth = availableRect.width();
        // The bottom inset is taken off the height, so the rect sits above it.
        final int availableHeight = availableRect.height()-bottomInset;
        final int leftMargin = AppUtils.getInsetLeft(context);
        final int rightMargin = AppUtils.getInsetRight(context);
        final Rect contentRect = new Rect();
        // The 8dp side margin and the 50dp rect height are converted to pixels for this screen's
        // density.
        int xMargin = ViewUtils.dipToPixelsInt(context, 8f);
        int arrowToEdgeMargin = ViewUtils.dipToPixelsInt(context, 50f);
        contentRect.left = leftMargin + xMargin;
        // Example: available height 1800 with bottom inset 0, navigation bar height 600 and
        // belowMargin 40 give bottom = 1160 and top = 1110.
        contentRect.bottom = availableHeight - DiscoveryCache.getNavigationBarHeight(context) - belowMargin ;
        contentRect.top = contentRect.bottom - arrowToEdgeMargin;
        // The right edge is measured from the available width, not from availableRect.right; with
        // width 1080, xMargin 21 and zero insets the rect runs from 21 to 1059.
        contentRect.right = availableWidth - xMargin - rightMargin;
        return contentRect;
    }

    public void setScrollReason(int scrollReason) {
        this.scrollReason=scrollReason;
    }
    /**
     * Maps the direction to a string key looked up in DiscoveryCache; an unknown direction sets a
     * null description.
     */
    public void updateIcon(int direction) {
        final String Key;
        if(direction==ARROW_DOWN){
            Key="arrowDown";
        }else if(direction==ARROW_UP){
            Key="arrowUp";
        }else{
            Key=null;
        }
        String arrowDesc = Key == null ? null : DiscoveryCache.getString(Key);
        ViewUtils.setAccessibilityDescription(arrowImage,arrowDesc);
    }

    /**
     * Only flips between 0 and 180 degrees, so repeating the same direction does nothing and any
     * other angle is left alone.
     */
    public void rotateArrow(int direction){
        if(direction== ARROW_DOWN&&arrowImage.getRotation()==0){
            arrowImage.setRotation(180);
        }else if(direction==ARROW_UP&&arrowImage.getRotation()==180){
            arrowImage.setRotation(0);
        }

    }
    /**
     * Does nothing for a null view, a view with no parent, or a parent that is not a ViewGroup.
     */
    private void removeFromParent(View view) {
        if (view == null || view.getParent() == null) {
            return;
        }
        final ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup parentGroup = (ViewGroup) parent;
            parentGroup.removeView(view);
        }
    }

    /**
     * The view is removed first because addView throws when the child already has a parent.
     */
    protected void attachToParent() {
        removeFromParent(arrowView);
        final ViewGroup parent = getParentGroup();
        if (parent == null) {
            return;
        }
        parent.addView(arrowView);
    }

    public void layoutArrow (Rect contentRect) {
        if (contentRect == null) {
            return;
        }
        // Sizes are then taken from the layout params set below, not from this measure pass.
        arrowView.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.EXACTLY), 0);
        // The cast needs FrameLayout params, so the parent must be a FrameLayout-style container.
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) arrowView.getLayoutParams();
        layoutParams.width = arrowWidth;
        layoutParams.height = arrowHeight;
        // With bottom gravity the rect's bottom becomes a distance up from
        // DiscoveryCache.initialMaxY: initialMaxY 2000 and bottom 1160 give a margin of 840.
        final int bottomMargin = DiscoveryCache.initialMaxY - contentRect.bottom;
        if (layoutParams.bottomMargin != bottomMargin) {
            layoutParams.bottomMargin = bottomMargin;
        }
        if (!alignRight) {
            if (layoutParams.leftMargin != contentRect.left) {
                layoutParams.leftMargin = contentRect.left;
            }
        } else {
            // Right-aligned arrows put their right edge on the rect's right: right 1059 and width
            // 131 give leftMargin 928.
            if (layoutParams.leftMargin != contentRect.right - layoutParams.width) {
                layoutParams.leftMargin = contentRect.right - layoutParams.width;
            }
        }
        layoutParams.gravity = Gravity.BOTTOM | Gravity.START;
        // Reassigning the params makes the view lay out again with the new margins.
        arrowView.setLayoutParams(layoutParams);
    }

    public void showAt(Rect rect, int direction, int scrollReason, boolean show){
        rotateArrow(direction);
        updateIcon(direction);
        setScrollReason(scrollReason);
        // A null rect keeps the previous position and still updates rotation, description and
        // reason.
        if (rect != null) {
            layoutArrow(rect);
        }
        if (!show) {
            makeVisible();
            Logger.d("Bound :: onOutBound: arrow show called");
        }
    }

    /**
     * The parent must be a ViewGroup or the cast throws; the arrow is hidden before it is
     * attached, so it is never shown unplaced.
     */
    public void bind(View parent) {
        parentRef = new WeakReference<>((ViewGroup) parent);
        arrowView = AssistantManager.getInstance().inflate(R.layout.leap_arrow_layout);
        arrowImage = arrowView.findViewById(R.id.img_arrow);
        arrowImage.setOnClickListener(clickListener);
        final Context context = parent.getContext();
        arrowWidth = ViewUtils.dipToPixelsInt(context, 50f);
        arrowHeight = ViewUtils.dipToPixelsInt(context, 50f);
        hide();
        attachToParent();
    }

    /**
     * Binding runs at once, so every other method may assume arrowView and arrowImage exist.
     */
    public ArrowView(View parent,
                     boolean alignRight,
                     OnArrowClickListener listener) {
        this.alignRight = alignRight;
        this.listener = listener;
        bind(parent);
    }

    public void makeVisible() {
        arrowView.setVisibility(View.VISIBLE);
    }

    public interface OnArrowClickListener {
        void onArrowClick(int scrollReason);
    }
}
