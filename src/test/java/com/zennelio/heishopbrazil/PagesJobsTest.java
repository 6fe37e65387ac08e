/*
 * Covers help, legal information and the web pages dialog, all reached from the login form.
 * Because the web view loads nothing, link() and download() hand a URL straight to the dialog's
 * web client, and the tests check where the app routes it: an outside intent, another screen, a
 * toast or a signed-in shop. Stored credentials are read back by decrypting the session's user
 * through EncryptedPrefs and CredentialMapper.
 */
package com.zennelio.heishopbrazil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.zennelio.view.activity.EtradeActivity;
import com.zennelio.view.activity.HelpActivity;
import com.zennelio.view.activity.IntroActivity;
import com.zennelio.view.activity.LegalInfoActivity;
import com.zennelio.view.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;


import app.core.CredentialMapper;
import app.core.EncryptedPrefs;

/**
 * Help, legal information and the web pages dialog, from the launcher. Robolectric's web view
 * loads nothing: the links a page would follow are handed to the dialog's web client.
 */
public class PagesJobsTest extends AppJobTest {
    @Test
    public void helpCallsMailsAndOpensTheResetPasswordPage() {
        openLogin();
        driver.click("forgot_password_link");
        assertTrue(driver.current() instanceof HelpActivity);

        // The first tap only asks for the phone permission; the dialler opens on the second tap,
        // after it is allowed.
        driver.click("btn_call");
        driver.answerPermissions(true);
        driver.click("btn_call");
        assertEquals("tel:55550000", lastOutside().getDataString());
        driver.click("btn_email");
        assertEquals("contato@store.example", lastOutside().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        driver.click("btn_reset");
        assertEquals("Redefinir minha senha", text("header"));
        assertEquals(SHOP + "/br/pt/login/forgotpassword?channelmobile=true", url("webview_reset_password"));

        // Closing the dialog returns to help, and action_back then returns to the login form.
        driver.click("action_close");
        driver.click("action_back");
        assertTrue(driver.current() instanceof LoginActivity);
    }

    @Test
    public void legalInfoShowsTheVersionAndOpensTermsPrivacyAndHelp() {
        openLogin();
        driver.click("action_legal_info");
        assertTrue(driver.current() instanceof LegalInfoActivity);
        assertEquals("v2.1", text("tw_version"));

        // Terms and privacy share one dialog and web view id, so it is closed between them.
        driver.click("legal_terms");
        assertEquals("Termos e condições", text("header"));
        assertEquals(SHOP + "/br/pt/termos-e-condicoes", url("webview_legal_terms"));
        driver.click("action_close");
        driver.click("privacy");
        assertEquals("Aviso de privacidade", text("header"));
        assertEquals(SHOP + "/br/pt/privacidade", url("webview_legal_terms"));
        driver.click("action_close");
        driver.click("login_issue");
        assertTrue(driver.current() instanceof HelpActivity);
    }

    @Test
    public void theWebPagesRouteTheirLinks() {
        openLogin();
        driver.click("btn_register_new");
        assertEquals("Criar nova conta", text("header"));
        assertEquals(SHOP + "/br/pt/cadastro", url("webview_reset_password"));

        // A mailto link becomes an ACTION_SEND intent, and a tel link goes to the dialler.
        driver.link("webview_reset_password", "mailto:contato@store.example");
        assertEquals(Intent.ACTION_SEND, lastOutside().getAction());
        driver.link("webview_reset_password", "tel:55550000");
        assertEquals("tel:55550000", lastOutside().getDataString());
        // A login link on the storefront host brings the app back to its own login form, not to a
        // web page.
        driver.link("webview_reset_password", "https://www.storefront.example/hintetradeb2bstorefront/login");
        assertTrue(driver.current() instanceof LoginActivity);
        driver.back();

        // A login URL with a returnUrl is also sent to the login form.
        driver.link("webview_reset_password", "https://www.storefront.example/login?returnUrl=/conta");
        assertTrue(driver.current() instanceof LoginActivity);
        driver.click("btn_register_new");
        // The shop's forgot-password success page sends the user to the start screen with
        // reset_password_bundle set.
        driver.link("webview_reset_password", SHOP + "/br/pt/login/forgotPassword/success");
        assertTrue(driver.current() instanceof IntroActivity);
        assertTrue(driver.current().getIntent().getBooleanExtra("reset_password_bundle", false));

        driver.click("login_link");
        driver.link("webview_legal_terms", SHOP + "/br/pt/welcome?site=hbr01");
        // The welcome page of the site opened from login_link counts as a completed reset: a toast
        // says so and the start screen stays.
        assertEquals("Sua senha foi alterada com sucesso", ShadowToast.getTextOfLatestToast());
        assertTrue(driver.current() instanceof IntroActivity);
    }

    @Test
    public void aPagesDownloadOpensTheFileWithoutAskingForStorage() {
        openLogin();
        driver.click("btn_register_new");

        // No answerPermissions call is made, so the file must open with no storage request.
        driver.download("webview_reset_password", SHOP + "/br/pt/cadastro/termo.pdf");

        // The file is handed out as a content URI under the app's provider authority, not as a
        // file path.
        assertEquals("content://com.zennelio.heishopbrazil.provider/downloads/termo.pdf", lastOutside().getDataString());
    }

    @Test
    public void theShopsResetPasswordLinkLogsTheUserInAndOpensTheShop() {
        String link = "https://www.shop.example/storefront/resetPassword?token=abc";
        // The same reset link is opened once for each account, both from a cold open of the start
        // screen.
        for (String account : new String[] {"11.222.333/0001-81", "55.666.777/0001-45"}) {
            assertTrue(driver.open(new Intent(Intent.ACTION_VIEW, Uri.parse(link))) instanceof IntroActivity);
            assertEquals("Redefinir minha senha", text("header"));
            assertEquals(link, url("webview_reset_password"));

            // The success URL carries the username and password; the app signs in with them and
            // moves on to PIN creation.
            driver.link("webview_reset_password",
                    SHOP + "/resetPasswordSuccess?username=" + account + "&password=" + PASSWORD);

            assertTrue(driver.current() instanceof EtradeActivity);
            assertEquals("Crie seu PIN", text("pin_title"));
            // The stored user id is the CNPJ exactly as the success URL gave it, with its mask.
            assertEquals(account, CredentialMapper.fromJson(
                    new EncryptedPrefs().decrypt("user", session().getUser())).getUserId());
        }
    }

    @Test
    public void aRequiredPasswordResetGoesOnToTheShopWithTheNewPassword() {
        signIn("55666777000145", PASSWORD);
        // For this account the server requires a reset. The page is on /storefront rather than
        // /hintetradeb2bstorefront and carries the user id.
        assertEquals(SHOP.replace("/hintetradeb2bstorefront", "/storefront")
                + "/resetPassword?channelmobile=true&userid=55666777000145", url("webview_reset_password"));

        driver.link("webview_reset_password",
                SHOP + "/resetPasswordSuccess?username=55.666.777/0001-45&password=novaSenha1");

        assertTrue(driver.current() instanceof EtradeActivity);
        assertTrue(driver.current().getIntent().getBooleanExtra("fromTac", false));
        // The stored credentials keep the new password from the success URL, not the one used to
        // sign in.
        assertEquals("novaSenha1", CredentialMapper.fromJson(
                new EncryptedPrefs().decrypt("user", session().getUser())).getPassword());
    }
}
