/*
 * Checks how the sign-in presenter reacts to two failures in a row, against the shared test shop
 * server. With the server in maintenance, a login only brings up the maintenance dialog. With the
 * server stopped and no network, fetching the OAuth client reports error code 0 and never
 * navigates home.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.core.EncryptedPrefs;
import ui.SignInView;

public class SignInPresenterTest extends ShopServerTest {

    private SignInPresenter presenter() {
        SignInPresenter presenter = new SignInPresenter(session, new EncryptedPrefs());
        presenter.attachView(fakeView(SignInView.class));
        return presenter;
    }

    @Test
    public void maintenanceStopsTheLoginAndOfflineShowsError0() {
        SignInPresenter presenter = presenter();
        server.setMaintenance(true);
        presenter.login(OK_USER, PASSWORD);
        await(SignInPresenterTest::maintenanceDialogShown);

        // Clears the record of shown dialogs, so the maintenance dialog from the first half cannot
        // count toward what the second half checks.
        ShadowDialog.reset();
        server.stop();
        // A null active network in Robolectric's connectivity manager means the device reports no
        // connection at all.
        org.robolectric.Shadows.shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        presenter.fetchOauthClient();
        assertEquals(0, awaitCall("showErrorCode"));
        assertFalse(calls.contains("navigateHome"));
    }
}
