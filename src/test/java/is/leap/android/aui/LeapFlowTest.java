/*
 * Runs the SDK end to end from the start screen, letting the core's detection choose what to show.
 * Checks cover discovery, flow steps, the audio icon, the disable panel and downloaded content.
 * discoveryShownOn waits for the single ContainerLayout on the intro decor view, loads its page
 * and waits until it is visible. It returns the JavascriptBridge, which tests use to send page
 * actions such as OPT_IN and CLOSE. discoveryShownOn and login() rewrite screen, so content(),
 * icon() and showing() look at the current screen. firstStepShown and secondStepShown chain these
 * steps for tests that start mid-flow.
 */
package is.leap.android.aui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;

import is.leap.android.aui.cache.DiscoveryCache;
import is.leap.android.aui.ui.AudioIconView;
import is.leap.android.aui.ui.assist.view.RippleView;
import is.leap.android.aui.ui.view.layout.ContainerLayout;
import is.leap.android.aui.widget.views.DisableAssistantDialog;
import is.leap.android.aui.widget.views.JavascriptBridge;
import is.leap.android.aui.widget.views.LeapWebView;
import is.leap.android.core.FreshProcessRunner;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.Instruction;
import is.leap.android.core.data.model.LeapFlowDiscovery;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import standin.leap.LeapSdkServer;

/**
 * U1-U5, U11-U14 and the content download, from the start screen's two calls, with the core's
 * detection on the screens the stand-in's project targets.
 */
@RunWith(FreshProcessRunner.class)
public class LeapFlowTest {
    /**
     * Page action bodies sent through a JavascriptBridge: opt in to the flow, or close the assist.
     */
    private static final String OPT_IN = "{\"type\":\"action\",\"body\":{\"optIn\":true}}";
    private static final String CLOSE = "{\"type\":\"action\",\"body\":{\"close\":true}}";

    private AuiRun run;
    /**
     * Kept so login() can pause the start screen before the next one opens.
     */
    private ActivityController<AuiRun.IntroActivity> introController;
    private AuiRun.IntroActivity intro;
    private View screen;

    @After
    public void stopServer() {
        run.server.stop();
    }

    /** Starts Leap on the start screen and waits for its discovery's page, which it loads. */
    private JavascriptBridge discoveryShown() throws Exception {
        // Each test that calls this gets a new run, and with it a new server.
        run = new AuiRun();
        return discoveryShownOn(run.startOnIntro());
    }

    private JavascriptBridge discoveryShownOn(ActivityController<AuiRun.IntroActivity> controller) throws Exception {
        introController = controller;
        intro = controller.get();
        screen = intro.getWindow().getDecorView();
        // Exactly one container must be there before its page is loaded.
        AuiRun.await(() -> AuiRun.find(screen, ContainerLayout.class).size() == 1);
        JavascriptBridge page = AuiRun.loadedPage(screen);
        // The container becomes VISIBLE only after its page has loaded.
        AuiRun.await(() -> content().getVisibility() == View.VISIBLE);
        return page;
    }

    private ContainerLayout content() {
        // The first container found. Tests whose screen has more than one filter for themselves.
        return AuiRun.find(screen, ContainerLayout.class).get(0);
    }

    private boolean showing(String page) {
        // Matches on the end of the last loaded URL, so "step.html" also matches
        // ".../login-flow/step.html". String.valueOf turns a view that loaded nothing into "null",
        // which does not match.
        return AuiRun.find(screen, LeapWebView.class).stream()
                .anyMatch(w -> String.valueOf(shadowOf(w).getLastLoadedUrl()).endsWith(page));
    }

    private AudioIconView icon() {
        // get(0) fails when no icon is attached.
        return AuiRun.find(screen, AudioIconView.class).get(0);
    }

    /** The user leaves the start screen for the login screen. */
    private AuiRun.LoginActivity login() {
        // The start screen is paused before the login screen is built, so the core sees it leave.
        introController.pause();
        AuiRun.LoginActivity login = Robolectric.buildActivity(AuiRun.LoginActivity.class).setup().get();
        screen = login.getWindow().getDecorView();
        return login;
    }

    /** The flow opted into, its first step closed on the start screen: its next step on the login screen. */
    private JavascriptBridge secondStepShown() throws Exception {
        // The first step is closed on the start screen before leaving it. Only then is the step
        // expected on the login screen.
        firstStepShown(discoveryShown());
        ContainerLayout firstStep = content();
        AuiRun.loadedPage(firstStep).onAssistAction(CLOSE);
        AuiRun.await(() -> !firstStep.isShown());
        login();
        AuiRun.await(() -> showing("login-flow/step.html"));
        JavascriptBridge page = AuiRun.loadedPage(content());
        // Waits for both the step and its icon, then gives detection two more seconds to settle.
        AuiRun.await(() -> content().isShown() && !AuiRun.find(screen, AudioIconView.class).isEmpty());
        detectFor(2000);
        return page;
    }

    /** Lets time pass while the core detects, once a second. */
    private static void detectFor(long millis) throws InterruptedException {
        // Returns once SystemClock.uptimeMillis reaches the target. Starting at 5000 with 2000, it
        // ends when the clock reads 7000.
        long until = SystemClock.uptimeMillis() + millis;
        AuiRun.await(() -> SystemClock.uptimeMillis() >= until);
    }

    /** The flow opted into on the start screen, its first step shown with the icon. */
    private void firstStepShown(JavascriptBridge discovery) throws Exception {
        // Opting in loads the step page. Loading it brings the audio icon.
        discovery.onAssistAction(OPT_IN);
        AuiRun.await(() -> showing("step.html"));
        AuiRun.loadedPage(screen);
        AuiRun.await(() -> !AuiRun.find(screen, AudioIconView.class).isEmpty());
    }

    @Test
    public void startWithThePropertyShowsTheDiscoveryBesideItsAnchorWithItsContentDownloaded() throws Exception {
        discoveryShown();

        // The discovery must sit beside the login button.
        AuiRun.await(() -> AuiRun.beside(content(), intro.findViewById(com.zennelio.heishopbrazil.R.id.btn_login)));
        // The second /config/fetch request must carry the environment type.
        LeapSdkServer.Request fetch = run.server.requests("/config/fetch").get(1);
        assertEquals("android_hbr_prod", new JSONObject(fetch.body).getString("env_type"));
        LeapFlowDiscovery discovery = LeapCoreCache.getFlowDiscovery(201);
        for (String page : new String[]{"discovery.html", "icon.html", "step.html"}) {
            String url = run.server.url() + "content/login-flow/" + page;
            // Each page's local path comes from a different cache: the discovery's map, the icon
            // settings of "201", or the first stage of flow 301's first page.
            String path = page.equals("discovery.html") ? discovery.getContentAUIFileUriMap().get(url)
                    : page.equals("icon.html") ? LeapCoreCache.iconSettingMap.get("201").contentFileUriMap.get(url)
                    : LeapCoreCache.getFlowById(301).pages.get(0).stages.get(0).instruction.assistInfo.contentFileUriMap.get(url);
            // The file may still be downloading, hence the wait. Its bytes must equal the server's
            // copy.
            AuiRun.await(() -> new File(path).exists());
            assertEquals(new String(Files.readAllBytes(LeapSdkServer.DEFAULT_DIR.resolve("content").resolve(page))),
                    new String(Files.readAllBytes(new File(path).toPath())));
        }
    }

    @Test
    public void theLanguageChosenOnThePanelSpeaksTheStepThatOptingInShowsWithTheIconWhichDrags() throws Exception {
        // The language button opens the panel as a dialog. Its page then picks "en" and closes.
        discoveryShown().onAssistAction("{\"type\":\"action\",\"body\":{\"clickType\":\"languageButton\"}}");
        AuiRun.await(() -> ShadowDialog.getLatestDialog() != null);
        View panel = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AuiRun.loadedPage(panel).onAssistAction(
                "{\"type\":\"action\",\"body\":{\"close\":true,\"type\":\"onLanguageSelected\",\"localeCode\":\"en\"}}");
        AuiRun.await(() -> !ShadowDialog.getLatestDialog().isShowing() && "en".equals(LeapCoreCache.getAudioLocale()));

        // The discovery comes again, now in the chosen language.
        AuiRun.await(() -> AuiRun.find(screen, ContainerLayout.class).size() == 1 && content().getVisibility() != View.VISIBLE);
        AuiRun.loadedPage(screen).onAssistAction(OPT_IN);
        AuiRun.await(() -> showing("step.html"));
        AuiRun.loadedPage(screen);
        // Waits for the icon and for a text-to-speech instance to exist.
        AuiRun.await(() -> !AuiRun.find(screen, AudioIconView.class).isEmpty() && ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine's init callback is fired by hand with SUCCESS, so the step's text gets
        // spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Tap Sign in to go on.", shadowOf(tts).getLastSpokenText());

        // A 120 px upward drag must move the icon by more than 1 px.
        float restingY = icon().getY();
        drag(icon(), 0, -120);
        assertNotEquals(restingY, icon().getY(), 1f);
    }

    @Test
    public void optOutEndsTheDiscovery() throws Exception {
        // Close on the discovery page is the opt-out.
        discoveryShown().onAssistAction("{\"type\":\"action\",\"body\":{\"close\":true}}");

        AuiRun.await(() -> AuiRun.find(screen, ContainerLayout.class).stream().noneMatch(View::isShown));
        // Flow 201 is marked disabled, while the SDK stays in discovery state.
        assertTrue(DiscoveryCache.disabledFlowMap.get(201));
        assertTrue(DiscoveryCache.inDiscovery);
    }

    @Test
    public void droppingTheIconOnTheBottomCentreOpensTheDisablePanelWhoseYesDisables() throws Exception {
        firstStepShown(discoveryShown());

        AudioIconView icon = icon();
        // dx brings the icon's centre to the screen's horizontal centre, and dy drops it 30 px
        // lower. Screen width 480 with the icon at x 400 and width 60 gives 240 − 430 = −190.
        drag(icon, screen.getWidth() / 2f - (icon.getX() + icon.getWidth() / 2f), 30);

        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel instanceof DisableAssistantDialog);
        // The button's rounded frame paints its fill and its border once each.
        Canvas canvas = new Canvas();
        ((View) panel.findViewById(R.id.leap_txt_yes_wrapper).getParent()).draw(canvas);
        // Draws the parent of the yes button's wrapper onto a bare canvas and counts round-rect
        // paints.
        assertEquals(2, shadowOf(canvas).getRoundRectPaintHistoryCount());
        panel.findViewById(R.id.leap_txt_yes_wrapper).performClick();
        // Yes stores the project in the disabled list of the profile preferences, and the icon is
        // removed.
        AuiRun.await(() -> RuntimeEnvironment.getApplication().getSharedPreferences("leap_user_profile_shared_pref", 0)
                .getStringSet("perm_disabled_project_list", Collections.emptySet()).contains("dep-login-flow"));
        AuiRun.await(() -> AuiRun.find(screen, AudioIconView.class).isEmpty());
    }

    @Test
    public void eachAssistShowsOnItsScreenAfterTheOneBeforeIsClosed() throws Exception {
        // Closing the discovery brings a shown ripple on the start screen.
        discoveryShown().onAssistAction(CLOSE);
        AuiRun.await(() -> AuiRun.find(screen, RippleView.class).stream().anyMatch(View::isShown));

        View password = login().findViewById(com.zennelio.heishopbrazil.R.id.et_password);
        AuiRun.await(() -> showing("assists/tip.html"));
        ContainerLayout tooltip = content();
        AuiRun.loadedPage(screen).onAssistAction(CLOSE);
        // The next assist is any container other than the closed tooltip. It must end up beside
        // the password field.
        AuiRun.await(() -> AuiRun.find(screen, ContainerLayout.class).stream().anyMatch(c -> c != tooltip));
        ContainerLayout label = AuiRun.find(screen, ContainerLayout.class).stream().filter(c -> c != tooltip).findFirst().get();
        AuiRun.loadedPage(label);
        AuiRun.await(() -> AuiRun.beside(label, password));
    }

    @Test
    public void anAssistStaysOnItsFieldWhileTheScreenReadsPlacesEveryFrame() throws Exception {
        discoveryShown();
        View field = login().findViewById(com.zennelio.heishopbrazil.R.id.et_username);
        AuiRun.await(() -> showing("assists/tip.html"));
        AuiRun.loadedPage(screen);
        ContainerLayout tooltip = content();
        AuiRun.await(tooltip::isShown);

        // As a focused field does while a hint animates over it: each frame reads its place.
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                // Each frame reads the field's place 2000 times, invalidates it and posts itself
                // again, so this runs on every frame.
                for (int i = 0; i < 2000; i++) field.getLocationInWindow(new int[2]);
                field.invalidate();
                Choreographer.getInstance().postFrameCallback(this);
            }
        });
        // Four one-second checks: the tooltip must stay shown the whole time.
        for (int second = 0; second < 4; second++) {
            detectFor(1000);
            assertTrue(tooltip.isShown());
        }
    }

    @Test
    public void aFlowGoesOnOverTheScreensItPasses() throws Exception {
        JavascriptBridge secondStep = secondStepShown();

        assertTrue(content().isShown());
        // The login screen's tooltip page is not loaded while the flow's step is there. Closing
        // the step brings a dialog.
        assertFalse(showing("assists/tip.html"));
        secondStep.onAssistAction(CLOSE);
        AuiRun.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aStepSpeaksInTheDefaultLanguageUntilOneIsPicked() throws Exception {
        // Leap started before the first screen: no assist there takes its language first.
        run = new AuiRun();
        // Started with no activity, then the cache is waited on for discovery 201 before the start
        // screen is built.
        AuiRun.start();
        AuiRun.await(() -> LeapCoreCache.getFlowDiscovery(201) != null);
        firstStepShown(discoveryShownOn(Robolectric.buildActivity(AuiRun.IntroActivity.class).setup()));

        AuiRun.await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // With no language picked, the step speaks its default-language text.
        assertEquals("Toque em Entrar para continuar.", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void yesOnTheDisablePanelDisablesOnTheScreenTheFlowWentOnTo() throws Exception {
        secondStepShown();

        AudioIconView icon = icon();
        // The same drop as on the start screen, now on the login screen where the flow went on.
        drag(icon, screen.getWidth() / 2f - (icon.getX() + icon.getWidth() / 2f), 30);
        ShadowDialog.getLatestDialog().findViewById(R.id.leap_txt_yes_wrapper).performClick();
        AuiRun.await(() -> RuntimeEnvironment.getApplication().getSharedPreferences("leap_user_profile_shared_pref", 0)
                .getStringSet("perm_disabled_project_list", Collections.emptySet()).contains("dep-login-flow"));
        AuiRun.await(() -> AuiRun.find(screen, AudioIconView.class).isEmpty());
    }

    @Test
    public void aFlowStoppedFromItsIconStaysStopped() throws Exception {
        firstStepShown(discoveryShown());

        // Tapping the icon stops the flow. Two seconds later neither the step nor the icon is
        // back.
        icon().performClick();
        detectFor(2000);
        assertFalse(showing("step.html"));
        assertTrue(AuiRun.find(screen, AudioIconView.class).isEmpty());
    }

    @Test
    public void aFlowsStepInADialogCarriesTheFlowsIcon() throws Exception {
        firstStepShown(discoveryShown());

        // The core hands on the flow's dialog step (stage 503) as it does on the login screen.
        Instruction dialogStep = LeapCoreCache.getFlowById(301).pages.get(1).stages.get(1).instruction;
        // The pointer view is set by hand, then the step is passed with the "flow" type.
        dialogStep.setPointerView(intro.findViewById(com.zennelio.heishopbrazil.R.id.btn_login));
        AUIController.instance.onInstruction("intro", dialogStep, "flow", "instant", 0);
        AuiRun.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AuiRun.loadedPage(dialog);
        // The dialog's own decor view must hold a shown icon.
        AuiRun.await(() -> AuiRun.find(dialog, AudioIconView.class).stream().anyMatch(View::isShown));
    }

    /** A finger put on the view, moved by (dx, dy) and lifted. */
    private static void drag(View view, float dx, float dy) throws Exception {
        // Starts at the view's centre in its parent's coordinates, and events go to the view
        // directly.
        float x = view.getX() + view.getWidth() / 2f, y = view.getY() + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves of a quarter each, 20 ms apart in event time, with 50 ms of looper time after
        // each. For dy −120, y goes −30, −60, −90, −120.
        for (int step = 1; step <= 4; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE, x + dx * step / 4, y + dy * step / 4, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The lift is at the full offset. The last idle lets the work done after the drop run.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
