/*
 * Drives LeapCore through disabling, offline sync, self-hosted content and reconnection. Each test
 * builds a CoreRun, which carries a local server and records core callbacks in told, and starts
 * the core. It then polls with CoreRun.await until the asynchronous work shows up in server
 * requests, shared preferences or LeapCoreCache. The server is stopped after every test.
 */
package is.leap.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ProjectParam;
import is.leap.android.core.data.model.ProjectProps;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetwork;

/** C8 disable, C9 offline sync, C10 self-hosted content, C17 connectivity. */
@RunWith(FreshProcessRunner.class)
public class LeapCoreSyncTest {
    private static final String HELP = "dep-password-help";
    private CoreRun run;

    @After
    public void stopServer() {
        // Runs after every test and needs run to be set, so each test assigns it on its first
        // line.
        run.server.stop();
    }

    private boolean analyticsSent(String eventName) {
        // Matches by substring over every analytics body the server received, so the event may sit
        // anywhere inside a batched request.
        for (standin.leap.LeapSdkServer.Request request : run.server.requests("/odin/api/v1/analytics")) {
            if (request.body.contains("\"eventName\":\"" + eventName + "\"")) return true;
        }
        return false;
    }

    @Test
    public void disableEndsTheSessionAndSendsItsEvents() throws Exception {
        run = new CoreRun().init();
        // Embeds HELP + "#sub" and waits for onSubFlowAutoStart, so disable has a running session
        // to end.
        LeapCore.start(CoreRun.KEY, null, new ProjectProps(HELP + "#sub"));
        CoreRun.await(() -> run.told.contains("onSubFlowAutoStart"));

        LeapCore.disable();

        // The cache flags change synchronously. The analytics send and the clearing of prefs
        // happen later and are awaited below.
        assertFalse(LeapCoreCache.isLeapEnabled);
        assertTrue(LeapCoreCache.flowDiscoveries.isEmpty());
        CoreRun.await(() -> analyticsSent("leap_sdk_disable"));
        // An empty analytics store shows that the queued events were sent rather than left behind.
        CoreRun.await(() -> run.prefs("leap_analytics_shared_pref").getAll().isEmpty());
    }

    @Test
    public void offlineSyncStoresTheProjectsDisabledUntilStarted() throws Exception {
        run = new CoreRun().init();
        LeapCore.start(CoreRun.KEY);
        // The first config fetch must finish first, so the offline fetch is the second request,
        // index 1 below.
        CoreRun.await(() -> run.told.contains("onConfigFetched"));

        LeapCore.offlineSync(Collections.singletonList(HELP));

        CoreRun.await(() -> run.told.contains("onOfflineConfigFetched"));
        // The offline fetch names its projects as a JSON array in the x-jiny-deployment-ids
        // header.
        assertEquals("[\"" + HELP + "\"]", run.server.requests("/odin/api/v1/config/fetch").get(1).headers.get("x-jiny-deployment-ids"));
        // The list is persisted under offline_sync_list, which the reconnect test seeds to play a
        // restart.
        assertEquals(HELP, new JSONArray(run.prefs("leap_shared_pref").getString("offline_sync_list", null)).getString(0));
        // The param arrives asynchronously under discovery_202 and must stay disabled until the
        // project is started.
        CoreRun.await(() -> {
            ProjectParam help = LeapCoreCache.projectParams.get("discovery_202");
            return help != null && !help.isEnabled();
        });
        assertTrue(CoreRun.hasDiscovery(202));
        // The config key is leap_configuration joined directly to the project id.
        assertTrue(run.prefs("leap_shared_pref").contains("leap_configuration" + HELP));
    }

    @Test
    public void selfHostedContentComesFromTheSegmentsTheUserIsIn() throws Exception {
        run = new CoreRun().init();
        // Set before start, so the core reads segments from this URL instead of calling
        // config/fetch.
        LeapCore.setSelfHostedBaseUrl(run.server.selfHostedUrl(CoreRun.KEY));

        LeapCore.start(CoreRun.KEY);

        CoreRun.await(() -> run.told.contains("onConfigFetched"));
        // Only the segmentation index and the segment the user is in are loaded. The prod segment
        // and the config endpoint stay untouched.
        assertEquals(1, run.server.requests("/examplevendor/segmentation.json").size());
        assertEquals(1, run.server.requests("/config/segment-everyone.json").size());
        assertTrue(run.server.requests("/config/segment-prod.json").isEmpty());
        assertTrue(run.server.requests("/odin/api/v1/config/fetch").isEmpty());
        assertEquals(1, LeapCoreCache.contextFlows.size());

        // Flushing env_type moves the user into the prod segment, which is fetched exactly once
        // and brings discovery 201.
        LeapCore.flush(Collections.singletonMap("env_type", "android_hbr_prod"));

        CoreRun.await(() -> CoreRun.hasDiscovery(201));
        assertEquals(1, run.server.requests("/config/segment-prod.json").size());
    }

    @Test
    public void reconnectingFetchesTheOfflineProjectsStillMissing() throws Exception {
        // Built without init so prefs can be seeded first, as if an earlier process had stored the
        // key and a pending offline list.
        run = new CoreRun();
        run.prefs("leap_shared_pref").edit().putString("leap_api_key", CoreRun.KEY)
                .putString("offline_sync_list", "[\"" + HELP + "\"]").commit();
        run.init();
        ConnectivityManager connectivity = (ConnectivityManager) run.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Nothing is fetched at init, while the device is not yet told of a network.
        assertTrue(run.server.requests("/odin/api/v1/config/fetch").isEmpty());

        // Every network callback the core registered is told a network became available, which
        // plays the reconnect.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }

        CoreRun.await(() -> run.prefs("leap_shared_pref").contains("leap_configuration" + HELP));
        // Index 0 because the reconnect fetch is the first config request of this process.
        assertEquals("[\"" + HELP + "\"]", run.server.requests("/odin/api/v1/config/fetch").get(0).headers.get("x-jiny-deployment-ids"));
    }
}
