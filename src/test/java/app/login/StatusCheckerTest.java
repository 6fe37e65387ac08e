package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.core.ErrorHandler;
import ui.IntroView;

public class StatusCheckerTest extends ShopServerTest {

    @Test
    public void configLoadStoresTheUrlsThenAStoredSessionGoesOn() {
        StatusChecker checker = StatusCheckerFactory.newInstance(session, app, new ErrorHandler());
        checker.setStatusView(fakeView(IntroView.class));

        checker.applyStatus();
        await(() -> session.getNotificationSetting() != null);

        String site = "https://www.shop.example/hintetradeb2bstorefront/br/pt/";
        assertEquals(site + "welcome?site=hbr01", session.getWelcomeUrl());
        assertEquals(site + "login/forgotpassword", session.getForgotPasswordUrl());
        assertEquals(site + "termos-e-condicoes", session.getTermsConditionsUrl());
        assertEquals(site + "privacidade", session.getPrivacyUrl());
        assertEquals("[\"pedidos\",\"promocoes\"]", session.getNotificationSetting());

        storeUser(OK_USER, PASSWORD);
        session.setCredential("pin");
        session.setMigrated(true);
        checker.setHintToken("hint");
        checker.applyStatus();
        assertEquals("hint", awaitCall("continueWithHint"));
    }

    @Test
    public void configUnderMaintenanceShowsTheMaintenanceDialog() {
        server.setMaintenance(true);
        StatusChecker checker = StatusCheckerFactory.newInstance(session, app, new ErrorHandler());
        checker.setStatusView(fakeView(IntroView.class));

        checker.checkStatus();

        await(ShopServerTest::maintenanceDialogShown);
        assertTrue(session.getWelcomeUrl() == null);
    }
}
