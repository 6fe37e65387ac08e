/*
 * Debug screen listing the projects that the SDK's CoreDataStore delivers asynchronously. The list
 * is built on the main thread. Tapping a project opens a dialog whose ListView shows name/value
 * rows assembled by rulesOf from the project's parameters, its data and live checks against the
 * store.
 */
package is.leap.android.creator.ui.debug.b;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.R;
import is.leap.android.creator.data.CoreDataStore;
import is.leap.android.creator.model.data.UserProperty;
import is.leap.android.creator.model.project.info.ProjectData;
import is.leap.android.creator.model.project.info.ProjectInfo;
import is.leap.android.creator.model.project.info.ProjectParameters;
import is.leap.android.creator.model.project.info.StartScreenProps;
import is.leap.android.creator.ui.debug.b.a.ProjectListAdapter;
import is.leap.android.creator.ui.debug.properties.selection.DismissSelectionHandler;
import is.leap.android.creator.ui.debug.userProps.PropertyListAdapter;
import is.leap.android.creator.utils.ProjectConfigParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

/** The projects of the SDK's stored configs; a tapped project shows its rules. */
public class ProjectListActivity extends Activity {
    /**
     * Set in onCreate and used again by rulesOf for the disabled, frequency and payload checks.
     */
    private CoreDataStore storage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wfx_activity_list);
        ((TextView) findViewById(R.id.wfx_txt_title)).setText(R.string.wfx_projects);
        storage = CreatorSdk.getInstance().getStorage();
        storage.fetchProjects(projects -> {
            // The callback may come off the main thread, so the adapter is set through
            // runOnUiThread.
            runOnUiThread(() -> ((ListView) findViewById(R.id.wfx_list)).setAdapter(
                    new ProjectListAdapter(this, projects, project -> {
                        showRules(project);
                        return Unit.INSTANCE;
                    })));
            return Unit.INSTANCE;
        });
    }

    private void showRules(ProjectInfo project) {
        ListView rules = new ListView(this);
        // Rules are shown with the same adapter used for user properties, in a ListView built just
        // for this dialog.
        rules.setAdapter(new PropertyListAdapter(this, rulesOf(project), DismissSelectionHandler.INSTANCE));
        new AlertDialog.Builder(this).setTitle(project.getProjectParameters().getProjectName()).setView(rules)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** Its kind and deployment, and what its first flow or assist is set to do and has done. */
    private List<UserProperty> rulesOf(ProjectInfo project) {
        ProjectConfigParser parser = ProjectConfigParser.INSTANCE;
        ProjectParameters parameters = project.getProjectParameters();
        List<UserProperty> rules = new ArrayList<>();
        // These four rows are always present; for example, a project with no data gives only Type,
        // the deployment row, Priority and Disabled.
        rules.add(rule("Type", project.isAssist() ? "Assist" : "Flow"));
        // This row's name comes from the deployment type label, and its value is the deployment
        // id.
        rules.add(rule(parameters.getDeploymentTypeLabel(), parameters.getDeploymentId()));
        rules.add(rule("Priority", parameters.getPriority()));
        rules.add(rule("Disabled", parser.toYesNo(storage.isDeploymentDisabled(parameters.getDeploymentId()))));
        ProjectData data = project.getProjectData();
        if (data == null) return rules;
        StartScreenProps start = data.getStartScreenProps();
        // connected is null when the project has no start screen props, and that null is passed on
        // to both store checks below.
        Set<String> connected = start == null ? null : start.getConnectedProjectedSet();
        if (data.getTriggerEvent() != null) rules.add(rule("Trigger", data.getTriggerEvent().getType()));
        if (data.getTriggerFrequency() != null) {
            rules.add(rule("Trigger frequency", data.getTriggerFrequency().label()));
            // Frequency reached is looked up only for persistent trigger frequencies.
            if (data.getTriggerFrequency().isPersistent()) {
                rules.add(rule("Frequency reached", parser.toYesNo(
                        storage.isFrequencyReached(data.getTriggerFrequency().getType(), data.getId(), connected))));
            }
        }
        if (data.getTerminationFrequency() != null) {
            rules.add(rule("Termination", data.getTerminationFrequency().getSummary()));
            // The termination value comes from the store's flow payload for this project id, its
            // kind and its connected set.
            rules.add(rule("Termination value",
                    storage.buildFlowPayload(project.isAssist(), data.getId(), connected, data.getTerminationFrequency())));
        }
        // The three switch rows appear only when start screen props exist.
        if (start != null) {
            rules.add(rule("Auto start", parser.toEnabledText(start.getAutoStart())));
            rules.add(rule("Floating icon", parser.toEnabledText(start.getIconEnabled())));
            rules.add(rule("Dismiss by drag", parser.toEnabledText(start.getIsDragDismissEnabled())));
        }
        // Languages is the last row whenever data exists.
        rules.add(rule("Languages", data.getLocaleCodes()));
        return rules;
    }

    private static UserProperty rule(String name, String value) {
        // The name serves as both key and display name, with type "String"; String.valueOf turns a
        // null value into the text "null" instead of failing.
        return new UserProperty(name, "String", String.valueOf(value), name);
    }
}
