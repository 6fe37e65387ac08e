package app.login;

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
    public void withoutAFingerprintSensorANewPinGoesStraightToTheStatusCheck() {
        presenter().storeCredentials("1234");

        awaitCall("onStatusChecked");
        assertTrue(session.isPinEnabled());
        assertFalse(calls.contains("showBiometricPrompt"));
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
