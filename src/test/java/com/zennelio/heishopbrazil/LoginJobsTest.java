/*
 * Covers the start screen and the login form as a user meets them: the status and the addresses
 * loaded at start, update offers and forced updates, CNPJ masking, validation, server answers for
 * different kinds of accounts, offline and maintenance starts, and accepting terms. Each test
 * drives the app through AppJobTest's helpers and checks the screen, the session and the accounts
 * the shop's server records.
 */
package com.zennelio.heishopbrazil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.google.android.material.textfield.TextInputLayout;
import com.zennelio.view.activity.EtradeActivity;
import com.zennelio.view.activity.IntroActivity;
import com.zennelio.view.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The start screen and the login form, from the launcher, as the start command runs them.
 */
public class LoginJobsTest extends AppJobTest {

    @Test
    public void startScreenLoadsTheStatusAndTheShopsAddresses() {
        // launch returns the activity it reached, the start screen here.
        assertTrue(driver.launch() instanceof IntroActivity);

        assertTrue(driver.find("btn_login").isEnabled());
        // The terms URL comes from the status the start screen loads from the shop's server.
        assertTrue(session().getTermsConditionsUrl().endsWith("/hintetradeb2bstorefront/br/pt/termos-e-condicoes"));
    }

    @Test
    public void aVersionTheStoreOffersIsSuggestedUntilPutOffAndAHigherOneAgain() {
        // The store offers version 25 and the start screen suggests it, with button2 putting it
        // off.
        ShadowPlayStore.offer(25);
        driver.launch();
        assertEquals("Nova versão disponível", text("alertTitle"));
        driver.click("button2");

        driver.launch();
        // After putting version 25 off, the app does not suggest it again; a higher offer of 26
        // brings the dialog back.
        assertFalse(shown("alertTitle"));
        ShadowPlayStore.offer(26);
        driver.launch();
        assertTrue(shown("button2"));
    }

    @Test
    public void aStatusVersionAboveTheAppsForcesTheUpdateWhichLeavesForTheStore() {
        // The status now reports version 22. The dialog then has no put-off button, and its one
        // button opens the store listing.
        host.server.setAppVersion("22");
        driver.launch();
        assertFalse(shown("button2"));

        driver.click("button1");
        assertEquals("market://details?id=com.zennelio.heishopbrazil", lastOutside().getDataString());
    }

    @Test
    public void aForcedUpdateHoldsALoggedInUserOnTheStartScreen() {
        reachHome(false);
        // The version is raised only after the user has logged in, so the forced update is checked
        // on a reopened app with a session.
        host.server.setAppVersion("22");
        reopen();

        assertTrue(driver.current() instanceof IntroActivity);
        assertTrue(shown("button1"));
        assertFalse(shown("button2"));
    }

    @Test
    public void cnpjAndPasswordReachTheShop() {
        signIn("11222333000181", PASSWORD);

        assertTrue(driver.current() instanceof EtradeActivity);
        assertTrue(session().isLoggedIn());
        // The server records the device as Active and stores the Android ID that AppHost generated
        // as its udid.
        assertEquals("Active", host.server.account("11222333000181")
                .getAsJsonObject("device").get("status").getAsString());
        assertEquals(Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID),
                host.server.account("11222333000181").getAsJsonObject("device").get("udid").getAsString());
    }

    @Test
    public void theCnpjIsMaskedWhileTypedAndPaddedWhenLeft() {
        openLogin();

        driver.type("et_username", "11222333000181");
        // Typing 14 digits fills the mask as they come. Typing only "12345" and then moving to the
        // password field pads the value to 14 digits on the left, 00000000012345, and the mask
        // shows it as below.
        assertEquals("11.222.333/0001-81", text("et_username"));
        driver.type("et_username", "12345");
        driver.type("et_password", PASSWORD);
        assertEquals("00.000.000/0123-45", text("et_username"));
    }

    @Test
    public void anEmptyFieldIsNamed() {
        openLogin();

        // The login button with both fields empty names the empty field and does not leave the
        // form.
        driver.click("btn_login");
        assertEquals("Preencha este campo.", ((TextInputLayout) driver.find("textinput_username")).getError());
        assertTrue(driver.current() instanceof LoginActivity);
    }

    @Test
    public void aWrongPasswordShowsTheAccountMessage() {
        signIn("11222333000181", "errada");

        assertEquals("Não foi possível entrar. Confira o CNPJ e a senha.", text("message"));
        assertFalse(session().isLoggedIn());
    }

    @Test
    public void aBlockedAccountShowsItsPopup() {
        // For this account the server answers with a block, so the popup shows and the user stays
        // on the form.
        signIn("22333444000172", PASSWORD);

        assertEquals("Conta bloqueada", text("block_title"));
        assertTrue(driver.current() instanceof LoginActivity);
    }

    @Test
    public void anotherCountrysAccountIsToldItIsTheWrongApp() {
        // This account belongs to another country's shop; the app says so in that country's
        // language and does not sign in.
        signIn("77888999000127", PASSWORD);

        assertEquals("¡Ups! esta es la aplicación incorrecta.", text("alertTitle"));
        assertTrue(driver.current() instanceof LoginActivity);
    }

    @Test
    public void anOfflineStartShowsTheConnectionError() {
        // Offline before the first launch, so the status request never reaches the server.
        host.goOffline();

        driver.launch();

        assertEquals("Sem conexão com a internet. Verifique sua conexão e tente novamente.", text("message"));
    }

    @Test
    public void maintenanceShowsItsDialogAtTheStart() {
        // Its only button restarts the app and ends the process, as on a device: not pressed here.
        host.server.setMaintenance(true);

        driver.launch();

        assertEquals("Caros usuários, voltaremos em breve!", text("alertTitle"));
    }

    @Test
    public void theTermsAreAcceptedWhenAsked() {
        signIn("44555666000154", PASSWORD);
        assertTrue(url("webview_tac").endsWith("/termos-e-condicoes"));

        // Accepting is recorded on the server's account, and the shop screen is opened with the
        // fromTac extra.
        driver.click("btn_tacaccept");

        assertTrue(driver.current() instanceof EtradeActivity);
        assertTrue(driver.current().getIntent().getBooleanExtra("fromTac", false));
        assertTrue(host.server.account("44555666000154").get("termsAccepted").getAsBoolean());
    }
}
