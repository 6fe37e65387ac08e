/*
 * A context tied to its project's parameters, whose priority becomes the context's priority.
 */
package is.leap.android.core.data.model;

import java.util.List;

public class ProjectContext extends LeapContext {

    public final ProjectParam projectParam;

    public ProjectContext(int id,
                          String label,
                          List<String> criteria,
                          List<String> sections,
                          int order,
                          TaggedEvents analyticsTrigger,
                          boolean isConsumable,
                          Trigger trigger,
                          String uniqueID,
                          ProjectParam projectParam) {

        // projectParam must be non-null, because its priority is read before the field is set.
        super(id, label, criteria, sections, order, analyticsTrigger, isConsumable, trigger, uniqueID, projectParam.getPriority());
        this.projectParam = projectParam;
    }
}
