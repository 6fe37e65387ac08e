package app.login;

import org.junit.Test;

import ui.LoginView;

public class FingerprintAuthenticatorTest extends ShopServerTest {

    @Test
    public void anUnknownDeviceGoesToThePasswordReset() {
        storeUser(NEW_DEVICE_USER, PASSWORD);
        FingerprintAuthenticator authenticator = new FingerprintAuthenticator(session);
        authenticator.setView(fakeView(LoginView.class));

        authenticator.checkAccountStatus(false);

        awaitCall("onUntrustedDevice");
    }
}
