/*
 * Static helpers for the core: reading the app's own package version, formatting and parsing
 * second-precision UTC timestamps, measuring screen size, view bounds, rotation and stable window
 * insets, and turning encoded payloads (Base64, GZIP, JSON) into strings, lists and download maps.
 * The geometry helpers build on each other: getScreenSize and getViewBounds branch on isLandscape,
 * and each inset getter checks isRootWindowInsetsUnavailable before reading getRootWindowInsets.
 * The map builders combine getFileName, resolveUrl and FileUtils folders to pair each remote URL
 * with the local path it is stored at. No state is kept between calls beyond the constant date
 * pattern.
 */
package is.leap.android.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.model.AppProject;
import is.leap.android.core.data.model.CachedFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class AppUtils {

    /**
     * The 'T' and 'Z' are literals, so only whole-second UTC stamps of the form
     * yyyy-MM-ddTHH:mm:ssZ parse; fractional seconds or a numeric offset make parsing fail.
     */
    private static final String RAW_ISO_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Returns -1 for null info; from API 28 the long version code is used, on older releases the
     * int field.
     */
    public static long getVersionCode(PackageInfo packageInfo) {
        if (packageInfo == null) {
            return -1;
        }
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
    }

    /**
     * Looks up this app's own package with no extra flags; a null context, a null PackageManager
     * or NameNotFoundException (logged as a warning) each give null.
     */
    public static PackageInfo getPackageInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                return null;
            }
            return packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LeapLogger.coreWarning(e.getMessage());
            return null;
        }
    }

    /**
     * Takes the text after the last slash, or the whole string when there is none (lastIndexOf
     * gives -1, plus 1 is 0); "a/b/c.png" gives "c.png" and a trailing slash gives "".
     */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf("/") + 1);
    }

    public static Date parseIsoDate(String isoDateStr) {
        DateFormat dateFormat;

        if (isoDateStr == null) {
            return null;
        }

        // A fresh SimpleDateFormat is built per call since that class is not thread-safe; the GMT
        // zone makes the literal Z read as UTC.
        dateFormat = new SimpleDateFormat(RAW_ISO_DATE_PATTERN, Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {
            return dateFormat.parse(isoDateStr);
        } catch (ParseException pe) {
            return null;
        }
    }

    /**
     * Starts from getMetrics, which can leave out system decoration, and returns (0,0) when no
     * WindowManager is available.
     */
    public static Point getScreenSize(Activity activity) {
        WindowManager windowManager;
        Display display;
        DisplayMetrics metrics;
        DisplayMetrics realMetrics;
        Point screenSize;

        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        screenSize = new Point();

        if (windowManager == null) {
            return screenSize;
        }

        display = windowManager.getDefaultDisplay();
        metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        realMetrics = new DisplayMetrics();
        display.getRealMetrics(realMetrics);

        screenSize.x = metrics.widthPixels;
        screenSize.y = metrics.heightPixels;

        // In landscape, widen by the stable inset on the side the screen is rotated to
        if (AppUtils.isLandscape(activity)) {
            // ROTATION_270 takes the left inset and ROTATION_90 the right; any other rotation adds
            // nothing. Example: width 2000 at 270 with a left inset of 80 gives 2080.
            if (AppUtils.isScreenRotationOnRight(activity)) {
                screenSize.x += AppUtils.getInsetLeft(activity);
            } else if (AppUtils.isScreenRotationOnLeft(activity)) {
                screenSize.x += AppUtils.getInsetRight(activity);
            }
        }

        return screenSize;
    }

    public static View getDecorView(Activity activity) {
        try {
            // A null activity or missing window lands in the catch and yields null.
            return activity.getWindow().getDecorView();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * From API 24 takes the first entry of the system locale list, before that the single locale
     * field; system resources are read, not the app's own configuration.
     */
    public static Locale getSystemLocale() {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = Resources.getSystem().getConfiguration().getLocales().get(0);
        } else {
            locale = Resources.getSystem().getConfiguration().locale;
        }
        return locale;
    }

    public static boolean isAlwaysTrue() {
        return true;
    }

    /**
     * Landscape uses window-relative coordinates, portrait screen coordinates; width and height
     * are scaled and truncated. Example: a view at (10,20) of width 100 with scaleX 1.5 gets right
     * = 150 + 10 = 160.
     */
    public static Rect getViewBounds(View view, Activity activity) {
        int[] buffer = new int[2];
        if (AppUtils.isLandscape(activity)) {
            AppUtils.getLocationInWindow(view, buffer);
        } else {
            AppUtils.getLocationOnScreen(view, buffer);
        }
        int x = buffer[0];
        int y = buffer[1];

        float width = (view.getWidth() * view.getScaleX());
        float height = (view.getHeight() * view.getScaleY());
        int right = (int) width + x;
        int bottom = (int) height + y;

        return new Rect(x, y, right, bottom);
    }

    /**
     * A null reference or a cleared referent both yield null.
     */
    public static WebView getWebView(WeakReference<WebView> weakWebView) {
        if (weakWebView == null) {
            return null;
        } else {
            return weakWebView.get();
        }
    }


    /**
     * True below API 23, where getRootWindowInsets does not exist, or when the activity, its
     * window or its insets are null; callers then report an inset of 0.
     */
    private static boolean isRootWindowInsetsUnavailable(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return !(activity != null && activity.getWindow() != null && getRootWindowInsets(activity) != null);
    }

    public static View getView(WeakReference<View> weakWebView) {
        if (weakWebView == null) {
            return null;
        } else {
            return weakWebView.get();
        }
    }

    /**
     * Current time in the same UTC pattern that parseIsoDate reads.
     */
    public static String getCurrentIsoTimestamp() {
        return formatIsoDate(new Date());
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit of the app's manifest flags; the context must be non-null.
     */
    public static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * A random UUID string, logged through the init channel.
     */
    public static String generateLeapUid() {
        String leapUid = UUID.randomUUID().toString();
        LeapLogger.init("Generating Random LeapUID: " + leapUid);
        return leapUid;
    }

    /**
     * Returns the text before the first colon, e.g. "en:hi" gives "en"; null or colon-free input
     * gives null.
     */
    public static String getPrefixBeforeColon(String str) {
        if (AppUtils.containsColon(str)) {
            String[] activeLanguages = str.split(":");
            return activeLanguages[0];
        } else {
            return null;
        }
    }

    /**
     * Delegates to getPackageInfo, so any lookup failure gives null.
     */
    public static String getAppVersionName(Context context) {
        PackageInfo packageInfo = AppUtils.getPackageInfo(context);
        if (packageInfo == null) {
            return null;
        } else {
            return packageInfo.versionName;
        }
    }

    /**
     * Gunzips the bytes and decodes them as UTF-8; null input gives null, and data that is not
     * GZIP makes the stream constructor throw an IOException, caught below to return null.
     */
    public static String decompress2(byte[] compressedString) {
        ByteArrayInputStream bis = null;
        GZIPInputStream gis = null;
        InputStreamReader isr = null;
        StringWriter sw = null;
        if (compressedString == null) {
            return null;
        }
        try {
            bis = new ByteArrayInputStream(compressedString);
            gis = new GZIPInputStream(bis);
            isr = new InputStreamReader(gis, StandardCharsets.UTF_8);
            sw = new StringWriter();

            char[] chars = new char[1024];
            int readLength;
            // read returns -1 at end of stream, ending the loop; with a non-empty buffer it never
            // returns 0.
            while ((readLength = isr.read(chars)) > 0) {
                sw.write(chars, 0, readLength);
            }

            // StringWriter.close has no effect, so its text is still readable after closing.
            bis.close();
            gis.close();
            isr.close();
            sw.close();
            return sw.toString();

        } catch (IOException ioe) {
            LeapLogger.coreWarning("AppUtils : decompress() : IOException : " + ioe.getMessage());
            return null;
        } catch (IllegalArgumentException illegalArgumentException) {
            LeapLogger.coreWarning("AppUtils : decompress() : IllegalArgumentException : " + illegalArgumentException.getMessage());
            return null;

        } finally {
            // Runs after both success and failure; closing a stream of these classes again has no
            // effect.
            try {
                if (bis != null)
                    bis.close();
                if (gis != null)
                    gis.close();
                if (isr != null)
                    isr.close();
                if (sw != null)
                    sw.close();
            } catch (IOException ioe) {
                LeapLogger.coreWarning("AppUtils : decompress() : IOException(while closing stream) : " + ioe.getMessage());
            }
        }
    }

    public static String resolveUrl(String baseUrl, String url) {
        // Absolute http(s) URLs pass through unchanged; otherwise the two parts are joined with no
        // separator, so "base/" + "img/a.png" gives "base/img/a.png".
        return AppUtils.isHttpUrl(url) ? url : baseUrl + url;
    }

    public static String formatIsoDate(Date date) {
        DateFormat dateFormat;

        dateFormat = new SimpleDateFormat(RAW_ISO_DATE_PATTERN, Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // A null date formats the current time instead of failing.
        if (date == null) {
            return dateFormat.format(new Date());
        } else {
            return dateFormat.format(date);
        }
    }

    public static String toJsonArrayString(List<String> listOfStrings) {
        // Returns null rather than "[]" for a null or empty list; elements keep their order.
        if (listOfStrings == null || listOfStrings.isEmpty()) {
            return null;
        } else {
            JSONArray jArray = new JSONArray();
            for (String str : listOfStrings) {
                jArray.put(str);
            }
            return JSONArrayInstrumentation.toString(jArray);
        }
    }

    private static boolean isRotation270(int rotation) {
        return rotation == Surface.ROTATION_270;
    }

    private static boolean isRotation90(int rotation) {
        return rotation == Surface.ROTATION_90;
    }

    public static boolean areOrientationsOpposite(int screenRotation, int previousScreenRotation) {
        // Only the 0/180 and 90/270 pairs count, in either order; equal rotations or quarter turns
        // give false, e.g. 90 and 180.
        if (screenRotation == Surface.ROTATION_0 && previousScreenRotation == Surface.ROTATION_180 || screenRotation == Surface.ROTATION_180 && previousScreenRotation == Surface.ROTATION_0) {
            return true;
        }

        return screenRotation == Surface.ROTATION_90 && previousScreenRotation == Surface.ROTATION_270 || screenRotation == Surface.ROTATION_270 && previousScreenRotation == Surface.ROTATION_90;
    }

    public static void getLocationOnScreen(View nodeView, int[] buffer) {
        try {
            // A NullPointerException is swallowed, leaving the buffer as it was, which is (0,0)
            // for a new array.
            nodeView.getLocationOnScreen(buffer);
        } catch (NullPointerException ignored) {

        }
    }

    public static void getLocationInWindow(View nodeView, int[] buffer) {
        try {
            // Same swallowing as getLocationOnScreen, but relative to the window.
            nodeView.getLocationInWindow(buffer);
        } catch (NullPointerException ignored) {

        }
    }

    public static boolean isHttpUrl(String path) {
        // Any non-null string starting with "http" matches, which already includes "https".
        return path != null && (path.startsWith("https") || path.startsWith("http"));
    }

    public static String getHtmlUrl(String sourceDirectory, String htmlFilePath) {
        if (htmlFilePath == null) {
            return null;
        }
        // Base64 content and asset URLs are complete already; other paths are appended to
        // sourceDirectory as-is.
        if (htmlFilePath.startsWith("base64:") || htmlFilePath.startsWith("file:///android_asset")) {
            return htmlFilePath;
        }
        return sourceDirectory + htmlFilePath;
    }

    public static boolean containsColon(String name) {
        return name != null && name.contains(":");
    }

    /**
     * goals must be non-null; entries that are not objects are logged and skipped, and null
     * results are dropped, so the list can be shorter than the array while keeping its order.
     */
    public static List<AppProject> buildLeapConfigs(JSONArray goals, String entryPointId) {
        List<AppProject> leapConfigs = new ArrayList<>();
        for (int i = 0; i < goals.length(); i++) {
            try {
                JSONObject goalJson = goals.getJSONObject(i);
                AppProject leapConfig = AppProject.fromJsonWithFlag(goalJson, true, entryPointId, null);
                if (leapConfig != null) {
                    leapConfigs.add(leapConfig);
                }
            } catch (JSONException e) {
                LeapLogger.core("Not able to build LeapConfig from preview config json array: " + e);
            }
        }
        return leapConfigs;
    }

    public static byte[] decodeBase64(String base64String) {
        if (base64String == null || base64String.isEmpty()) {
            return null;
        }
        // Base64.decode throws IllegalArgumentException on malformed input, which is not caught
        // here.
        return Base64.decode(base64String, Base64.DEFAULT);
    }

    public static List<String> getFileNameList(List<String> fileNameList) {
        if (fileNameList == null || fileNameList.isEmpty()) {
            return null;
        }
        List<String> decodedFileNameList = new ArrayList<>();
        for (String fileName : fileNameList) {
            // Each entry is Base64 of GZIP-compressed UTF-8 text; an empty entry or one that fails
            // to decompress becomes null, so positions still match the input.
            decodedFileNameList.add(decompress2(decodeBase64(fileName)));
        }
        return decodedFileNameList;
    }

    public static Map<String, String> buildUrlMap(String url, String projResourceFolderPath, String sourceUrl) {
        Map<String, String> fileMap = new HashMap<>();
        // The folder path is concatenated directly, so it must already end in a slash.
        String destinationPath = projResourceFolderPath + AppUtils.getFileName(sourceUrl);
        fileMap.put(AppUtils.resolveUrl(url, sourceUrl), destinationPath);
        return fileMap;
    }

    public static Map<String, String> buildFileMap(String url, String projResourceFolderPath, String headUrl, List<String> fileSet) {
        Map<String, String> fileMap = new HashMap<>();
        if (fileSet == null) {
            fileSet = new ArrayList<>();
        }
        // headUrl is added to the caller's list for the loop and removed afterwards, so the list
        // must be mutable; keys that resolve to the same URL keep the later destination.
        fileSet.add(headUrl);

        for (String sourceUrl : fileSet) {
            // CachedFile.isCommonPath routes shared files to the common folder, with a slash
            // ensured; other files go to the project folder.
            String destinationPath = CachedFile.isCommonPath(sourceUrl) ? FileUtils.getPathEndingInSlash(FileUtils.getCommonFolder()) + AppUtils.getFileName(sourceUrl) : projResourceFolderPath + AppUtils.getFileName(sourceUrl);
            fileMap.put(AppUtils.resolveUrl(url, sourceUrl), destinationPath);
        }
        // Undoes the earlier add; remove(Object) drops the first equal entry.
        fileSet.remove(headUrl);

        return fileMap;
    }

    public static int getInsetLeft(Activity activity) {
        // Stable left inset in pixels, 0 whenever the insets cannot be read.
        if (isRootWindowInsetsUnavailable(activity)) return 0;
        WindowInsets rootWindowInsets = getRootWindowInsets(activity);
        if (rootWindowInsets == null) return 0;
        return rootWindowInsets.getStableInsetLeft();
    }

    public static int getInsetRight(Activity activity) {
        if (isRootWindowInsetsUnavailable(activity)) return 0;
        WindowInsets rootWindowInsets = getRootWindowInsets(activity);
        if (rootWindowInsets == null) return 0;
        return rootWindowInsets.getStableInsetRight();
    }

    public static WindowInsets getRootWindowInsets(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Insets stay null until the decor view is attached; the activity must have a window.
            View v = activity.getWindow().getDecorView();
            return v.getRootWindowInsets();
        } else {
            return null;
        }
    }

    public static int getInsetBottom(Activity activity) {
        // Stable bottom inset, with the same 0 fallback as the left and right getters.
        if (isRootWindowInsetsUnavailable(activity)) return 0;
        WindowInsets rootWindowInsets = getRootWindowInsets(activity);
        if (rootWindowInsets == null) return 0;
        return rootWindowInsets.getStableInsetBottom();
    }

    public static int getScreenRotation(Context context) {
        // A null context gives 0, which equals Surface.ROTATION_0.
        if (context == null) return 0;
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
    }

    public static boolean isLandscape(Context context) {
        // Reads the resource configuration's orientation, not the display rotation; a null context
        // is never landscape.
        return context != null &&
                context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isScreenRotationOnLeft(Context context) {
        // ROTATION_90 is treated as rotated to the left, ROTATION_270 as to the right.
        return isRotation90(getScreenRotation(context));
    }

    public static boolean isScreenRotationOnRight(Context context) {
        return isRotation270(getScreenRotation(context));
    }

    public static String bytesToUtf8String(byte[] byteArray) {
        String utf8String;

        try {
            // Null or empty input gives "" rather than null; every Java platform must support
            // UTF-8, so the catch is not expected to run.
            if (byteArray == null || byteArray.length == 0) {
                return "";
            }

            utf8String = new String(byteArray, "UTF-8");

            return utf8String;

        } catch (UnsupportedEncodingException uee) {
            return "";
        }
    }

    public static boolean isAlwaysVisibleType(String type, boolean nowInSequence) {
        // BEACON, LABEL and FINGER_RIPPLE always pass, TOOLTIP only outside a sequence; any other
        // or null type gives false.
        return  ("TOOLTIP".equals(type) && !nowInSequence) ||
                "BEACON".equals(type) ||
                "LABEL".equals(type) ||
                "FINGER_RIPPLE".equals(type);
    }

    public static boolean isVisibleForType(String type, boolean nowInSequence, boolean bottomSheetVisible) {
        // Extends isAlwaysVisibleType: a TOOLTIP inside a sequence and HIGHLIGHT_WITH_DESC both
        // need the bottom sheet visible, so TOOLTIP in a sequence with the sheet hidden gives
        // false.
        return ("TOOLTIP".equals(type) && bottomSheetVisible && nowInSequence) ||
                ("TOOLTIP".equals(type) && !nowInSequence) ||
                ("HIGHLIGHT_WITH_DESC".equals(type) && bottomSheetVisible) ||
                "BEACON".equals(type) ||
                "LABEL".equals(type) ||
                "FINGER_RIPPLE".equals(type);
    }

}
