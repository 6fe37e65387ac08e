package o9;

import android.webkit.WebViewClient;

import contract.LoginHost;
import ui.SessionView;

/**
 * The shop page's web client: the pages load in the shop screen's web view, which the session
 * answers for.
 */
public class WebClientHelper extends WebViewClient {
    private final LoginHost host;
    private final SessionView session;

    public WebClientHelper(LoginHost host, SessionView session) {
        this.host = host;
        this.session = session;
    }
}
