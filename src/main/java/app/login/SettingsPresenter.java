/*
 * Backs the settings for the unlock method: it stores a preferred-auth value when pin or
 * fingerprint is chosen, checks fingerprint hardware and enrollment, and resets the pin by
 * unregistering the push token and clearing the session. resumeLogin and restartLogin go straight
 * to that reset when the session token has expired; otherwise they first fetch a fresh token
 * through loginWithToken, whose success calls resetPin. Each request is an enqueued Retrofit call
 * timed by a Firebase Performance trace held in one field, and every path reports to the view set
 * by attachView.
 */
package app.login;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import model.AnalyticsTracker;
import model.AuthResponse;

import java.util.HashMap;

import org.json.JSONObject;

import app.core.ConnectionErrorHelper;
import app.core.CredentialMapper;
import app.core.EncryptedPrefs;
import app.core.UserSession;
import api.ApiService;
import api.ApiClientBuilder;
import model.Credentials;
import network.NetworkUtils;
import ui.SettingsView;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsPresenter {

    Trace trace;
    private Context context;
    private EncryptedPrefs storage;
    /**
     * Kept so that cancelForgotPinCall can cancel the unregister request.
     */
    private Call<Void> forgotPinCall;
    private Call<AuthResponse> loginCall;
    private UserSession session;
    private SettingsView view;
    AnalyticsTracker analytics;


    public SettingsPresenter(UserSession session, Context context, EncryptedPrefs storage) {
        this.context = context;
        this.storage = storage;
        this.session = session;
    }

    private String stripSeparators(String value) {
        return value.replaceAll("[./-]", "");
    }

    /**
     * Returns null when nothing is stored or decrypt yields null.
     */
    private Credentials readStoredUser() {
        String encryptedUser = session.getUser();
        String cred = storage.decrypt("user", encryptedUser);
        if (encryptedUser == null || cred == null) {
            return null;
        }
        return CredentialMapper.fromJson(cred);
    }

    private void hideLoader() {
        view.setLoading(false);
    }

    /**
     * Unregisters the device's push token, then clears the session and returns to the start
     * screen; nothing is sent without stored credentials.
     */
    private void resetPin() {
        view.setLoading(true);
        ApiService apiService = new ApiClientBuilder().build().create(ApiService.class);
        Credentials cred = readStoredUser();
        HashMap params = new HashMap();
        params.put("fcmToken", session.getDeviceToken());
        if (cred != null) {
            forgotPinCall = apiService.updateFcmToken(
                    "Bearer " + session.getAuthToken(),
                    "hbr01",
                    stripSeparators(cred.getUserId()),
                    session.getDeviceToken(),
                    params);
            forgotPinCall.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    trace.stop();
                    // Every server answer, success or not, clears the session and shows the start
                    // screen; only the non-200 path also calls hideLoader.
                    if (response.isSuccessful() && response.code() == 200) {
                        session.clearSession();
                        analytics.track("HBZ_Forgot_pin");
                        view.showStartScreen();
                        return;
                    }
                    session.clearSession();
                    analytics.track("HBZ_Forgot_pin");
                    view.showStartScreen();
                    hideLoader();
                }

                @Override
                public void onFailure(Call<Void> call, Throwable throwable) {
                    view.setLoading(false);
                    trace.stop();
                    // Only an offline failure keeps the session and shows error 0; any other
                    // failure, including cancellation, clears it as a response does.
                    if (!NetworkUtils.isConnected(context)) {
                        view.showError(0);
                        return;
                    }
                    session.clearSession();
                    analytics.track("HBZ_Forgot_pin");
                    view.showStartScreen();
                    hideLoader();
                }
            });
            trace = FirebasePerformance.getInstance().newTrace(forgotPinCall.request().url().encodedPath());
            trace.start();
        }
    }

    /**
     * Resets the pin when the stored token has expired, otherwise logs in again.
     */
    public void resumeLogin() {
        // For example, an expiry of 1000 is long past, so the pin is reset.
        if (!session.hasValidToken()) {
            // An expired token skips the login; a valid one logs in first, and that login's
            // success calls resetPin.
            resetPin();
        } else {
            loginWithToken();
        }
    }

    /**
     * Resets the pin when the stored token has expired, otherwise logs in again.
     */
    public void restartLogin() {
        // Same decision as resumeLogin.
        if (!session.hasValidToken()) {
            resetPin();
        } else {
            loginWithToken();
        }
    }


    /**
     * Without an enrolled fingerprint the view is told and the preference stays unchanged;
     * otherwise 2 is stored, which routeAfterLogin reads as fingerprint setup.
     */
    public void onFingerprintSelected() {
        if (!isFingerprintEnrolled()) {
            view.showFingerprintUnavailable();
            return;
        }
        session.setPreferredAuth(2);
        analytics.track("HBZ_Pin_to_fingerprint");
        view.refreshMode();
    }

    public void onPinSelected() {
        // 1 is stored, which routeAfterLogin reads as pin setup.
        session.setPreferredAuth(1);
        analytics.track("HBZ_Fingerprint_to_pin");
        view.refreshMode();
    }

    public boolean isFingerprintEnrolled() {
        FingerprintManager fingerprintManager;
        // FingerprintManager exists from API 23, so older versions report no fingerprint.
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }
        // The service name equals Context.FINGERPRINT_SERVICE; enrolled fingerprints are required,
        // and hardware alone is not enough.
        fingerprintManager = (FingerprintManager) context.getSystemService("fingerprint");
        return fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
    }

    public boolean isFingerprintHardwareAvailable() {
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }
        // Checks only for the sensor, whether or not fingerprints are enrolled.
        FingerprintManager manager = (FingerprintManager) context.getSystemService("fingerprint");
        return manager != null && manager.isHardwareDetected();
    }

    /**
     * Gets a fresh token with the stored credentials; on success the token is stored before
     * resetPin, so the unregister is authorized with it.
     */
    public void loginWithToken() {
        Credentials userCred = readStoredUser();
        view.setLoading(true);
        ApiService apiService = new ApiClientBuilder().build().create(ApiService.class);
        loginCall = apiService.getToken(
                "trusted_client",
                userCred.getClientSecret(),
                "password",
                stripSeparators(userCred.getUserId()),
                userCred.getPassword());
        loginCall.enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                trace.stop();
                if (response.isSuccessful() && response.code() == 200 && response.body() != null) {
                    session.setExpireTime(response.body().getExpireTime());
                    session.setAuthToken(response.body().getAccessToken());
                    resetPin();
                    Log.v("Access Token", "From LoginPin oAuth Response received");
                } else if (response.code() == 404 || response.code() == 502 || response.code() == 503) {
                    new ConnectionErrorHelper().showMaintenanceDialog(context);
                } else if (response.code() == 400) {
                    try {
                        JSONObject jObjError = new JSONObject(response.errorBody().string());
                        boolean badCreds = jObjError.get("error_description").equals("Bad credentials");
                        if (badCreds) {
                            session.clearSession();
                            view.showStartScreen();
                        }

                    } catch (Exception e) {
                    }
                    hideLoader();
                } else {
                    hideLoader();
                }
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable throwable) {
                view.setLoading(false);
                trace.stop();
                if (!NetworkUtils.isConnected(context)) {
                    view.showError(0);
                } else if (call.isCanceled()) {
                    Log.v("Oauth canceled", "Call was canceled");
                } else {
                    hideLoader();
                }
            }
        });
        trace = FirebasePerformance.getInstance().newTrace(loginCall.request().url().encodedPath());
        trace.start();
    }


    public void cancelForgotPinCall() {
        // isExecuted is true only once the call has been enqueued.
        if (forgotPinCall != null && forgotPinCall.isExecuted()) {
            forgotPinCall.cancel();
        }
    }

    /**
     * The view must be attached before the other methods run. Trace: preferred auth 2 shows pin
     * mode and the pin fallback; preferred auth 1 on a device with a fingerprint sensor shows
     * fingerprint mode and the fingerprint fallback.
     */
    public void attachView(SettingsView view) {
        this.view = view;
        if(session.getPreferredAuth()==2){
            view.showPinMode();
        }else{
            view.showFingerprintMode();

        }
        if(isFingerprintHardwareAvailable() && session.getPreferredAuth()==1){
            view.showFingerprintFallback();
        }else {
            view.showPinFallback();
        }
    }
}
