package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.core.CredentialMapper;
import app.core.EncryptedPrefs;
import model.AccountSettings;
import model.BlockedUserInfo;
import model.Credentials;
import model.LoginContent;
import ui.SignInView;

public class SignInPresenterTest extends ShopServerTest {

    private SignInPresenter presenter() {
        SignInPresenter presenter = new SignInPresenter(session, new EncryptedPrefs());
        presenter.attachView(fakeView(SignInView.class));
        return presenter;
    }

    @Test
    public void loginContentThenSignInStoresTheUserAndRegistersTheDevice() {
        SignInPresenter presenter = presenter();

        presenter.fetchOauthClient();
        assertEquals("Bem-vindo", ((LoginContent) awaitCall("showOauthClient")).getTitle());

        presenter.login(OK_USER, PASSWORD);
        awaitCall("navigateHome");

        Credentials stored = CredentialMapper.fromJson(new EncryptedPrefs().decrypt("user", session.getUser()));
        assertEquals(OK_USER, stored.getUserId());
        assertEquals(PASSWORD, stored.getPassword());
        assertTrue(session.isLoggedIn());
        assertTrue(session.isAlreadyInstalled());
        JsonObject device = server.account(digits(OK_USER)).getAsJsonObject("device");
        assertEquals("fcm-device", device.get("fcmToken").getAsString());
        assertEquals("Active", device.get("status").getAsString());
    }

    @Test
    public void eachAccountTakesItsBranch() {
        SignInPresenter presenter = presenter();

        presenter.login("", PASSWORD);
        awaitCall("showEmptyFieldsError");

        presenter.login(TERMS_USER, PASSWORD);
        awaitCall("showTav");
        assertTrue(session.isLoggedIn());

        presenter.login(RESET_USER, PASSWORD);
        awaitCall("onTavRequired");

        assertTrue(((String) args(presenter, OTHER_APP_USER, PASSWORD, "showErrorMessage", 1)).contains("México"));
        assertEquals("Conta bloqueada", ((BlockedUserInfo) args(presenter, BLOCKED_USER, PASSWORD, "showBlockedUser", 0)).getTitle());
        assertEquals("Conta desativada", ((BlockedUserInfo) args(presenter, DISABLED_USER, PASSWORD, "showBlockedUser", 0)).getTitle());
        assertTrue(((AccountSettings) args(presenter, OK_USER, "wrong", "showAccountSettings", 0)).getMessage().contains("senha"));
        assertFalse(calls.contains("navigateHome"));
    }

    @Test
    public void maintenanceStopsTheLoginAndOfflineShowsError0() {
        SignInPresenter presenter = presenter();
        server.setMaintenance(true);
        presenter.login(OK_USER, PASSWORD);
        await(SignInPresenterTest::maintenanceDialogShown);

        ShadowDialog.reset();
        server.stop();
        org.robolectric.Shadows.shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        presenter.fetchOauthClient();
        assertEquals(0, awaitCall("showErrorCode"));
        assertFalse(calls.contains("navigateHome"));
    }

    /** Logs in after clearing the recorded calls, and returns the given argument of the awaited call. */
    private Object args(SignInPresenter presenter, String user, String password, String call, int index) {
        calls.clear();
        presenter.login(user, password);
        awaitCall(call);
        return args.get(call)[index];
    }
}
