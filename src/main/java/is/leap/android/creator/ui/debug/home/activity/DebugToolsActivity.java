/*
 * Debug hub screen. onCreate binds the log-recording switch to CreatorSettings' test-build flag,
 * the upload button to uploadLogs, and five buttons to the screens they open. Uploads run on a
 * background HandlerThread with a LogUploader, both created lazily on first use. The result is
 * shown in a status text on the main thread.
 */
package is.leap.android.creator.ui.debug.home.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import is.leap.android.creator.R;
import is.leap.android.creator.data.CreatorSettings;
import is.leap.android.creator.f.ApiResult;
import is.leap.android.creator.f.LogUploader;
import is.leap.android.creator.ui.debug.a.NetworkApiActivity;
import is.leap.android.creator.ui.debug.b.ProjectListActivity;
import is.leap.android.creator.ui.debug.developer.DeveloperModeActivity;
import is.leap.android.creator.ui.debug.logging.LiveLogActivity;
import is.leap.android.creator.ui.debug.userProps.UserPropertiesActivity;
import is.leap.android.logging.LogUtils;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;

/**
 * The creator's debugging tools: the log recording switch and the log upload, and the way to the
 * live logs, the network API validation, the stored projects, the user properties and developer
 * mode.
 */
public class DebugToolsActivity extends Activity {
    /**
     * Created on the first getValue, so the uploader is not built until an upload happens;
     * ControllerFactory.INSTANCE supplies it.
     */
    private final Lazy<LogUploader> logUploader = LazyKt.lazy(ControllerFactory.INSTANCE);
    /**
     * The same lazy creation applies to the thread whose looper runs uploads.
     */
    private final Lazy<HandlerThread> uploadThread = LazyKt.lazy(LogUploadThreadProvider.INSTANCE);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wfx_activity_debug_tools);
        Switch recordLogs = findViewById(R.id.wfx_switch_record_logs);
        // The switch shows and sets the test-build flag; for example, checking it calls
        // setTestBuild(true).
        recordLogs.setChecked(CreatorSettings.INSTANCE.isTestBuild());
        recordLogs.setOnCheckedChangeListener((button, checked) -> CreatorSettings.INSTANCE.setTestBuild(checked));
        findViewById(R.id.wfx_btn_upload_logs).setOnClickListener(v -> uploadLogs());
        open(R.id.wfx_btn_live_logs, LiveLogActivity.class);
        open(R.id.wfx_btn_network_apis, NetworkApiActivity.class);
        open(R.id.wfx_btn_projects, ProjectListActivity.class);
        open(R.id.wfx_btn_user_properties, UserPropertiesActivity.class);
        open(R.id.wfx_btn_developer_mode, DeveloperModeActivity.class);
    }

    /**
     * Each button starts its screen with an explicit Intent from this activity.
     */
    private void open(int buttonId, Class<? extends Activity> screen) {
        findViewById(buttonId).setOnClickListener(v -> startActivity(new Intent(this, screen)));
    }

    /** Uploads the recorded logs on the upload thread and shows how it went. */
    private void uploadLogs() {
        // Exporting and uploading run on the upload thread's looper, off the main thread; each tap
        // posts another upload.
        new Handler(uploadThread.getValue().getLooper()).post(() ->
                logUploader.getValue().uploadLogFile(LogUtils.exportLogs(this), result -> {
                    // Any result that is not Success is cast to ApiResult.Error, and its data goes
                    // into the failure text.
                    String status = result instanceof ApiResult.Success
                            ? getString(R.string.wfx_logs_uploaded)
                            : getString(R.string.wfx_logs_upload_failed, ((ApiResult.Error) result).getData());
                    // The status view is changed on the main thread and becomes visible only once
                    // a result arrives.
                    runOnUiThread(() -> {
                        TextView statusView = findViewById(R.id.wfx_txt_upload_status);
                        statusView.setText(status);
                        statusView.setVisibility(View.VISIBLE);
                    });
                    // The Kotlin callback returns Unit.
                    return Unit.INSTANCE;
                }));
    }
}
