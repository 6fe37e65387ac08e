/*
 * Turns an assist type string into a newly built presenter for the given activity, or null for
 * types that draw nothing. Anchored types (labels, pings, beacons, highlights, swipe and ripple
 * hints, tooltips, delight overlays) receive the anchor view. Popup, fullscreen, carousel and
 * bottom sheet types receive the iframe flag instead. The drawer receives only the activity and
 * accessibility text.
 */
package is.leap.android.aui.flow.assist;

import android.app.Activity;
import android.view.View;

import is.leap.android.aui.assist.layout.presenter.CornerPopup;
import is.leap.android.aui.assist.layout.presenter.HighlightAction;
import is.leap.android.aui.assist.layout.presenter.AnchoredPopup;
import is.leap.android.aui.assist.layout.presenter.PingAction;
import is.leap.android.aui.assist.layout.presenter.PopupAction;
import is.leap.android.aui.assist.layout.presenter.TooltipAction;
import is.leap.android.aui.assist.layout.presenter.AssistPresenter;
import is.leap.android.aui.assist.layout.presenter.BeaconPresenter;
import is.leap.android.aui.assist.layout.presenter.SwipeHintPresenter;
import is.leap.android.aui.assist.layout.presenter.AnchorHintPresenter;
import is.leap.android.aui.assist.layout.presenter.BottomSheetPresenter;
import is.leap.android.aui.assist.layout.presenter.OverlayPresenter;
import is.leap.android.aui.assist.layout.presenter.SlideDrawerPresenter;

/**
 * Package-private holder for one static method; it keeps no state, so calls are independent.
 */
class AssistActionFactory {

    /**
     * Each call builds a new presenter and caches nothing, so the caller owns the result. Any
     * unrecognised string yields null, as do "CLICK" and "NONE", and callers must check for it. A
     * null type throws NullPointerException, because switching on a String dereferences it.
     */
    static AssistPresenter createAssistAction(Activity activity, String type, String accessibilityText, boolean isIFramePresent, View anchorView) {
        AssistPresenter action;
        switch (type) {
            case "LABEL":
                action = new AnchoredPopup(activity, anchorView, accessibilityText);
                break;
            case "PING":
                action = new PingAction(activity, anchorView, accessibilityText);
                break;
            case "BEACON":
                action = new BeaconPresenter(activity, anchorView, accessibilityText);
                break;
            case "HIGHLIGHT_WITH_DESC":
                action = new HighlightAction(activity, anchorView, accessibilityText);
                break;
            // The four swipe cases build the same presenter type and differ only in the direction
            // string, which always matches the case label.
            case "SWIPE_LEFT": {
                SwipeHintPresenter hintAction = new SwipeHintPresenter(activity, anchorView, accessibilityText);
                hintAction.setSwipeDirection("SWIPE_LEFT");
                action = hintAction;
                break;
            }
            case "SWIPE_UP": {
                SwipeHintPresenter hintAction = new SwipeHintPresenter(activity, anchorView, accessibilityText);
                hintAction.setSwipeDirection("SWIPE_UP");
                action = hintAction;
                break;
            }
            case "SWIPE_RIGHT": {
                SwipeHintPresenter hintAction = new SwipeHintPresenter(activity, anchorView, accessibilityText);
                hintAction.setSwipeDirection("SWIPE_RIGHT");
                action = hintAction;
                break;
            }
            case "SWIPE_DOWN": {
                SwipeHintPresenter hintAction = new SwipeHintPresenter(activity, anchorView, accessibilityText);
                hintAction.setSwipeDirection("SWIPE_DOWN");
                action = hintAction;
                break;
            }
            case "FINGER_RIPPLE":
                action = new AnchorHintPresenter(activity, anchorView, accessibilityText);
                break;
            case "TOOLTIP":
                action = new TooltipAction(activity, anchorView, accessibilityText);
                break;
            case "POPUP":
                action = new PopupAction(activity, accessibilityText, isIFramePresent);
                break;
            // "FULLSCREEN" and "CAROUSEL" share CornerPopup, which AssistController.isSlideAction
            // treats as a slide presenter.
            case "FULLSCREEN":
            case "CAROUSEL":
                action = new CornerPopup(activity, accessibilityText, isIFramePresent);
                break;
            case "BOTTOMUP":
                action = new BottomSheetPresenter(activity, accessibilityText, isIFramePresent);
                break;
            case "DELIGHT":
                // "DELIGHT" is the only overlay-style type here that also takes the anchor view.
                action = new OverlayPresenter(activity, anchorView, accessibilityText);
                break;
            case "DRAWER":
                action = new SlideDrawerPresenter(activity, accessibilityText);
                break;
            // "CLICK" gets no presenter here; AssistController handles it by clicking the anchor
            // view directly.
            case "CLICK":
            case "NONE":
            default:
                action = null;
        }
        return action;
    }
}
