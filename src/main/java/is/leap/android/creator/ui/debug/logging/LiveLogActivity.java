/*
 * Debug screen showing recorded log lines from LogUtils in a ListView inside a
 * WfxSwipeRefreshLayout. The current type filter and sort order live in two fields. loadLogs reads
 * the logs using them, and both a pull-down and a new choice from FilterDialog call it again.
 */
package is.leap.android.creator.ui.debug.logging;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import is.leap.android.creator.R;
import is.leap.android.creator.ui.debug.logging.filter.FilterDialog;
import is.leap.android.creator.ui.debug.logging.refresh.WfxSwipeRefreshLayout;
import is.leap.android.logging.LogUtils;

import java.util.Collections;
import java.util.List;

/**
 * The recorded logs, of the types and in the order the filter chose (all types, newest first at
 * the start); pulling the list down reads them again.
 */
public class LiveLogActivity extends Activity implements FilterDialog.FilterListener {
    private LiveLogAdapter adapter;
    private WfxSwipeRefreshLayout refreshLayout;
    private List<String> types = Collections.emptyList();
    private String sortOrder = "ASC";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wfx_activity_live_logging);
        // Starts empty; loadLogs fills it at the end of onCreate.
        adapter = new LiveLogAdapter(this, Collections.emptyList());
        ((ListView) findViewById(R.id.wfx_list_logs)).setAdapter(adapter);
        refreshLayout = findViewById(R.id.wfx_refresh_logs);
        refreshLayout.setOnRefreshListener(this::loadLogs);
        findViewById(R.id.wfx_btn_filter).setOnClickListener(v -> new FilterDialog(this, this).show());
        loadLogs();
    }

    private void loadLogs() {
        // Logs are read on the main thread, and the refresh circle is cleared after the list is
        // redrawn, whether or not a pull started the load.
        adapter.setEntries(LogUtils.readLogs(this, types, sortOrder));
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onFilterApplied(List<String> selectedTypes, String sortOrder) {
        types = selectedTypes;
        this.sortOrder = sortOrder;
        loadLogs();
    }
}
