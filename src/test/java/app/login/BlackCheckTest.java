package app.login;

import org.junit.Test;

import app.core.EncryptedPrefs;
import views.BlackCheckView;

public class BlackCheckTest extends ShopServerTest {

    @Test
    public void chatUnderMaintenanceShowsTheMaintenanceDialog() {
        BlackCheck check = new BlackCheck(session, new EncryptedPrefs());
        check.setView(fakeView(BlackCheckView.class));
        server.setMaintenance(true);

        check.checkStatus();

        await(ShopServerTest::maintenanceDialogShown);
    }
}
