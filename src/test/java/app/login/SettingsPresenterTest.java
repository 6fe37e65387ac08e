package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import app.core.EncryptedPrefs;
import model.AnalyticsTracker;
import ui.SettingsView;

public class SettingsPresenterTest extends ShopServerTest {

    private SettingsPresenter presenter() {
        SettingsPresenter presenter = ShopHelperFactory.newHelper(session, app, new EncryptedPrefs());
        ShopHelperInjector.setHelper(presenter, new AnalyticsTracker(app));
        presenter.attachView(fakeView(SettingsView.class));
        return presenter;
    }

    @Test
    public void switchingToFingerprintNeedsAnEnrolledFinger() {
        SettingsPresenter presenter = presenter();
        presenter.onFingerprintSelected();
        awaitCall("showFingerprintUnavailable");
        assertEquals(1, session.getPreferredAuth());

        fingerprintSensor().setDefaultFingerprints(1);
        presenter.onFingerprintSelected();
        awaitCall("refreshMode");
        assertEquals(2, session.getPreferredAuth());
        presenter.onPinSelected();
        assertEquals(1, session.getPreferredAuth());
    }

    @Test
    public void forgotPinLogsInAgainWhileTheTokenIsValidThenEndsTheSession() {
        signIn(OK_USER, "navigateHome");
        session.setExpireTime(3_600_000);

        presenter().resumeLogin();

        awaitCall("showStartScreen");
        assertFalse(session.isLoggedIn());
        assertFalse(server.account(digits(OK_USER)).getAsJsonObject("device").has("fcmToken"));
    }
}
