/*
 * Drives the UI controller by hand with instructions parsed from the server's project file, the
 * way detection would hand them over, and checks what appears on the screen's window or in
 * dialogs. Setup registers the controller with the application, opens the start screen and reads
 * the projects array. Each test then picks an assist by type through assist(), passes it on
 * through detect() or a broadcast, and waits on the views that result. overlays() counts every
 * decor-view child after the first as presenter output, so a screen must be opened, and its window
 * handed to the controller, before any assist is shown.
 */
package is.leap.android.aui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.zennelio.heishopbrazil.R;

import is.leap.android.aui.cache.DiscoveryCache;
import is.leap.android.core.FreshProcessRunner;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.AppProject;
import is.leap.android.core.data.model.ElementSnapshot;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapFlowDiscovery;
import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.util.FileUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


/**
 * U4 (flow-menu pick), U5-U8, U10, U16 and U17: the UI layer driven the way the core's detection
 * drives it (each assist of the stand-in's project handed over with its anchor resolved, after its
 * delay), and the way the creator drives it (its control broadcasts).
 */
@RunWith(FreshProcessRunner.class)
public class ContextListenerTest {
    private AuiRun run;
    private AUIController ui;
    /**
     * Decor view and anchor of the screen opened last; open() replaces both, so later helpers
     * follow the newest screen.
     */
    private View screen;
    private View anchor;
    /**
     * Read once in setup and edited in place by assist(), so an extra written by one assist() call
     * is still there for a later call in the same test.
     */
    private JSONArray projects;

    @Before
    public void openTheStartScreen() throws Exception {
        // The run comes before registration, and registration before open(), because open() hands
        // the window to the controller instance.
        run = new AuiRun();
        AUIController.register(RuntimeEnvironment.getApplication());
        ui = AUIController.instance;
        open(AuiRun.IntroActivity.class, R.id.btn_login);
        projects = run.server.projectFile(AuiRun.KEY).getJSONArray("projects");
    }

    private void open(Class<? extends Activity> screenClass, int anchorId) {
        // setup() takes the activity through its lifecycle up to resumed, so the anchor can be
        // found and the decor view has its content.
        Activity activity = Robolectric.buildActivity(screenClass).setup().get();
        screen = activity.getWindow().getDecorView();
        anchor = activity.findViewById(anchorId);
        ui.onWindowDetected(screen);
    }

    @After
    public void stopServer() {
        run.server.stop();
    }

    /**
     * The assist of that type as the core parses it (each assist is a project of its own),
     * anchored on the start screen's button.
     */
    private Instruction assist(String type, String extraKey, Object extraValue) throws Exception {
        // Projects are scanned in order, and the first one whose first assist has the wanted type
        // wins; projects without an assists array are skipped.
        for (int i = 0; i < projects.length(); i++) {
            JSONObject config = projects.getJSONObject(i).getJSONObject("config");
            JSONArray assists = config.optJSONArray("assists");
            // Only assists[0] is looked at, since each project here holds a single assist.
            JSONObject info = assists == null ? null : assists.getJSONObject(0).getJSONObject("instruction").getJSONObject("assistInfo");
            if (info == null || !info.getString("type").equals(type)) continue;
            // The extra goes into the JSON before parsing, so the parsed instruction carries it.
            // The change stays in projects, which is why a second call for the same type keeps it.
            if (extraKey != null) info.put(extraKey, extraValue);
            // Parsing again on each call gives a new Instruction, so setting its pointer view does
            // not reach instructions returned earlier.
            Instruction instruction = AppProject.fromJson(config, FileUtils.getResourcesFolder(), null).assists.get(0).instruction;
            instruction.setPointerView(anchor);
            return instruction;
        }
        // An unknown type fails with the type as the message.
        throw new AssertionError(type);
    }

    private void detect(Instruction instruction, long triggerDelay) {
        // The screen name, "assist" and "instant" stay fixed. triggerDelay is in milliseconds:
        // with 1500 the overlay is attached only after that much main-looper time.
        ui.onInstruction("intro", instruction, "assist", "instant", triggerDelay);
    }

    /** What the presenters put on the screen's window, beside the screen's own content. */
    private List<View> overlays() {
        List<View> views = new ArrayList<>();
        ViewGroup window = (ViewGroup) screen;
        // Index 0 is the screen's own content. A window with one child gives an empty list.
        for (int i = 1; i < window.getChildCount(); i++) views.add(window.getChildAt(i));
        return views;
    }

    private boolean overlayShown() {
        // Overlays can be attached but hidden until their page loads, so being present is not
        // enough.
        return overlays().stream().anyMatch(View::isShown);
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock and runs the tasks that fall due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void everyTypeShows() throws Exception {
        // Inline types are attached first, then shown once their page loads. Each must be hidden
        // again before the next type, because overlayShown matches any overlay, including one left
        // hidden from before.
        for (String type : new String[]{"LABEL", "TOOLTIP", "HIGHLIGHT_WITH_DESC", "PING", "DELIGHT"}) {
            detect(assist(type, null, null), 0);
            AuiRun.await(() -> !overlays().isEmpty());
            AuiRun.loadedPage(screen);
            AuiRun.await(this::overlayShown);
            ui.onLeapContextEvent("onAssistNotDetected");
            AuiRun.await(() -> !overlayShown());
        }
        // These types appear without a page load, so there is no wait for the overlay to be
        // attached.
        for (String type : new String[]{"BEACON", "SWIPE_LEFT", "SWIPE_UP", "SWIPE_RIGHT", "SWIPE_DOWN", "FINGER_RIPPLE"}) {
            detect(assist(type, null, null), 0);
            AuiRun.await(this::overlayShown);
            ui.onLeapContextEvent("onAssistNotDetected");
            AuiRun.await(() -> !overlayShown());
        }
        // Dialog types: wait for the newest dialog, load its page, then wait for its root to show.
        for (String type : new String[]{"POPUP", "FULLSCREEN", "CAROUSEL", "BOTTOMUP", "DRAWER"}) {
            detect(assist(type, null, null), 0);
            AuiRun.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            AuiRun.loadedPage(dialog);
            AuiRun.await(() -> dialog.findViewById(R.id.leap_dialog_root).isShown());
            ui.onLeapContextEvent("onAssistNotDetected");
            AuiRun.await(() -> !ShadowDialog.getLatestDialog().isShowing());
            // Clearing the newest dialog keeps the next type's wait from seeing the dialog just
            // closed.
            ShadowDialog.reset();
        }
    }

    /**
     * Waits as {@link AuiRun#await} does, with the tracker's background thread run only between the
     * frames: it reads the anchor's place from the same views that the frames and the checks read.
     */
    private static void awaitBetweenFrames(List<Looper> tracker, BooleanSupplier condition) {
        // At most 300 rounds of 100 ms, which is 30 s of main-looper time. After each round the
        // paused tracker loopers are drained, so position reads happen only between frames.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle(100);
            tracker.forEach(looper -> shadowOf(looper).idle());
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void aTooltipFollowsItsAnchorAndAnArrowPointsAtItWhenItCannotBeScrolledTo() throws Exception {
        // Switches to the login screen, with the username field as the anchor, so the tooltip sits
        // inside a scroll view.
        open(AuiRun.LoginActivity.class, R.id.et_username);
        List<Looper> tracker = new ArrayList<>();
        // Only loopers whose thread is named leap_bg_thread are collected and paused.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("leap_bg_thread")) tracker.add(looper);
        }
        tracker.forEach(looper -> shadowOf(looper).pause());
        Instruction tooltip = assist("TOOLTIP", null, null);
        ScrollView scroller = AuiRun.find(screen, ScrollView.class).get(0);
        // With a scroll view set, the tooltip can try scrolling before it falls back to an arrow.
        tooltip.setScrollView(scroller);
        detect(tooltip, 0);
        awaitBetweenFrames(tracker, () -> !overlays().isEmpty());
        AuiRun.loadedPage(screen);
        awaitBetweenFrames(tracker, this::overlayShown);
        // The newest overlay is taken as the tooltip's content.
        View content = overlays().get(overlays().size() - 1);
        awaitBetweenFrames(tracker, () -> AuiRun.beside(content, anchor));

        // The offset moves the anchor 40 px up without a layout pass. The assert shows the tooltip
        // has not followed yet.
        anchor.offsetTopAndBottom(-40);
        assertFalse(AuiRun.beside(content, anchor));
        // A draw dispatch is what makes the tooltip read the anchor's place again.
        anchor.getViewTreeObserver().dispatchOnDraw();
        awaitBetweenFrames(tracker, () -> AuiRun.beside(content, anchor));

        // Above the screen, with the scroll view at its top: nothing to scroll, so an arrow.
        anchor.offsetTopAndBottom(-2000);
        // With the anchor 2000 px above the screen, the arrow must show and the content must hide.
        anchor.getViewTreeObserver().dispatchOnDraw();
        awaitBetweenFrames(tracker, () -> screen.findViewById(is.leap.android.aui.R.id.img_arrow) != null
                && screen.findViewById(is.leap.android.aui.R.id.img_arrow).isShown());
        awaitBetweenFrames(tracker, () -> !content.isShown());
    }

    @Test
    public void aPageActionOrAnOutsideTapEndsTheAssistAndTheDelaysAreKept() throws Exception {
        // A 1500 ms delay: after 1000 ms the window has no overlay yet, and the await then lets
        // the rest pass.
        detect(assist("TOOLTIP", null, null), 1500);
        idle(1000);
        assertTrue(overlays().isEmpty());
        AuiRun.await(() -> !overlays().isEmpty());
        // A close action sent from the page ends the assist.
        AuiRun.loadedPage(screen).onAssistAction("{\"type\":\"action\",\"body\":{\"close\":true}}");
        AuiRun.await(() -> !overlayShown());

        detect(assist("POPUP", null, null), 0);
        AuiRun.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog popup = ShadowDialog.getLatestDialog();
        AuiRun.loadedPage(popup.getWindow().getDecorView());
        AuiRun.await(() -> popup.findViewById(R.id.leap_dialog_root).isShown());
        // A click on the dialog's root view closes the popup.
        popup.findViewById(R.id.leap_dialog_root).performClick();
        AuiRun.await(() -> !popup.isShowing());

        // autoDismissDelay of 2000 is written into the JSON before parsing.
        detect(assist("LABEL", "autoDismissDelay", 2000), 0);
        long detected = SystemClock.uptimeMillis();
        AuiRun.await(() -> !overlays().isEmpty());
        AuiRun.loadedPage(screen);
        AuiRun.await(this::overlayShown);
        // Idles until 1500 ms after detection, and not below zero. Detected at 10000 and now at
        // 10400, it idles 1100 ms; the label must still show, since 1500 is under 2000, and then
        // it hides.
        idle(Math.max(0, detected + 1500 - SystemClock.uptimeMillis()));
        assertTrue(overlayShown());
        AuiRun.await(() -> !overlayShown());
    }

    @Test
    public void aClickAssistClicksItsAnchor() throws Exception {
        // A one-element array lets the lambda count clicks.
        int[] clicks = {0};
        anchor.setOnClickListener(v -> clicks[0]++);

        detect(assist("CLICK", null, null), 0);

        // Exactly one click reaches the anchor, and no overlay is shown for a click assist.
        AuiRun.await(() -> clicks[0] == 1);
        assertFalse(overlayShown());
    }

    @Test
    public void aWebAssistIsPlacedOnItsElementOfThePage() throws Exception {
        // A 300×200 WebView is added to the content, then set in the core cache and handed to the
        // controller.
        WebView page = new WebView(anchor.getContext());
        ((ViewGroup) screen.findViewById(android.R.id.content)).addView(page, 300, 200);
        page.loadUrl("https://shop.example/");
        LeapCoreCache.setWebView(page);
        ui.onWebViewDetected(page);
        // The element snapshot is stored under the same identifier the assist gets below.
        LeapCoreCache.contextMetas.put("shop_entrar", ElementSnapshot.fromJson(new JSONObject("{\"tagName\":\"BUTTON\"}")));
        // This call only writes the identifier into the shared TOOLTIP config, and its result is
        // dropped. The next call adds isWeb and returns an instruction with both.
        assist("TOOLTIP", "identifier", "shop_entrar");
        detect(assist("TOOLTIP", "isWeb", true), 0);

        AuiRun.await(() -> shadowOf(page).getLastEvaluatedJavascriptCallback() != null);
        // The controller asks the page for the element's bounds with this exact script.
        assertEquals("javascript:getAssistBounds();", shadowOf(page).getLastEvaluatedJavascript());
        // The page's script answers with the element's bounds.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"left\":10,\"top\":100,\"right\":110,\"bottom\":140}");
        AuiRun.await(() -> !overlays().isEmpty());
        AuiRun.loadedPage(screen);
        // A plain view is put at the answered bounds, offset by the page's position: left 10, top
        // 100, size 110−10 = 100 by 140−100 = 40. beside() can then check the tooltip against it.
        View element = new View(anchor.getContext());
        ((ViewGroup) screen.findViewById(android.R.id.content)).addView(element, new FrameLayout.LayoutParams(100, 40));
        element.setX(page.getX() + 10);
        element.setY(page.getY() + 100);
        AuiRun.await(() -> AuiRun.beside(overlays().get(overlays().size() - 1), element));
    }

    @Test
    public void pickingAFlowOfAFlowMenuLeavesTheDiscoveryAndFollowsTheFlowsLink() throws Exception {
        JSONObject project = projects.getJSONObject(0).getJSONObject("config").getJSONObject("projectParameters");
        // A flow-menu discovery with id 203, anchored on the login button's identifier. Its
        // content base URL points at the server.
        LeapFlowDiscovery menu = LeapFlowDiscovery.build(new JSONObject("{\"id\":203,\"name\":\"Ajuda\","
                + "\"triggerMode\":\"FLOW_MENU_TRIGGER\",\"nativeIdentifiers\":[\"intro_btn_login\"],"
                + "\"instruction\":{\"assistInfo\":{\"type\":\"TOOLTIP\",\"identifier\":\"intro_btn_login\",\"htmlUrl\":\"discovery.html\"}}}"),
                null, false, ProjectParam.build(project), run.server.url() + "content/assists/", FileUtils.getResourcesFolder());
        menu.instruction.setPointerView(anchor);
        ui.onLeapFlowDiscovery(menu);
        AuiRun.await(() -> !overlays().isEmpty());

        // Opting in with a project id, a flow title and a deep link.
        AuiRun.loadedPage(screen).onAssistAction("{\"type\":\"action\",\"body\":{\"optIn\":true,"
                + "\"projectId\":\"prj-password-help\",\"flowTitle\":\"Recuperar a senha\",\"deepLink\":\"heishop://senha\"}}");

        // Discovery state is left, the link is started as an activity, and discovery 203 is marked
        // disabled.
        AuiRun.await(() -> !DiscoveryCache.inDiscovery);
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("heishop://senha", link.getDataString());
        assertTrue(DiscoveryCache.disabledFlowMap.get(203));
    }

    @Test
    public void theCreatorsBroadcastsReachTheCore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // All three broadcasts use the control action: logs on, locale "en", then the key.
        app.sendBroadcast(new Intent("is.leap.android.aui.AUIControlReceiver").putExtra("ACTION", "enableLogs").putExtra("VALUE", true));
        app.sendBroadcast(new Intent("is.leap.android.aui.AUIControlReceiver").putExtra("ACTION", "devModeSetAppLocale").putExtra("VALUE", "en"));
        app.sendBroadcast(new Intent("is.leap.android.aui.AUIControlReceiver").putExtra("ACTION", "API_KEY").putExtra("VALUE", AuiRun.KEY));

        AuiRun.await(() -> LeapCoreCache.isDevLogging);
        // The receiver registered for that action must carry RECEIVER_NOT_EXPORTED in its flags.
        int flags = shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction("is.leap.android.aui.AUIControlReceiver")).findFirst().get().flags;
        assertEquals(Context.RECEIVER_NOT_EXPORTED, flags & Context.RECEIVER_NOT_EXPORTED);
        assertEquals("en", LeapCoreCache.getAudioLocale());
        // The key broadcast makes the SDK answer the creator with its own broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "is.leap.android.creator.receiver.NotificationActionReceiver".equals(i.getAction())));
    }
}
