/*
 * Checks the core's event paths: analytics posted to the server and handed to a host callback, a
 * crash caught by the default handler and sent with the next start, and the creator's key check.
 * Before each test a project is started with ProjectProps naming a deployment and sub-flow, so
 * events have a current project to belong to.
 */
package is.leap.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ProjectProps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import standin.leap.LeapSdkServer;

/** C15 analytics delivery, C16 crash capture, C19 the creator's key handshake. */
@RunWith(FreshProcessRunner.class)
public class LeapCoreEventsTest {
    private CoreRun run;

    /** A project started by the app, its sub-flow started at once: the SDK has a current project. */
    @Before
    public void startAProject() throws Exception {
        // init() comes before start, and the test waits until onSubFlowAutoStart has been told.
        run = new CoreRun().init();
        LeapCore.start(CoreRun.KEY, null, new ProjectProps("dep-password-help#sub"));
        CoreRun.await(() -> run.told.contains("onSubFlowAutoStart"));
    }

    @After
    public void stopServer() {
        run.server.stop();
    }

    @Test
    public void flowEventsArePostedAndHandedToTheHost() throws Exception {
        List<Map<String, Object>> host = Collections.synchronizedList(new ArrayList<>());
        // Collects every event map handed to the host.
        LeapCoreInternal.setLeapEventCallbacks(host::add);

        run.ui.onAutoFlowStart();
        run.ui.onFlowStopFromIcon();

        // Both events go in the first post, in call order, with the project, the session and the
        // key header.
        CoreRun.await(() -> !run.server.requests("/odin/api/v1/analytics").isEmpty());
        LeapSdkServer.Request post = run.server.requests("/odin/api/v1/analytics").get(0);
        JSONArray events = new JSONArray(post.body);
        assertEquals("flow_start", events.getJSONObject(0).getString("eventName"));
        assertEquals("flow_stop", events.getJSONObject(1).getString("eventName"));
        assertEquals("prj-password-help", events.getJSONObject(0).getString("projectId"));
        assertEquals(LeapCoreCache.leapSessionId, events.getJSONObject(0).getString("sessionId"));
        assertEquals(CoreRun.KEY, post.headers.get("x-jiny-client-id"));
        // Delivered events are cleared from the analytics preferences.
        CoreRun.await(() -> run.prefs("leap_analytics_shared_pref").getAll().isEmpty() && !host.isEmpty());
        assertEquals("flow_start", host.get(0).get("eventName"));
    }

    @Test
    public void anSdkCrashIsKeptAndSentWithTheNextStart() throws Exception {
        Throwable crash = null;
        try {
            // This call throws a NullPointerException, which stands as the crash.
            LeapCoreCache.getLeapContext(1, null);
        } catch (NullPointerException e) {
            crash = e;
        }

        // Handed to the default handler as if it were uncaught. The next start sends it to the
        // exception endpoint.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        LeapCore.start(CoreRun.KEY);

        CoreRun.await(() -> !run.backend.received("odin/api/v1/exception").isEmpty());
        JsonObject event = run.backend.received("odin/api/v1/exception").get(0);
        assertEquals("leap_crash", event.get("eventName").getAsString());
        assertTrue(event.get("data").getAsString().contains("NullPointerException"));
        assertEquals("dep-password-help", event.get("deploymentId").getAsString());
        assertEquals(LeapCoreCache.leapUid, event.get("leapId").getAsString());
    }

    @Test
    public void theCreatorsKeyIsAnsweredOnAMatchAndStopsLeapOnAMismatch() throws Exception {
        run.ui.verifyApiKeyFromCreator(CoreRun.KEY);

        // The first broadcast answers the creator, addressed to the app's own package.
        Intent answer = shadowOf(run.app).getBroadcastIntents().get(0);
        assertEquals("is.leap.android.creator.receiver.NotificationActionReceiver", answer.getAction());
        assertEquals("matchingApiKey", answer.getStringExtra("action"));
        assertEquals(LeapCoreCache.leapSessionId, answer.getStringExtra("sessionId"));
        assertEquals(run.app.getPackageName(), answer.getPackage());

        // A different key shows the mismatch toast and tells onActivityPause.
        run.ui.verifyApiKeyFromCreator("ANOTHER_KEY");

        assertEquals("Api Key not matching for LeapCreator and Leap SDK. Please check!", ShadowToast.getTextOfLatestToast());
        assertTrue(run.told.contains("onActivityPause"));
    }
}
