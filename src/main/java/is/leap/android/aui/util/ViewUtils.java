/*
 * Gathers screen, window and keyboard measurements for laying out overlay views over an Activity.
 * Most helpers read the Activity's window, decor view or default display, and return an empty
 * Rect, zero, false or -1 when the Activity or window is absent. getAvailableRect chooses between
 * the content size from getContentRect and the visible window frame plus the status bar height.
 * adjustBottomPadding builds on it to size a content view and pad its bottom, depending on the
 * soft input mode and whether a target view sits above the keyboard. keyboardThreshold is the only
 * shared state, computed lazily by isKeyboardVisible.
 */
package is.leap.android.aui.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import is.leap.android.aui.R;
import is.leap.android.aui.cache.DiscoveryCache;
import is.leap.android.aui.flow.assist.AssistBoundsHelper;
import is.leap.android.aui.flow.assist.AssistRects;
import is.leap.android.core.util.AppUtils;
import is.leap.android.core.util.StringUtils;

import java.lang.ref.WeakReference;

public class ViewUtils {

    /**
     * Pixel gap above which isKeyboardVisible reports a keyboard. -1 means not computed yet; the
     * first call fixes it at 50dp for that Activity's density.
     */
    private static int keyboardThreshold = -1;

    /**
     * Scales by display density without rounding, for example 16dp at density 2.5 gives 40.0.
     */
    public static float dipToPixels (Context context, float dip) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dip * metrics.density;
    }

    /**
     * -1 marks a missing Activity, window or attributes, so callers can tell it apart from a real
     * mode value.
     */
    public static int getSoftInputMode(Activity activity){
        if(activity == null
                || activity.getWindow() == null
                || activity.getWindow().getAttributes() == null) {
            return -1;
        }
        return activity.getWindow().getAttributes().softInputMode;
    }

    /**
     * Fills in the part of the window not covered by system decorations such as an open keyboard,
     * in screen coordinates; returns an empty Rect when there is no Activity.
     */
    public static Rect getVisibleFrame(Activity activity) {
        Rect visibleFrame = new Rect();

        if (activity == null)
            return visibleFrame;

        View root = activity.getWindow().getDecorView();

        root.getWindowVisibleDisplayFrame(visibleFrame);

        return visibleFrame;
    }

    public static Rect getDisplaySize(Activity activity) {
        Rect displaySize = new Rect();

        if (activity == null)
            return displaySize;

        Display display = activity.getWindowManager().getDefaultDisplay();

        display.getRectSize(displaySize);
        return displaySize;
    }

    /**
     * Difference between the full display height from getRealMetrics and the app-usable height
     * from getMetrics, for example 2340 - 2214 = 126 px. Returns zero when the usable area is not
     * shorter, which includes a missing window manager, where both reads see the unfilled metrics.
     */
    public static int getNavigationBarHeight(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null)
            windowManager.getDefaultDisplay().getMetrics(metrics);
        int usableHeight = metrics.heightPixels;
        if (windowManager != null)
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        if (realHeight > usableHeight)
            return realHeight - usableHeight;
        return 0;
    }

    public static int getStatusBarHeight(Context context) {
        if (context == null)
            return 0;
        int result = 0;
        // Looks up the platform dimension by name. getIdentifier returns 0 when it is not found,
        // which leaves the result at 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static boolean isLandscape(Context context) {
        if (context == null)
            return false;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        if (display == null)
            return false;

        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // A square display counts as landscape.
        return width >= height;
    }

    public static boolean isTablet(Context context) {
        // Reads a boolean resource, so the answer comes from whichever resource qualifier matches
        // the device configuration.
        return context.getResources().getBoolean(R.bool.leapTabletCheck);
    }

    /**
     * Adjusts only in landscape. In portrait, with no Activity, or with no root insets, the same
     * Rect object passed in is returned; in landscape a new Rect is returned. Callers cannot count
     * on getting a copy.
     */
    public static Rect applyStableInsets(Activity activity, Rect rect, boolean onlyRight) {
        if (rect == null)
            return null;
        if (activity != null && isLandscape(activity)) {
            Rect result = new Rect(rect);
            WindowInsets insets = AppUtils.getRootWindowInsets(activity);
            if (insets == null)
                return rect;
            int stableInsetLeft = insets.getStableInsetLeft();
            int stableInsetTop = insets.getStableInsetTop();
            int stableInsetRight = insets.getStableInsetRight();
            int stableInsetBottom = insets.getStableInsetBottom();
            // With onlyRight, nothing changes unless the screen is rotated to the right. In that
            // case the rect shifts right by the left inset and its right edge also pulls in by the
            // right inset, for example (0,0,1000,500) with left 80 and right 0 becomes
            // (80,0,1080,500).
            if (onlyRight) {
                if (AppUtils.isScreenRotationOnRight(activity)) {
                    result.left = result.left + stableInsetLeft;
                    result.right = result.right + stableInsetLeft - stableInsetRight;
                }
            } else {
                // Otherwise all four stable insets shrink the rect inward, for example
                // (0,0,2000,1000) with left 80, top 40, right 0 and bottom 0 becomes
                // (80,40,2000,1000).
                result.left = result.left + stableInsetLeft;
                result.right = result.right - stableInsetRight;
                result.top = result.top + stableInsetTop;
                result.bottom = result.bottom - stableInsetBottom;
            }
            return result;

        } else {
            return rect;
        }
    }

    /**
     * Truncates toward zero, for example 50dp at density 2.75 gives 137.5 and returns 137.
     */
    public static int dipToPixelsInt(Context context, float dip) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return (int) (dip * metrics.density);
    }

    /**
     * Returns a size at origin 0,0. A user view that is not the decor view and is at least as wide
     * and tall as the decor view supplies the size. Otherwise the decor view's full width is used
     * with its height minus top and bottom padding, for example 2200 tall with padding 66 and 126
     * gives 2008.
     */
    public static Rect getContentRect(Activity activity, View user) {

        Rect result = new Rect();

        if(activity == null || activity.getWindow() == null)
            return result;

        // The cast requires the decor view to be a FrameLayout; any other type throws
        // ClassCastException here.
        FrameLayout content = (FrameLayout) activity.getWindow().getDecorView();
        int internalHeight;
        int internalWidth;

        if (user != null && user != content &&
                user.getWidth() >= content.getWidth() &&
                user.getHeight() >= content.getHeight()) {
            internalHeight = user.getHeight();
            internalWidth = user.getWidth();
        } else {
            int paddingBottom = content.getPaddingBottom();
            int paddingTop = content.getPaddingTop();
            internalHeight = content.getHeight() - paddingTop - paddingBottom;
            internalWidth = content.getWidth();
        }

        result.set(0, 0, internalWidth, internalHeight);
        return result;
    }

    public static WebView getWebView(@Nullable WeakReference<WebView> webViewWeakReference) {
        if(webViewWeakReference == null)
            return null;
        return webViewWeakReference.get();
    }

    /**
     * Without status bar space this is the content size from getContentRect. With it, the rect is
     * the visible frame width by the visible frame height plus the status bar height cached in
     * DiscoveryCache.
     */
    public static Rect getAvailableRect(Activity activity, boolean takeStatusBarSpace, View user) {
        Rect content;
        if (!takeStatusBarSpace) {
            content = getContentRect(activity, user);
            return content;
        }
        Rect visibleFrame = getVisibleFrame(activity);
        int statusBar = DiscoveryCache.getStatusBarHeight(activity);
        return new Rect(0, 0, visibleFrame.width(), statusBar + visibleFrame.height());
    }

    /**
     * Catches a NullPointerException thrown while locating the view and leaves location as the
     * caller passed it, so a fresh array stays at 0,0.
     */
    public static void safeGetLocationOnScreen(View view, int[] location) {
        try {
            view.getLocationOnScreen(location);
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * In landscape the position is taken in window coordinates, in portrait in screen coordinates;
     * the size comes from the view's current width and height.
     */
    public static Rect getViewRectOnScreen(View view, Activity activity) {
        int[] location = new int[2];
        if(ViewUtils.isLandscape(activity)) {
            ViewUtils.safeGetLocationInWindow(view, location);
        } else {
            ViewUtils.safeGetLocationOnScreen(view, location);
        }
        return new Rect(location[0], location[1], location[0]
                + view.getWidth(), location[1] + view.getHeight());
    }

    // soft input modes that include SOFT_INPUT_ADJUST_PAN
    public static boolean isSpecialKeyCode(int keyCode) {
        return keyCode == 32 ||
                keyCode == 35 ||
                keyCode == 37;
    }

    /**
     * Returns null both for a missing reference and for a view that has been collected.
     */
    public static View getView(@Nullable WeakReference<View> viewWeakReference) {
        if(viewWeakReference == null) return null;
        return viewWeakReference.get();
    }

    public static boolean isDecorView(Activity activity, View view) {
        return activity != null
                && activity.getWindow() != null
                && view != null
                && activity.getWindow().getDecorView() == view;
    }

    /**
     * Loads the drawable through Resources.getDrawable without a theme.
     */
    public static ImageView createImageView(Context context, int drawableResId) {
        ImageView imageView = new ImageView(context);
        imageView.setImageDrawable(context.getResources().getDrawable(drawableResId));
        return imageView;
    }

    /**
     * When nothing has focus, a new View is created; because it is not attached, its window token
     * is null.
     */
    public static void hideKeyboard(Activity activity){
        if (activity == null)
            return;

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Resizes content to the available rect and pads its bottom by AppUtils.getInsetBottom. When
     * status bar space is taken, content is resized only if user is not above the keyboard, and
     * then the padding drops to zero; if user is above the keyboard, content keeps its size and
     * gets the inset padding. content must be non-null, and any layout params it has must be
     * FrameLayout.LayoutParams.
     */
    public static void adjustBottomPadding(Activity activity, boolean takeStatusBarSpace, View root, View content, View user) {
        if(activity == null || root == null)
            return;

        Rect availableRect = getAvailableRect(activity, takeStatusBarSpace, root);
        // Through setLayoutSize's parameter order, availableRect's width ends up as params.width
        // and its height as params.height.
        int newHeight = availableRect.width();
        int newWidth = availableRect.height();
        int bottomPaddingForAdjustPan = AppUtils.getInsetBottom(activity);
        int bottomBarHeight;
        if (takeStatusBarSpace) {
            int bottomMemoryLeak = 0;
            Rect visibleFrame = getVisibleFrame(activity);
            bottomBarHeight = DiscoveryCache.getStatusBarHeight(activity);
            int softInputMode = getSoftInputMode(activity);

            Rect rect;
            // For the modes isSpecialKeyCode accepts, user's rect is taken padded in global
            // coordinates; otherwise it is taken relative to root.
            if(isSpecialKeyCode(softInputMode)) {
                rect = AssistRects.getGlobalRectPadded(root,user);
            } else {
                rect = AssistRects.getRelativeRect(root,user);
            }

            if (!AssistBoundsHelper.isAboveKeyboard(rect, visibleFrame, bottomBarHeight)) {
                setLayoutSize(content, newHeight, newWidth);
                bottomPaddingForAdjustPan = bottomMemoryLeak;
            }

        } else {
            setLayoutSize(content, newHeight, newWidth);
        }
        content.setPadding(0, 0, 0, bottomPaddingForAdjustPan);

    }

    /**
     * Reuses the existing params, which the cast requires to be FrameLayout.LayoutParams, or
     * creates new ones. The first argument becomes the width and the second the height.
     * setLayoutParams runs in both cases so the change triggers a new layout.
     */
    private static void setLayoutSize(View view, int newHeight, int newWidth) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        if(params == null) {
            params = new FrameLayout.LayoutParams(newHeight, newWidth);
        } else {
            params.width = newHeight;
            params.height = newWidth;
        }
        view.setLayoutParams(params);
    }

    /**
     * Does nothing for a null view or a null or empty description, so an existing description is
     * never cleared through here.
     */
    public static void setAccessibilityDescription(View view, String description) {
        if(view == null)
            return;

        if(StringUtils.isNullOrEmpty(description)) return;

        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        view.setContentDescription(description);
    }

    /**
     * Same NullPointerException guard as safeGetLocationOnScreen, but for window-relative
     * coordinates.
     */
    public static void safeGetLocationInWindow(View view, int[] location) {
        try {
            view.getLocationInWindow(location);
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Compares the whole mode value, so a mode that also has other bits set does not match.
     */
    public static boolean isNoAdjustMode(int softInputMode) {
        return softInputMode == 0 ||
                2 == softInputMode;
    }

    public static boolean isDecorLeapDialogRoot(View view) {
        return view != null && view.getId() == R.id.decor_leap_dialog_root;
    }

    /**
     * The boxed value is unboxed only after the null check, so null returns false instead of
     * throwing.
     */
    public static boolean isModeEqualsTwo(Integer softInputMode) {
        return softInputMode != null && softInputMode == 2;
    }

    public static int getDisplayHeight(Activity activity) {
        if (activity == null)
            return 0;
        return getDisplaySize(activity).height();
    }

    public static int getDisplayWidth(Activity activity) {
        if (activity == null)
            return 0;
        return getDisplaySize(activity).width();
    }

    /**
     * True when the insets controller's system bars behavior equals 2, or when the window has
     * FLAG_FULLSCREEN. A missing controller returns false before the flag is checked.
     */
    public static boolean isFullscreen(Activity activity) {
        if (activity == null
                || activity.getWindow() == null
                || activity.getWindow().getDecorView() == null) {
            return false;
        }

        WindowInsetsControllerCompat windowInsets = ViewCompat.getWindowInsetsController(activity.getWindow().getDecorView());
        if (windowInsets == null) return false;

        return windowInsets.getSystemBarsBehavior() == 2 || (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /**
     * Subtracts the visible frame height and the status bar height from DiscoveryCache from the
     * display height, then compares with keyboardThreshold. For example, 2200 - (1300 + 66) = 834,
     * which exceeds 137 at density 2.75, so the keyboard counts as visible. Because
     * keyboardThreshold is static and set once, later calls reuse the first Activity's density.
     */
    public static boolean isKeyboardVisible(Activity activity) {
        if (activity == null)
            return false;
        Rect visibleFrame = getVisibleFrame(activity);
        int bottomBarHeight = DiscoveryCache.getStatusBarHeight(activity);
        int differenceOfValues = getDisplaySize(activity).height() - (visibleFrame.height() + bottomBarHeight);
        if (keyboardThreshold == -1) {
            keyboardThreshold = dipToPixelsInt(activity, 50);
        }
        return differenceOfValues > keyboardThreshold;
    }

}
