/*
 * Tests the shop's home screen and its chat, from first login onwards. Robolectric's web view
 * loads nothing, so driver.link and driver.download hand URLs straight to the screen's web client.
 * The tests then check the intents handed to other apps (lastOutside), the URL the shop screen
 * shows, toasts and dialogs, and the device data the fake server keeps per account. Going offline
 * is followed by driver.settle() so that connectivity callbacks run before the assertions.
 */
package com.zennelio.heishopbrazil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.zennelio.view.activity.IntroActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * The shop's home after a new user's first login, from the launcher. Robolectric's web view loads
 * nothing: the links and downloads a page would follow are handed to the shop screen's web client.
 */
public class ShopJobsTest extends AppJobTest {
    /**
     * The session's auth token is appended when comparing, so a token that changes, as after a
     * timed-out web session, changes the expected URL too.
     */
    static final String HOME = SHOP + "/br/pt/welcome?site=hbr01&channelmobile=true&username=11.222.333/0001-81&token=";

    @Test
    public void theHomeShowsOutsidePagesUnderItsToolbarAndAsksBeforeClosing() {
        reachHome(false);
        assertEquals(HOME + session().getAuthToken(), shopUrl());
        assertFalse(shown("loading_layout_overlay"));

        // An outside link is shown under the toolbar with its URL as text. image_back returns to
        // the shop page and hides the toolbar again.
        driver.link("webview", "https://www.parceiro.example/ofertas");
        assertEquals("https://www.parceiro.example/ofertas", text("text_url"));
        driver.click("image_back");
        assertEquals(HOME + session().getAuthToken(), shopUrl());
        assertFalse(shown("toolbar"));

        // Back on the home page asks before closing, and confirming leaves no current activity.
        driver.back();
        assertEquals("Deseja fechar o aplicativo Hei Shop Brasil", text("message"));
        driver.click("button1");
        assertNull(driver.current());
    }

    @Test
    public void aDownloadedFileOpensInTheViewer() {
        reachHome(false);

        driver.download("webview", SHOP + "/br/pt/pedidos/nota.pdf");

        assertEquals("Baixando arquivo…", ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_VIEW, lastOutside().getAction());
        assertEquals("application/pdf", lastOutside().getType());
        assertEquals("content://com.zennelio.heishopbrazil.provider/downloads/nota.pdf", lastOutside().getDataString());

        // Downloaded again, it is saved under a new name, which is the file opened.
        driver.download("webview", SHOP + "/br/pt/pedidos/nota.pdf");
        assertEquals("content://com.zennelio.heishopbrazil.provider/downloads/nota-1.pdf", lastOutside().getDataString());
    }

    @Test
    public void aTimedOutWebSessionLogsInAgain() {
        reachHome(false);
        String token = session().getAuthToken();

        // Opening the shop's login page and pressing the timeout button logs in again, giving a
        // new token that the home URL then carries.
        driver.link("webview", SHOP + "/login");
        driver.click("btn_timeout");

        assertNotEquals(token, session().getAuthToken());
        assertEquals(HOME + session().getAuthToken(), shopUrl());
    }

    @Test
    public void logoutUnregistersTheDeviceAndTheNextLaunchAsksForThePassword() {
        // One device token is set before the loop, so both accounts register it at login. The user
        // field is switched for each pass.
        session().setDeviceToken("push-token");
        for (String account : new String[] {USER, "66777888000136"}) {
            user = account;
            reachHome(false);
            assertTrue(host.server.account(account).getAsJsonObject("device").has("fcmToken"));

            // Logging out from the page removes the account's fcmToken, ends the session, drops
            // the credential and sends the next launch to the intro.
            driver.link("webview", SHOP + "/logout");

            assertFalse(host.server.account(account).getAsJsonObject("device").has("fcmToken"));
            assertFalse(session().isLoggedIn());
            assertNull(session().getCredential());
            assertTrue(driver.launch() instanceof IntroActivity);
        }
    }

    @Test
    public void theDevicesPushTokenIsRegisteredOnceKnownAndUnregisteredAtLogout() {
        // No device token is set in the session here, so the token registered after the second
        // login is the instance ID service's.
        user = "66777888000136";
        reachHome(false);
        driver.link("webview", SHOP + "/logout");
        createPin(false);
        assertEquals(ShadowInstanceIdService.token(),
                host.server.account(user).getAsJsonObject("device").get("fcmToken").getAsString());

        driver.link("webview", SHOP + "/logout");
        assertFalse(host.server.account(user).getAsJsonObject("device").has("fcmToken"));
    }

    @Test
    public void aLaunchOpensOneShopScreenAndOneMaintenanceDialog() {
        reachHome(false);
        // The PIN reopen, back and confirm close the app first, so the maintenance launch below
        // starts with no activity open.
        reopen();
        driver.type("pinView", "1234");
        driver.back();
        driver.click("button1");
        assertNull(driver.current());

        host.server.setMaintenance(true);
        // Resetting the shadow's list makes the count below cover only the dialogs from this
        // launch.
        ShadowDialog.reset();
        driver.launch();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void losingTheConnectionShowsTheNoNetworkDialog() {
        reachHome(false);

        host.goOffline();
        driver.settle();

        assertEquals("Sem conexão com a internet. Verifique sua conexão e tente novamente.", text("message"));
    }

    @Test
    public void theChatShowsTheServiceStatusAndMinimises() {
        driver.launch();
        // With the server up, the chat opens on the "all fine" status. Its positive button
        // minimises the chat, maximize_btn shows the status again, and confirming close_chat
        // brings back the chat button.
        driver.click("chatBtn");
        assertEquals("Tudo certo", text("alertTitle"));
        assertEquals("Nossos serviços estão funcionando normalmente.", text("message"));

        driver.click("button1");
        assertTrue(shown("minimized_view_layout"));
        assertFalse(shown("chatBtn"));
        driver.click("maximize_btn");
        assertEquals("Tudo certo", text("alertTitle"));
        driver.click("button1");

        driver.click("close_chat");
        driver.click("btn_chat_yes");
        assertTrue(shown("chatBtn"));
        assertFalse(shown("alertTitle"));
    }

    @Test
    public void aChatClosedBeforeItsStatusCallFailsLeavesTheStartScreen() {
        // The launched activity is kept as a FragmentActivity so that its fragment transactions
        // can be flushed by hand below.
        FragmentActivity start = (FragmentActivity) driver.launch();
        host.goOffline();
        driver.settle();

        // Opened and closed before the looper runs the failed status call's callback; the first
        // task is the buttons' debounce ending.
        driver.find("chatBtn").performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Flushing the pending transactions shows the chat dialog at once, instead of in a later
        // looper task.
        start.getSupportFragmentManager().executePendingTransactions();
        Dialog chat = driver.topDialog();
        // button2 is the dialog's negative button. It closes the chat before the failed status
        // callback runs, and settle() then runs that callback with the chat already gone.
        chat.findViewById(android.R.id.button2).performClick();
        start.getSupportFragmentManager().executePendingTransactions();
        driver.settle();

        assertFalse(chat.isShowing());
        assertTrue(shown("chatBtn"));
    }

    @Test
    public void theShopPageHandsMailPhoneAndWhatsAppLinksToOtherApps() {
        reachHome(false);

        // The mailto address goes into the EXTRA_EMAIL array, a tel: link becomes a dial intent,
        // and the WhatsApp URL is passed on unchanged. None of the three moves the shop page.
        driver.link("webview", "mailto:pedidos@store.example?subject=Pedido");
        assertEquals("pedidos@store.example", lastOutside().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        driver.link("webview", "tel:55550000");
        assertEquals(Intent.ACTION_DIAL, lastOutside().getAction());
        driver.link("webview", "https://api.whatsapp.com/send?phone=5555550001");
        assertEquals("https://api.whatsapp.com/send?phone=5555550001", lastOutside().getDataString());
        assertEquals(HOME + session().getAuthToken(), shopUrl());
    }
}
