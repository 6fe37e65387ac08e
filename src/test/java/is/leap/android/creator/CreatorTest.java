/*
 * Robolectric tests of the creator SDK inside a host app, from pairing to capture, reporting,
 * network recovery and bad keys. Each test builds a CreatorRun, calls startAndPair with a key, and
 * uses run.await to poll until run.backend has recorded the expected requests or the UI has
 * changed. A good start sends two beacons, so many tests wait for that count before touching the
 * floating IconModeView. That wait keeps the tests from racing the pairing. The @After method
 * finishes run, so every test must assign it first.
 */
package is.leap.android.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import is.leap.android.creator.data.CreatorSettings;
import is.leap.android.creator.g.f.IconModeView;
import is.leap.android.creator.g.f.UploadProgressView;
import is.leap.android.creator.g.j.StatusToastView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import standin.creator.CreatorBackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class CreatorTest {
    /**
     * Endpoint path; received(BEACON) returns the bodies posted there, in arrival order.
     */
    private static final String BEACON = "alfred/api/v1/device/beacon";
    private CreatorRun run;

    @After
    public void stop() {
        run.finish();
    }

    @Test
    public void startPairsWithTheCoreFetchesItsConfigAndSendsItsBeacon() throws Exception {
        run = new CreatorRun(true);
        run.startAndPair(CreatorRun.APP_KEY);

        // The first broadcast to the AUI receiver hands over the app key under ACTION "API_KEY".
        Intent toUi = shadowOf(run.app).getBroadcastIntents().stream()
                .filter(i -> "is.leap.android.aui.AUIControlReceiver".equals(i.getAction())).findFirst().get();
        assertEquals("API_KEY", toUi.getStringExtra("ACTION"));
        assertEquals(CreatorRun.APP_KEY, toUi.getStringExtra("VALUE"));
        int flags = shadowOf(run.app).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction("is.leap.android.creator.receiver.NotificationActionReceiver")).findFirst().get().flags;
        // Masking checks only the not-exported bit, so other registration flags may be set as
        // well.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, flags & Context.RECEIVER_NOT_EXPORTED);
        // The first beacon is answered with 2xx, the second with the device's status.
        run.await(() -> run.backend.received(BEACON).size() == 2);
        // The leapId sent with the config fetch is the id every beacon uses.
        String leapId = run.backend.received("alfred/api/v1/apps/creator").get(0).get("leapId").getAsString();
        JsonObject beacon = run.backend.received(BEACON).get(0);
        assertEquals(leapId, beacon.get("id").getAsString());
        assertEquals(CreatorRun.APP_KEY, beacon.get("appApiKey").getAsString());
        assertEquals("AVAILABLE", beacon.get("status").getAsString());
        assertEquals("21", beacon.get("appVersionCode").getAsString());
        // The unique id ends up as the app name, the same string a capture reports as appName.
        assertEquals("Hei Shop Brasil", CreatorSettings.INSTANCE.getUniqueId());
    }

    @Test
    public void overlayPermissionIsAskedForUntilGrantedThenTheIconShows() throws Exception {
        // Built with false, the run starts without the overlay permission, so pairing asks for it.
        run = new CreatorRun(false);
        run.startAndPair(CreatorRun.APP_KEY);

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run.idle();
        // Refusing shows a toast and no icon appears.
        assertEquals(run.app.getString(R.string.wfx_message_permission_not_granted), ShadowToast.getTextOfLatestToast());
        assertNull(run.find(IconModeView.class));

        // A pause and resume asks again; accepting opens the overlay settings screen for result,
        // aimed at the host's package.
        run.screen.pause().resume();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.idle();
        Intent settings = shadowOf(run.activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", settings.getAction());
        assertEquals("package:com.zennelio.heishopbrazil", settings.getDataString());

        // Granting and then resuming is what brings the icon up.
        ShadowSettings.setCanDrawOverlays(true);
        run.screen.pause().resume();
        run.idle();
        assertNotNull(run.find(IconModeView.class));
    }

    @Test
    public void theIconDragsSnapsToTheNearerEdgeAndTakesCornerModeThere() throws Exception {
        run = new CreatorRun(true);
        run.startAndPair(CreatorRun.APP_KEY);
        // Waits for layout; before it, the window width is 0 and x could not be checked.
        run.await(() -> run.find(IconModeView.class) != null && run.find(IconModeView.class).getWidth() > 0);
        IconModeView icon = run.find(IconModeView.class);
        View window = (View) icon.getParent();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        int screenWidth = run.app.getResources().getDisplayMetrics().widthPixels;
        // The icon starts flush with the right edge: x = screen width − window width.
        assertEquals(screenWidth - window.getWidth(), params.x);

        // Dragged by its home button to the left half, then let go.
        int y = params.y + 10;
        // The finger lands 10px right of the window's left edge, so while dragging x stays 10
        // behind it. With a 1080px screen, a finger at 500 gives x = 490.
        touch(window, MotionEvent.ACTION_DOWN, params.x + 10, y);
        touch(window, MotionEvent.ACTION_MOVE, screenWidth / 2 - 40, y + 100);
        assertEquals(screenWidth / 2 - 40 - 10, params.x);
        // Let go in the left half, the window snaps to x = 0 and its root takes START gravity.
        touch(window, MotionEvent.ACTION_UP, screenWidth / 2 - 40, y + 100);
        run.idle();

        assertEquals(0, params.x);
        assertEquals(Gravity.START, gravityOf(icon.findViewById(R.id.wfx_id_icon_root)));
        // The home panel opens on the icon's side; the icon comes back where it was left.
        icon.findViewById(R.id.layout_creator_wfx_home).performClick();
        View panel = ShadowDialog.getLatestDialog().findViewById(R.id.wfx_creator_dialog_root);
        // The home panel's content lines up on the same side as the icon.
        assertEquals(Gravity.START, gravityOf(((ViewGroup) panel).getChildAt(0)));
        ShadowDialog.getLatestDialog().findViewById(R.id.img_cross).performClick();
        run.idleFor(400);
        // After the panel closes, a fresh icon is shown at the saved x = 0, not back on the right.
        assertEquals(0, ((WindowManager.LayoutParams) ((View) run.find(IconModeView.class).getParent()).getLayoutParams()).x);
    }

    @Test
    public void theHomePanelShowsTheVersionsAndTheConfigState() throws Exception {
        run = new CreatorRun(true);
        run.startAndPair(CreatorRun.APP_KEY);
        run.await(() -> run.backend.received(BEACON).size() == 2);

        run.find(IconModeView.class).findViewById(R.id.layout_creator_wfx_home).performClick();
        run.idle();
        Dialog home = ShadowDialog.getLatestDialog();
        assertTrue(home.isShowing());
        // Opening the panel takes the icon down; closing it after the delay brings it back.
        assertNull(run.find(IconModeView.class));
        assertEquals("2.1", text(home, R.id.txt_app_version_name));
        assertEquals("21", text(home, R.id.txt_app_version_code));
        assertEquals("1.11.4", text(home, R.id.txt_wfx_sdk_version_name));
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_home_button).getVisibility());
        // With pairing finished, the home button shows and the progress row stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.layout_progress).getVisibility());

        home.findViewById(R.id.img_cross).performClick();
        run.idleFor(400);
        assertFalse(home.isShowing());
        assertNotNull(run.find(IconModeView.class));
    }

    @Test
    public void aScreenCaptureUploadsTheViewTreeTheWebContentAndAScreenshot() throws Exception {
        run = new CreatorRun(true);
        run.startAndPair(CreatorRun.APP_KEY);
        run.await(() -> run.backend.received(BEACON).size() == 2);
        run.find(IconModeView.class).findViewById(R.id.layout_creator_wfx_home).performClick();
        // Picks capture mode; the capture starts only when the bottom icon button is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_screen_capture).performClick();
        run.idleFor(400);

        run.find(IconModeView.class).findViewById(R.id.layout_creator_icon_mode_bottom).performClick();
        run.idle();
        assertEquals(run.app.getString(R.string.wfx_capturing_screen),
                ((TextView) run.find(StatusToastView.class).findViewById(R.id.txt_status)).getText().toString());
        // Lets the capture's delayed steps run before the WebView's script is looked for.
        run.idleFor(3000);
        // The page's script runs in the WebView's engine, which Robolectric lacks: its answer is
        // handed in.
        WebView web = CreatorRun.find(run.activity.getWindow().getDecorView(), WebView.class);
        run.await(() -> shadowOf(web).getLastEvaluatedJavascriptCallback() != null);
        // evaluateJavascript returns a JSON-encoded string, so the page tree arrives quoted and
        // escaped once more.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(
                "\"{\\\"tag\\\":\\\"html\\\",\\\"children\\\":[{\\\"tag\\\":\\\"h1\\\",\\\"innerText\\\":\\\"Promoção\\\"}]}\"");
        run.await(() -> !run.backend.received("alfred/api/v1/device/screen-grab").isEmpty());

        JsonObject grab = run.backend.received("alfred/api/v1/device/screen-grab").get(0);
        assertTrue(grab.get("fileName").getAsString().startsWith("creator_hierarchy"));
        assertEquals("2.1", grab.getAsJsonObject("capture").get("appVersionName").getAsString());
        assertEquals("Hei Shop Brasil", grab.getAsJsonObject("capture").get("appName").getAsString());
        // The upload must carry a non-empty screenshot along with the view tree.
        assertTrue(grab.get("imageBytes").getAsInt() > 0);
        String layout = grab.get("layout").toString();
        assertEquals(HostActivity.class.getName(), grab.getAsJsonObject("layout").get("activity_name").getAsString());
        // The layout holds native view text and text from the WebView page.
        assertTrue(layout, layout.contains("Comprar") && layout.contains("Ofertas da semana"));
        assertTrue(layout, layout.contains("Promoção"));
        // Once the upload finishes, the progress view switches to its success state.
        run.await(() -> run.find(UploadProgressView.class) != null
                && run.find(UploadProgressView.class).findViewById(R.id.layout_upload_success).getVisibility() == View.VISIBLE);
    }

    @Test
    public void errorsAreReportedToTheErrorApi() throws Exception {
        run = new CreatorRun(true);
        run.startAndPair(CreatorRun.APP_KEY);
        run.await(() -> run.backend.received(BEACON).size() == 2);

        // Any message sent this way is posted with type CREATOR and the device's leapId, the same
        // id the beacons carry.
        CreatorSdk.getInstance().sendErrorMessage("handleBeaconFailure(): Response: 500");

        run.await(() -> !run.backend.received("odin/api/v1/exception").isEmpty());
        JsonObject report = run.backend.received("odin/api/v1/exception").get(0);
        assertEquals("handleBeaconFailure(): Response: 500", report.get("data").getAsString());
        assertEquals("CREATOR", report.get("exceptionType").getAsString());
        assertEquals(run.backend.received(BEACON).get(0).get("id").getAsString(), report.get("leapId").getAsString());
    }

    @Test
    public void aFailedFetchIsRetriedWhenTheNetworkComesBackAndTheBeaconResumed() throws Exception {
        run = new CreatorRun(true);
        // The service is down before start, so the config fetch fails and the internet-error toast
        // shows.
        run.backend.stop();
        run.startAndPair(CreatorRun.APP_KEY);
        run.await(() -> run.app.getString(R.string.wfx_internet_error).equals(ShadowToast.getTextOfLatestToast()));

        // The service is reachable again (at the address the setting now names), then the network.
        CreatorBackendStandIn backend = CreatorBackendStandIn.start();
        try {
            // The setting has to name the new address before the network comes back, since the
            // retry reads it then.
            CreatorSettings.INSTANCE.setBaseUrl(backend.baseUrl());
            // Each network change calls every registered callback. The first return retries the
            // fetch and sends both beacons.
            network(true);
            run.await(() -> backend.received(BEACON).size() == 2);
            // Back after a loss: the beacon starts over (first beacon, then its follow-up), no new fetch.
            network(false);
            network(true);
            // Losing and regaining the network starts the beacon again from its first call, giving
            // 4 beacons. The fetch count stays at 1 because the config is already held.
            run.await(() -> backend.received(BEACON).size() == 4);
            assertEquals(1, backend.received("alfred/api/v1/apps/creator").size());
        } finally {
            // Only this second service is stopped here; run.finish handles the one run made.
            backend.stop();
        }
    }

    @Test
    public void aDisabledCreatorNoLongerFollowsTheAppsScreens() throws Exception {
        run = new CreatorRun(true);
        run.startAndPair(CreatorRun.APP_KEY);
        assertNotNull(run.find(IconModeView.class));

        LeapCreator.disable();
        // After disable, a host pause must leave the icon in place, because the creator no longer
        // hears it.
        run.screen.pause();
        // A pause that reached the creator would take its icon down.
        assertNotNull(run.find(IconModeView.class));
    }

    @Test
    public void anEmptyKeyAndAKeyTheServiceDoesNotKnowGiveTheirMessages() throws Exception {
        run = new CreatorRun(true);
        // An empty key is refused at once, before any request, with a fixed message.
        LeapCreator.start("");
        run.idle();
        assertEquals("Invalid API Key integrated. Please check!", ShadowToast.getTextOfLatestToast());

        // An unknown key fails at the fetch: the toast names the key, no beacon is sent, and the
        // home panel shows an error header instead.
        run.startAndPair("UNKNOWN_KEY");
        String message = run.app.getString(R.string.wfx_api_key_wrong_error, "UNKNOWN_KEY");
        run.await(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(run.backend.received(BEACON).isEmpty());
        run.find(IconModeView.class).findViewById(R.id.layout_creator_wfx_home).performClick();
        run.idle();
        assertEquals(run.app.getString(R.string.wfx_api_key_wrong_error_header, "UNKNOWN_KEY"),
                text(ShadowDialog.getLatestDialog(), R.id.txt_error_header));
    }

    private static void touch(View window, int action, int x, int y) {
        // Down and event times are 0 and coordinates are raw screen pixels; the event is recycled
        // after dispatch.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        window.dispatchTouchEvent(event);
        event.recycle();
    }

    private void network(boolean available) {
        ShadowConnectivityManager connectivity = shadowOf(run.app.getSystemService(ConnectivityManager.class));
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks()) {
            // Calls each registered callback, then idles so work they post runs before the caller
            // checks.
            if (available) callback.onAvailable(ShadowNetwork.newInstance(1));
            else callback.onLost(ShadowNetwork.newInstance(1));
        }
        run.idle();
    }

    private static int gravityOf(View view) {
        // Assumes the view sits in a FrameLayout; the icon root and panel child are checked this
        // way.
        return ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
