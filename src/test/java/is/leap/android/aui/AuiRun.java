/*
 * Sets up what the SDK needs in a Robolectric test and offers the waiting and view-inspection
 * helpers the SDK tests share. The constructor starts the SDK's local server in dev mode,
 * registers its content provider and pauses Robolectric's Choreographer. After that, start or
 * startOnIntro starts the SDK with the key. await advances the main looper's clock in steps while
 * real time passes for the SDK's threads. The nested activities inflate the app's intro and login
 * layouts, so the project's view ids can be found on them.
 */
package is.leap.android.aui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zennelio.heishopbrazil.R;

import is.leap.android.aui.widget.views.JavascriptBridge;
import is.leap.android.aui.widget.views.LeapWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import standin.leap.LeapSdkServer;

/**
 * The SDK as the app runs it: the SDK's stand-in server with the project file for the app's key,
 * the provider the manifest declares, and the app's screens, whose activity names and view ids the
 * project targets.
 */
final class AuiRun {
    /**
     * The project file is looked up under this key, and start passes the same key to the SDK.
     */
    static final String KEY = "YOUR_LEAP_API_KEY";

    final LeapSdkServer server;

    AuiRun() throws Exception {
        server = LeapSdkServer.startForDevMode(RuntimeEnvironment.getApplication());
        Robolectric.setupContentProvider(LeapAUIProvider.class);
        // Frames come with the clock, as on a device: the hints that animate for as long as they
        // show would otherwise keep the looper busy for ever.
        ShadowChoreographer.setPaused(true);
    }

    /** The start screen, as IntroFragment starts Leap on it. */
    ActivityController<IntroActivity> startOnIntro() {
        // setup() creates and resumes the activity, so the start screen is already visible when
        // Leap.start runs.
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
        start();
        return intro;
    }

    /** Leap started with the start screen's property. */
    static void start() {
        Leap.start(KEY);
        Leap.withPropertyBuilder().addProperty("env_type", "android_hbr_prod").flush();
    }

    /**
     * Lets time pass on the main looper, and the SDK's threads work, until the condition holds;
     * the detection loop runs once a second.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 300 rounds, each giving 100 ms of looper time and 20 ms of real sleep. That
        // is about 30 s of clock and 6 s of wall time before the assertion fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep lets the SDK's own threads make progress, since idling the main
            // looper does not run them.
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
        // A frame more, for the layout of what the condition saw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * Depth-first, with parents before children and the root included when it matches. loadedPage
     * depends on this order because it keeps the last match.
     */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** The page side of a presenter's web view: what the page's script reaches as "JinyAndroid". */
    static JavascriptBridge bridge(WebView webView) {
        // Null when no interface is registered under that name on the web view.
        return (JavascriptBridge) shadowOf(webView).getJavascriptInterface("JinyAndroid");
    }

    /**
     * The page shown last on the window, once loaded: its script reports the content's size and
     * place, as it does on a device.
     */
    static JavascriptBridge loadedPage(View window) {
        JavascriptBridge page = null;
        for (LeapWebView webView : find(window, LeapWebView.class)) {
            // The last web view in tree order that has a bridge wins. The window must hold at
            // least one, or the next line fails with a NullPointerException.
            if (bridge(webView) != null) page = bridge(webView);
        }
        // Reports the content as 200 by 60 at offset 200, 60, which gives the presenter a size and
        // place to show it with.
        page.setDimensions(200, 60);
        page.setOffset(200, 60);
        return page;
    }

    /**
     * Bounds in window coordinates, so views in the same window can be compared directly.
     */
    private static Rect onWindow(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** Whether the content sits right above or right below the anchor, within 20 px. */
    static boolean beside(View content, View anchor) {
        Rect box = onWindow(content), target = onWindow(anchor);
        // True when the content's bottom is within 20 px of the anchor's top, or its top within 20
        // px of the anchor's bottom. Content ending at y 480 over an anchor starting at 495
        // counts; a 25 px gap does not. Hidden content never counts.
        return content.isShown() && (Math.abs(box.bottom - target.top) <= 20 || Math.abs(box.top - target.bottom) <= 20);
    }

    public static class IntroActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // setTheme comes before super.onCreate so the layout is inflated with the app's theme.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.fragment_intro);
        }
    }

    public static class LoginActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.fragment_login);
        }
    }
}
