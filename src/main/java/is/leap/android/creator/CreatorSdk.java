/*
 * Holds the SDK's single runtime instance and wires its parts together. setup builds the stores,
 * the HTTP client, the network source, the exception reporter and CreatorManager, and registers an
 * ActivityTracker for lifecycle events. Static accessors such as getCurrentActivity,
 * getMainHandler and getUserId read through the static instance, so they depend on setup having
 * run. Starting takes two calls: startWithApiKey stores the key and registers the broadcast
 * receiver, and startWithConfig records the session token, marks the SDK initialized and starts
 * the manager, either directly or through SdkInitializer's completion callback. disableSdk only
 * sets the shared CreatorSettings.sdkEnabled flag to false.
 */
package is.leap.android.creator;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import is.leap.android.creator.data.CoreDataStore;
import is.leap.android.creator.data.CreatorSettings;
import is.leap.android.creator.data.PrefsStore;
import is.leap.android.creator.f.ExceptionReporter;
import is.leap.android.creator.f.OkHttpManager;
import is.leap.android.creator.f.k.ImageLoaderFactory;
import is.leap.android.creator.f.k.d.NetworkStateSource;
import is.leap.android.creator.h.AndroidUtils;
import is.leap.android.creator.h.AuiControl;
import is.leap.android.creator.managers.ApiKeyManager;
import is.leap.android.creator.managers.CreatorManager;
import is.leap.android.creator.managers.SessionIdManager;
import is.leap.android.creator.receiver.BroadcastActionReceiver;

public class CreatorSdk implements SdkInitializer.InitCallback {

    /**
     * Assigned at the start of setup. It stays unset if the constructor returned early.
     */
    private static CreatorSdk instance;
    /**
     * Static and set only by startWithConfig. startWithApiKey reads it to choose its path.
     */
    private static boolean initialized;
    private Handler mainHandler;
    private String packageName;
    private CoreDataStore storage;
    private Application application;
    private CreatorManager creatorManager;
    private ActivityTracker activityTracker;
    private ApiKeyManager userIdentityManager;

    public CreatorSdk(Application application) {
        // When this check fails, the SDK shows a short toast and skips setup, so none of the
        // instance fields are assigned.
        if (!AndroidUtils.isAlwaysEnabled()) {
            Toast.makeText(application, "LeapAUI not integrated. LeapCreator won't work", Toast.LENGTH_SHORT).show();
            return;
        }
        setup(application);
    }

    public static Activity getCurrentActivity() {
        return instance.activityTracker.getCurrentActivity();
    }

    public static CreatorSdk getInstance() {
        return instance;
    }

    public static Handler getMainHandler() {
        return instance.mainHandler;
    }

    private void startCreatorManager() {
        creatorManager.start();
    }

    public void disableSdk() {

        //We will disable SDK here
        Logger.logInit("disable(): called");
        CreatorSettings.sdkEnabled = false;
    }

    public void sendErrorMessage(String errorMessage) {
        creatorManager.sendErrorMsgToApi(errorMessage);
    }

    public Application getApplication() {
        return application;
    }

    public void showToastOnMainThread(String message) {
        if (getApplication() != null && message != null) {
            // Toast needs a looper thread, so the call is posted to the main looper. A null
            // message or a missing application drops the request.
            new Handler(Looper.getMainLooper()).post(() -> CreatorSdk.this.showToast(message));
        }
    }

    public Context getContext() {
        return application;
    }

    public CoreDataStore getStorage() {
        return storage;
    }

    private void showToast(String message) {
        Toast.makeText(getApplication(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the key held by ApiKeyManager, which is the same value setApiKey stores.
     */
    public static String getUserId() {
        return instance.userIdentityManager.getApiKey();
    }

    public void setApiKey(String apiKey) {
        // A null or empty key is ignored, and any previously stored key stays in place.
        if (apiKey != null && !apiKey.isEmpty()) {
            userIdentityManager.setApiKey(apiKey);
        }
    }

    public void startWithApiKey(String apiKey) {
        Logger.logInit("start(): called");
        setApiKey(apiKey);
        registerBroadcastReceiver(application);
        // Before startWithConfig has run, the stored key is handed to AuiControl instead of
        // starting the manager.
        if (CreatorSdk.initialized) {
            disableSdk();
            startCreatorManager();
            return;
        }
        AuiControl.sendApiKey(getUserId());
    }

    public void startWithConfig(String config) {
        CreatorSettings.sessionToken = config;
        CreatorSdk.initialized = true;
        // A non-debuggable app starts the manager at once. A debuggable one goes through
        // SdkInitializer, which calls onInitComplete synchronously with this callback and so also
        // ends in startCreatorManager.
        if (!AndroidUtils.isDebuggable(application)) {
            startCreatorManager();
            return;
        }
        SdkInitializer.initialize(application, getMainHandler(), this);
    }

    public static String getLocalizedString(int aIntegerVal, Object... aIntegerValueHolder) {
        return instance.application.getString(aIntegerVal, aIntegerValueHolder);
    }

    private void registerBroadcastReceiver(Application application) {
        BroadcastActionReceiver broadcastActionReceiver = new BroadcastActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("is.leap.android.creator.receiver.NotificationActionReceiver");
        // From API 33 an exported/unexported flag must be given; the core in this app is the
        // sender, so this receiver is not exported.
        if (Build.VERSION.SDK_INT < 33) {
            application.registerReceiver(broadcastActionReceiver, filter);
        } else {
            application.registerReceiver(broadcastActionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    public void initialize(Application application) {
        SdkInitializer.initialize(application, getMainHandler(), null);
    }

    @Override
    public void onInitComplete() {
        // When SdkInitializer.started is set, its pendingApiKey goes through setApiKey first, so a
        // null or empty pending key is ignored.
        if (SdkInitializer.started) {
            setApiKey(SdkInitializer.pendingApiKey);
        }
        startCreatorManager();
    }

    public void handlePreviewConfig(String encrypted) {
        creatorManager.onPreviewConfigReceived(encrypted);
    }

    public String getPackageName() {
        return packageName;
    }

    private void setup(Application application) {
        // Assigned first, so getInstance works as soon as the objects below exist. For example,
        // CoreDataStore.getSessionProperties reads the context through it.
        instance = this;
        this.application = application;
        // Runs ahead of the PrefsStore.getInstance() call that supplies ApiKeyManager at the end
        // of setup.
        PrefsStore.init(application);
        storage = new CoreDataStore(application);
        CreatorSettings.loadAppInfo(application);
        packageName = application.getPackageName();
        mainHandler = new Handler(Looper.getMainLooper());
        OkHttpManager okHttpManager = new OkHttpManager();
        SessionIdManager sessionIdManager = new SessionIdManager();
        NetworkStateSource networkStateSource = ImageLoaderFactory.createNetworkStateSource(application);
        ExceptionReporter exceptionReporter = new ExceptionReporter(okHttpManager);
        // One CreatorManager is shared by this class and the ActivityTracker, so lifecycle events
        // and start calls reach the same manager.
        creatorManager = new CreatorManager(okHttpManager, sessionIdManager, networkStateSource, exceptionReporter);
        activityTracker = new ActivityTracker(creatorManager);
        application.registerActivityLifecycleCallbacks(activityTracker);
        userIdentityManager = new ApiKeyManager(PrefsStore.getInstance());
        Logger.logInit("Leap Creator SDK Version : 1.11.4");
        Logger.logInit("Leap Creator SDK Build Type : release");
    }

    public void updateWebViewScale2(float scale) {
        // Zero and negative scales are logged and ignored. For example, 0.0f is rejected while
        // 1.5f is stored through CreatorSettings.setWebViewScale.
        if (scale <= 0.0f) {
            Logger.logInit("updateWebViewScale(): Please check scale value, it should not be less than or equal to 0.0f");
            return;
        }
        Logger.logInit("updateWebViewScale() called by client with scale value: " + scale);
        CreatorSettings.setWebViewScale(scale);
    }
}
