package app.login;

import static org.junit.Assert.assertEquals;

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
    public void fingerprintLoginNeedsAnEnrolledFinger() {
        presenter().onFingerprintSelected();

        awaitCall("showFingerprintUnavailable");
        assertEquals(1, session.getPreferredAuth());
    }
}
