/*
 * Fills the overlay presenter's web hooks with no-ops, for presenters drawn as native views on the
 * anchor. On each anchor layout, the base layout runs first and the same rects then go to
 * updatePosition, which subclasses override. Entry and exit finish at once by calling the listener
 * directly.
 */
package is.leap.android.aui.assist.layout.presenter;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import is.leap.android.aui.assist.layout.callback.AnimatorEndAdapter;
import is.leap.android.core.data.model.Style;

import java.util.Map;

/**
 * Base of the presenters drawn natively on the anchor (beacon, finger ripple, swipe hint). They
 * have no web content: they are placed as soon as the anchor's bounds arrive, and their entry and
 * exit are immediate.
 */
public abstract class AnchoredPresenterBase extends BaseOverlayView {

    private Rect anchorRect;

    AnchoredPresenterBase(Activity activity, View anchorView) {
        super(activity, anchorView);
        // No page will report its offset, so the presenter counts as positioned from the start.
        positioned = true;
    }

    /**
     * Places the content on the anchor; called on every layout of the anchor.
     */
    public void updatePosition(Rect parentRect, Rect anchorRect, String alignment) {
    }

    void updateAnchorRect(Rect anchorRect) {
        this.anchorRect = anchorRect;
    }

    @Override
    public void layoutAnchor(Rect anchor, Rect widgetBounds, String position) {
        // The base class lays out first. updatePosition then receives the anchor as parentRect and
        // the widget bounds as anchorRect, in that order.
        super.layoutAnchor(anchor, widgetBounds, position);
        updatePosition(anchor, widgetBounds, position);
    }

    @Override
    public void animateIn(AnimatorEndAdapter listener) {
        // The listener is called with a null animator, so listeners must not depend on the
        // animator argument.
        if (listener != null) listener.onAnimationEnd(null);
    }

    @Override
    public void animateOut(AnimatorEndAdapter listener) {
        if (listener != null) listener.onAnimationEnd(null);
    }

    @Override
    public void sendEvent(String event, Map<String, String> payload) {
        // no web content to load
    }

    @Override
    public void applyStyle(Style style) {
    }

    @Override
    public void cancelPendingHide() {
    }

    @Override
    void layoutWebView(int width, int height) {
    }
}
