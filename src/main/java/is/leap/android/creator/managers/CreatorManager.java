/*
 * Runs the creator session: it gets a session id, fetches configuration, drives the device beacon
 * and builds the preview UI. start() makes the session id the beacon's device id, posts a config
 * fetch to its own background handler unless config is already fetched, and posts UI construction
 * to the main thread. Config callbacks write the outcome into configState, a StateHolder also
 * handed to MainPresenter, and the first successful fetch starts the beacon; beacon callbacks stop
 * it. Network changes, heard only between an activity resume and pause, pause the beacon or resume
 * it or refetch config. Lifecycle calls are forwarded to the presenter once it exists.
 */
package is.leap.android.creator.managers;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.Logger;
import is.leap.android.creator.R;
import is.leap.android.creator.model.layout.ScreenLayoutPayload;
import is.leap.android.creator.model.exception.ExceptionReport;
import is.leap.android.creator.model.network.Failure;
import is.leap.android.creator.f.ExceptionReporter;
import is.leap.android.creator.f.OkHttpManager;
import is.leap.android.creator.f.ScreenGrabUploader;
import is.leap.android.creator.f.k.d.NetworkStateSource;
import is.leap.android.creator.data.CreatorSettings;
import is.leap.android.creator.g.MainPresenter;
import is.leap.android.creator.g.OverlayWindow;
import is.leap.android.creator.g.PresenterContract;
import is.leap.android.creator.g.f.CaptureController;
import is.leap.android.creator.g.f.CaptureCoordinator;
import is.leap.android.creator.g.h.IconModeManagerImpl;
import is.leap.android.creator.window.scanner.ScannerPresenter;
import is.leap.android.creator.h.AndroidUtils;
import is.leap.android.creator.h.AuiControl;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class CreatorManager implements
        BeaconManager.BeaconListener,
        ActivityCallback,
        ConfigManager.ConfigListener,
        NetworkStateSource.NetworkStateListener {
    public static final Companion Companion = new Companion(null);
    private static final String TAG = CreatorManager.class.getCanonicalName();
    private final OkHttpManager okhttpManager;
    private final SessionIdManager leapUIDManager;
    private final NetworkStateSource networkConnectivity;
    private final ExceptionReporter wfxErrorApi;
    /**
     * Built on the first fetch, with this object as its listener.
     */
    private final Lazy configManager = LazyKt.lazy(new Function0<ConfigManager>() {
        @Override
        public final ConfigManager invoke() {
            return new ConfigManager(CreatorManager.this, okhttpManager);
        }
    });
    /**
     * Shared with MainPresenter; holds Fetching, Fetched, or a failure such as NotConnectedError
     * or StatusCodeError.
     */
    private final StateHolder configState = new StateHolder();
    private final BeaconManager beaconManager;
    /**
     * Runs on a thread started in the constructor; config fetch requests run on it one at a time,
     * in posting order.
     */
    private final Handler handler;
    private PresenterContract previewController;

    public CreatorManager(
            OkHttpManager okhttpManager,
            SessionIdManager leapUIDManager,
            NetworkStateSource networkConnectivity,
            ExceptionReporter wfxErrorApi
    ) {
        this.okhttpManager = okhttpManager;
        this.leapUIDManager = leapUIDManager;
        this.networkConnectivity = networkConnectivity;
        this.wfxErrorApi = wfxErrorApi;
        // The beacon reports back through this object's BeaconListener methods.
        this.beaconManager = new BeaconManager(this, okhttpManager);
        HandlerThread thread = AndroidUtils.startHandlerThread(TAG);
        Handler handler = new Handler(thread.getLooper());
        this.handler = handler;
    }

    private final void fetchConfig(final String leapUID) {
        // Checking and setting the state inside the post keeps both steps on the one handler
        // thread, so two quick calls start only one fetch.
        handler.post(() -> {
            // skip if a fetch is already in progress
            if (Intrinsics.areEqual(configState.getState(), Failure.Fetching.INSTANCE)) {
                return;
            }

            // Fetching stays until a ConfigListener callback replaces it, and blocks any other
            // fetch request meanwhile.
            configState.setState(Failure.Fetching.INSTANCE);
            getConfigManager().fetchConfig(leapUID);
        });
    }

    private final ConfigManager getConfigManager() {
        return (ConfigManager)configManager.getValue();
    }

    /**
     * onBeaconSuccess stops the beacon only while this flag is set.
     */
    private final void initCache() {
        CreatorSettings.sdkEnabled = true;
    }

    private final boolean isConfigAlreadyFetched() {
        return Intrinsics.areEqual(this.configState.getState(), Failure.Fetched.INSTANCE);
    }

    /**
     * Each call builds a new presenter graph on the main thread and replaces previewController.
     * Until the post runs, lifecycle and preview calls see null and skip the presenter.
     */
    private final void showUI() {
        (new Handler(Looper.getMainLooper())).post(() -> {
            ScreenGrabUploader screenGrabUploader = new ScreenGrabUploader(okhttpManager);
            CaptureController captureController = new CaptureController(screenGrabUploader);

            OverlayWindow overlayWindow = new OverlayWindow(CreatorSdk.getInstance().getApplication());
            IconModeManagerImpl iconModeManager = new IconModeManagerImpl();
            CaptureCoordinator captureCoordinator = new CaptureCoordinator(iconModeManager, captureController, overlayWindow);

            ScannerPresenter scannerPresenter = new ScannerPresenter(iconModeManager, overlayWindow);
            PresenterContract mainViewOutput = new MainPresenter(captureCoordinator, iconModeManager, scannerPresenter, configState);
            previewController = mainViewOutput;
            mainViewOutput.start();
        });
    }

    @Override
    public void onActivityPause() {
        // Stops listening for network changes while no activity is resumed, so no refetch or
        // beacon resume is triggered then.
        networkConnectivity.removeListener(this);
        final PresenterContract presenter = previewController;
        if (presenter != null) {
            presenter.onActivityPause();
        }
    }

    @Override
    public void onActivityResume(Activity activity) {
        networkConnectivity.addListener(this);
        final PresenterContract presenter = previewController;
        if (presenter != null) {
            presenter.onActivityResume(activity);
        }
    }

    @Override
    public void onBeaconFailure() {
        Logger.logBeacon("onBeaconFailure");

        if (beaconManager != null) {
            beaconManager.stop();
        }
    }

    @Override
    public void onBeaconSuccess(String status) {
        Logger.logBeacon("onBeaconSuccess");

        Activity activity = CreatorSdk.getCurrentActivity();
        if (activity != null && CreatorSettings.sdkEnabled) {
            if (beaconManager != null) {
                beaconManager.stop();
            }
        }
    }

    @Override
    public void onConfigException() {
        // Records whether the device was offline, and the same check picks the toast: an internet
        // error when disconnected, a generic message otherwise.
        configState.setState(new Failure.NotConnectedError(networkConnectivity.isDisconnected()));

        if (networkConnectivity.isDisconnected()) {
            String message = CreatorSdk.getLocalizedString(R.string.wfx_internet_error);
            CreatorSdk.getInstance().showToastOnMainThread(message);
        } else {
            String message = CreatorSdk.getLocalizedString(R.string.wfx_something_went_wrong_message);
            CreatorSdk.getInstance().showToastOnMainThread(message);
        }
    }

    @Override
    public void onConfigFailure(int statusCode) {
        // Every code is stored in configState; 401 shows the wrong-key message with the user id,
        // and any other code a generic one.
        configState.setState(new Failure.StatusCodeError(statusCode));

        if (statusCode == 401) {
            String message = CreatorSdk.getLocalizedString(R.string.wfx_api_key_wrong_error, CreatorSdk.getUserId());
            CreatorSdk.getInstance().showToastOnMainThread(message);
        } else {
            String message = CreatorSdk.getLocalizedString(R.string.wfx_something_went_wrong_message);
            CreatorSdk.getInstance().showToastOnMainThread(message);
        }
    }

    @Override
    public void onConfigFetched() {
        // A repeated fetch result neither restarts the beacon nor resends the log flag.
        boolean alreadyFetched = isConfigAlreadyFetched();
        configState.setState(Failure.Fetched.INSTANCE);
        if (alreadyFetched) {
            return;
        }

        if (beaconManager != null) {
            beaconManager.start();
        }

        // Passes the enableLogs value that ConfigManager stored through setPaused.
        AuiControl.instance.enableLogs(CreatorSettings.INSTANCE.isPaused());
    }

    @Override
    public void onNetworkStateChanged(boolean isConnected) {
        Logger.logInit("Network Connected status: " + isConnected);
        // Only the paused flag is set; a repeat beacon already posted to the beacon thread still
        // runs.
        if (!isConnected) {
            //pause beacon
            if (beaconManager != null) {
                beaconManager.setBeaconPaused(true);
            }
        } else {
            final String leapUID = leapUIDManager.getSessionId();
            // Nothing happens until a session id exists; start() creates one through
            // getOrCreateSessionId.
            if (leapUID == null) {
                return;
            }

            if (isConfigAlreadyFetched()) { //check if config already fetched
                if (beaconManager != null) {
                    // Acts only if the beacon was paused, for example by the disconnect branch
                    // above.
                    beaconManager.resumeBeacon();
                }
            } else {
                //fetch config
                fetchConfig(leapUID);
            }
        }
    }

    public interface PreviewConfigListener {
        void onPreviewConfig(ScreenLayoutPayload layoutPayload);
    }

    /**
     * Ignored until showUI's main-thread post has created the presenter.
     */
    public final void onPreviewConfigReceived(String projectName) {
        if (previewController != null) {
            previewController.openProject(projectName);
        }

    }

    /**
     * Wraps the message in the JSON built by ExceptionReport and passes it to the exception
     * reporter.
     */
    public final void sendErrorMsgToApi(String message) {
        JSONObject jsonObject = ExceptionReport.instance.toJson(message);
        wfxErrorApi.reportException(jsonObject);
    }

    /**
     * initCache runs first because onBeaconSuccess checks sdkEnabled. The same session id becomes
     * the beacon's device id and the key for the config fetch.
     */
    public final void start() {
        initCache();
        String arLeapUID = leapUIDManager.getOrCreateSessionId();
        if (beaconManager != null) {
            beaconManager.setDeviceId(arLeapUID);
        }
        // A repeated start() skips refetching once config is Fetched, but still builds a new UI.
        if (!isConfigAlreadyFetched()) {
            fetchConfig(arLeapUID);
        }
        showUI();
    }

    /**
     * Holds no members.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
