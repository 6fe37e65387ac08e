/*
 * Drives the status checker through two startup cases against the test shop server. An install
 * that is migrated and already holds a welcome URL and a PIN credential goes straight on with its
 * hint token. A fresh check while the config is under maintenance shows the maintenance dialog and
 * stores no welcome URL.
 */
package app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.core.ErrorHandler;
import ui.IntroView;

public class StatusCheckerTest extends ShopServerTest {

    @Test
    public void aMigratedInstallWithAStoredSessionGoesOn() {
        StatusChecker checker = StatusCheckerFactory.newInstance(session, app, new ErrorHandler());
        checker.setStatusView(fakeView(IntroView.class));
        // Stored session state that lets applyStatus proceed without asking the server again.
        session.setWelcomeUrl("hintetradeb2bstorefront/br/pt/welcome?site=hbr01");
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
        // Maintenance stops the check before any welcome URL is saved to the session.
        assertTrue(session.getWelcomeUrl() == null);
    }
}
