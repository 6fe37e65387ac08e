/*
 * Exercises the creator's debugging tools: live logs, log upload, endpoint validation, stored
 * projects, user properties and developer mode. Most tests pair a CreatorRun with its backend and
 * enter the tools from the home panel through enterTools. Each tool is then opened with open,
 * which turns the intent a button starts into a running activity. Lists are read through their
 * adapters: row renders one view and reads a TextView, and rows maps UserProperty items from name
 * to value. Log tests switch recording on and wait until the session's log file holds a message
 * before asserting.
 */
package is.leap.android.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import is.leap.android.core.FreshProcessRunner;
import is.leap.android.core.LeapCore;
import is.leap.android.core.data.LeapCoreCache;
import is.leap.android.core.data.model.ProjectProps;
import is.leap.android.core.logging.LogFacade;
import is.leap.android.creator.g.f.IconModeView;
import is.leap.android.creator.model.data.UserProperty;
import is.leap.android.creator.ui.debug.home.activity.DebugToolsActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.leap.LeapSdkServer;

/** The debugging tools, each test in a fresh process: they start the SDK core too. */
@RunWith(FreshProcessRunner.class)
public class CreatorDebugToolsTest {
    /**
     * Set by every test, either directly or through openTools or openToolsWithCore, because stop
     * always uses it.
     */
    private CreatorRun run;
    /**
     * Stays null unless a test starts an SDK server, which is why stop checks it.
     */
    private LeapSdkServer sdkServer;

    @After
    public void stop() {
        run.finish();
        if (sdkServer != null) sdkServer.stop();
    }

    @Test
    public void liveLogsShowWhatTheCoreRecordsFilteredSortedAndRefreshed() throws Exception {
        DebugToolsActivity tools = recordLogs();
        // The app's screens are recorded, and the core's network calls.
        run.screen.resume();
        // Resuming and then pausing records both lifecycle entries of the host screen.
        run.screen.pause();
        logNetwork("first");
        logNetwork("second");
        // Waits until the last message is in the session file before the list is read.
        awaitRecorded("second");

        ListView logs = open(tools, R.id.wfx_btn_live_logs).findViewById(R.id.wfx_list_logs);
        // Newest first at the start.
        assertTrue(row(logs, 0, R.id.wfx_txt_log_message).endsWith("second"));
        // The remaining rows run backwards in time: the first network call, the pause, then the
        // resume, four entries in all.
        assertEquals("[Network]", row(logs, 1, R.id.wfx_txt_log_title));
        assertEquals("[App][HostActivity][paused]", row(logs, 2, R.id.wfx_txt_log_title));
        assertEquals("[App][HostActivity][resumed]", row(logs, 3, R.id.wfx_txt_log_title));
        assertEquals(4, logs.getAdapter().getCount());

        ((Activity) logs.getContext()).findViewById(R.id.wfx_btn_filter).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        ListView types = filter.findViewById(R.id.wfx_list_filter_log_types);
        ((CheckBox) types.getAdapter().getView(1, null, types)).setChecked(true);
        filter.findViewById(R.id.wfx_sort_oldest_first).performClick();
        filter.findViewById(R.id.wfx_btn_apply_filter).performClick();
        assertEquals(2, logs.getAdapter().getCount());
        assertTrue(row(logs, 0, R.id.wfx_txt_log_message).endsWith("first"));

        logNetwork("third");
        awaitRecorded("third");
        View refresh = ((Activity) logs.getContext()).findViewById(R.id.wfx_refresh_logs);
        // Plays a pull-down gesture: press at y=10, drag twice to y=400, then release. This
        // reloads the list.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(0, 0, action, 100, action == MotionEvent.ACTION_DOWN ? 10 : 400, 0);
            refresh.dispatchTouchEvent(event);
            event.recycle();
        }
        // The filter and the oldest-first order survive the refresh, so the new entry comes third.
        assertEquals(3, logs.getAdapter().getCount());
        assertTrue(row(logs, 2, R.id.wfx_txt_log_message).endsWith("third"));
    }

    @Test
    public void recordedLogsAreUploaded() throws Exception {
        DebugToolsActivity tools = recordLogs();
        logNetwork("upload me");
        awaitRecorded("upload me");

        tools.findViewById(R.id.wfx_btn_upload_logs).performClick();
        run.await(() -> !run.backend.received("alfred/api/v1/device/logs").isEmpty());
        JsonObject upload = run.backend.received("alfred/api/v1/device/logs").get(0);
        assertEquals("1.11.4", upload.get("sdkVersion").getAsString());
        // The uploaded content embeds the current session id as well as the recorded message.
        assertTrue(upload.get("content").getAsString().contains("\"sessionId\":\"" + LeapCoreCache.leapSessionId));
        assertTrue(upload.get("content").getAsString().contains("upload me"));
        TextView status = tools.findViewById(R.id.wfx_txt_upload_status);
        run.await(() -> run.app.getString(R.string.wfx_logs_uploaded).equals(status.getText().toString()));

        // With the backend stopped, the same button reports the failure in the status text.
        run.backend.stop();
        tools.findViewById(R.id.wfx_btn_upload_logs).performClick();
        run.await(() -> status.getText().toString().startsWith("Upload failed: "));
    }

    @Test
    public void theConfiguredEndpointsAreValidatedAndTheReportSent() throws Exception {
        // Opening the network tool starts validation by itself and sends a setup report.
        ListView endpoints = open(openTools(), R.id.wfx_btn_network_apis).findViewById(R.id.wfx_list);

        run.await(() -> !run.backend.received("alfred/api/v1/device/setup-reports").isEmpty());
        JsonArray results = run.backend.received("alfred/api/v1/device/setup-reports").get(0)
                .getAsJsonArray("validationEndpointResults");
        // The first endpoint succeeds and reports the HTTP code and message. The second endpoint
        // fails.
        assertEquals("{\"name\":\"Creator service\",\"status\":\"SUCCESS\",\"message\":\"code=200, message=OK\"}",
                results.get(0).toString());
        assertEquals("ERROR", results.get(1).getAsJsonObject().get("status").getAsString());
        run.await(() -> run.app.getString(R.string.wfx_report_sent).equals(ShadowToast.getTextOfLatestToast()));
        // The row icons follow the statuses: done for the success and error for the failure.
        assertEquals(R.drawable.ic_wfx_done, statusIcon(endpoints, 0));
        assertEquals(R.drawable.ic_wfx_error, statusIcon(endpoints, 1));

        // Tapping the failing row explains in an alert what that endpoint needs.
        endpoints.getAdapter().getView(1, null, endpoints).performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Needs the app's API key"));
    }

    @Test
    public void theStoredProjectsAreListedWithTheirRules() throws Exception {
        DebugToolsActivity tools = openToolsWithCore();
        // Embedding the project makes the core fetch its config and store it under
        // leap_configuration plus the id.
        LeapCore.start(CreatorRun.APP_KEY, null, new ProjectProps("dep-password-help"));
        run.await(() -> run.app.getSharedPreferences("leap_shared_pref", 0).contains("leap_configurationdep-password-help"));

        ListView projects = open(tools, R.id.wfx_btn_projects).findViewById(R.id.wfx_list);
        // The adapter is set asynchronously, so the test waits for it before counting rows.
        run.await(() -> projects.getAdapter() != null);
        assertEquals(1, projects.getAdapter().getCount());
        assertEquals("Ajuda com a senha", row(projects, 0, R.id.txt_name));

        // Tapping a project shows its rules as name and value rows in an alert's list.
        projects.getAdapter().getView(0, null, projects).performClick();
        AlertDialog rules = ShadowAlertDialog.getLatestAlertDialog();
        Map<String, String> rule = rows(((ListView) shadowOf(rules).getView()).getAdapter());
        assertEquals("Flow", rule.get("Type"));
        assertEquals("dep-password-help", rule.get("Project Id"));
        assertEquals("In every session", rule.get("Trigger frequency"));
        assertEquals("After 'nTH' time flow completion", rule.get("Termination"));
        assertEquals("No", rule.get("Disabled"));
        assertEquals("pt, en", rule.get("Languages"));
    }

    @Test
    public void theUserPropertiesAreListed() throws Exception {
        DebugToolsActivity tools = openTools();
        // The flushed custom property is stored and then listed beside built-in ones such as
        // session count and first install.
        LeapCore.flush(Collections.singletonMap("plan", "gold"));
        run.await(() -> run.app.getSharedPreferences("leap_property_shared_pref", 0).contains("leap_custom_user_properties"));

        ListView properties = open(tools, R.id.wfx_btn_user_properties).findViewById(R.id.wfx_list);
        Map<String, String> property = rows(properties.getAdapter());
        assertEquals("gold", property.get("plan"));
        assertTrue(property.containsKey("Session count"));
        assertTrue(property.containsKey("First Install"));
    }

    @Test
    public void developerModeSetsTheServerKeyAndPropertiesTheCoreStartsWith() throws Exception {
        // Nothing is paired here, because developer mode is configured before the core is
        // initialised.
        run = new CreatorRun(true);
        sdkServer = new LeapSdkServer(LeapSdkServer.DEFAULT_DIR).start();
        LeapSdkServer.trust(LeapSdkServer.DEFAULT_DIR);
        DebugToolsActivity tools = Robolectric.buildActivity(DebugToolsActivity.class).setup().get();
        ListView settings = open(tools, R.id.wfx_btn_developer_mode).findViewById(R.id.wfx_list);

        // Developer mode is switched on first, and the edits below fill in its settings.
        tap(settings, "Developer mode");
        edit(settings, "Base URL", null, sdkServer.url());
        edit(settings, "API key", null, CreatorRun.APP_KEY);
        edit(settings, "Embed project", null, "dep-password-help");
        // Only the custom property dialog takes a key; the other dialogs set a value alone.
        edit(settings, "Add custom property", "env_type", "android_hbr_prod");
        assertEquals("Enabled", rows(settings.getAdapter()).get("Developer mode"));
        assertEquals("android_hbr_prod", rows(settings.getAdapter()).get("env_type"));
        // Reduces each UI broadcast to ACTION=VALUE. The flush carries no value, hence the literal
        // null.
        List<String> toUi = shadowOf(run.app).getBroadcastIntents().stream()
                .map(i -> i.getStringExtra("ACTION") + "=" + i.getStringExtra("VALUE")).collect(Collectors.toList());
        assertTrue(toUi.contains("devModeEmbedProject=dep-password-help"));
        assertTrue(toUi.contains("devModeFlushProperties=null"));

        // The core, started with a key of its own, works with the developer's server, key and properties.
        LeapCore.init(run.app);
        // The core starts with a different key, yet the fetch carries the developer-mode key, so
        // the stored settings override the start argument.
        LeapCore.start("KEY_OF_ANOTHER_BUILD");
        run.await(() -> !sdkServer.requests("/odin/api/v1/config/fetch").isEmpty());
        LeapSdkServer.Request fetch = sdkServer.requests("/odin/api/v1/config/fetch").get(0);
        assertEquals(CreatorRun.APP_KEY, fetch.headers.get("x-jiny-client-id"));
        // The developer's custom property is sent in the fetch body.
        assertEquals("android_hbr_prod", new JSONObject(fetch.body).getString("env_type"));
        assertEquals("dep-password-help", run.app.getSharedPreferences("leap_dev_mode_shared_pref", 0)
                .getString("dev_mode_embed_project_id", null));
    }

    private DebugToolsActivity openTools() throws Exception {
        run = new CreatorRun(true);
        // Pairs with APP_KEY only, so no SDK server records the core's calls.
        run.startAndPair(CreatorRun.APP_KEY);
        return enterTools();
    }

    /** The core is pointed at the SDK's stand-in server before it starts. */
    private DebugToolsActivity openToolsWithCore() throws Exception {
        run = new CreatorRun(true);
        // The server is registered for developer mode before pairing, so the core's first fetch
        // goes to it.
        sdkServer = LeapSdkServer.startForDevMode(run.app);
        run.startAndPair(CreatorRun.APP_KEY);
        return enterTools();
    }

    /** From the home panel, as the app's screen gives way to the tools. */
    private DebugToolsActivity enterTools() throws Exception {
        // Waits for the second beacon before the home panel is used.
        run.await(() -> run.backend.received("alfred/api/v1/device/beacon").size() == 2);
        run.find(IconModeView.class).findViewById(R.id.layout_creator_wfx_home).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_debugging_tools).performClick();
        // Idling 400 ms lets posted work run, so the tools' intent has been started before it is
        // read.
        run.idleFor(400);
        Intent intent = shadowOf(run.app).getNextStartedActivity();
        // The host screen is paused, as it would be once the tools come to the front.
        run.screen.pause();
        return Robolectric.buildActivity(DebugToolsActivity.class, intent).setup().get();
    }

    /** Log recording switched on in the tools; the core opens its log session. */
    private DebugToolsActivity recordLogs() throws Exception {
        DebugToolsActivity tools = openTools();
        tools.findViewById(R.id.wfx_switch_record_logs).performClick();
        // sessions.json appears once recording has opened a log session.
        run.await(() -> new File(run.app.getFilesDir(), "leap_logs/sessions.json").exists());
        return tools;
    }

    private void logNetwork(String message) {
        // Uses the core's network response wording, which the tools list under [Network].
        LogFacade.logSdkMessage(LeapCoreCache.leapSessionId, "Response Status Code : 200 for URL: " + message);
    }

    private void awaitRecorded(String text) throws InterruptedException {
        // Each session logs to leap_logs/<session id>.log. A failed read, such as one made
        // mid-write, counts as not yet recorded.
        File log = new File(run.app.getFilesDir(), "leap_logs/" + LeapCoreCache.leapSessionId + ".log");
        run.await(() -> {
            try {
                return log.exists() && new String(Files.readAllBytes(log.toPath())).contains(text);
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** The screen the button opens. */
    private Activity open(Activity from, int button) throws Exception {
        from.findViewById(button).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        // The started intent names the activity class, which is built and fully set up with that
        // intent.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
    }

    private static String row(ListView list, int position, int textId) {
        // Renders a fresh row with no recycled view and reads the chosen TextView.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    private static int statusIcon(ListView list, int position) {
        ImageView icon = list.getAdapter().getView(position, null, list).findViewById(R.id.img_api_status);
        // Compares icons by the resource id their drawable was created from.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static Map<String, String> rows(Adapter adapter) {
        // If names repeat, the last value wins.
        Map<String, String> rows = new HashMap<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            UserProperty item = (UserProperty) adapter.getItem(i);
            rows.put(item.getName(), item.getValue());
        }
        return rows;
    }

    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((UserProperty) list.getAdapter().getItem(i)).getName().equals(name)) return i;
        }
        // Fails the test and names the missing row.
        throw new AssertionError(name);
    }

    private static void tap(ListView list, String name) {
        list.getAdapter().getView(position(list, name), null, list).performClick();
    }

    private void edit(ListView list, String name, String key, String value) {
        tap(list, name);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (key != null) ((EditText) dialog.findViewById(R.id.wfx_edit_key)).setText(key);
        ((EditText) dialog.findViewById(R.id.wfx_edit_value)).setText(value);
        // Confirms the dialog, then idles so the saved setting and its broadcasts are processed
        // before the next step.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run.idle();
    }
}
