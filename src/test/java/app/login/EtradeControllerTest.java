package app.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.core.EncryptedPrefs;
import app.core.ErrorHandler;
import contract.LoginHost;

public class EtradeControllerTest extends ShopServerTest {

    private EtradeController controller() {
        EtradeController controller = SessionHelperFactory.newSessionHelper(session, app, new EncryptedPrefs());
        SessionHelperInjector.setPresenter(controller, new ErrorHandler());
        controller.attachView(fakeView(LoginHost.class));
        await(() -> session.getWelcomeUrl() != null);
        return controller;
    }

    @Test
    public void refreshLogsInAgainWithTheStoredUser() {
        signIn(OK_USER, "navigateHome");

        controller().refreshStatus();

        awaitCall("finishFlow");
        assertTrue(session.hasValidToken());
        assertTrue(calls.contains("openMainScreen"));
    }

    @Test
    public void logoutUnregistersThePushTokenAndClearsTheSession() {
        signIn(OK_USER, "navigateHome");

        controller().updateFcmToken(null, "", "clear");

        awaitCall("finishLogout");
        assertFalse(session.isLoggedIn());
        assertFalse(server.account(digits(OK_USER)).getAsJsonObject("device").has("fcmToken"));
    }
}
