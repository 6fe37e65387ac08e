package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import app.core.Crypto;
import app.core.EncryptedPrefs;
import app.core.ErrorHandler;
import model.BlockedUserInfo;
import ui.PinLoginView;

public class AuthManagerTest extends ShopServerTest {

    private AuthManager manager() {
        Crypto crypto = new Crypto(app, new ErrorHandler());
        AuthManager manager = AlternateLoginPresenterFactory.newInstance(session, app, crypto, new EncryptedPrefs(), new ErrorHandler());
        manager.setView(fakeView(PinLoginView.class));
        return manager;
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
}
