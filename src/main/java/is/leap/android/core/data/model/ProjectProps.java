/*
 * Wraps a project id that may carry a sub-flow project id after a "#" separator, as in "A#B", and
 * exposes the two halves. It also holds embed and reset flags that are set after construction.
 */
package is.leap.android.core.data.model;

public class ProjectProps {

    public final String projectID;
    private boolean embed;
    private boolean resetProject;

    public ProjectProps(String projectID) {
        this.projectID = projectID;
    }

    /**
     * For "A#B" returns "A". Without a "#" the id is returned unchanged, and null stays null.
     */
    public String getProjectID() {
        if(projectID == null)  return null;
        return startSubFlowProjectCalledByClient() ? projectID.split(FLOW_MENU_PROJECT_ID_SPLITTER)[0] : projectID;
    }

    /**
     * For "A#B" returns "B"; returns null when the id is null or has no "#".
     */
    public String getSubFlowProjectID() {
        if(!startSubFlowProjectCalledByClient())  return null;
        return projectID.split(FLOW_MENU_PROJECT_ID_SPLITTER)[1];
    }

    public boolean isEmbed() {
        return embed;
    }

    public boolean isResetProject() {
        return resetProject;
    }

    public void setEmbed(boolean embed) {
        this.embed = embed;
    }

    public void setResetProject(boolean resetProject) {
        this.resetProject = resetProject;
    }

    public boolean startSubFlowProjectCalledByClient() {
        if(projectID == null)  return false;
        return projectID.contains(FLOW_MENU_PROJECT_ID_SPLITTER);
    }

    @Override
    public String toString() {
        String log = "ProjectProps{";
        if (projectID != null && !projectID.isEmpty())
            log += "projectID:" + projectID;
        log += ",isEmbed:" + embed;
        log += "}";
        return log;
    }

    public static final String FLOW_MENU_PROJECT_ID_SPLITTER = "#";
}
