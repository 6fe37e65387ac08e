/*
 * Accessors a handler uses to reach the current activity, its host and root views, and the web
 * view an assist targets.
 */
package is.leap.android.aui.flow.callback;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

/**
 * The screen an assist is shown on. getRootView is the view the anchors are measured against and
 * must be the host view itself.
 */
public interface AssistActivityProvider {
    Activity getActivity();

    View getHostView();

    View getRootView();

    WebView getWebView();
}
