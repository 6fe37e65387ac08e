/*
 * Extends Robolectric's web view in three ways. "javascript:" URLs are dropped instead of being
 * recorded as page loads. getScale reports the display density. Each evaluated script's callback
 * is kept by script text, so a test can feed the page's reply to the exact call it targets.
 */
package com.zennelio.heishopbrazil;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device's web view for the start command and the job tests (host code, not the app's): as in
 * a browser, a "javascript:" URL runs on the page shown instead of leaving it, the page is drawn at
 * the screen's density, and the page answers each script the app ran, so the start keeps the
 * latest callback of each script.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {

    /**
     * Insertion-ordered by script text, with each re-run moved to the end. Iteration therefore
     * goes from the script run longest ago to the one run most recently.
     */
    private final Map<String, ValueCallback<String>> answers = new LinkedHashMap<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (!url.startsWith("javascript:")) {
            // Other URLs go through Robolectric's own loadUrl, which records them as the last
            // loaded URL.
            super.loadUrl(url);
        }
    }

    @Implementation
    protected float getScale() {
        return RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        // Removing before putting moves a repeated script to the end. A put alone would keep the
        // script's first position.
        answers.remove(script);
        answers.put(script, callback);
    }

    /** The callback of the latest script that calls the function, or of the latest script. */
    public ValueCallback<String> answer(String function) {
        // Starts from the last evaluated callback, so a null or unmatched function falls back to
        // it. Otherwise the last matching entry wins: with a(), b(), a() run in that order,
        // answer("a") returns the callback of the third call.
        ValueCallback<String> found = getLastEvaluatedJavascriptCallback();
        for (Map.Entry<String, ValueCallback<String>> entry : answers.entrySet()) {
            if (function != null && entry.getKey().contains(function)) {
                found = entry.getValue();
            }
        }
        return found;
    }
}
