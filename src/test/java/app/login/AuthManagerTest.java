package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.core.Crypto;
import app.core.EncryptedPrefs;
import app.core.ErrorHandler;
import model.BlockedUserInfo;
import ui.LoginView2;

public class AuthManagerTest extends ShopServerTest {

    private AuthManager manager() {
        Crypto crypto = new Crypto(app, new ErrorHandler());
        AuthManager manager = AlternateLoginPresenterFactory.newInstance(session, app, crypto, new EncryptedPrefs(), new ErrorHandler());
        manager.setView(fakeView(LoginView2.class));
        return manager;
    }

    @Test
    public void theRightPinLogsInAgainThroughTheChain() throws Exception {
        signIn(OK_USER, "navigateHome");
        Crypto crypto = new Crypto(app, new ErrorHandler());
        crypto.createKeyPair();
        session.setCredential(crypto.sign("1234"));
        AuthManager manager = manager();

        assertFalse(manager.checkPin("4321"));
        assertTrue(manager.checkPin("1234"));
        manager.loginWithCredentials(true);

        awaitCall("onDeviceRegistered");
    }

    @Test
    public void eachStoredAccountTakesItsBranch() {
        AuthManager manager = manager();
        storeUser(NEW_DEVICE_USER, PASSWORD);
        manager.loginWithCredentials(true);
        awaitCall("onDeviceNotRegistered");

        storeUser(TERMS_USER, PASSWORD);
        manager.loginWithCredentials(true);
        awaitCall("onTavRequired");

        storeUser(BLOCKED_USER, PASSWORD);
        manager.loginWithCredentials(true);
        assertEquals("Conta bloqueada", ((BlockedUserInfo) awaitCall("showBlockedInfo")).getTitle());

        storeUser(OK_USER, "changed-elsewhere");
        manager.loginWithCredentials(true);
        awaitCall("onLoggedOut");
        assertFalse(session.isLoggedIn());
    }

    @Test
    public void ensureSessionUnregistersThePushTokenAndLogsOut() {
        signIn(OK_USER, "navigateHome");
        AuthManager manager = manager();

        manager.ensureSession();

        awaitCall("onLoggedOut");
        assertFalse(session.isLoggedIn());
        assertFalse(server.account(digits(OK_USER)).getAsJsonObject("device").has("fcmToken"));

        calls.clear();
        storeUser(OK_USER, PASSWORD);
        session.setExpireTime(3_600_000);
        manager.ensureSession();
        awaitCall("onLoggedOut");
        assertNull(session.getCredential());
    }
}
