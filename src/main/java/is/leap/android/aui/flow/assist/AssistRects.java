/*
 * Converts view positions, web-reported JSON and window offsets into Rects, and classifies an
 * assist's rect against its root window. reportAssistBounds sends in-bound rects to
 * onBoundsChanged and sends rects hidden by the keyboard or outside the window to onLayoutSized,
 * along with a side and a reason.
 */
package is.leap.android.aui.flow.assist;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

import is.leap.android.aui.Logger;
import is.leap.android.aui.cache.DiscoveryCache;
import is.leap.android.aui.assist.layout.callback.BoundsListener;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.LeapCoreCache;

import org.json.JSONObject;

public class AssistRects {

    // 1: inside the root window, 3: mostly below its bottom, 2: mostly above its top
    private static int getOutboundSide(Rect assistLocation, Rect rootWindowRect) {
        // Below means less than 60% of the height lies above the window bottom. For example, top
        // 1900, height 200 and bottom 2000 give 1900 + 120 = 2020 > 2000, so side 3. Above means
        // less than 40% lies below the window top.
        if((assistLocation.top + 0.60 * assistLocation.height()) > rootWindowRect.bottom) {
            return 3;
        }else if((assistLocation.bottom - 0.40 * assistLocation.height()) < rootWindowRect.top) {
            return 2;
        }
        return 1;
    }

    /**
     * A null view gives an empty rect. The size includes scale, so width 100 at scaleX 1.5 gives
     * right = left + 150.
     */
    private static Rect getViewRectInWindow(View view) {
        Rect rect = new Rect();
        if(view == null) {
            return rect;
        }
        int[] locations  = new int[2];
        view.getLocationInWindow(locations);
        int left = locations[0];
        int top = locations[1];
        int right = (int) (view.getWidth()* view.getScaleX()) + left;
        int bottom = (int) (view.getHeight()* view.getScaleY()) + top;
        return new Rect(left, top, right, bottom);
    }

    /**
     * Window coordinates minus the parent's left and top padding; either view being null gives
     * null.
     */
    public static Rect getRelativeRect(View parentView, View targetView) {
        if(targetView == null || parentView == null) {
            return null;
        }
        Rect rect = getViewRectInWindow(targetView);
        Rect result = new Rect();
        int left =parentView.getPaddingLeft();
        int top = parentView.getPaddingTop();
        result.left = rect.left - left;
        result.top = rect.top - top;
        result.right = rect.right - left;
        result.bottom = rect.bottom - top;
        return result;
    }

    /**
     * JSON values are scaled by the web view scale and then offset by the window location. For
     * example, left 10 at scale 2.5 with window x 0 gives 25. Missing keys count as 0, and
     * windowLocation needs at least two entries.
     */
    public static Rect getRectFromJson(JSONObject assist, int[] windowLocation) {
        if(assist == null) {
            return null;
        }
        Rect rect = new Rect();
        float scale = LeapCoreCache.webViewScale;
        int left = (int) assist.optDouble("left", 0);
        int top = (int) assist.optDouble("top", 0);
        int right = (int) assist.optDouble("right", 0);
        int bottom = (int) assist.optDouble("bottom", 0);
        rect.left = windowLocation[0]+(int) (left * scale);
        rect.top = windowLocation[1]+(int) (top * scale);
        rect.right = windowLocation[0]+(int) (right * scale);
        rect.bottom = windowLocation[1]+(int) (bottom * scale);
        return rect;
    }

    // Outbound reason passed to the listener: 1 behind the keyboard, 2 outside the screen
    static void reportAssistBounds(Activity activity, View rootWindowView, View targetView, Rect assistLocation, BoundsListener boundsListener) {
        // Missing inputs produce no callback at all, so the listener is not notified.
        if(activity == null || rootWindowView == null || assistLocation == null) {
            return;
        }
        Rect rootWindowRect;
        // In fullscreen the root view's own rect is used instead of the visible frame.
        if(ViewUtils.isFullscreen(activity)) {
            rootWindowRect = AssistBoundsHelper.getViewRect(rootWindowView);
        }else {
            rootWindowRect = AssistBoundsHelper.getRootWindowRect(activity, rootWindowView);
        }

        String logAssistLocation = " Assist Location: "+assistLocation+" Root Window: "+rootWindowRect+" for View: "+targetView;

        if(ViewUtils.isKeyboardVisible(activity)) {
            int softInputMode = ViewUtils.getSoftInputMode(activity);
            // For these soft input modes the rect is re-measured from the visible global rect
            // against the root view's own bounds.
            if(ViewUtils.isSpecialKeyCode(softInputMode)) {
                assistLocation = getGlobalRectPadded(rootWindowView, targetView);
                rootWindowRect = AssistBoundsHelper.getViewRect(rootWindowView);
            }
            // The status bar height is passed as the screenHeight argument of isAboveKeyboard.
            boolean isAboveKeyboard = AssistBoundsHelper.isAboveKeyboard(assistLocation, rootWindowRect, DiscoveryCache.getStatusBarHeight(activity));
            if(!isAboveKeyboard) {
                Logger.d("Assist OutBound: Behind Keyboard: "+logAssistLocation);
                boundsListener.onLayoutSized(3, 1, assistLocation);
                return;
            }
        }
        // Keyboard checks run first, so a rect that is both behind the keyboard and outside the
        // window is reported as a keyboard case.
        int side = getOutboundSide(assistLocation, rootWindowRect);
        if(side == 1) {
            Logger.d("Assist InBound: "+logAssistLocation);
            boundsListener.onBoundsChanged(assistLocation);
        }else {
            Logger.d("Assist OutBound of Mobile Screen: Outbound side: "+side+logAssistLocation);
            boundsListener.onLayoutSized(side, 2, assistLocation);
        }
    }

    /**
     * Only the visible part of the target is measured, shifted by the root's left and top padding;
     * either view being null gives null.
     */
    public static Rect getGlobalRectPadded(View rootWindow, View targetView) {
        if(targetView == null || rootWindow == null) {
            return null;
        }
        Rect rect = new Rect();
        targetView.getGlobalVisibleRect(rect);
        int left =rootWindow.getPaddingLeft();
        int top = rootWindow.getPaddingTop();
        rect.left -= left;
        rect.top -= top;
        rect.right -= left;
        rect.bottom -= top;
        return rect;
    }
}
