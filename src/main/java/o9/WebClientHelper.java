package o9;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import contract.LoginHost;
import ui.SessionView;

/**
 * The shop page's web client. Links the shop hands to other apps (e-mail, dialler, WhatsApp) leave
 * the page; the shop's logout ends the session, and its login page means the web session has
 * timed out. A page outside the shop shows the toolbar with its address, and a finished page takes
 * the loading covers away.
 */
public class WebClientHelper extends WebViewClient {
    private final LoginHost host;
    private final SessionView session;

    public WebClientHelper(LoginHost host, SessionView session) {
        this.host = host;
        this.session = session;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String loweredUrl = url.toLowerCase();
        if (loweredUrl.startsWith("mailto:")) {
            session.openEmail(url);
        } else if (loweredUrl.startsWith("tel:")) {
            host.dial(url);
        } else if (loweredUrl.contains("api.whatsapp.com") || loweredUrl.contains("wa.me")) {
            session.openUrl(url);
        } else if (loweredUrl.contains("hintetradeb2bstorefront/logout")) {
            session.onLogout();
        } else if (loweredUrl.contains("hintetradeb2bstorefront/login") || loweredUrl.contains("?returnurl=")) {
            session.showTimeoutDialog();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        host.setLoading(false);
        host.finishFlow();
        host.setOnMyBusinessPage(url.contains("/hintetradeb2bstorefront/mybusinesspage"));
        host.onToolbarState(!url.contains("/hintetradeb2bstorefront"), url);
    }
}
