/*
 * Shows web content from an asset URL, from base64 HTML, or from a remote URL whose sub-resources
 * are served from local files. For the last case, loadUrl installs a WebViewClient that intercepts
 * each request whose full URL is a key of the given map. It looks up a MIME type in DiscoveryCache
 * by the text after the last dot, streams the mapped file (unzipping "gz" files) and adds a
 * permissive CORS header. If no file is usable and the type is text/html, it fetches the URL and
 * serves the body only when the server marks it as an attachment. Scrolling can be switched off at
 * construction, and resize changes only the axes whose resize flags are set.
 */
package is.leap.android.aui.widget.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;

import is.leap.android.aui.Logger;
import is.leap.android.aui.cache.DiscoveryCache;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

@Instrumented
public class LeapWebView extends WebView {

    /**
     * Both flags start true, so resize changes both dimensions until a setter turns one off.
     */
    private boolean resizeWidth = true;
    private boolean resizeHeight = true;
    /**
     * Fixed at construction; when false, computeScroll, overScrollBy and scrollTo return at once,
     * so the content stays at its current scroll position.
     */
    private final boolean scrollable;

    public LeapWebView(Context context, boolean scrollable) {
        super(context);
        this.scrollable = scrollable;
        configure();
    }

    /**
     * Returns null when the path is null or empty, the file does not exist, or opening it throws
     * IOException; the interceptor then falls back to other handling. The opened stream is passed
     * to the response rather than closed here, because the WebView reads it after this method
     * returns.
     */
    private static WebResourceResponse createFileResponse(String fileExtension, String filePath, String mimeType, String encoding) {
        WebResourceResponse response = null;
        if (filePath == null || filePath.isEmpty()) {
            return response;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            return response;
        }
        try {
            FileInputStream fis = new FileInputStream(file);
            // Only the "gz" extension is wrapped, so the WebView receives decompressed bytes; the
            // GZIPInputStream constructor reads the gzip header, so a file that is not gzip throws
            // here and the method returns null.
            if ("gz".equals(fileExtension)) {
                GZIPInputStream gzipInputStream = new GZIPInputStream(fis);
                response = new WebResourceResponse(mimeType, encoding, gzipInputStream);
            } else {
                response = new WebResourceResponse(mimeType, encoding, fis);
            }
        } catch (IOException e) {
            Logger.d("LeapWebView: getWebResponseFromFile(): IOException : " + e.getMessage());
        }
        return response;
    }

    private WebResourceResponse createHtmlResponse(String url, String mimeType) {
        WebResourceResponse webResourceResponse = null;
        HttpURLConnection connection = null;
        try {
            // Reading the header field forces the connection to open, so a network failure shows
            // up as an IOException and the method returns null.
            URL url1 = new URL(url);
            connection = (HttpURLConnection) URLConnectionInstrumentation.openConnection(
                    (URLConnection) FirebasePerfUrlConnection.instrument(url1.openConnection()));
            // is headers Content-Disposition: attachment
            String contentDisposition = connection.getHeaderField("content-disposition");
            // A plain HTML page without an attachment disposition gives null, which makes
            // shouldInterceptRequest let the WebView load the URL itself.
            if (contentDisposition != null && contentDisposition.contains("attachment")) {
                BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
                webResourceResponse = new WebResourceResponse(mimeType, "UTF-8", inputStream);
            }
        } catch (MalformedURLException e) {
            Logger.d("LeapWebView: getHtmlMimeTypeWebResourceResponse(): MalformedURLException : " + e.getMessage());
        } catch (IOException e) {
            Logger.d("LeapWebView: getHtmlMimeTypeWebResourceResponse(): IOException : " + e.getMessage());
        } finally {
            // The connection is disconnected only when its input stream was not handed to the
            // response.
            if (connection != null && webResourceResponse == null) connection.disconnect();
        }
        return webResourceResponse;
    }

    /**
     * For example, "gz" gives "gzip"; any other extension, including null, gives "UTF-8".
     */
    private String getEncoding(String fileExtension) {
        return "gz".equals(fileExtension) ? "gzip" : "UTF-8";
    }

    private String getFileExtension(String url) {
        String extension = null;
        if (url == null || url.isEmpty()) {
            return extension;
        }
        return url.substring(url.lastIndexOf(".") + 1, url.length());
    }

    private void configure() {
        setOverScrollMode(LeapWebView.OVER_SCROLL_NEVER);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks the message as handled, so it is not also logged by the
                // default client, even when the message is null.
                if (consoleMessage == null) return true;
                Logger.d("LeapWebView: " + consoleMessage.message()
                        + " -- From line " + consoleMessage.lineNumber()
                        + " of " + consoleMessage.sourceId());
                return true;
            }
        });
    }

    public void setResizeWidth(boolean resizeWidth) {
        this.resizeWidth = resizeWidth;
    }

    public void setResizeHeight(boolean resizeHeight) {
        this.resizeHeight = resizeHeight;
    }

    /**
     * The view must already have layout params (for example, once it has been added to a parent),
     * because they are read and modified in place. Zero or negative sizes leave that dimension
     * unchanged; for example, resize(300, 0) with both flags set changes only the width, to 300.
     */
    public void resize(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (resizeHeight && height > 0) {
            params.height = height;
        }
        if (resizeWidth && width > 0) {
            params.width = width;
        }
        setLayoutParams(params);
    }

    /**
     * Each touch on this view is passed to the listener with the parent as the view argument and
     * is consumed, so the WebView never handles it; when the view has no parent it returns false
     * and the WebView handles the touch normally.
     */
    public void delegateTouchListener(final OnTouchListener listener) {
        Logger.d("LeapWebView: delegating touch listener");
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                View parent = (View) getParent();
                if (parent == null) return false;
                listener.onTouch(parent, motionEvent);
                return true;
            }
        });
    }

    /**
     * The checks run in a fixed order: asset URLs and base64 content are loaded directly, and only
     * other content needs the file map and the intercepting client.
     */
    @Override
    public void loadUrl(String content, Map<String, String> contentFileUriMap) {
        Logger.d("LeapWebView: loadUrl() for url: " + content);
        Logger.d("LeapWebView: loadUrl() for contentFileUriMap: " + contentFileUriMap);
        if (content == null || content.isEmpty()) return;
        if (content.startsWith("file:///android_asset")) {
            loadUrl(content);
            return;
        }
        if (content.startsWith("base64:")) {
            // Skips the 7-character "base64:" prefix; the rest must be base64-encoded HTML.
            String value = content.substring(7);
            loadData(value, "text/html; charset=utf-8", "base64");
            return;
        }
        // Without a map, a remote URL is not loaded at all.
        if (contentFileUriMap == null || contentFileUriMap.isEmpty()) return;
        // Replaces any earlier client; each call captures its own map, so only the latest map is
        // used for interception.
        setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse webResourceResponse = null;
                String url = request.getUrl().toString();
                // The match is on the exact URL string, query included, so a URL that differs in
                // any character is not served from a file.
                if (!contentFileUriMap.containsKey(url)) {
                    return super.shouldInterceptRequest(view, request);
                }
                Logger.d("LeapWebView: intercepting url: " + url);
                String fileExtension = getFileExtension(url);
                Logger.d("LeapWebView: file extension: " + fileExtension);
                // The MIME type is null when the extension has no entry in the cache; the response
                // is still built, with a null type.
                String mimeType = DiscoveryCache.mimeTypes.get(fileExtension);
                Logger.d("LeapWebView: mimeType: " + mimeType);
                String encoding = getEncoding(fileExtension);
                Logger.d("LeapWebView: encoding: " + encoding);
                String filePathForUrl = contentFileUriMap.get(url);
                Logger.d("LeapWebView: filePath: " + filePathForUrl);
                webResourceResponse = createFileResponse(fileExtension, filePathForUrl, mimeType, encoding);
                if (webResourceResponse != null) {
                    Logger.d("LeapWebView: intercepting url success: " + filePathForUrl);
                    Map<String, String> headers = webResourceResponse.getResponseHeaders();
                    if (headers == null) {
                        headers = new HashMap<>();
                    }
                    // Lets scripts from any origin read the locally served bytes, which matters
                    // when the page itself comes from a remote origin.
                    headers.put("Access-Control-Allow-Origin", "*");
                    webResourceResponse.setResponseHeaders(headers);
                    return webResourceResponse;
                }
                // The network fallback applies only to HTML; other unmapped or unreadable files go
                // to the default handling.
                if ("text/html".equals(mimeType)) {
                    return createHtmlResponse(url, mimeType);
                }
                return super.shouldInterceptRequest(view, request);
            }
        });
        // The client is installed before loading, so the first request for the page is already
        // intercepted.
        super.loadUrl(content);
    }

    @Override
    public void computeScroll() {
        if (!scrollable) return;
        super.computeScroll();
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (!scrollable) return false;
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    public void scrollTo(int x, int y) {
        if (!scrollable) return;
        super.scrollTo(x, y);
    }
}
