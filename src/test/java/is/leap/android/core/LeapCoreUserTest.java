/*
 * Checks how LeapCore keeps user identity and state: setting a unique id, restoring a profile,
 * pushing profile changes, logout and app locale. Each test starts the core and waits for its
 * first onConfigFetched, so later counts of that callback start from one. setUser then waits for
 * the second. Assertions read the server's recorded requests and the user profile, main and
 * property preference stores.
 */
package is.leap.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import is.leap.android.core.data.LeapCoreCache;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.leap.LeapSdkServer;

/** C5 unique id and profile restore, C6 profile sync, C7 logout, C11 app locale. */
@RunWith(FreshProcessRunner.class)
public class LeapCoreUserTest {
    /**
     * The unique id the tests set, also expected as the profile id the server receives.
     */
    private static final String USER = "12345678000195";
    private CoreRun run;

    @Before
    public void startLeap() throws Exception {
        run = new CoreRun().init();
        LeapCore.start(CoreRun.KEY);
        CoreRun.await(() -> run.told.contains("onConfigFetched"));
    }

    @After
    public void stopServer() {
        run.server.stop();
    }

    private String userState(String key) {
        // Reads user state directly from the profile prefs, giving null when the key is absent.
        return run.prefs("leap_user_profile_shared_pref").getString(key, null);
    }

    /** The client's user, new to the server, once the answer to its config fetch is in. */
    private void setUser() throws Exception {
        LeapCore.setUniqueId(USER);
        // setUniqueId causes a second config fetch. Waiting for it means the server knows the user
        // before profile updates are made.
        CoreRun.await(() -> run.toldTimes("onConfigFetched") == 2);
    }

    @Test
    public void userStateChangesArePutToTheProfileOfTheClientsUser() throws Exception {
        setUser();
        // A locale change is a user state change, which the core puts to the profile endpoint.
        LeapCore.setAppLocale("en");

        CoreRun.await(() -> !run.server.requests("/odin/api/v1/profile").isEmpty());
        JSONObject profile = new JSONObject(run.server.requests("/odin/api/v1/profile").get(0).body);
        assertEquals(USER, profile.getString("id"));
        assertEquals("en", profile.getJSONObject("properties").getString("language_selected"));
        // The stored last_updated_at must equal the timestamp sent, so client and server hold the
        // same profile version.
        assertEquals(profile.getString("updatedAt"), userState("last_updated_at"));
    }

    @Test
    public void settingTheUniqueIdRestoresTheUsersProfile() throws Exception {
        setUser();
        LeapCore.setAppLocale("en");
        CoreRun.await(() -> !run.server.requests("/odin/api/v1/profile").isEmpty());
        // Logout wipes local user state, and the await confirms language_selected is gone before
        // the id is set again.
        LeapCore.logout();
        CoreRun.await(() -> userState("language_selected") == null);

        LeapCore.setUniqueId(USER);

        // The language can return only from the server's stored profile, since logout removed it
        // locally.
        CoreRun.await(() -> "en".equals(userState("language_selected")));
        // Index 2: the startup fetch, the setUser fetch, then the fetch after the second
        // setUniqueId, which carries the id in wfxProfile.
        LeapSdkServer.Request fetch = run.server.requests("/odin/api/v1/config/fetch").get(2);
        assertEquals(USER, new JSONObject(fetch.body).getJSONObject("wfxProfile").getString("id"));
        assertTrue(run.told.contains("onSetUserIdCalledByClient"));
    }

    @Test
    public void logoutClearsTheUsersDataAndStartsANewUser() throws Exception {
        // Flushing a property causes the second config fetch, and setUniqueId causes the third.
        LeapCore.flush(Collections.singletonMap("env_type", "android_hbr_prod"));
        CoreRun.await(() -> run.toldTimes("onConfigFetched") == 2);
        LeapCore.setUniqueId(USER);
        CoreRun.await(() -> run.toldTimes("onConfigFetched") == 3);
        String before = LeapCoreCache.leapUid;

        LeapCore.logout();

        assertTrue(run.told.contains("onLogout"));
        // Logout makes a new leapUid and persists it as leap_id.
        assertNotEquals(before, LeapCoreCache.leapUid);
        assertEquals(LeapCoreCache.leapUid, run.prefs("leap_shared_pref").getString("leap_id", null));
        // The bare key leap_configuration, with no project suffix, must be gone.
        assertFalse(run.prefs("leap_shared_pref").contains("leap_configuration"));
        assertFalse(run.prefs("leap_shared_pref").contains("uniqueIdSetByClient"));
        assertFalse(run.prefs("leap_property_shared_pref").contains("leap_custom_user_properties"));
        assertTrue(LeapCoreCache.customUsrStrProperties.isEmpty());
    }

    @Test
    public void theAppLocaleIsKeptAndSelectsTheLanguage() throws Exception {
        LeapCore.setAppLocale("en");

        // setAppLocale acts synchronously: the locale is stored, becomes the user's language and
        // sets the audio locale at once.
        assertEquals("en", run.prefs("leap_shared_pref").getString("client_app_locale", null));
        assertEquals("en", userState("language_selected"));
        assertEquals("en", LeapCoreCache.getAudioLocale());
        // No self-hosted URL was set in this test, so none is stored.
        assertNull(run.prefs("leap_shared_pref").getString("self_hosted_base_url", null));
    }
}
