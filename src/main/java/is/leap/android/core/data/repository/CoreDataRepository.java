/*
 * Declares the core data contract: initialization with or without parameters, project loading with
 * optional callbacks and a descriptor flag, fetching offline configuration for a list of
 * namespaces, reading stored values, and logout. Results come back through the nested callback
 * interfaces; load progress is reported to listeners registered and unregistered in pairs.
 */
package is.leap.android.core.data.repository;

import is.leap.android.core.data.model.ProjectProps;
import is.leap.android.core.data.model.SoundInfo;
import is.leap.android.core.data.model.h0.Project;
import is.leap.android.core.data.model.h0.SegmentConfig;

import java.util.List;
import java.util.Map;

public interface CoreDataRepository {
    interface ActionCallback {
        void onComplete();
    }

    interface ProjectListener {

        /**
         * Separate callbacks for the first load and for later updates of the same project.
         */
        void onProjectLoaded(ProjectProps projectProps);
        void onProjectUpdated(ProjectProps projectProps);
        void onProjectError(String error);

        void onRetry();
    }

    interface OfflineConfigListener {
        /**
         * The three maps arrive in one call: sound lists, action config strings and action input
         * labels.
         */
        void onOfflineConfigFetched(Map<String, List<SoundInfo>> offlineSegmentConfigMap, Map<String, String> offlineActionConfigMap, Map<String, String> offlineActionInputLabelsCfg);
    }

    void addProjectListener(SegmentConfig projectListener);

    void removeProjectListener(SegmentConfig projectListener);

    void addStateListener(StateListener loadListener);

    void removeStateListener(StateListener loadListener);

    void initialize(ActionCallback actionCallback);


    void onLogout();

    void fetchOfflineConfig(final OfflineConfigListener offlineConfigListener, List<String> namespaces);

    void initializeWithParams(ActionCallback actionCallback, Map<String, String> params);

    void loadProject(ProjectListener projectListener, ProjectProps projectProps);
    void loadProjectWithCallback(ProjectListener projectListener, ProjectProps projectProps, Project projectCallback);
    void loadProjectWithOptions(ProjectListener projectListener, ProjectProps projectProps, boolean withDescriptor, Project projectCallback);

    Map<String, String> getStoredValues();



    interface  StateListener {
        void onLoadStarted();
        void onLoadFinished();
        /**
         * Reports whether the state change succeeded.
         */
        void onStateChanged(boolean success);
    }
}
