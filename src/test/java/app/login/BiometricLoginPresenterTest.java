package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.core.Crypto;
import app.core.EncryptedPrefs;
import app.core.ErrorHandler;
import ui.BiometricView;

public class BiometricLoginPresenterTest extends ShopServerTest {

    private BiometricLoginPresenter presenter() {
        BiometricLoginPresenter presenter = BiometricLoginPresenterFactory.newInstance(
                session, app, new Crypto(app, new ErrorHandler()), new EncryptedPrefs());
        LoginPresenterInjector.injectReporter(presenter, new ErrorHandler());
        presenter.attachView(fakeView(BiometricView.class));
        return presenter;
    }

    @Test
    public void aNewPinIsSignedAndStoredAndFingerprintIsOffered() throws Exception {
        BiometricLoginPresenter presenter = presenter();

        presenter.storeCredentials("1234");

        awaitCall("onStatusChecked");
        assertTrue(session.isPinEnabled());
        assertTrue(new Crypto(app, new ErrorHandler()).verify("1234", session.getCredential()));

        fingerprintSensor().setIsHardwareDetected(true);
        fingerprintSensor().setDefaultFingerprints(1);
        calls.clear();
        presenter.storeCredentials("1234");
        awaitCall("showBiometricPrompt");
        presenter.applyChoice(2);
        awaitCall("onStatusChecked");
        assertEquals(2, session.getPreferredAuth());
    }

    @Test
    public void failedConfirmationsUnregisterThePushTokenAndEndTheSession() {
        signIn(OK_USER, "navigateHome");

        presenter().startRegistration();

        awaitCall("onDeviceRegistered");
        assertFalse(session.isLoggedIn());
        assertFalse(server.account(digits(OK_USER)).getAsJsonObject("device").has("fcmToken"));
    }
}
