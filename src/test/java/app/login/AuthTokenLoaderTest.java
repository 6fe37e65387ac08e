package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.Map;

import app.core.EncryptedPrefs;
import ui.TermsView;

public class AuthTokenLoaderTest extends ShopServerTest {

    @Test
    public void mandatoryTermsSkipTheSaveAndFailWhileNotAccepted() {
        signIn(TERMS_USER, "showTav");
        AuthTokenLoader loader = new AuthTokenLoader(session, new EncryptedPrefs());
        loader.attachView(fakeView(TermsView.class, Map.of("hasAuthToken", true)));

        loader.load();

        awaitCall("onLoginFailure");
        assertFalse(server.account(digits(TERMS_USER)).get("termsAccepted").getAsBoolean());
    }

    @Test
    public void aStatusCallThatFailsShowsTheErrorAndHidesTheLoader() {
        storeUser(OK_USER, PASSWORD);
        AuthTokenLoader loader = new AuthTokenLoader(session, new EncryptedPrefs());
        loader.attachView(fakeView(TermsView.class, Map.of("hasAuthToken", true)));
        server.stop();

        loader.load();

        assertEquals(1, awaitCall("showError"));
        assertEquals(false, args.get("setLoading")[0]);
    }
}
