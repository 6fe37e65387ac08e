/*
 * Announces this device to the beacon endpoint and tells a BeaconListener how it went. start()
 * sends a first beacon on the calling thread. If that succeeds, the manager is marked running and
 * one BeaconTask is posted to a lazily created background handler; the task sends a repeat beacon
 * and hands the response's status to the listener. An IOException on either request pauses the
 * manager and reports onBeaconFailure, while a non-success HTTP code only shows a toast.
 * resumeBeacon() reruns the first-beacon step on the handler when paused and not running, and
 * stop() clears running and removes the pending task.
 */
package is.leap.android.creator.managers;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import is.leap.android.creator.CreatorSdk;
import is.leap.android.creator.Logger;
import is.leap.android.creator.R;
import is.leap.android.creator.f.ApiRequestFactory;
import is.leap.android.creator.f.OkHttpManager;
import is.leap.android.creator.data.CreatorSettings;
import is.leap.android.creator.h.AndroidUtils;

import java.io.IOException;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class BeaconManager {
    private final BeaconListener beaconListener;
    private final OkHttpManager okhttpManager;
    /**
     * Created on first use by HandlerThreadProvider; the handler below runs on this same thread.
     */
    private final Lazy handlerThreadLazy = LazyKt.lazy(HandlerThreadProvider.INSTANCE);
    /**
     * Handler bound to the beacon thread; building it first resolves the thread lazy through
     * threadOf.
     */
    private final Lazy handlerLazy = LazyKt.lazy(new Function0<Handler>() {
        @Override
        public final Handler invoke() {
            return AndroidUtils.createHandler(BeaconManager.threadOf(BeaconManager.this));
        }
    });
    /**
     * Sent as the payload's id; until setDeviceId is called it is null, and org.json's put then
     * leaves the id key out.
     */
    private String deviceId;
    /**
     * At most one BeaconTask exists at a time: createBeaconTask reuses an existing one and
     * cancelBeaconTask clears it.
     */
    private Runnable beaconTask;
    /**
     * True from a successful first beacon until stop(); while it is set, ResumeBeaconTask does not
     * resend the first beacon.
     */
    private boolean running;
    /**
     * Set after a network IOException or by callers such as a lost connection; resumeBeacon only
     * acts while it is true.
     */
    private boolean paused;
    private static final String TAG;

    static {
        new Companion(null);
        TAG = BeaconManager.class.getCanonicalName();
    }

    /**
     * Static accessor that lets the handler lazy reach the private thread getter.
     */
    public static final HandlerThread threadOf(BeaconManager beaconManager) {
        return beaconManager.getHandlerThread();
    }

    public static final String getTag() {
        return TAG;
    }

    private final Handler getHandler() {
        Object value = this.handlerLazy.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "<get-handler>(...)");
        return (Handler)value;
    }

    /**
     * Removes a still-queued BeaconTask from the handler and drops the reference, so the next
     * createBeaconTask builds a new one.
     */
    private final void cancelBeaconTask() {
        if (this.beaconTask != null) {
            Handler handler = this.getHandler();
            Runnable task = this.beaconTask;
            Intrinsics.checkNotNull(task);
            handler.removeCallbacks(task);
        }

        this.beaconTask = null;
    }
    /**
     * Sends the repeat beacon that BeaconTask runs on the handler thread; unlike the first beacon,
     * it reads the response body.
     */
    private final void sendDiscoveryBeacon() {
        Logger.logBeacon("sendDiscoveryBeacon(): called");

        ApiRequestFactory apiRequestFactory = ApiRequestFactory.INSTANCE;

        RequestBody jsonBody = apiRequestFactory.createJsonBody(this.getBeaconPayload());
        String apiKey = CreatorSdk.getUserId();
        // A null user id throws NullPointerException from this Kotlin check before any request is
        // built.
        Intrinsics.checkNotNullExpressionValue(apiKey, "getAPIKey()");
        Request beaconRequest = apiRequestFactory.buildPostRequest(jsonBody, "alfred/api/v1/device/beacon", apiKey);
        try {
            Response response = this.okhttpManager.execute(beaconRequest);

            // Only JSONException is caught here. An IOException from reading the body in
            // handleSuccess falls through to the outer catch and pauses the manager.
            try {
                if (response.isSuccessful()) {
                    this.handleSuccess(response);
                } else {
                    this.handleBeaconFailure(response);
                }
            } catch (JSONException e) {
                String message = "sendDiscoveryBeacon(): JSONException: " + e.getMessage();
                Logger.logBeacon(message);
                CreatorSdk.getInstance().sendErrorMessage(message);
            }

        } catch (IOException exception) {
            this.setBeaconPaused(true);
            this.beaconListener.onBeaconFailure();
            CreatorSdk.getInstance().sendErrorMessage("sendDiscoveryBeacon(): IOException: " + exception.getMessage());
        }
    }
    /**
     * Sends the initial beacon synchronously on the caller's thread. A successful reply is not
     * read; it only triggers activateBeacon, which schedules the repeat beacon.
     */
    private final void sendFirstDiscoveryBeacon() {
        Logger.logBeacon("sendFirstDiscoveryBeacon(): called");

        ApiRequestFactory apiRequestFactory = ApiRequestFactory.INSTANCE;

        RequestBody jsonBody = apiRequestFactory.createJsonBody(this.getBeaconPayload());
        String apiKey = CreatorSdk.getUserId();
        Intrinsics.checkNotNullExpressionValue(apiKey, "getAPIKey()");
        Request beaconRequest = apiRequestFactory.buildPostRequest(jsonBody, "alfred/api/v1/device/beacon", apiKey);

        try {
            Response response = this.okhttpManager.execute(beaconRequest);
            if (response.isSuccessful()) {
                this.activateBeacon();
            } else {
                this.handleBeaconFailure(response);
            }

        } catch (IOException e) {
            this.setBeaconPaused(true);
            this.beaconListener.onBeaconFailure();
            String message = "sendFirstDiscoveryBeacon(): IOException: " + e.getMessage();
            Logger.logBeacon(message);
            CreatorSdk.getInstance().sendErrorMessage(message);
        }

    }

    private final HandlerThread getHandlerThread() {
        Object value = this.handlerThreadLazy.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "<get-handlerThread>(...)");
        return (HandlerThread)value;
    }

    /**
     * Marks the manager running so ResumeBeaconTask will not resend the first beacon, clears
     * paused, then posts the repeat beacon.
     */
    private final void activateBeacon() {
        this.running = true;
        this.setBeaconPaused(false);
        this.scheduleBeacon();
    }

    private final void scheduleBeacon() {

        HandlerThread handlerThread = this.getHandlerThread();

        // If the beacon thread is not alive, nothing is posted, yet running stays true.
        if (!handlerThread.isAlive()) {

        } else {
            this.createBeaconTask();
            Runnable task = this.beaconTask;
            if (task != null) {
                Handler handler = this.getHandler();
                // Posted once with no delay; BeaconTask does not repost itself, so each activation
                // sends exactly one repeat beacon.
                handler.post(task);
            }


        }
    }

    /**
     * Keeps an existing task, so start() and scheduleBeacon() post the same Runnable that
     * cancelBeaconTask can later remove.
     */
    private final void createBeaconTask() {
        if (this.beaconTask != null) {

        } else {
            this.beaconTask = (Runnable)(new BeaconManager.BeaconTask());
        }
    }


    /**
     * Neither pauses the manager nor notifies the listener, so running and paused stay as they
     * were. A 401 gets the wrong-key toast; any other code gets a generic toast plus an error
     * report.
     */
    private final void handleBeaconFailure(Response resp) {
        if (resp.code() == 401) {
            CreatorSdk.getInstance().showToastOnMainThread(CreatorSdk.getLocalizedString(R.string.wfx_incorrect_api_msg));
        } else {
            CreatorSdk.getInstance().showToastOnMainThread(CreatorSdk.getLocalizedString(R.string.wfx_something_went_wrong_message));
            CreatorSdk.getInstance().sendErrorMessage("handleBeaconFailure(): Response: " + resp);
        }

    }

/**
 * A body without a status key throws JSONException, which the caller catches; a null body is only
 * reported, and the listener is not called.
 */
private final void handleSuccess(Response it) throws java.io.IOException, org.json.JSONException {
    ResponseBody responseBody = it.body();
    if (responseBody != null) {
        String body = responseBody.string();
        JSONObject jsonObject = new JSONObject(body);
        beaconListener.onBeaconSuccess(jsonObject.getString("status"));
    } else {
        CreatorSdk.getInstance().sendErrorMessage("BeaconManager : handleSuccess(): ResponseBody is null");
    }
}
    /**
     * Builds a fresh payload for every send from current device, screen and app values. If a put
     * throws, the fields added before it are still sent.
     */
    private final JSONObject getBeaconPayload() {

        JSONObject beacon = new JSONObject();
        try {
            beacon.put("id", this.deviceId);
            beacon.put("name", Build.PRODUCT);
            beacon.put("type", "ANDROID");
            beacon.put("appApiKey", CreatorSdk.getUserId());
            beacon.put("model", Build.MODEL);
            beacon.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
            beacon.put("deviceType", AndroidUtils.getDeviceType(CreatorSdk.getCurrentActivity()));
            beacon.put("height", AndroidUtils.getCurrentVisibleBottom());
            beacon.put("width", AndroidUtils.getCurrentWidth());
            beacon.put("appVersionCode", CreatorSettings.INSTANCE.getVersionCode());
            beacon.put("appVersionName", CreatorSettings.appVersionName);

            beacon.put("authToolVersionCode", 5);
            beacon.put("authToolVersionName", "1.11.4");

            beacon.put("status", "AVAILABLE");    } catch (JSONException ex) {
            String msg = "getBeaconPayload(): JSONException: " + ex.getMessage();
            Logger.logBeacon(msg);
            CreatorSdk.getInstance().sendErrorMessage(msg);
        }
        return beacon;
    }
    /**
     * Only records the flag; it does not cancel a task already posted to the handler.
     */
    public final void setBeaconPaused(boolean enabled) {
        Logger.logBeacon("setBeaconPaused(): " + enabled);

        this.paused = enabled;
    }

    /**
     * createBeaconTask runs first so the task already exists when a successful first beacon
     * schedules it.
     */
    public final void start() {
        Logger.logBeacon("start(): Sending Beacon Requests");
        this.createBeaconTask();
        this.sendFirstDiscoveryBeacon();
    }
    /**
     * Does nothing unless paused; the restart itself runs on the beacon handler rather than on the
     * caller's thread.
     */
    public final void resumeBeacon() {
        Logger.logBeacon("resumeBeacon()");
        if (!this.paused) {
        } else {
            this.getHandler().post((Runnable)(new BeaconManager.ResumeBeaconTask()));

        }
    }
    /**
     * Clears running so a later ResumeBeaconTask resends the first beacon, and drops any queued
     * repeat beacon; paused is left unchanged.
     */
    public final void stop() {
        Logger.logBeacon("stop()");
        this.running = false;
        this.cancelBeaconTask();
    }

    public final void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }



    /**
     * Unpauses, then restarts the cycle with a first beacon only if running is false, either after
     * stop() or because no first beacon has succeeded.
     */
    private final class ResumeBeaconTask implements Runnable {
        public void run() {
            BeaconManager.this.setBeaconPaused(false);
            if (BeaconManager.this.running) {
            } else {
                BeaconManager.this.sendFirstDiscoveryBeacon();
            }

        }
    }

    private final class BeaconTask implements Runnable {
        public void run() {
            BeaconManager.this.sendDiscoveryBeacon();
        }
    }



    /**
     * Holds no members; the static initializer creates one instance and discards it.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
    /**
     * Receives the status string from a repeat beacon, or a signal that a network error paused the
     * manager.
     */
    public interface BeaconListener {
        void onBeaconSuccess(String status);
        void onBeaconFailure();
    }

    /**
     * Throws if either argument is null.
     */
    public BeaconManager(BeaconListener beaconResponseListener, OkHttpManager okhttpManager) {
        Intrinsics.checkNotNullParameter(beaconResponseListener, "beaconResponseListener");
        Intrinsics.checkNotNullParameter(okhttpManager, "okhttpManager");
        this.beaconListener = beaconResponseListener;
        this.okhttpManager = okhttpManager;
    }
}
