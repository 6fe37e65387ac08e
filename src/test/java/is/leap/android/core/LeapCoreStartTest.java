/*
 * Covers init, start, starting one project, custom properties and the getters, each in a fresh
 * process. Each test builds a CoreRun, runs init, optionally starts with a key, properties or a
 * project, and waits for the listener or the preferences to show the result. It then checks the
 * requests the server saw, the values in LeapCoreCache and what is stored in shared preferences.
 */
package is.leap.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ProjectProps;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.leap.LeapSdkServer;

/** C1 init, C2 start, C3 one project, C4 custom properties, C22 getters. */
@RunWith(FreshProcessRunner.class)
public class LeapCoreStartTest {
    private CoreRun run;

    @After
    public void stopServer() {
        run.server.stop();
    }

    @Test
    public void initRestoresTheLastRunOfflineAndUsesTheDevModeServer() throws Exception {
        run = new CoreRun();
        // The values are written before init so that init can restore them offline.
        run.prefs("leap_shared_pref").edit().putString("leap_id", "uid-earlier").putString("client_app_locale", "en").commit();

        run.init();

        assertEquals("uid-earlier", LeapCoreCache.leapUid);
        assertEquals("en", LeapCoreCache.clientAppLocale);
        assertEquals(run.server.url(), LeapCoreCache.baseUrl);
        assertNotNull(LeapCoreCache.leapSessionId);
        // init alone sends nothing to the server.
        assertTrue(run.server.requests("").isEmpty());
    }

    @Test
    public void startFetchesTheKeysConfigAppliesAndCachesIt() throws Exception {
        run = new CoreRun().init();

        LeapCore.start(CoreRun.KEY);

        CoreRun.await(() -> run.told.contains("onConfigFetched"));
        LeapSdkServer.Request fetch = run.server.requests("/odin/api/v1/config/fetch").get(0);
        assertEquals("PUT", fetch.method);
        assertEquals(CoreRun.KEY, fetch.headers.get("x-jiny-client-id"));
        // The first start in a fresh process counts as session 1.
        assertEquals(1, new JSONObject(fetch.body).getInt("sessionCount"));
        assertEquals(CoreRun.KEY, run.prefs("leap_shared_pref").getString("leap_api_key", null));
        // The key's config has 18 context flows and no discoveries, and the cached copy keeps the
        // same 18 entries, marked as compressed.
        assertEquals(18, LeapCoreCache.contextFlows.size());
        assertTrue(LeapCoreCache.flowDiscoveries.isEmpty());
        JSONObject cached = new JSONObject(run.prefs("leap_shared_pref").getString("leap_configuration", null));
        assertEquals(18, cached.getJSONArray("data").length());
        assertTrue(cached.getBoolean("isCompressed"));
        // Per-deployment parameters are stored under the deployment id.
        assertNotNull(run.prefs("leap_shared_pref").getString("dep_id_proj_param_dep-assists", null));
    }

    @Test
    public void aKeyTheServerRefusesDropsTheCachedConfig() throws Exception {
        run = new CoreRun().init();
        LeapCore.start(CoreRun.KEY);
        // The first key's config must be cached before the refused key is tried.
        CoreRun.await(() -> run.prefs("leap_shared_pref").contains("leap_configuration"));

        LeapCore.start("UNKNOWN_KEY");

        CoreRun.await(() -> !run.prefs("leap_shared_pref").contains("leap_configuration"));
        // The second fetch carries the refused key.
        assertEquals("UNKNOWN_KEY", run.server.requests("/odin/api/v1/config/fetch").get(1).headers.get("x-jiny-client-id"));
    }

    @Test
    public void startingOneProjectFetchesThatDeployment() throws Exception {
        run = new CoreRun().init();

        LeapCore.start(CoreRun.KEY, null, new ProjectProps("dep-password-help"));

        CoreRun.await(() -> run.told.contains("onConfigFetched"));
        LeapSdkServer.Request fetch = run.server.requests("/odin/api/v1/config/fetch").get(0);
        // The deployment ids travel as a JSON array in a header.
        assertEquals("[\"dep-password-help\"]", fetch.headers.get("x-jiny-deployment-ids"));
        // One project's config is cached under the config key with its deployment id appended.
        assertNotNull(run.prefs("leap_shared_pref").getString("leap_configurationdep-password-help", null));
        assertTrue(CoreRun.hasDiscovery(202));
    }

    @Test
    public void projectsStartedWhenTheLoadedOneHasNoSoundsAreApplied() throws Exception {
        run = new CoreRun().init();
        LeapCore.start(CoreRun.KEY);
        CoreRun.await(() -> run.told.contains("onConfigFetched"));
        // Logging out ends the first session before the projects are started.
        LeapCore.logout();

        // The loaded project (the assists) has no sounds; the first started has none, the next some.
        LeapCore.start(CoreRun.KEY, null, new ProjectProps("dep-password-help"));
        // Each start is awaited through the count of onConfigFetched calls, so the counts 2 and 3
        // mark the two project starts.
        CoreRun.await(() -> run.toldTimes("onConfigFetched") == 2);
        LeapCore.start(CoreRun.KEY, Collections.singletonMap("env_type", "android_hbr_prod"), new ProjectProps("dep-login-flow"));

        CoreRun.await(() -> run.toldTimes("onConfigFetched") == 3);
        assertTrue(CoreRun.hasDiscovery(202) && CoreRun.hasDiscovery(201));
        // The sounds of the later project, which has some, are the ones applied.
        assertEquals("toque-entrar", LeapCoreCache.soundsMap.get("pt").get(0).name);
    }

    @Test
    public void flushedPropertiesAreStoredAndRefetchTheirAudiencesProjects() throws Exception {
        run = new CoreRun().init();
        LeapCore.start(CoreRun.KEY);

        LeapCore.flush(Collections.singletonMap("env_type", "android_hbr_prod"));

        CoreRun.await(() -> CoreRun.hasDiscovery(201));
        // The flush triggers a second fetch whose body carries the property.
        LeapSdkServer.Request refetch = run.server.requests("/odin/api/v1/config/fetch").get(1);
        assertEquals("android_hbr_prod", new JSONObject(refetch.body).getString("env_type"));
        assertEquals("android_hbr_prod", new JSONObject(run.prefs("leap_property_shared_pref")
                .getString("leap_custom_user_properties", null)).getString("env_type"));
    }

    @Test
    public void gettersGiveTheKeyAndTheSelfHostedUrl() throws Exception {
        run = new CoreRun();
        // There is no key before init.
        assertNull(LeapCore.getAPIKey());
        run.init();

        LeapCore.setAPIKey(CoreRun.KEY);
        LeapCore.setSelfHostedBaseUrl(run.server.selfHostedUrl(CoreRun.KEY));

        assertEquals(CoreRun.KEY, LeapCore.getAPIKey());
        assertEquals(run.server.selfHostedUrl(CoreRun.KEY), LeapCore.getSelfHostedBaseUrl());
    }
}
