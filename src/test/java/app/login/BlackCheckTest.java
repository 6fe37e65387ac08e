package app.login;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.core.EncryptedPrefs;
import views.BlackCheckView;

public class BlackCheckTest extends ShopServerTest {

    @Test
    public void chatShowsTheServiceStatusAndMaintenance() {
        BlackCheck check = new BlackCheck(session, new EncryptedPrefs());
        check.setView(fakeView(BlackCheckView.class));

        check.checkStatus();
        assertEquals("Tudo certo", awaitCall("showStatus"));
        assertEquals("Nossos serviços estão funcionando normalmente.", args.get("showStatus")[1]);

        server.setMaintenance(true);
        check.checkStatus();
        await(ShopServerTest::maintenanceDialogShown);
    }
}
