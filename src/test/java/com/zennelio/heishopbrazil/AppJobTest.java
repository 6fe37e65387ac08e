/*
 * Base for the job tests. Before each test it makes a new AppHost and a driver whose output is
 * thrown away, and it closes the host afterwards. The helpers build on each other: signIn opens
 * the login form, createPin signs in, and reachHome creates the PIN and passes the intro. They
 * find views by their id names, and read texts, web view URLs and intents sent outside the app. A
 * subclass may change user before using them.
 */
package com.zennelio.heishopbrazil;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import app.core.UserSession;

/**
 * A user's run of the app from its launcher, through the driver the start command uses, against
 * the shop's stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPageWebView.class, ShadowPlayStore.class, ShadowInstanceIdService.class, ShadowKeyboardDecorView.class})
public abstract class AppJobTest {
    // Storefront base the shop's server reports; subclasses build expected web view URLs from it.
    static final String SHOP = "https://www.shop.example/hintetradeb2bstorefront";
    static final String USER = "11222333000181";
    static final String PASSWORD = "senha123";

    // Both are made anew for every test, so no state carries over between tests.
    AppHost host;
    AppDriver driver;
    /** The account the helpers below sign in with. */
    String user = USER;

    @Before
    public void startHost() throws Exception {
        host = new AppHost();
        // The guidance SDK over the screens is LeapJobsTest's: here the shop's status leaves it off.
        host.server.setAnalyticsEnabled(false);
        // Output goes nowhere; a subclass that reads the screen swaps in its own driver.
        driver = new AppDriver(new PrintStream(OutputStream.nullOutputStream()));
    }

    @After
    public void stopHost() {
        host.close();
    }

    String text(String id) {
        return ((TextView) driver.find(id)).getText().toString();
    }

    UserSession session() {
        return new UserSession(RuntimeEnvironment.getApplication());
    }

    /** Starts the app and goes to the login form. */
    void openLogin() {
        driver.launch();
        driver.click("btn_login");
    }

    void signIn(String cnpj, String password) {
        openLogin();
        driver.type("et_username", cnpj);
        driver.type("et_password", password);
        driver.click("btn_login");
    }

    /** A new user signs in and creates the PIN 1234, answering the fingerprint question. */
    void createPin(boolean fingerprint) {
        signIn(user, PASSWORD);
        // The PIN is typed twice, once to enter it and once to confirm it.
        driver.type("pinView", "1234");
        driver.type("pinView", "1234");
        // button1 is the dialog's positive answer and button2 its negative.
        driver.click(fingerprint ? "button1" : "button2");
        driver.waitFor(2000);
    }

    /** ...and goes through the intro slider to the shop's home. */
    void reachHome(boolean fingerprint) {
        createPin(fingerprint);
        // slide takes the values 1, 2 and 3: three swipes take the slider from its first page to
        // the fourth, where btn_enter is.
        for (int slide = 1; slide < 4; slide++) {
            driver.swipe("slider_viewPager");
        }
        driver.click("btn_enter");
    }

    /** Leaves the shop through its exit confirmation, and opens the app again. */
    void reopen() {
        driver.back();
        // button1 confirms the exit dialog that back brings up on the shop screen.
        driver.click("button1");
        driver.launch();
    }

    boolean shown(String id) {
        // find throws IllegalStateException when no view has the id; that and a null result both
        // count as not shown.
        try {
            return driver.find(id) != null;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    String shopUrl() {
        return url("webview");
    }

    String url(String webViewId) {
        return ((WebView) driver.find(webViewId)).getUrl();
    }

    /** The last intent the app sent outside itself (the dialler, e-mail, a viewer). */
    Intent lastOutside() {
        List<Intent> outside = driver.outsideIntents();
        // Throws IndexOutOfBoundsException when the app has sent nothing outside itself yet.
        return outside.get(outside.size() - 1);
    }
}
