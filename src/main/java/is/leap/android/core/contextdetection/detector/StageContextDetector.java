/*
 * Runs sequential stage detection. A stage whose trigger is satisfied is reported at once through
 * onStageReady; no match reports a null stage; otherwise pending stages wait for a click on their
 * tracked views. A click with a true result sends "flow" to the ScriptResultListener and calls
 * onNoStage, while a false result reports the clicked stage as ready. Every stage is eligible, and
 * the given stages are logged before detection starts. The callback and the listener are used
 * without null checks, so both must be supplied.
 */
package is.leap.android.core.contextdetection.detector;

import android.webkit.WebView;

import is.leap.android.core.AppExecutors;
import is.leap.android.core.data.model.LeapContext;
import is.leap.android.core.data.model.Stage;
import is.leap.android.core.data.model.ViewNode;
import is.leap.android.core.logging.LogBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects the current stage among the given stages, tracks clicks on pending stages
 * and reports the result to the callback.
 */
public class StageContextDetector extends AbstractContextDetector implements AbstractContextDetector.ContextCallback,
        AbstractContextDetector.ClickCallback {

    private final StageCallback callback;

    private final ScriptResultListener logger;

    public interface StageCallback {
        void onStageReady(ViewNode target, Stage stage, WebView webView);

        void onNoStage();
    }

    @Override
    boolean isSequential() {
        return true;
    }

    @Override
    public void onNoContext() {
        callback.onStageReady(target, null, getWebView());
    }

    @Override
    public void onContextSelected(LeapContext context) {
        callback.onStageReady(target, (Stage) context, getWebView());
    }

    @Override
    public void onContextClicked(LeapContext context, boolean res) {
        Stage stage = (Stage) context;
        if (res) {
            logger.onResult("flow");
            callback.onNoStage();
        } else {
            callback.onStageReady(target, stage, getWebView());
        }
    }

    @Override
    boolean isEligible(LeapContext context) {
        return true;
    }

    public void detectStages(ViewNode target, boolean shouldCache, boolean fromWeb, List<Stage> contextStages, WebView webView) {
        List<LeapContext> contexts = new ArrayList<>();
        if (contextStages != null) {
            contexts.addAll(contextStages);
        }
        // The list is logged as given, even when null, while detection runs on the copied,
        // possibly empty list.
        LogBuffer.logDetectedContexts(contextStages, true);
        startDetection(contexts, target, shouldCache, fromWeb, webView);
    }

    public StageContextDetector(StageCallback callback, AppExecutors executors, ScriptResultListener listener) {
        super(executors, "Stage");
        this.callback = callback;
        logger = listener;
        setStateCallback(this);
        setClickListener(this);
    }
}
