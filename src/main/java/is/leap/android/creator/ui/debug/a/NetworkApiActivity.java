/*
 * Debug screen that runs the configured validation endpoints and lists their live state. onCreate
 * resets each endpoint, binds the list and starts ApiManager with this activity as the callback.
 * onResult updates one row by position, and onComplete hands the whole list to ReportSender and
 * shows a toast with the outcome. Every list and UI change is moved onto the main thread through
 * runOnUiThread.
 */
package is.leap.android.creator.ui.debug.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import is.leap.android.creator.R;
import is.leap.android.creator.data.CreatorSettings;
import is.leap.android.creator.f.ApiManager;
import is.leap.android.creator.f.OkHttpManager;
import is.leap.android.creator.f.ReportSender;
import is.leap.android.creator.model.data.ApiState;
import is.leap.android.creator.model.data.ValidationEndPoint;
import is.leap.android.creator.ui.debug.a.a.NetworkApiListAdapter;

import java.util.ArrayList;

import kotlin.Unit;

/**
 * Calls each validation endpoint of the creator config, shows how each answered, and sends the
 * report when all have; a finished endpoint shows its message when tapped.
 */
public class NetworkApiActivity extends Activity implements ApiManager.ApiCallback {
    /**
     * The same list object is given to the adapter and to ApiManager, so positions in onResult
     * index straight into it.
     */
    private final ArrayList<ValidationEndPoint> endPoints = CreatorSettings.INSTANCE.getScreenItems();
    private NetworkApiListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wfx_activity_list);
        ((TextView) findViewById(R.id.wfx_txt_title)).setText(R.string.wfx_network_apis);
        // Every row starts as loading with an empty log before any request is sent.
        for (ValidationEndPoint endPoint : endPoints) {
            endPoint.setApiState(ApiState.Loading.instance);
            endPoint.setApiLog("");
        }
        adapter = new NetworkApiListAdapter(this, endPoints, endPoint -> {
            // Only Success shows the success message; loading and error rows both show the error
            // message, followed by the URL and the raw log.
            String message = endPoint.getApiState() == ApiState.Success.instance ? endPoint.getSuccessMsg() : endPoint.getErrorMsg();
            new AlertDialog.Builder(this).setTitle(endPoint.getName())
                    .setMessage(message + "\n" + endPoint.getUrl() + "\n" + endPoint.getApiLog())
                    .setPositiveButton(android.R.string.ok, null).show();
            // The Kotlin click callback returns Unit.
            return Unit.INSTANCE;
        });
        ((ListView) findViewById(R.id.wfx_list)).setAdapter(adapter);
        // Requests start only after the adapter exists, since onResult calls notifyDataSetChanged
        // on it.
        new ApiManager().sendRequests(endPoints, this);
    }

    @Override
    public void onResult(int position, String result, ApiState apiState) {
        runOnUiThread(() -> {
            // Log and state change together in one main-thread step before the list redraws.
            endPoints.get(position).setApiLog(result);
            endPoints.get(position).setApiState(apiState);
            adapter.notifyDataSetChanged();
        });
    }

    /** Posted behind the results, so the report holds every endpoint's answer. */
    @Override
    public void onComplete() {
        // The sent flag picks the toast text; the report callback is moved to the main thread
        // again so the toast is shown there.
        runOnUiThread(() -> new ReportSender(new OkHttpManager()).sendReports(endPoints, sent -> {
            runOnUiThread(() -> Toast.makeText(this, sent ? R.string.wfx_report_sent : R.string.wfx_report_not_sent,
                    Toast.LENGTH_LONG).show());
            return Unit.INSTANCE;
        }));
    }
}
