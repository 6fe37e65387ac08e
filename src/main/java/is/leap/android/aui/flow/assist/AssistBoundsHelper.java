/*
 * Static helpers used when placing assists: they pick the root window's frame, test whether a
 * target's midpoint clears the keyboard, and search a view tree depth-first to focus its first
 * EditText.
 */
package is.leap.android.aui.flow.assist;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import is.leap.android.aui.util.ViewUtils;

public class AssistBoundsHelper {
    /**
     * For the decor view this uses the visible frame, so system bars and the keyboard are
     * excluded; any other root uses its own layout rect.
     */
    public static Rect getRootWindowRect(Activity activity, View rootWindowView) {
        return ViewUtils.isDecorView(activity, rootWindowView) ? ViewUtils.getVisibleFrame(activity) : AssistBoundsHelper.getViewRect(rootWindowView);
    }

    /**
     * The midpoint is tested, not the edges. For example, top 100 and height 40 give a midpoint of
     * 120, and a screenHeight of 60 passes when 60 <= screenBounds.height().
     */
    public static boolean isAboveKeyboard(Rect targetRect, Rect screenBounds, int screenHeight) {
        int targetViewY = targetRect.top + targetRect.height()/2;
        return (targetViewY - screenHeight) <= screenBounds.height();
    }

    /**
     * Pre-order depth-first search that stops at the first EditText. It returns true only when one
     * was found and focused.
     */
    static boolean focusFirstEditText(View view) {
        if (view == null) {
            return false;
        }
        if (view instanceof EditText) {
            focusView(view);
            return true;
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = viewGroup.getChildAt(i);
                if (focusFirstEditText(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void focusView(View view) {
        if(view.isFocused()) {
            return;
        }
        // Focusable-in-touch-mode is set first, because otherwise requestFocus can fail while the
        // device is in touch mode.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    public static Rect getViewRect(View view) {
        // Padding is subtracted from right and bottom only. For example, right 400 with 16px
        // padding on each side gives 368.
        return new Rect(view.getLeft(), view.getTop(), view.getRight() - view.getPaddingRight() - view.getPaddingLeft(), view.getBottom() - view.getPaddingTop() - view.getPaddingBottom());
    }
}
