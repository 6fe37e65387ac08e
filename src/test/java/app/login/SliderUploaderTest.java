package app.login;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.List;

import app.core.EncryptedPrefs;
import ui.SliderView;

public class SliderUploaderTest extends ShopServerTest {

    @Test
    public void theSeenGroupsAreSavedForTheUser() {
        signIn(OK_USER, "navigateHome");
        SliderUploader uploader = new SliderUploader(session, new EncryptedPrefs());
        uploader.setView(fakeView(SliderView.class));

        uploader.submitIfAllowed(List.of("boas-vindas", "ofertas"));

        awaitCall("onSlidersSaved");
        assertEquals("[\"boas-vindas\",\"ofertas\"]", server.account(digits(OK_USER)).get("savedSliders").toString());
    }
}
