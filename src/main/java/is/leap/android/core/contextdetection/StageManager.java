/*
 * Tracks the one stage that is currently active and turns each change into calls on the
 * StageCallbacks handler passed to the constructor. setStage swaps in a new stage and hides the
 * old one when the ids differ. finishStage, evaluateCurrent and cleanupStaleStage take the current
 * stage down through removeStage, which also clears all handler state when that stage succeeded.
 * reset drops the stage without any callback.
 */
package is.leap.android.core.contextdetection;

import is.leap.android.core.LeapLogger;
import is.leap.android.core.data.model.Stage;

public class StageManager {

    private final StageCallbacks stageHandler;
    private Stage currentStage;

    /**
     * Takes down the current stage only when it is a sequence or delayed stage; any other stage is
     * left in place. With no current stage, removeStage still runs and passes a null stage to
     * onStageHidden.
     */
    void cleanupStaleStage() {
        Stage current = getStage();
        if (current != null) {
            if (!isRemovable(current)) return;
            // The handler hears finished, then dismissed, then shown(null) to mark that nothing is
            // shown, all before the hide and the optional clearAll in removeStage.
            stageHandler.onStageFinished(currentStage);
            notifyHidden(current);
            notifyShown(null);
        }
        removeStage();
    }

    public void setStage(Stage stage) {
        Stage oldStage = getStage();

        // Assigned before the callbacks, so a handler that calls getStage while the old stage is
        // being hidden already sees the new one.
        currentStage = stage;

        if (oldStage != null) {
            // Stages are compared by id, so a different object with the same id counts as the same
            // stage. It returns early without any callback, although currentStage already holds
            // the new object.
            if (stage == null || stage.id != oldStage.id) {
                if (stageHandler.canDismiss(oldStage)) {
                    stageHandler.onStageHidden(oldStage);
                    if (oldStage.success)
                        stageHandler.clearAll();
                }
            } else {
                LeapLogger.contextManager("Same stage detected. Returning");
                return;
            }
        }

        // A missing frequency or a perFlow of -1 skips onStageAdded; any other perFlow value is
        // reported.
        if (stage != null && stage.frequency != null && stage.frequency.perFlow != -1)
            stageHandler.onStageAdded(stage);

        currentStage = stage;

        if (stage != null)
            notifyShown(stage);

        LeapLogger.contextManager("Stage detected: " + stage);
    }

    private boolean isRemovable(Stage stage) {
        return stage.isSequence() || stage.isDelayed();
    }

    private void removeStage() {
        LeapLogger.contextManager("Removing: " + currentStage);
        stageHandler.onStageHidden(currentStage);
        if (currentStage != null && currentStage.success)
            stageHandler.clearAll();
    }

    private void notifyShown(Stage stage) {
        stageHandler.onStageShown(stage);
    }

    private void notifyHidden(Stage stage) {
        stageHandler.onStageDismissed(stage);
    }

    public Stage getStage() {
        return currentStage;
    }

    public String getStageName() {
        return currentStage == null ? null : currentStage.name;
    }

    public interface StageCallbacks {
        boolean canDismiss(Stage stage);

        void onStageHidden(Stage stage);

        void onStageShown(Stage stage);

        void onStageDismissed(Stage stage);

        void onStageFinished(Stage stage);

        void onStageAdded(Stage stage);

        void clearAll();

        boolean isBusy();
    }

    public StageManager(StageCallbacks stageHandler) {
        this.stageHandler = stageHandler;
    }

    /**
     * Removes the current stage only when it succeeded, the handler is not busy and the handler
     * allows dismissal; an unsuccessful stage stays until something else replaces or finishes it.
     */
    public void evaluateCurrent() {
        if (stageHandler.isBusy()) return;
        Stage current = getStage();
        if (current == null) return;
        if (!current.success) return;
        if (stageHandler.canDismiss(current))
            removeStage();
    }

    public void finishStage() {
        if (currentStage == null) return;
        notifyHidden(currentStage);
        notifyShown(null);
        stageHandler.onStageFinished(currentStage);
        removeStage();
    }

    /**
     * Fires no callbacks, so the handler is not told that the stage is gone.
     */
    public void reset() {
        LeapLogger.contextManager("StageManager reset()");
        currentStage = null;
    }
}
