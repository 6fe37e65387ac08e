/*
 * Tests the PIN and fingerprint login, the intro slider and the settings screen, driving the app
 * from the launcher. Each test starts from helpers inherited from AppJobTest such as signIn,
 * createPin, reachHome and reopen. It then checks view text by id, the stored session and the
 * account the fake server keeps. In these tests a preferred auth of 2 goes with fingerprint and 1
 * with PIN.
 */
package com.zennelio.heishopbrazil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.fingerprint.FingerprintManager;
import android.widget.CompoundButton;

import com.zennelio.view.activity.IntroActivity;
import com.zennelio.view.activity.LoginActivity;
import com.zennelio.view.activity.SettingsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import app.core.Crypto;
import app.core.ErrorHandler;

/**
 * The PIN and fingerprint dialogs the shop screen shows, the intro slider and the settings, from
 * the launcher. The device has a fingerprint sensor with one finger enrolled.
 */
public class PinJobsTest extends AppJobTest {
    /**
     * HOME is only the URL prefix. The current session token is appended when comparing, so a new
     * token changes the expected URL.
     */
    static final String HOME = ShopJobsTest.HOME;

    @Test
    public void aNewUserCreatesAPinAndIsAskedAboutFingerprint() throws Exception {
        signIn(USER, PASSWORD);
        // Creating a PIN takes two entries of the same four digits, and the title changes from
        // create to confirm between them.
        assertEquals("Crie seu PIN", text("pin_title"));
        driver.type("pinView", "1234");
        assertEquals("Confirme seu PIN", text("pin_title"));
        driver.type("pinView", "1234");

        assertEquals("Deseja usar sua digital para entrar nas próximas vezes?", text("message"));
        // button1 is the dialog's positive button. Accepting fingerprint here is what sets the
        // preferred auth to 2.
        driver.click("button1");
        assertTrue(session().isPinEnabled());
        assertEquals(2, session().getPreferredAuth());
        // The stored credential is checked through Crypto.verify with a fresh instance, not
        // compared as text with the PIN.
        assertTrue(new Crypto(RuntimeEnvironment.getApplication(), new ErrorHandler())
                .verify("1234", session().getCredential()));
    }

    @Test
    public void theIntroSliderIsSavedOnItsLastPage() {
        createPin(false);
        assertEquals("Faça seus pedidos", text("text_slider"));
        // The enter button stays hidden until the last page.
        assertFalse(shown("btn_enter"));

        // Three swipes take the slider from page one to page four, where btn_enter appears.
        for (int slide = 1; slide < 4; slide++) {
            driver.swipe("slider_viewPager");
        }
        driver.click("btn_enter");

        // The server records the saved sliders as a JSON array, so toString() gives its JSON text.
        assertEquals("[\"boas-vindas\",\"ofertas\"]", host.server.account(USER).get("savedSliders").toString());
        assertEquals(HOME + session().getAuthToken(), shopUrl());
    }

    @Test
    public void theIntroSliderKeepsItsSlidesWhenTheDeviceTurns() {
        createPin(false);
        // The rotation comes before any swipe. The same three swipes still reach the enter button,
        // which shows the recreated slider starts again from its first page.
        driver.rotate();

        assertEquals("Faça seus pedidos", text("text_slider"));
        for (int slide = 1; slide < 4; slide++) {
            driver.swipe("slider_viewPager");
        }
        driver.click("btn_enter");
        assertEquals("[\"boas-vindas\",\"ofertas\"]", host.server.account(USER).get("savedSliders").toString());
    }

    @Test
    public void theRightPinLogsInAndWrongOnesAreRefusedUntilTheLock() {
        reachHome(false);
        reopen();
        assertEquals("Digite seu PIN", text("pin_title"));
        driver.type("pinView", "1111");
        // One wrong PIN leaves 4 tries, so five wrong entries in a row reach the lock.
        assertEquals("4 tentativas restantes", text("pin_subtitle"));
        driver.type("pinView", "1234");
        assertEquals(HOME + session().getAuthToken(), shopUrl());

        reopen();
        // On the fifth wrong entry the app leaves for the login screen and turns the PIN off.
        for (int attempt = 0; attempt < 5; attempt++) {
            driver.type("pinView", "1111");
        }
        assertTrue(driver.current() instanceof LoginActivity);
        assertFalse(session().isPinEnabled());
    }

    @Test
    public void aFingerprintLogsInAndWithoutOneThePinTakesOver() {
        reachHome(true);
        reopen();
        // A finger that does not match shows the retry text and does not log in.
        driver.finger(false);
        assertEquals("Digital não reconhecida. Por favor, tente novamente", text("fingerprint_description"));
        driver.waitFor(1000);
        driver.finger(true);
        assertEquals(HOME + session().getAuthToken(), shopUrl());

        ShadowFingerprintManager sensor = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        // With no fingerprints enrolled, the next open offers the PIN instead. Confirming switches
        // the preferred auth to 1 and shows the PIN title.
        sensor.setDefaultFingerprints(0);
        reopen();
        assertEquals("Nenhuma digital cadastrada neste aparelho.", text("message"));
        driver.click("button1");
        assertEquals(1, session().getPreferredAuth());
        assertEquals("Digite seu PIN", text("pin_title"));
    }

    @Test
    public void settingsSwitchBetweenPinAndFingerprintAndForgotPinEndsTheSession() {
        reachHome(false);
        reopen();
        driver.click("action_settings");
        assertTrue(driver.current() instanceof SettingsActivity);
        // The switch starts unchecked because reachHome(false) left the PIN as the login method.
        assertFalse(((CompoundButton) driver.find("switch_fingerprint")).isChecked());
        driver.click("switch_fingerprint");
        assertEquals(2, session().getPreferredAuth());
        driver.click("action_back");
        assertTrue(shown("fingerprint_icon"));

        driver.click("action_settings");
        driver.click("switch_fingerprint");
        assertEquals(1, session().getPreferredAuth());
        // "Forgot PIN" ends the whole session: the user is back at the intro, logged out and
        // without a PIN.
        driver.click("btn_forgot_pin");
        assertTrue(driver.current() instanceof IntroActivity);
        assertFalse(session().isPinEnabled());
        assertFalse(session().isLoggedIn());
    }
}
