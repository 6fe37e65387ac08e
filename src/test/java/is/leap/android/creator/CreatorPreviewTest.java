/*
 * Robolectric tests of the creator's project-preview flow, from pressing the preview button to the
 * broadcasts the scanner sends. openScanner pairs a fresh CreatorRun, goes through the home panel
 * and the bottom icon button, and builds LeapScannerActivity from the intent the host started.
 * Each test then shows the scanner a QR image through the "standin.camera.image" system property,
 * or types a secret. Results are read from the last broadcast to the AUI control receiver, the
 * scanner's error text, the status toast and icon, and the requests run.backend records. Both the
 * property and run are shared with the @After method, which clears and finishes them.
 */
package is.leap.android.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import is.leap.android.creator.g.f.IconModeView;
import is.leap.android.creator.g.j.StatusToastView;
import is.leap.android.creator.ui.preview.activity.LeapScannerActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CreatorPreviewTest {
    /**
     * Action that lastBroadcast filters on. START_PREVIEW and STOP both reach the UI through it,
     * with the verb in the ACTION extra.
     */
    private static final String TO_UI = "is.leap.android.aui.AUIControlReceiver";
    /**
     * Assigned by each test, through openScanner or directly. stop() calls finish on it, so a test
     * has to set it before anything else can fail.
     */
    private CreatorRun run;

    @After
    public void stop() {
        // The property is JVM-wide, so it is cleared here so the next test's scanner cannot pick
        // up this test's image.
        System.clearProperty("standin.camera.image");
        run.finish();
    }

    @Test
    public void theQrCodeOfAProjectStartsItsPreviewThatTheCrossStops() throws Exception {
        ActivityController<LeapScannerActivity> scanner = openScanner();
        // The project's QR image that the stand-in service ships.
        System.setProperty("standin.camera.image", "stubs/standin/creator/welcome-tour-qr.png");
        // The image is set after the scanner is already running; the scanner finds it while
        // scanning. Polling until the activity finishes is the sign that a code was accepted.
        run.await(() -> scanner.get().isFinishing());

        // VALUE holds the project as JSON text, and the name sits at
        // data[0].projectParameters.projectName.
        Intent preview = run.lastBroadcast(TO_UI);
        assertEquals("START_PREVIEW", preview.getStringExtra("ACTION"));
        assertEquals("Welcome tour", new JSONObject(preview.getStringExtra("VALUE")).getJSONArray("data").getJSONObject(0)
                .getJSONObject("projectParameters").getString("projectName"));
        // openScanner paused the host screen, so the scanner is torn down and the host resumed
        // before the status toast and icon are read.
        scanner.pause().stop().destroy();
        run.screen.resume();
        assertEquals("Previewing project: Welcome tour",
                ((TextView) run.find(StatusToastView.class).findViewById(R.id.txt_status)).getText().toString());
        // While a preview runs, the bottom button shows the dismiss icon; pressing it sends STOP
        // and brings back the preview icon.
        assertEquals(R.drawable.ic_wfx_dismiss, bottomIcon());

        run.find(IconModeView.class).findViewById(R.id.layout_creator_icon_mode_bottom).performClick();
        assertEquals("STOP", run.lastBroadcast(TO_UI).getStringExtra("ACTION"));
        assertEquals(R.drawable.ic_wfx_preview, bottomIcon());
    }

    @Test
    public void aQrSecretStartsThePreviewOnceAndIsRefusedAfterwards() throws Exception {
        ActivityController<LeapScannerActivity> scanner = openScanner();
        // The first use of this secret starts the preview. A second scanner, built without the
        // start intent, is refused with the same secret, so the service accepts a secret once.
        enterSecret(scanner.get(), "482913");
        run.await(() -> scanner.get().isFinishing());
        assertEquals("START_PREVIEW", run.lastBroadcast(TO_UI).getStringExtra("ACTION"));

        LeapScannerActivity again = Robolectric.buildActivity(LeapScannerActivity.class).setup().get();
        enterSecret(again, "482913");
        run.await(() -> error(again).equals(run.app.getString(R.string.wfx_incorrect_secret_code)));
    }

    @Test
    public void aPreviewThatCannotReachItsServiceShowsAnError() throws Exception {
        ActivityController<LeapScannerActivity> scanner = openScanner();
        // The service goes down only after pairing, so the scanner opens normally and only the
        // preview fetch fails. Both the QR path and the secret path must show the generic message.
        run.backend.stop();
        String message = run.app.getString(R.string.wfx_something_went_wrong_message);
        camera(qr("LEAP", "ANDROID", "welcome-tour"));
        run.await(() -> error(scanner.get()).equals(message));

        // Cleared so the second scanner sees no image, which makes the secret the only code it can
        // act on.
        System.clearProperty("standin.camera.image");
        LeapScannerActivity again = Robolectric.buildActivity(LeapScannerActivity.class).setup().get();
        enterSecret(again, "482913");
        run.await(() -> error(again).equals(message));
    }

    @Test
    public void codesOfAnotherOwnerPlatformOrAppVersionAreRefused() throws Exception {
        // cases[i] pairs with messages[i]: an owner other than LEAP gives the client message, IOS
        // the platform message, and old-tour the app-version message.
        String[][] cases = {{"OTHER", "ANDROID", "welcome-tour"}, {"LEAP", "IOS", "welcome-tour"}, {"LEAP", "ANDROID", "old-tour"}};
        int[] messages = {R.string.wfx_incorrect_qr_client, R.string.wfx_incorrect_platform, R.string.wfx_incorrect_app_version};
        LeapScannerActivity first = openScanner().get();
        for (int i = 0; i < cases.length; i++) {
            // The image is set before a new scanner is built, so scanners built later read it
            // during setup. The first scanner was opened earlier and picks it up while scanning.
            camera(qr(cases[i][0], cases[i][1], cases[i][2]));
            LeapScannerActivity scanner = i == 0 ? first : Robolectric.buildActivity(LeapScannerActivity.class).setup().get();
            String message = run.app.getString(messages[i]);
            run.await(() -> error(scanner).equals(message));
        }
        // The code of another owner is also reported.
        run.await(() -> !run.backend.received("odin/api/v1/exception").isEmpty());
        // The report sent for the wrong owner carries the developer wording, not the message the
        // user sees.
        assertEquals(run.app.getString(R.string.wfx_incorrect_owner_in_qr_dev),
                run.backend.received("odin/api/v1/exception").get(0).get("data").getAsString());
    }

    @Test
    public void relinkingGivesTheSampleAppTheScannedAppsKeyAndAddress() throws Exception {
        run = new CreatorRun(true);
        // Without openScanner, this test pairs itself and waits for both beacons so pairing is
        // finished before the home panel opens.
        run.startAndPair(CreatorRun.APP_KEY);
        run.await(() -> run.backend.received("alfred/api/v1/device/beacon").size() == 2);
        run.find(IconModeView.class).findViewById(R.id.layout_creator_wfx_home).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_relink_sample_app).performClick();
        // Gives the panel's delayed work time to run before the started activity is read.
        run.idleFor(400);
        // The relink intent carries the help link, and the same intent builds the scanner so it
        // opens in relink mode.
        Intent relink = shadowOf(run.app).getNextStartedActivity();
        assertEquals("https://help.example/mobile/docs/how-to-connect-to-the-sample-app", relink.getStringExtra("connectSampleAppDocLink"));

        camera(qr("LEAP", "ANDROID", "welcome-tour"));
        shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA);
        run.screen.pause();
        LeapScannerActivity scanner = Robolectric.buildActivity(LeapScannerActivity.class, relink).setup().get();
        scanner.findViewById(R.id.wfx_txt_sample_app_help).performClick();
        // The help text opens the link as the data of a new activity.
        assertEquals(relink.getStringExtra("connectSampleAppDocLink"), shadowOf(scanner).getNextStartedActivity().getDataString());
        run.await(scanner::isFinishing);

        // The decoded QR's apiKey and webUrl are passed to the sample app's receiver. The
        // broadcast is limited to this app's package.
        Intent sampleApp = run.lastBroadcast("is.leap.android.sample.receiver.SampleAppReceiver");
        assertEquals(CreatorRun.APP_KEY, sampleApp.getStringExtra("API_KEY"));
        assertEquals("https://www.example.com/", sampleApp.getStringExtra("WEB_URL"));
        assertEquals(run.app.getPackageName(), sampleApp.getPackage());
    }

    /** The creator paired, its preview button pressed, and the scanner it opens. */
    private ActivityController<LeapScannerActivity> openScanner() throws Exception {
        // Each call replaces run, so a test calls this at most once.
        run = new CreatorRun(true);
        run.startAndPair(CreatorRun.APP_KEY);
        run.find(IconModeView.class).findViewById(R.id.layout_creator_wfx_home).performClick();
        Dialog home = ShadowDialog.getLatestDialog();
        home.findViewById(R.id.layout_preview_projects).performClick();
        run.idleFor(400);
        run.find(IconModeView.class).findViewById(R.id.layout_creator_icon_mode_bottom).performClick();
        // The scan intent is started by the host activity, not the application, so the host's
        // shadow is read.
        Intent scan = shadowOf(run.activity).getNextStartedActivity();
        // Camera permission is granted before setup, so the scanner does not ask for it.
        shadowOf(run.app).grantPermissions(Manifest.permission.CAMERA);
        // The host is paused as it would be when the scanner comes to the front.
        run.screen.pause();
        return Robolectric.buildActivity(LeapScannerActivity.class, scan).setup();
    }

    /**
     * Fills the secret field and presses connect; the scanner sends the secret on its own
     * schedule, so callers poll for the outcome.
     */
    private void enterSecret(LeapScannerActivity scanner, String secret) {
        ((EditText) scanner.findViewById(R.id.wfx_edit_qr_secret)).setText(secret);
        scanner.findViewById(R.id.wfx_btn_connect).performClick();
    }

    /**
     * The scanner reports every refusal in this one text view; tests compare its text with a
     * string resource.
     */
    private static String error(LeapScannerActivity scanner) {
        return ((TextView) scanner.findViewById(R.id.wfx_txt_scanner_error)).getText().toString();
    }

    /**
     * Returns the resource id the drawable was built from, so it can be compared with R.drawable
     * constants.
     */
    private int bottomIcon() {
        ImageView icon = run.find(IconModeView.class).findViewById(R.id.img_creator_icon_mode_bottom);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /**
     * Builds the JSON the scanner decodes. Only owner, platform and id vary; type is always
     * PREVIEW, and the key and web URL are the ones the relink test checks.
     */
    private static String qr(String owner, String platform, String id) throws Exception {
        return new JSONObject().put("owner", owner).put("platformType", platform).put("type", "PREVIEW").put("id", id)
                .put("projectName", "Welcome tour").put("apiKey", CreatorRun.APP_KEY)
                .put("webUrl", "https://www.example.com/").toString();
    }

    /** Puts a QR image of the text before the camera. */
    private static void camera(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) {
            // Set modules become black (0) and the rest white (0xFFFFFF), giving a plain 300×300
            // image a QR reader can decode.
            for (int x = 0; x < 300; x++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
        }
        // The temp file lives until the JVM exits, long enough for the scanner to read it through
        // the property.
        File file = File.createTempFile("qr-code", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        System.setProperty("standin.camera.image", file.getPath());
    }
}
