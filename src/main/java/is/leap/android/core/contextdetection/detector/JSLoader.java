/*
 * Runs JavaScript inside WebViews by posting the work to the main-thread executor. evaluate fires
 * a script and ignores its result. loadScript loads a script URL, then calls a named function and
 * passes the function's JSON result to the listener, parsing it either on the main thread or on
 * the background executor. clearListener detaches the listener so results that arrive later are
 * dropped.
 */
package is.leap.android.core.contextdetection.detector;

import android.annotation.SuppressLint;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import is.leap.android.core.AppExecutors;

import org.json.JSONException;
import org.json.JSONObject;

public class JSLoader {
    /**
     * Not final so clearListener can detach it; each read copies it into a local before the null
     * check because parsing may run on the background thread.
     */
    private JSListener listener;
    private final AppExecutors executors;

    public JSLoader(JSListener listener, AppExecutors executors) {
        this.listener = listener;
        this.executors = executors;
    }

    public void clearListener() {
        listener = null;
    }

    /**
     * The lock covers only the posting step; the script itself runs later on the main thread.
     */
    public synchronized void evaluate(WebView webView, String script) {
        postEvaluate(webView, script);
    }

    private synchronized void postEvaluate(WebView webView, String script) {
        //Execute in Main Thread ONLY!
        this.executors.mainThread().post(new Runnable() {
            @Override
            @SuppressLint("NewApi")
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    //Skips missing webviews, blank pages and Google ads webviews
    private static boolean shouldSkip(WebView webView) {
        if (webView == null) {
            return true;
        }

        String url = webView.getUrl();
        if (url == null || url.isEmpty()) {
            return true;
        }

        String className = webView.getClass().getCanonicalName();
        // A class with no canonical name, such as an anonymous class, is skipped too, as is any
        // class under the ad webview package prefix.
        return className == null || className.startsWith("com.google.android.gms.ads.internal.webview");
    }

    /**
     * The skip check runs inside the posted task, so the URL is read on the main thread at the
     * moment the script runs.
     */
    public synchronized void loadScript(WebView webView, String script, String function, boolean background) {
        //Execute in Main Thread ONLY!
        this.executors.mainThread().post(new Runnable() {
            @Override
            public void run() {
                if (shouldSkip(webView)) return;
                loadAndCall(webView, script, function, background);
            }
        });
    }

    private void loadAndCall(WebView webView, String script, String function, boolean background) {
        //Execute in Main Thread ONLY!

        webView.loadUrl(script);
        if (function == null || function.isEmpty()) {
            return;
        }

        // For function "getMatchedIds" this evaluates "getMatchedIds();".
        webView.evaluateJavascript(function + "();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // Drops null, empty and the text "null", which is what evaluateJavascript reports
                // when the function returns nothing; the listener is not called in those cases.
                if (!JSMaker.isValid(value)) {
                    return;
                }
                dispatchResult(value, background, webView);
            }
        });
    }

    private void dispatchResult(final String result, boolean background, WebView webView) {
        // With background set, parsing and the listener call move to the background executor;
        // otherwise they run on the thread that delivered the callback.
        if (background) {
            executors.bgThread().post(new Runnable() {
                @Override
                public void run() {
                    parseAndNotify(result);
                }
            });
        } else {
            parseAndNotify(result);
        }
    }

    private void parseAndNotify(String result) {
        // A result that is not a JSON object, such as a quoted string or a number, reaches the
        // listener as null.
        try {
            JSONObject obj = new JSONObject(result);
            JSListener current = listener;
            if (current != null) current.onValueReceived(obj);
        } catch (JSONException e) {
            JSListener current = listener;
            if (current != null) current.onValueReceived(null);
        }
    }

    public interface JSListener {
        void onValueReceived(JSONObject jsonObject);
    }
}
