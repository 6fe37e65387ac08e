/*
 * Runs the PIN-screen login against the backend. Each step builds a fresh ApiService, enqueues a
 * Retrofit call, and its callback either starts the next step or reports to the PinLoginView. With
 * autoLogin, the chain runs from the token request to device registration, then the terms check,
 * then the account-status check, and ends in onDeviceRegistered or onDeviceNotRegistered. Without
 * it, a successful token request leads to the push-token update, which ends the session. Codes
 * 404/502/503 open the maintenance dialog, while 400 and 401 branch to the account-settings or
 * blocked-user lookups. The single trace field is replaced by each step and stopped by that step's
 * callbacks.
 */
package app.login;

import android.content.Context;
import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import model.Credentials;
import api.ApiClientBuilder;
import api.ApiService;
import network.NetworkUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import model.AccountSettings;
import model.AuthResponse;
import model.AccountStatus;
import model.BlockedUserInfo;
import model.ProfileResponse;
import app.core.AuthHelper;
import app.core.ConnectionErrorHelper;
import app.core.Crypto;
import app.core.CredentialMapper;
import app.core.EncryptedPrefs;
import app.core.ErrorHandler;
import app.core.UserSession;
import ui.PinLoginView;

import java.util.HashMap;

import org.json.JSONObject;

public class AuthManager {

    /**
     * Set through setView and used directly by every callback and by most steps, so it must be set
     * before any login step starts.
     */
    private PinLoginView view;
    private final UserSession session;
    private final Context context;
    private final Crypto verifier;
    private final EncryptedPrefs storage;
    private final ErrorHandler reporter;

    /**
     * Kept so cancelPendingCalls can reach them; each is overwritten when its step runs again. The
     * blocked-user and account-settings lookups keep their calls local, so cancelPendingCalls does
     * not cover them.
     */
    private Call<Void> statusCall;
    private Call<ProfileResponse> checkCall;
    private Call<AccountStatus> deviceCall;
    private Call<Void> tokenCall;

    private Call<AuthResponse> oauthCall;

    /**
     * Shared by all steps. Each step replaces it with a trace named after its request's encoded
     * URL path and starts it right after enqueueing. Its callbacks stop whatever trace the field
     * holds when they run.
     */
    private Trace trace;

    public AuthManager(
            UserSession session,
            Context context,
            Crypto verifier,
            EncryptedPrefs storage,
            ErrorHandler reporter) {
        this.session = session;
        this.context = context;
        this.verifier = verifier;
        this.storage = storage;
        this.reporter = reporter;
    }

    public void setView(PinLoginView view) {
        this.view = view;
    }

    /**
     * Only calls that were already enqueued are canceled. A canceled call ends in its onFailure,
     * which checks connectivity first, so an offline device still shows error 0. Otherwise the
     * token, registration, terms and push-token steps just log, while the account-status step
     * hides the loading view.
     */
    public void cancelPendingCalls() {
        if (tokenCall != null && tokenCall.isExecuted()) {
            tokenCall.cancel();
        }
        if (oauthCall != null && oauthCall.isExecuted()) {
            oauthCall.cancel();
        }
        if (statusCall != null && statusCall.isExecuted()) {
            statusCall.cancel();
        }
        if (checkCall != null && checkCall.isExecuted()) {
            checkCall.cancel();
        }
        if (deviceCall != null && deviceCall.isExecuted()) {
            deviceCall.cancel();
        }
    }

    public int getSessionCode() {
        return session.getPreferredAuth();
    }

    /**
     * Any exception from the verifier is reported and turned into false, so callers get a mismatch
     * instead of a thrown exception.
     */
    public boolean checkPin(String codeInput) {
        try {
            return verifier.verify(codeInput, session.getCredential());
        } catch (Exception e) {
            reporter.logError(e);
            return false;
        }
    }

    /**
     * Returns without touching the view when no user is stored. autoLogin is unboxed inside the
     * callback, so passing null throws there.
     */
    public void loginWithCredentials(final Boolean autoLogin) {
        final Credentials user = loadUser();
        if (user == null) {
            return;
        }

        view.showLoading(true);

        // Each step builds its own client and service; nothing is kept between steps.
        ApiService service = new ApiClientBuilder().build().create(ApiService.class);
        // Token request using the stored client secret, the user id with separators removed and
        // the stored password, alongside the literal arguments as given.
        oauthCall = service.getToken(
                "trusted_client",
                user.getClientSecret(),
                "password",
                stripSeparators(user.getUserId()),
                user.getPassword());

        oauthCall.enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                trace.stop();

                // The refresh token is saved before branching. With autoLogin, the access token in
                // this body goes on to device registration. Without it, the flow goes straight to
                // the push-token update, which ends the session.
                if (response.isSuccessful() && response.code() == 200 && response.body() != null) {
                    session.setRefreshToken(response.body().getRefreshToken());
                    if (autoLogin) {
                        registerDevice(response.body(), user);
                        Log.v("Access Token", "From LoginPin oAuth Response received");
                    } else {
                        syncFcmToken();
                    }
                } else if (response.code() == 404 || response.code() == 502 || response.code() == 503) {
                    new ConnectionErrorHelper().showMaintenanceDialog(view.getContext());
                } else if (response.code() == 400) {
                    try {
                        JSONObject json = new JSONObject(response.errorBody().string());
                        if (json.get("error_description").equals("Bad credentials")) {
                            session.clearSession();
                            view.onLoggedOut();
                        } else {
                            fetchSettings();
                        }
                    } catch (Exception e) {
                        fetchSettings();
                    }
                } else if (response.code() == 401) {
                    // A 401 leads to the blocked-user lookup instead of an error message.
                    fetchProfile();
                } else {
                    hideLoading();
                }
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
                view.showLoading(false);

                trace.stop();

                // Connectivity is checked before isCanceled, so an offline device shows error 0
                // even for a call canceled by cancelPendingCalls.
                boolean isOnline = NetworkUtils.isConnected(view.getContext());
                if (!isOnline) {
                    view.showError(0);
                } else if (call.isCanceled()) {
                    Log.v("Oauth canceled", "Call was canceled");
                } else {
                    hideLoading();
                }
            }
        });

        // The trace name comes from the built request's URL path, so the trace can only be made
        // once the call exists; it is started after enqueue.
        trace = FirebasePerformance.getInstance().newTrace(oauthCall.request().url().encodedPath());

        trace.start();
    }

    private void registerDevice(AuthResponse resp, final Credentials user) {
        ApiService service = new ApiClientBuilder().build().create(ApiService.class);
        // The access token goes into the session here because verifySession and checkDeviceStatus
        // read it from there for their Bearer headers.
        session.setAuthToken(resp.getAccessToken());

        // With no stored push token, AuthHelper is asked for one; the body below then reads
        // whatever token the session holds at that moment.
        if (session.getDeviceToken().equals("")) {
            AuthHelper.fetchPushToken(session);
        }

        // Only fcmToken and the status Active carry values; the other device fields are sent as
        // empty strings.
        HashMap<String, String> body = new HashMap<>();
        body.put("fcmToken", session.getDeviceToken());
        body.put("udid", "");
        body.put("osVersion", "");
        body.put("user_id", "");
        body.put("brand", "");
        body.put("model", "");
        body.put("status", "Active");

        // Uses the access token from the token response directly, with the user id passed through
        // stripSeparators.
        statusCall = service.updateDevice(
                "Bearer " + resp.getAccessToken(),
                "hbr01",
                "" + stripSeparators(user.getUserId()),
                body);

        statusCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                trace.stop();

                // A 200 continues to the terms check. As in the token step, 400 goes to the
                // account-settings lookup and 401 to the blocked-user lookup.
                if (response.isSuccessful() && response.code() == 200) {
                    verifySession();
                } else if (response.code() == 404 || response.code() == 502 || response.code() == 503) {
                    new ConnectionErrorHelper().showMaintenanceDialog(view.getContext());
                } else if (response.code() == 400) {
                    try {
                        fetchSettings();
                    } catch (Exception e) {
                        Log.v("Error", e.getMessage());
                    }
                } else if (response.code() == 401) {
                    fetchProfile();
                } else {
                    hideLoading();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                view.showLoading(false);

                trace.stop();

                boolean isOnline = NetworkUtils.isConnected(view.getContext());
                if (!isOnline) {
                    view.showError(0);
                } else if (call.isCanceled()) {
                    Log.v("Login Status canceled", "Call was canceled");
                } else {
                    hideLoading();
                }
            }
        });

        trace = FirebasePerformance.getInstance().newTrace(statusCall.request().url().encodedPath());

        trace.start();
    }

    /**
     * Removes every dot, slash and hyphen; for example, 123.456.789-09 becomes 12345678909. A null
     * input throws.
     */
    private String stripSeparators(String s) {
        return s.replaceAll("[./-]", "");
    }

    /**
     * Reloads the user from storage instead of receiving it, and shows the loading view before
     * that lookup.
     */
    private void verifySession() {
        view.showLoading(true);

        ApiService service = new ApiClientBuilder().build().create(ApiService.class);
        final Credentials user = loadUser();
        if (user == null) {
            return;
        }

        checkCall = service.getTermsStatus(
                "Bearer " + session.getAuthToken(),
                "hbr01",
                stripSeparators(user.getUserId()));

        checkCall.enqueue(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                trace.stop();

                // Loading is hidden before branching, and the account-status check that follows
                // does not show it again.
                view.showLoading(false);
                if (response.isSuccessful() && response.code() == 200 && response.body() != null) {
                    // A body saying the terms are not accepted stops the chain at onTavRequired;
                    // accepted terms continue to the account-status check.
                    if (!response.body().isAccepted()) {
                        view.onTavRequired();
                        return;
                    }
                    if (call.isCanceled()) {
                        Log.v("TAV Check canceled", "Call was canceled");
                    } else {
                        checkDeviceStatus(user);
                    }
                } else if (response.code() == 404 || response.code() == 502 || response.code() == 503) {
                    new ConnectionErrorHelper().showMaintenanceDialog(view.getContext());
                } else {
                    // Any other non-maintenance status also proceeds to the account-status check,
                    // so a failing terms lookup does not stop the login.
                    checkDeviceStatus(user);
                }
            }

            @Override
            public void onFailure(Call<ProfileResponse> call, Throwable t) {
                view.showLoading(false);

                trace.stop();

                boolean isOnline = NetworkUtils.isConnected(view.getContext());
                if (!isOnline) {
                    view.showError(0);
                } else if (call.isCanceled()) {
                    Log.v("TAC canceled", "Call was canceled");
                } else {
                    hideLoading();
                }
            }
        });

        trace = FirebasePerformance.getInstance().newTrace(checkCall.request().url().encodedPath());

        trace.start();
    }

    /**
     * Last step of the auto-login chain. Only a 200 whose body reports registered reaches
     * onDeviceRegistered; a missing body or any other status counts as not registered.
     */
    private void checkDeviceStatus(Credentials user) {
        ApiService service = new ApiClientBuilder().build().create(ApiService.class);

        if (session.getDeviceToken().equals("")) {
            AuthHelper.fetchPushToken(session);
        }

        deviceCall = service.getAccountStatus(
                "Bearer " + session.getAuthToken(),
                "hbr01",
                "" + stripSeparators(user.getUserId()));

        deviceCall.enqueue(new Callback<AccountStatus>() {
            @Override
            public void onResponse(Call<AccountStatus> call, Response<AccountStatus> response) {
                trace.stop();

                if (response.isSuccessful() && response.code() == 200) {
                    if (response.body() != null && response.body().isRegistered()) {
                        view.onDeviceRegistered();
                    } else {
                        view.onDeviceNotRegistered();
                    }
                } else {
                    view.onDeviceNotRegistered();
                }
            }

            @Override
            public void onFailure(Call<AccountStatus> call, Throwable t) {
                view.showLoading(false);
                trace.stop();

                // Exceptions from the connectivity check or the view are logged instead of leaving
                // the callback.
                try {
                    boolean isOnline = NetworkUtils.isConnected(view.getContext());
                    if (!isOnline) {
                        view.showError(0);
                    } else {
                        hideLoading();
                    }
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                }
            }
        });
    }

    /**
     * Blocked-user lookup reached on a 401. Success shows the info, maintenance codes show the
     * dialog and anything else shows error 1.
     */
    private void fetchProfile() {
        ApiService service = new ApiClientBuilder().build().create(ApiService.class);
        Call<BlockedUserInfo> call = service.getBlockedUserInfo("hbr01");
        call.enqueue(new Callback<BlockedUserInfo>() {
            @Override
            public void onResponse(Call<BlockedUserInfo> call, Response<BlockedUserInfo> response) {
                trace.stop();

                view.showLoading(false);
                if (response.body() != null && response.isSuccessful() && response.code() == 200) {
                    view.showBlockedInfo(response.body());
                } else if (response.code() == 404 || response.code() == 502 || response.code() == 503) {
                    new ConnectionErrorHelper().showMaintenanceDialog(view.getContext());
                } else {
                    view.showError(1);
                }
            }

            @Override
            public void onFailure(Call<BlockedUserInfo> call, Throwable t) {
                view.showLoading(false);

                trace.stop();
                boolean isOnline = NetworkUtils.isConnected(view.getContext());

                if (!isOnline) {
                    view.showError(0);
                } else {
                    if (call.isCanceled()) {
                        Log.v("Blacked Check canceled", "Call was canceled");
                    } else {
                        view.showError(1);
                    }
                }
            }
        });

        trace = FirebasePerformance.getInstance().newTrace(call.request().url().encodedPath());

        trace.start();
    }

    /**
     * Decrypts the stored user entry, keyed by the session's user, and maps it from JSON. No
     * session user or no decrypted value gives null, which callers treat as nothing stored.
     */
    private Credentials loadUser() {
        String key = session.getUser();
        String encodedJson = storage.decrypt("user", key);
        if (key == null || encodedJson == null) {
            return null;
        }
        return CredentialMapper.fromJson(encodedJson);
    }

    /**
     * Account-settings lookup reached on a 400 from the token or registration step. It handles
     * responses like fetchProfile, with error 1 for anything that is neither success nor a
     * maintenance code.
     */
    private void fetchSettings() {
        ApiService service = new ApiClientBuilder().build().create(ApiService.class);
        Call<AccountSettings> call = service.getAccountSettings("hbr01");
        call.enqueue(new Callback<AccountSettings>() {
            @Override
            public void onResponse(Call<AccountSettings> call, Response<AccountSettings> response) {
                trace.stop();

                view.showLoading(false);
                if (response.body() != null && response.isSuccessful() && response.code() == 200) {
                    view.showAccountSettings(response.body());
                } else if (response.code() == 404 || response.code() == 502 || response.code() == 503) {
                    new ConnectionErrorHelper().showMaintenanceDialog(view.getContext());
                } else {
                    view.showError(1);
                }
            }

            @Override
            public void onFailure(Call<AccountSettings> call, Throwable t) {
                view.showLoading(false);

                trace.stop();
                boolean isOnline = NetworkUtils.isConnected(view.getContext());

                if (!isOnline) {
                    view.showError(0);
                } else {
                    if (call.isCanceled()) {
                        Log.v("Blacked Check canceled", "Call was canceled");
                    } else {
                        view.showError(1);
                    }
                }
            }
        });

        trace = FirebasePerformance.getInstance().newTrace(call.request().url().encodedPath());

        trace.start();
    }

    /**
     * Sends the session's push token both as a request argument and in the body. Every outcome
     * except an offline or canceled failure clears the session and calls onLoggedOut, whether the
     * server accepts the token or not.
     */
    private void syncFcmToken() {
        view.showLoading(true);

        ApiService service = new ApiClientBuilder().build().create(ApiService.class);
        // Needs a stored user; without one the session is ended as after a failed update.
        Credentials user = loadUser();
        if (user == null) {
            session.clearSession();
            view.onLoggedOut();
            hideLoading();
            return;
        }

        HashMap<String, String> body = new HashMap<>();
        body.put("fcmToken", session.getDeviceToken());

        tokenCall = service.updateFcmToken(
                "Bearer " + session.getAuthToken(),
                "hbr01",
                stripSeparators(user.getUserId()),
                session.getDeviceToken(),
                body);

        tokenCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                trace.stop();
                if (response.isSuccessful() && response.code() == 200) {
                    session.clearSession();
                    view.onLoggedOut();
                } else {
                    session.clearSession();
                    view.onLoggedOut();
                    hideLoading();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                view.showLoading(false);
                trace.stop();

                // Connectivity here is judged with the constructor's context, not the view's.
                boolean isOnline = NetworkUtils.isConnected(context);
                if (!isOnline) {
                    view.showError(0);
                } else if (call.isCanceled()) {
                    Log.v("FCM canceled", "Call was canceled");
                } else {
                    session.clearSession();
                    view.onLoggedOut();
                    hideLoading();
                }
            }
        });

        trace = FirebasePerformance.getInstance().newTrace(tokenCall.request().url().encodedPath());

        trace.start();
    }

    private void hideLoading() {
        view.showLoading(false);
    }

    /**
     * The stored expiry is in the same milliseconds as currentTimeMillis; none stored counts as
     * expired. For example, an expiry of 1000 with a current time of 2000 counts as expired
     * and ends the session; otherwise the stored credentials are used to log in again.
     */
    public void ensureSession() {
        // Without a valid token, the session is ended through the push-token update. With one,
        // loginWithCredentials(false) runs, and its successful token response also leads to that
        // same update.
        if (!session.hasValidToken()) {
            syncFcmToken();
        } else {
            loginWithCredentials(false);
        }
    }
}
