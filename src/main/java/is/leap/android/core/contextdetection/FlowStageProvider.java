/*
 * Supplies flow stages to PageManager: whether a static flow is running, stage lookup by unique
 * id, the first stage, and the success callback.
 */
package is.leap.android.core.contextdetection;

import is.leap.android.core.data.model.Stage;

public interface FlowStageProvider {
    boolean isStaticFlow();

    Stage getStageByUniqueId(String uniqueId);

    void onSuccessStageDetected();

    Stage getFirstStage();
}
