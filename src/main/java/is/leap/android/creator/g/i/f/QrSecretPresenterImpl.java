/*
 * Runs QR-secret authentication and preview-config requests off the caller's thread and turns
 * their outcomes into view updates. Each public request shows loading, wraps the work in a
 * Runnable posted to a private handler thread, and keeps it in pendingTask so stop() can drop it
 * while it is still queued. The task calls the API object synchronously, and the API calls back
 * into this same object through PreviewConfigResponse or QrSecretAuthResponse, so every view
 * callback runs on the handler thread. Failure codes map to localized messages: 400 and 401 get
 * specific texts, and any other code gets a generic one plus an error report.
 */
package is.leap.android.creator.g.i.f;

import android.os.Handler;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.Logger;
import is.leap.android.creator.R;
import is.leap.android.creator.f.OkHttpManager;
import is.leap.android.creator.g.i.g.PreviewConfigApi;
import is.leap.android.creator.g.i.g.PreviewConfigApiImpl;
import is.leap.android.creator.g.i.g.PreviewConfigResponse;
import is.leap.android.creator.g.i.g.QrSecretAuthApi;
import is.leap.android.creator.g.i.g.QrSecretAuthApiImpl;
import is.leap.android.creator.g.i.g.QrSecretAuthResponse;
import is.leap.android.creator.h.AndroidUtils;
import is.leap.android.creator.model.QRMetaData;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class QrSecretPresenterImpl implements QrSecretPresenter, PreviewConfigResponse, QrSecretAuthResponse {
    /**
     * Both request kinds post to this one handler, so queued tasks run one after another in
     * posting order.
     */
    private final Handler handler;
    private final PreviewConfigApi previewConfigApi;
    /**
     * Holds only the most recently posted task; a second request replaces the reference, so stop()
     * can remove just that one.
     */
    private Runnable pendingTask;
    private final QrSecretAuthApi qrSecretAuthApi;
    private final QrSecretView view;

    static {
        new Companion(null);
    }

    public QrSecretPresenterImpl(QrSecretView view) {
        Intrinsics.checkNotNullParameter(view, "qrSecretView");
        this.view = view;
        // Every presenter instance starts its own handler thread named "QrSecretPresenter".
        Handler handler = AndroidUtils.createHandler(AndroidUtils.startHandlerThread("QrSecretPresenter"));
        Intrinsics.checkNotNullExpressionValue(handler, "getHandler(handlerThread)");
        this.handler = handler;
        // Both API objects get this presenter as their callback target, so their results come back
        // into the onConfig and onAuth methods below.
        this.previewConfigApi = new PreviewConfigApiImpl(this);
        // The auth API is handed an OkHttpManager here, while the preview API creates its own on
        // first use.
        this.qrSecretAuthApi = new QrSecretAuthApiImpl(this, new OkHttpManager());
    }

    @Override
    public void fetchPreviewConfig2(String apiKey, String previewId, String appVersionName) {
        Intrinsics.checkNotNullParameter(apiKey, "apiKey");
        Intrinsics.checkNotNullParameter(previewId, "previewId");
        Intrinsics.checkNotNullParameter(appVersionName, "appVersionName");
        Logger.logQrSecret("fetchPreviewConfig()");
        // Loading is shown on the caller's thread before the request is queued; the outcome later
        // arrives through showScanResult or showError.
        this.view.showLoading();
        // The API takes appVersionName before previewId, so the task passes them in that order.
        Runnable task = () -> fetchPreviewConfigTask(this, apiKey, appVersionName, previewId);
        this.pendingTask = task;
        this.handler.post(task);
    }

    @Override
    public void stop() {
        // Removes the task only if the handler has not started it yet; a request already running
        // still completes and calls back into the view.
        Runnable runnable = this.pendingTask;
        if (runnable != null) {
            this.handler.removeCallbacks(runnable);
        }
        this.pendingTask = null;
    }

    @Override
    public void onConfigSuccess(String body) {
        Intrinsics.checkNotNullParameter(body, "string");
        // The raw response body is handed to the view unparsed.
        this.view.showScanResult(body);
    }

    @Override
    public void onAuthFailure(int code, Response response) {
        // A null response (code -1) means the request failed before an answer came.
        if (code != 400) {
            if (code != 401) {
                QrSecretView qrSecretView = this.view;
                String localizedString = CreatorSdk.getLocalizedString(R.string.wfx_something_went_wrong_message, new Object[0]);
                Intrinsics.checkNotNullExpressionValue(localizedString, "getStringFromRes(R.string.wfx_something_went_wrong_message)");
                qrSecretView.showAuthError(localizedString);
                CreatorSdk.getInstance().sendErrorMessage(Intrinsics.stringPlus("QrSecretPresenterImpl: onConfigFailure: ", response));
                return;
            }
            QrSecretView qrSecretView2 = this.view;
            String localizedString2 = CreatorSdk.getLocalizedString(R.string.wfx_incorrect_api_msg, new Object[0]);
            Intrinsics.checkNotNullExpressionValue(localizedString2, "getStringFromRes(R.string.wfx_incorrect_api_msg)");
            qrSecretView2.showAuthError(localizedString2);
            return;
        }
        QrSecretView qrSecretView3 = this.view;
        String localizedString3 = CreatorSdk.getLocalizedString(R.string.wfx_incorrect_secret_code, new Object[0]);
        Intrinsics.checkNotNullExpressionValue(localizedString3, "getStringFromRes(R.string.wfx_incorrect_secret_code)");
        qrSecretView3.showAuthError(localizedString3);
    }

    @Override
    public void authenticateQrSecret2(String qrSecret, String apiKey) {
        Intrinsics.checkNotNullParameter(qrSecret, "qrSecret");
        Logger.logQrSecret("authenticateQrSecret()");
        this.view.showLoading();
        // Overwrites any pendingTask left from an earlier fetch or auth call.
        Runnable task = () -> authenticateQrSecretTask(this, qrSecret, apiKey);
        this.pendingTask = task;
        this.handler.post(task);
    }

    @Override
    public void onAuthSuccess(String qrMetaDataJson) {
        Intrinsics.checkNotNullParameter(qrMetaDataJson, "qrMetaData");
        try {
            // The body is parsed as JSON; getQRMetaData returning null counts as a failed
            // authentication.
            QRMetaData qRMetaData = QRMetaData.Companion.getQRMetaData(new JSONObject(qrMetaDataJson));
            if (qRMetaData == null) {
                this.view.showAuthError("Authentication failed! Try regenerating the code and enter again");
                CreatorSdk.getInstance().sendErrorMessage("QrSecretPresenterImpl: handle200(): QRMetaData is null");
            } else if (!Intrinsics.areEqual("LEAP", qRMetaData.getOwner())) {
                this.view.showAuthError("Authentication failed! Try regenerating the code and enter again");
                CreatorSdk instance = CreatorSdk.getInstance();
                String localizedString = CreatorSdk.getLocalizedString(R.string.wfx_incorrect_owner_in_qr_dev, new Object[0]);
                instance.sendErrorMessage(localizedString);
            } else if (!Intrinsics.areEqual("ANDROID", qRMetaData.getPlatformType())) {
                QrSecretView qrSecretView = this.view;
                String localizedString2 = CreatorSdk.getLocalizedString(R.string.wfx_incorrect_platform, new Object[0]);
                Intrinsics.checkNotNullExpressionValue(localizedString2, "getStringFromRes(R.string.wfx_incorrect_platform)");
                qrSecretView.showAuthError(localizedString2);
            } else {
                this.view.showQrMetaData(qRMetaData);
            }
        } catch (JSONException e) {
            // A JSON parse error is sent as an error report carrying the exception message.
            CreatorSdk.getInstance().sendErrorMessage(Intrinsics.stringPlus("QrSecretPresenterImpl: handle200(): JSONException: ", e.getMessage()));
        }
    }

    @Override
    public void onConfigFailure(int code, Response response) {
        // A null response (code -1) means the request failed before an answer came.
        String message = response == null ? "IOException" : response.message();
        Intrinsics.checkNotNullExpressionValue(message, "response.message()");
        Logger.logQrSecret(message);
        // Preview status mapping: 400 shows the app-version message and 401 the API-key message.
        // Any other code shows the generic message and reports the text logged above; for example,
        // -1 reports "PreviewConfig: onConfigFailure: IOException".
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
    private static final void authenticateQrSecretTask(QrSecretPresenterImpl presenter, String qrSecret, String apiKey) {
        Intrinsics.checkNotNullParameter(presenter, "this$0");
        Intrinsics.checkNotNullParameter(qrSecret, "$qrSecret");
        // Blocks this thread until the HTTP call finishes and its callback has run.
        presenter.qrSecretAuthApi.authenticateQrSecret(qrSecret, apiKey);
    }

    // Runs on the presenter's handler thread.
    private static final void fetchPreviewConfigTask(QrSecretPresenterImpl presenter, String apiKey, String appVersionName, String previewId) {
        Intrinsics.checkNotNullParameter(presenter, "this$0");
        Intrinsics.checkNotNullParameter(apiKey, "$apiKey");
        Intrinsics.checkNotNullParameter(appVersionName, "$appVersionName");
        Intrinsics.checkNotNullParameter(previewId, "$previewId");
        // Arguments reach the API as apiKey, appVersionName, previewId, which matches its
        // signature rather than the order used by fetchPreviewConfig2.
        presenter.previewConfigApi.fetchPreviewConfig(apiKey, appVersionName, previewId);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
