/*
 * Shows web content in a LeapWebView as an assist presenter, and JavaScript on the page calls back
 * into it through the WebContentController methods. attachWebView must run before any method that
 * uses webView. Size and offset requests are posted to the main thread, converted with
 * dipToPixelsInt, capped to the display, stored in lastWidth and lastHeight, and then handed to
 * the subclass's layoutWebView. A dismiss action from the page sets the dismissed flag and plays
 * an exit animation, and only then reaches the callback and the assistActionListener. The class
 * also builds JSON strings of custom user properties and of project completion state for the page.
 */
package is.leap.android.aui.assist.layout.presenter;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebSettings;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import is.leap.android.aui.Logger;
import is.leap.android.aui.cache.DiscoveryCache;
import is.leap.android.aui.assist.layout.callback.AnimatorEndAdapter;
import is.leap.android.aui.widget.views.JavascriptBridge;
import is.leap.android.aui.widget.views.LeapWebView;
import is.leap.android.aui.widget.views.WebContentController;
import is.leap.android.aui.util.ViewUtils;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.Style;
import is.leap.android.core.data.model.WebContentAction;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("PMD")
@Instrumented
public abstract class WebContentAssistView extends AssistPresenter implements WebContentController {

    /**
     * Set only by attachWebView and null until then.
     */
    private LeapWebView webView;
    private boolean dismissed;
    /**
     * Project ids that filter the completion JSON in onActivityResume; when this is null or empty,
     * that method returns null.
     */
    private Set<String> completedProjects;
    /**
     * The last capped pixel size that was applied. Both fields start at 0, and applyBounds uses
     * them to skip repeated sizes.
     */
    private int lastWidth;
    private int lastHeight;
    /**
     * Set by show and cleared by setHidden; applyBoundsNow checks it once a size has been applied.
     */
    boolean deferredShow;
    boolean positioned;

    WebContentAssistView(final Activity activity) {
        super(activity);
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public void setDismissed(final boolean dismissed) {
        this.dismissed = dismissed;
    }

    /**
     * Ends the presenter: marks it dismissed and hides it, animated unless told otherwise.
     */
    public void dismiss() {
        dismiss(true);
    }

    /**
     * In this class setHidden ignores its argument and only clears deferredShow.
     */
    public void dismiss(final boolean animate) {
        setDismissed(true);
        setHidden(animate);
    }

    @Override
    public int getPendingDiscovery() {
        // Returns -1 when no callback is attached.
        if (callback == null) {
            return -1;
        }
        return callback.getActionCode();
    }

    @Override
    public String getTag() {
        return super.getTag();
    }

    @Override
    public void show() {
        // Only records the request; applyBoundsNow acts on it after it lays out the view.
        deferredShow = true;
    }

    @Override
    public void setHidden(final boolean hidden) {
        deferredShow = false;
    }

    @Override
    public void setDimensions(final int width, final int height) {
        // Posted to the main thread because the work resizes and lays out the view.
        appExecutors.mainThread().post(() -> applyBounds(width, height));
    }

    @Override
    public void setOffset(final int x, final int y) {
        appExecutors.mainThread().post(() -> applyBoundsNow(x, y));
    }

    @Override
    public void setParameters(final JSONObject parameters) {
        callback.onPayload(parameters);
    }

    @Override
    public String isIconEnabled() {
        return null;
    }

    @Override
    public boolean resetInstructionUi() {
        return false;
    }

    @Override
    public void cancelPendingHide() {
        webView.onPause();
    }

    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    void attachWebView(final LeapWebView webView) {
        this.webView = webView;
        final WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        this.webView.addJavascriptInterface(new JavascriptBridge(this), "JinyAndroid");
    }

    @Override
    public void applyStyle(final Style style) {
        // A transparent background lets whatever lies under the web view show through around the
        // page content.
        webView.setBackgroundColor(Color.TRANSPARENT);
        // force software rendering for the web view layer
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void onAssistAction(final WebContentAction action) {
        // A dismiss action marks the view dismissed at once and hands the action to the callback
        // only after the exit animation. Every other action, null included, goes straight to the
        // callback when one is set.
        if (action != null && action.isDismissed) {
            setDismissed(true);
            appExecutors.mainThread().post(() -> handleWebAction(action));
        }
        else if (callback != null) {
            callback.onAction(action);
        }
    }

    @Override
    public void sendEvent(final String eventName, final Map<String, String> properties) {
        // The event name and properties are passed unchanged to LeapWebView.loadUrl.
        webView.loadUrl(eventName, properties);
    }

    public void setCompletedProjects(final Set<String> completedProjectIds) {
        this.completedProjects = completedProjectIds;
    }

    private void handleWebAction(final WebContentAction action) {
        Logger.d("WebContent Assist: Exit animation started.");
        animateOut(new AnimatorEndAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                Logger.d("WebContent Assist: Exit animation ended.");
                setHidden(false);
                if (callback != null) {
                    callback.onAction(action);
                }
                if (assistActionListener != null) {
                    assistActionListener.onDismiss();
                }
            }
        });
    }

    @Override
    public String hasFlowMenu() {
        // Starts as an empty object, so any exception while merging still returns "{}". For
        // example, strings {a:"x"} and longs {n:5} give {"a":"x","n":"5"}.
        JSONObject props = new JSONObject();
        try {
            final Map<String, String> result = mergeUserProps(
                DiscoveryCache.getCustomStringProperties(),
                DiscoveryCache.getCustomLongProperties()
            );
            props = new JSONObject(result);
        }
        catch (Exception e) {
            // props stay empty on failure
        }
        return JSONObjectInstrumentation.toString(props);
    }

    private void applyBounds(final int width, final int height) {
        final Activity activity = getActivity();
        final int screenWidth = ViewUtils.getDisplayWidth(activity);
        final int screenHeight = ViewUtils.getDisplayHeight(activity);
        // Each axis is capped on its own against the matching display extent.
        final int targetWidth = clampToScreen(activity, width, screenWidth);
        final int targetHeight = clampToScreen(activity, height, screenHeight);
        // Stops a repeat of the same size from resizing again. Because both fields start at 0, a
        // first request that caps to 0x0 also does nothing.
        if (lastWidth == targetWidth && lastHeight == targetHeight) {
            return;
        }
        lastWidth = targetWidth;
        lastHeight = targetHeight;
        webView.resize(targetWidth, targetHeight);
        layoutWebView(targetWidth, targetHeight);
    }

    /**
     * Unlike applyBounds, this always resizes, with no check against the last size. It marks the
     * view as positioned and then replays a pending show.
     */
    private void applyBoundsNow(final int width, final int height) {
        final Activity activity = getActivity();
        final int screenWidth = ViewUtils.getDisplayWidth(activity);
        final int screenHeight = ViewUtils.getDisplayHeight(activity);
        lastWidth = clampToScreen(activity, width, screenWidth);
        lastHeight = clampToScreen(activity, height, screenHeight);
        positioned = true;
        webView.resize(lastWidth, lastHeight);
        layoutWebView(lastWidth, lastHeight);
        if (deferredShow) {
            show();
        }
    }

    /**
     * Converts the requested size with ViewUtils.dipToPixelsInt and caps it at the screen extent, so
     * the web view never exceeds the display on that axis.
     */
    private static int clampToScreen(final Activity activity, final int requestedPx, final int screenPx) {
        final int requested = ViewUtils.dipToPixelsInt(activity, requestedPx);
        // For example, if dipToPixelsInt turns 200 into 400 on a 360-pixel-wide display, 360 is
        // returned.
        return requested <= screenPx ? requested : screenPx;
    }

    /**
     * Implemented by subclasses to place the web view. It is called on the main thread after each
     * resize, with the capped pixel size.
     */
    abstract void layoutWebView(final int width, final int height);

    private Map<String, String> mergeUserProps(
        final Map<String, String> strUserPropsMap,
        final Map<String, Long> longUserPropsMap
    ) {
        Map<String, String> finalUserPropsMap;
        if (strUserPropsMap == null) {
            Logger.d("WebContent Assist: strUserPropsMap is null, creating a new map");
            finalUserPropsMap = new HashMap<>();
        }
        else {
            // When the string map is non-null, the long values are put into that same map object,
            // so a long key replaces a string entry with the same key.
            finalUserPropsMap = strUserPropsMap;
        }
        final Map<String, String> longUserPropsMapConverted = convertCountsToStrings(longUserPropsMap);
        if (longUserPropsMapConverted != null && !longUserPropsMapConverted.isEmpty()) {
            finalUserPropsMap.putAll(longUserPropsMapConverted);
        }
        return finalUserPropsMap;
    }

    private Map<String, String> convertCountsToStrings(final Map<String, Long> longMap) {
        // Returns null for a null or empty map, so the caller adds nothing.
        if (longMap == null || longMap.isEmpty()) {
            return null;
        }
        final Map<String, String> stringMap = new HashMap<>();
        for (final Map.Entry<String, Long> entry : longMap.entrySet()) {
            final Long value = entry.getValue();
            // Entries with a null value are dropped and not written as "null".
            if (value == null) {
                continue;
            }
            stringMap.put(entry.getKey(), String.valueOf(value));
        }
        return stringMap;
    }

    public static JSONObject buildProjectCompletedJson(
        final Map<String, Boolean> projects,
        final String language,
        final Set<String> flatProjectIds
    ) {
        // Returns null for null or empty projects. When projects is non-empty, flatProjectIds must
        // be non-null because contains is called on it.
        if (projects == null || projects.isEmpty()) {
            return null;
        }
        final JSONObject root = new JSONObject();
        try {
            root.put("language", language);

            // For example, projects {p1:true, p2:false} with flatProjectIds {p1} gives
            // {"language":…, "projects":[{"id":"p1","completed":true}]}.
            final JSONArray array = new JSONArray();
            for (final Map.Entry<String, Boolean> entry : projects.entrySet()) {
                final String id = entry.getKey();

                // Only include projects whose ids are in flatProjectIds
                if (!flatProjectIds.contains(id)) {
                    continue;
                }

                final JSONObject obj = new JSONObject();
                obj.put("id", id);
                obj.put("completed", entry.getValue());
                array.put(obj);
            }
            root.put("projects", array);
            return root;
        }
        catch (JSONException e) {
            // A JSON error is logged and turned into null, not thrown.
            Logger.d("WebContent Assist: getProjectCompletedJSON(): JSONException: " + e.getMessage());
            return null;
        }
    }

    @Override
    public String onActivityResume() {
        String projectsJsonString = null;
        // Returns null when no completed-project set is stored or when the builder returns null.
        if (completedProjects != null && !completedProjects.isEmpty()) {
            final JSONObject projectCompletedJson = buildProjectCompletedJson(
                LeapCoreCache.projectCompletedMap,
                LeapCoreCache.getAudioLocale(),
                completedProjects
            );
            if (projectCompletedJson != null) {
                projectsJsonString = JSONObjectInstrumentation.toString(projectCompletedJson);
            }
        }
        return projectsJsonString;
    }

    @Override
    public String onActivityPause() {
        return null;
    }
}
