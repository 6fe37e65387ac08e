package app.login;

import org.junit.Test;
import org.robolectric.shadows.ShadowFingerprintManager;

import fingerprint.FingerprintHelper;
import ui.LoginView;

public class FingerprintAuthenticatorTest extends ShopServerTest {

    @Test
    public void aMatchingFingerprintLogsInAndAMismatchIsReported() {
        storeUser(OK_USER, PASSWORD);
        FingerprintAuthenticator authenticator = new AuthenticatorFactory(() -> session, () -> new FingerprintHelper(app)).get();
        authenticator.setView(fakeView(LoginView.class));
        ShadowFingerprintManager sensor = fingerprintSensor();
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);

        authenticator.initKeyStore();
        sensor.authenticationFails();
        awaitCall("onFingerprintFailed");
        sensor.authenticationSucceeds();

        awaitCall("onTrustedDevice");
    }

    @Test
    public void anUnknownDeviceGoesToThePasswordReset() {
        storeUser(NEW_DEVICE_USER, PASSWORD);
        FingerprintAuthenticator authenticator = new FingerprintAuthenticator(session);
        authenticator.setView(fakeView(LoginView.class));

        authenticator.checkAccountStatus(false);

        awaitCall("onUntrustedDevice");
    }
}
