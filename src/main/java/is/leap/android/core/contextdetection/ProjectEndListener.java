/*
 * Receives a project that was ended by a termination limit, with a readable reason such as "After
 * 3 sessions".
 */
package is.leap.android.core.contextdetection;

import is.leap.android.core.data.model.ProjectParam;

public interface ProjectEndListener {
    void onProjectRemovedWithReason(String reason, ProjectParam projectParam);
}
