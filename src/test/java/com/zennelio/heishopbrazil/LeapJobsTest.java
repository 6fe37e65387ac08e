/*
 * Runs the app with the guidance SDK switched on, each test in a fresh process because the SDK
 * keeps its state in statics. A second @Before turns analytics back on and swaps in a driver that
 * writes to a buffer, so that shown and guidance can read the current screen as text. await polls
 * with driver waits because the SDK works on its own threads and clock. The tests check what the
 * SDK's server and the creator's backend receive, and what the SDK's web view shows over the app.
 */
package com.zennelio.heishopbrazil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.zennelio.view.activity.LoginActivity;

import is.leap.android.core.FreshProcessRunner;
import is.leap.android.core.LeapCore;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ProjectProps;
import is.leap.android.creator.CreatorSdk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The guidance SDK joined into the app, from its launcher as the start command runs it: the start
 * screen starts Leap and the creator when the shop's status enables analytics, against the SDK's
 * server and the creator's backend on one host. Each test is a fresh process: the SDK keeps its
 * state in statics.
 */
@RunWith(FreshProcessRunner.class)
public class LeapJobsTest extends AppJobTest {
    /**
     * The key the tests start the SDK with, the same one the creator's beacon reports as
     * appApiKey.
     */
    private static final String KEY = "YOUR_LEAP_API_KEY";
    /**
     * Collects what the driver prints; only shown() clears it.
     */
    private final ByteArrayOutputStream screen = new ByteArrayOutputStream();

    @Before
    public void enableAnalytics() {
        // JUnit runs the superclass's @Before first, so this switches analytics back on after
        // AppJobTest turned it off and before the test starts.
        host.server.setAnalyticsEnabled(true);
        driver = new AppDriver(new PrintStream(screen, true));
    }

    @After
    public void stopCamera() {
        System.clearProperty("standin.camera.image");
    }

    /** What the start command shows now. */
    private String shown() {
        // Cleared first, so the text returned holds only this dump.
        screen.reset();
        driver.dump();
        return screen.toString();
    }

    /** Whether the SDK's content shows over the screen with the page (under the server's content/). */
    private boolean guidance(String page) {
        // (?s) lets ".*" run across lines. A ContainerLayout line must be followed directly by an
        // indented LeapWebView line whose URL has /content/ and then the page. The page goes into
        // the regex unquoted, so the "." in "tip.html" matches any character.
        return shown().matches("(?s).*ContainerLayout\n\\s+LeapWebView url=\\S+/content/" + page + ".*");
    }

    /** Lets time pass until the condition holds: the SDK works on its threads and on a clock. */
    private void await(BooleanSupplier condition) {
        // At most 40 waits of 250 ms, 10 seconds of app time. The final assertion then fails the
        // test if the condition still does not hold.
        for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
            driver.waitFor(250);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void theStartScreenStartsLeapWithItsPropertyAndShowsTheGuidance() throws Exception {
        driver.launch();

        await(() -> guidance("login-flow/discovery.html"));
        boolean withProperty = false;
        for (var fetch : host.leapServer.requests("/config/fetch")) {
            // Any one config fetch carrying this env_type is enough; optString gives an empty
            // string when the field is missing.
            withProperty |= "android_hbr_prod".equals(new JSONObject(fetch.body).optString("env_type"));
        }
        assertTrue(withProperty);
    }

    @Test
    public void aSubFlowStartedByTheAppShowsItsConnectedProjectsStepOnTheLoginScreen() {
        openLogin();
        await(() -> guidance("assists/tip.html"));

        // The deployment alone brings its sub-flow's project and keeps it off; the sub-flow shows it.
        LeapCore.start(KEY, null, new ProjectProps("dep-login-flow"));
        // Waiting for the cache to list the project, then 2 seconds more, shows that the step
        // stays hidden because it is kept off and not because it has not loaded yet.
        await(() -> LeapCoreCache.flowProjectIds.contains("dep-login-flow"));
        driver.waitFor(2000);
        assertFalse(guidance("password-help/step.html"));
        // The "#"-joined id starts the sub-flow inside its deployment, which brings its step on
        // screen.
        LeapCore.start(KEY, null, new ProjectProps("dep-login-flow#dep-password-help"));

        await(() -> guidance("password-help/step.html"));
    }

    @Test
    public void theKeyboardOverAnAssistsFieldHidesItForItsArrowUntilBack() {
        openLogin();
        await(() -> guidance("assists/tip.html"));
        // A message from the tip's page with body.close asks the SDK to close it.
        driver.page("tip.html", "{\"body\":{\"close\":true}}");
        await(() -> !guidance("assists/tip.html"));
        // The label on the password field, which the keyboard covers.
        await(() -> guidance("assists/tip.html"));

        driver.type("et_password", PASSWORD);
        // Once the keyboard covers the password field, the SDK shows the img_arrow image in place
        // of the tip.
        await(() -> shown().contains("ImageView #img_arrow") && !guidance("assists/tip.html"));
        driver.back();
        await(() -> !shown().contains("img_arrow"));
        // The first back closes the keyboard and the arrow and does not leave the login screen.
        assertTrue(driver.current() instanceof LoginActivity);
    }

    @Test
    public void aSelfHostedStartShowsThePagesOfTheHostedFolder() {
        driver.launch();
        await(() -> guidance("login-flow/discovery.html"));
        String hosted = host.leapServer.selfHostedUrl(KEY) + "examplevendor/";

        LeapCore.setSelfHostedBaseUrl(host.leapServer.selfHostedUrl(KEY));
        LeapCore.start(KEY);
        // resolvedUrls maps a hosted page's URL to its local file; the key appearing means the SDK
        // has resolved the page from the hosted folder.
        await(() -> LeapCoreCache.resolvedUrls.containsKey(hosted + "tip.html"));
        driver.click("btn_login");

        await(() -> shown().contains("LeapWebView url=" + hosted + "tip.html\n"));
        // The pages of both screens are downloaded from the hosted folder.
        for (String page : new String[]{"tip.html", "discovery.html"}) {
            // File.length is 0 for a file not yet written, so this waits until each page's file
            // has content.
            await(() -> new File(LeapCoreCache.resolvedUrls.get(hosted + page)).length() > 0);
        }
    }

    @Test
    public void errorReportsOfTheCreatorAndTheSdkAreKeptByTheBackendOnTheOneHost() {
        driver.launch();
        // Two beacons are waited for so that the creator has paired before errors are sent.
        await(() -> host.creatorBackend.received("alfred/api/v1/device/beacon").size() >= 2);

        CreatorSdk.getInstance().sendErrorMessage("handleBeaconFailure(): Response: 500");
        try {
            LeapCoreCache.getLeapContext(1, null);
        } catch (NullPointerException crash) {
            // The NullPointerException from the cache call is given to the default uncaught
            // exception handler, as a crash would be, while the test thread keeps running.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        }
        LeapCore.start(KEY);

        await(() -> host.creatorBackend.received("odin/api/v1/exception").size() == 2);
        List<JsonObject> reports = host.creatorBackend.received("odin/api/v1/exception");
        // The two reports may arrive in either order; the creator's is the one with an
        // exceptionType field, and the SDK's is the other.
        JsonObject creator = reports.get(reports.get(0).has("exceptionType") ? 0 : 1);
        JsonObject sdk = reports.get(reports.get(0).has("exceptionType") ? 1 : 0);
        assertEquals("handleBeaconFailure(): Response: 500", creator.get("data").getAsString());
        // The creator's report carries the id the device got from its first beacon.
        assertEquals(host.creatorBackend.received("alfred/api/v1/device/beacon").get(0).get("id").getAsString(),
                creator.get("leapId").getAsString());
        assertEquals("leap_crash", sdk.get("eventName").getAsString());
        assertEquals(LeapCoreCache.leapUid, sdk.get("leapId").getAsString());
    }

    @Test
    public void theCreatorStartsFromTheManifestPairsOnTheAppsKeyAndReachesItsBackendOnTheOneHost() {
        driver.launch();

        await(() -> host.creatorBackend.received("alfred/api/v1/device/beacon").size() >= 2);
        JsonObject beacon = host.creatorBackend.received("alfred/api/v1/device/beacon").get(0);
        assertEquals("YOUR_LEAP_API_KEY", beacon.get("appApiKey").getAsString());
        // Pairing: the creator's apps call uses the id from the first beacon as its leapId.
        assertEquals(beacon.get("id").getAsString(),
                host.creatorBackend.received("alfred/api/v1/apps/creator").get(0).get("leapId").getAsString());
    }

    @Test
    public void aPreviewScannedByTheCreatorIsPlayedOverTheAppUntilItsCross() {
        openLogin();
        await(() -> host.creatorBackend.received("alfred/api/v1/device/beacon").size() >= 2);
        driver.creator("layout_creator_wfx_home");
        driver.click("layout_preview_projects");
        driver.waitFor(400);
        // The image must be set before the scan that the next creator tap starts.
        System.setProperty("standin.camera.image", "stubs/standin/creator/welcome-tour-qr.png");
        driver.creator("layout_creator_icon_mode_bottom");

        await(() -> driver.current() instanceof LoginActivity && guidance("welcome-tour/tip.html"));
        // The same icon now serves as the preview's cross, and closing it removes the SDK's
        // container.
        driver.creator("layout_creator_icon_mode_bottom");
        await(() -> !shown().contains("ContainerLayout\n"));
    }
}
