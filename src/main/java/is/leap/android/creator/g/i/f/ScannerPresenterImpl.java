/*
 * Fetches the preview config on a private handler thread and reports the outcome to a ScannerView.
 * fetchPreviewConfig2 shows loading, posts a task that calls the API synchronously, and remembers
 * that task so stop() can remove it while it is still queued. The API calls back into
 * onConfigSuccess or onConfigFailure on that same thread, so the view is called there too.
 * Failures map 400 and 401 to specific messages, and every other code to a generic message plus an
 * error report.
 */
package is.leap.android.creator.g.i.f;

import android.os.Handler;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.Logger;
import is.leap.android.creator.R;
import is.leap.android.creator.g.i.g.PreviewConfigApiImpl;
import is.leap.android.creator.g.i.g.PreviewConfigApi;
import is.leap.android.creator.g.i.g.PreviewConfigResponse;
import is.leap.android.creator.h.AndroidUtils;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Response;

public final class ScannerPresenterImpl implements PreviewPresenter, PreviewConfigResponse {
    private final Handler handler;
    private final PreviewConfigApi previewConfigApi;
    /**
     * Only the latest posted task is kept, so stop() cannot remove earlier ones.
     */
    private Runnable pendingTask;
    private final ScannerView view;

    static {
        new Companion(null);
    }

    public ScannerPresenterImpl(ScannerView view) {
        Intrinsics.checkNotNullParameter(view, "scannerView");
        this.view = view;
        // Every instance starts its own "ScannerPresenter" handler thread.
        Handler handler = AndroidUtils.createHandler(AndroidUtils.startHandlerThread("ScannerPresenter"));
        Intrinsics.checkNotNullExpressionValue(handler, "getHandler(handlerThread)");
        this.handler = handler;
        // This presenter is the API's callback target.
        this.previewConfigApi = new PreviewConfigApiImpl(this);
    }

    @Override
    public void fetchPreviewConfig2(String apiKey, String previewId, String appVersionName) {
        Intrinsics.checkNotNullParameter(apiKey, "apiKey");
        Intrinsics.checkNotNullParameter(previewId, "previewId");
        Intrinsics.checkNotNullParameter(appVersionName, "appVersionName");
        this.view.showLoading();
        // Parameter order is rearranged to match the API, which takes appVersionName before
        // previewId.
        Runnable task = () -> fetchPreviewConfigTask(this, apiKey, appVersionName, previewId);
        this.pendingTask = task;
        this.handler.post(task);
    }

    @Override
    public void onConfigFailure(int code, Response response) {
        // A null response (code -1) means the request failed before an answer came.
        String message = response == null ? "IOException" : response.message();
        Intrinsics.checkNotNullExpressionValue(message, "response.message()");
        Logger.logQrSecret(message);
        // 400 shows the app-version message and 401 the API-key message. Any other code, such as
        // 500 or -1, shows the generic message and reports "PreviewConfig: onConfigFailure: " plus
        // the response message or "IOException".
        if (code != 400) {
            if (code != 401) {
                ScannerView scannerView = this.view;
                String localizedString = CreatorSdk.getLocalizedString(R.string.wfx_something_went_wrong_message, new Object[0]);
                Intrinsics.checkNotNullExpressionValue(localizedString, "getStringFromRes(R.string.wfx_something_went_wrong_message)");
                scannerView.showError(localizedString);
                CreatorSdk.getInstance().sendErrorMessage(Intrinsics.stringPlus("PreviewConfig: onConfigFailure: ", message));
                return;
            }
            ScannerView scannerView2 = this.view;
            String localizedString2 = CreatorSdk.getLocalizedString(R.string.wfx_incorrect_api_msg, new Object[0]);
            Intrinsics.checkNotNullExpressionValue(localizedString2, "getStringFromRes(R.string.wfx_incorrect_api_msg)");
            scannerView2.showError(localizedString2);
            return;
        }
        ScannerView scannerView3 = this.view;
        String localizedString3 = CreatorSdk.getLocalizedString(R.string.wfx_incorrect_app_version, new Object[0]);
        Intrinsics.checkNotNullExpressionValue(localizedString3, "getStringFromRes(R.string.wfx_incorrect_app_version)");
        scannerView3.showError(localizedString3);
    }

    // Runs on the presenter's handler thread.
    private static final void fetchPreviewConfigTask(ScannerPresenterImpl presenter, String apiKey, String appVersionName, String previewId) {
        Intrinsics.checkNotNullParameter(presenter, "this$0");
        Intrinsics.checkNotNullParameter(apiKey, "$apiKey");
        Intrinsics.checkNotNullParameter(appVersionName, "$appVersionName");
        Intrinsics.checkNotNullParameter(previewId, "$previewId");
        // Runs the HTTP call synchronously, so the callback fires before this returns.
        presenter.previewConfigApi.fetchPreviewConfig(apiKey, appVersionName, previewId);
    }

    @Override
    public void stop() {
        // A task the handler has already started is not interrupted; only a queued one is removed.
        Runnable runnable = this.pendingTask;
        if (runnable != null) {
            this.handler.removeCallbacks(runnable);
        }
        this.pendingTask = null;
    }

    public void onConfigSuccess(String body) {
        Intrinsics.checkNotNullParameter(body, "string");
        // The body string goes to the view as it is.
        this.view.showScanResult(body);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
