/*
 * Static helpers for display geometry, device and package facts, handler threads, intents and GMT
 * date strings. Most take an Activity or Context and return a neutral value (0, false, an empty
 * Rect or null) when it is null. The getCurrent* variants read the activity from
 * CreatorSdk.getCurrentActivity(). Height and bottom values come from the default display's rect,
 * plus the gap between its real and usable heights.
 */
package is.leap.android.creator.h;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.ViewCompat;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AndroidUtils {

    /**
     * Truncates toward zero. For example, 10 dp at density 2.625 gives 26.25, which returns 26.
     */
    public static int dpToPx(Context context, float dp) {
        Resources r = context.getResources();
        return (int) (dp * r.getDisplayMetrics().density);
    }

    public static int getCurrentWidth() {
        return getWidth(CreatorSdk.getCurrentActivity());
    }

    public static int getWidth(Activity activity) {
        if (activity == null) {
            return 0;
        }
        // Width of the default display's usable rect, not of the activity's own window.
        return getDisplayRect(activity).width();
    }

    public static boolean isFullscreen(Activity activity) {
        if (activity == null || activity.getWindow() == null || activity.getWindow().getDecorView() == null) {
            return false;
        }
        WindowInsetsControllerCompat compat = ViewCompat.getWindowInsetsController(activity.getWindow().getDecorView());
        if (compat == null) {
            return false;
        }
        // True when the decor view's system-bars behavior equals 2 or the window carries
        // FLAG_FULLSCREEN. A missing window, decor view or controller yields false.
        return compat.getSystemBarsBehavior() == 2 ||
                (activity.getWindow().getAttributes().flags
                        & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    public static boolean isCreatorUiActivity(Activity activity) {
        if (activity == null) {
            return false;
        }

        String name = activity.getClass().getCanonicalName();
        // Prefix match on the canonical class name, so any subpackage of that prefix also counts.
        // Anonymous or local classes have a null canonical name and give false.
        return name != null && name.startsWith("is.leap.android.creator.ui");
    }

    public static boolean isTablet(Context context) {
        return context != null && context.getResources().getBoolean(R.bool.leapTabletCheck);
    }

    // True when the default display is at least as wide as it is tall
    public static boolean isLandscape(Context context) {
        if (context == null) {
            return false;
        }
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display == null) {
            return false;
        }
        Point size = new Point();
        display.getSize(size);
        // A square display counts as landscape because the comparison uses >=.
        return size.x >= size.y;
    }

    public static int getCurrentVisibleBottom() {
        return getVisibleBottom(CreatorSdk.getCurrentActivity());
    }

    /**
     * Returns null when there is no PackageManager or when the app's own package cannot be found.
     */
    public static PackageInfo getPackageInfo(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                return packageManager.getPackageInfo(context.getPackageName(), 0);
            } else {
                return null;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }

    @TargetApi(23)
    public static int getVisibleBottom(Activity activity) {
        if (activity == null) {
            return 0;
        }

        int navHeight = getNavigationBarHeight(activity);
        // Adds the real-versus-usable height gap to the usable rect's bottom, giving roughly the
        // full physical screen bottom.
        return getDisplayRect(activity).bottom + navHeight;
    }

    /**
     * Gap between full and usable display height. For example, real 2400 and usable 2232 give 168.
     * Math.abs keeps the result non-negative if the usable height is reported larger.
     */
    private static int getNavigationBarHeight(Activity activity) {
        DisplayMetrics usableHeightMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(usableHeightMetrics);
        int usableHeight = usableHeightMetrics.heightPixels;
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(usableHeightMetrics);
        int realHeight = usableHeightMetrics.heightPixels;
        return Math.abs(realHeight - usableHeight);
    }

    public static String getDeviceType(Context context) {
        return isTablet(context) ? "TABLET" : "PHONE";
    }

    public static boolean isDecorView(Activity activity, View view) {
        return activity != null && activity.getWindow() != null &&
                view != null && activity.getWindow().getDecorView() == view;
    }

    /**
     * An empty rect (all zeros) comes back for a null activity, which is why width and height
     * callers get 0.
     */
    public static Rect getDisplayRect(Activity activity) {
        Rect sizeRect = new Rect();
        if (activity == null) {
            return sizeRect;
        }

        activity.getWindowManager().getDefaultDisplay().getRectSize(sizeRect);

        return sizeRect;
    }

    public static int getActivityHeight(Activity activity) {
        if (activity == null) {
            return 0;
        }
        return getDisplayRect(activity).height();
    }

    /**
     * Uses densityDpi over the 160 baseline. For example, at 480 dpi the scale is 3, so 90 px
     * gives 30 dp. The result stays a float without rounding.
     */
    public static float pxToDp(float px, Context context) {
        Resources r = context.getResources();
        float dpi = r.getDisplayMetrics().densityDpi;
        float initialDpi = 160f;
        return px / (dpi / initialDpi);
    }

    public static HandlerThread startHandlerThread(String name) {
        HandlerThread handlerThread = new HandlerThread(name);
        handlerThread.start();
        return handlerThread;
    }

    /**
     * Needs a started thread, as startHandlerThread returns, so that getLooper has a looper to
     * give.
     */
    public static Handler createHandler(HandlerThread handlerThread) {
        return new Handler(handlerThread.getLooper());
    }

    public static boolean isDebuggable(Context context) {
        return ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    public static boolean isAlwaysEnabled() {
        return true;
    }

    /**
     * Returns -1 for a null PackageInfo. Before API 28 the int versionCode is widened to long.
     */
    public static long getVersionCode(PackageInfo packageInfo) {
        if (packageInfo == null) {return -1;}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return packageInfo.getLongVersionCode();
        } else {
            return packageInfo.versionCode;
        }
    }

    /**
     * Throws if no activity can handle a VIEW intent for the parsed URI.
     */
    public static void openUrl(Activity activity, String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(browserIntent);
    }

    public static void setVisibility(final View view, final int visibility) {
        view.setVisibility(visibility);
    }

    public static String toIsoTimestamp(Date date) {
        return formatDate(date, "yyyy-MM-dd'T'HH:mm:ss'Z'");
    }

    public static String formatDateWithMillis(Date date) {
        return formatDate(date, "yyyy-MM-dd'T'HH:mm:ss:SSS'Z'");
    }

    // Formats in GMT; a null date means the current time
    public static String formatDate(Date date, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.ENGLISH);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        // A new formatter is built on every call, so the method shares no formatter state between
        // threads.
        return date == null ? formatter.format(new Date()) : formatter.format(date);
    }

    /**
     * Any colon counts as a port separator.
     */
    public static boolean hasPort(String apiBase) {
        return apiBase.contains(":");
    }

    public static String getHost(String apiBase) {
        if (hasPort(apiBase)) {
            String[] hostParts = apiBase.split(":");
            return hostParts[0];
        }

        return null;
    }
}
