/*
 * Drives password sign-in as a chain of asynchronous Retrofit calls, each step started from the
 * previous step's success callback: a service-status check, an OAuth password-grant token request,
 * device registration, a terms-status check and an account-status check, ending in navigateHome or
 * a terms screen. Replies of 404, 502 or 503 open the maintenance dialog; a 400 is routed by its
 * error_description to the disabled-user or the account-settings screen, and a 401 goes to the
 * blocked-user screen. One trace field is shared by all steps and is replaced right after each
 * enqueue. attachView must run before login or fetchOauthClient.
 */
package app.login;

import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.HashMap;

import org.json.JSONObject;

import api.ApiClientBuilder;
import api.ApiService;
import model.Credentials;
import network.NetworkUtils;
import model.AccountSettings;
import model.AuthResponse;
import model.AccountStatus;
import model.BlackStatus;
import model.BlockedUserInfo;
import model.LoginContent;
import device.DeviceInfo;
import model.ProfileResponse;
import app.core.AuthHelper;
import app.core.ConnectionErrorHelper;
import app.core.CredentialMapper;
import app.core.EncryptedPrefs;
import app.core.UserSession;
import ui.SignInView;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignInPresenter {

    private final UserSession session;

    /**
     * Shared by every request: each step overwrites it after enqueue and its callback stops
     * whatever trace is current, so only one request should be in flight at a time.
     */
    private Trace trace;

    /**
     * oauthCall, loginStatusCall, tavCall and loginCall are kept in fields so cancelPendingCalls
     * can cancel them.
     */
    private Call<AuthResponse> oauthCall;

    /**
     * Holds the terms-status request made in checkTav.
     */
    private Call<ProfileResponse> loginCall;

    private Call<Void> loginStatusCall;

    /**
     * Holds the account-status request made in verifyAccount.
     */
    private Call<AccountStatus> tavCall;

    /**
     * Holds the login-content request made in fetchOauthClient.
     */
    private Call<LoginContent> clientCall;

    private final EncryptedPrefs preferences;

    /**
     * Passed unchanged to view.showTav; it starts false and is package-private, so other app.login
     * code can set it.
     */
    boolean tavRequired;

    /**
     * Null until attachView runs; every request step writes to it.
     */
    private SignInView view;

    public SignInPresenter(UserSession session, EncryptedPrefs preferences) {
        this.session = session;
        this.preferences = preferences;
    }

    /**
     * Fetches whether the user has accepted the terms. With null credentials nothing is sent, and
     * the loading state set here stays on.
     */
    private void checkTav(Credentials credentials) {
        this.view.setLoading(true);

        ApiService apiService = new ApiClientBuilder()
                .build()
                .create(ApiService.class);

        if(credentials != null) {
            this.loginCall = apiService
                    .getTermsStatus(
                            "Bearer " + this.session.getAuthToken(),
                            "hbr01",
                            this.stripSeparators(credentials.getUserId())
                    );

            loginCall.enqueue(new Callback<ProfileResponse>() {
                @Override
                public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                    trace.stop();
                    view.setLoading(false);
                    // Good reply with terms not accepted saves the session and shows the terms;
                    // good reply with terms accepted goes on to verifyAccount; 404, 502 or 503
                    // opens maintenance; any other failed reply, such as a 500, still goes on to
                    // verifyAccount.
                    if ((response.isSuccessful() && response.code() == 200)
                            && response.body() != null) {
                        if(!response.body().isAccepted()) {
                            view.setLoading(false);
                            saveSession(credentials);
                            view.showTav(tavRequired);
                        } else if (call.isCanceled()) {
                            Log.v("TAV Check canceled", "Call was canceled");
                        } else {
                            verifyAccount(credentials);
                        }
                    } else if (response.code() == 404
                            || response.code() == 502
                            || response.code() == 503) {
                        new ConnectionErrorHelper().showMaintenanceDialog(view.getContext());
                    } else {
                        verifyAccount(credentials);
                    }
                }

                @Override
                public void onFailure(Call<ProfileResponse> call, Throwable t) {
                    view.setLoading(false);
                    trace.stop();
                    // Offline gives code 0, a cancelled call is only logged and leaves the view as
                    // it is, and anything else gives the generic code 1.
                    if(!NetworkUtils.isConnected(view.getContext())) {
                        view.showErrorCode(0);
                    } else {
                        if (call.isCanceled()) {
                            Log.v("TAC canceled", "Call was canceled");
                        } else {
                            showLoginError();
                        }
                    }
                }
            });

            // Created after enqueue; the callbacks run later, so trace is set before they stop it.
            this.trace = FirebasePerformance
                    .getInstance()
                    .newTrace(loginCall.request().url().encodedPath());

            this.trace.start();
        }
    }

    /**
     * Checks the account and, when it passes, either asks the view for terms acceptance or
     * finishes login. It starts no trace of its own, so its callbacks stop the trace that checkTav
     * started.
     */
    private void verifyAccount(Credentials credentials) {
        ApiService apiService = new ApiClientBuilder()
                .build()
                .create(ApiService.class);

        // Throws if getDeviceToken returns null, since equals is called on it.
        if(this.session.getDeviceToken().equals("")) {
            AuthHelper.fetchPushToken(this.session);
        }

        // The bearer token is the one updateDevice stored in the session earlier in the chain.
        this.tavCall = apiService
                .getAccountStatus(
                        "Bearer " + this.session.getAuthToken(),
                        "hbr01",
                        stripSeparators(credentials.getUserId())
                );

        tavCall.enqueue(new Callback<AccountStatus>() {
            @Override
            public void onResponse(Call<AccountStatus> call, Response<AccountStatus> response) {
                trace.stop();
                // A reply counts as good only with code 200, a body and isOk(); anything else
                // shows the server's error message when a body exists.
                if (response.isSuccessful()
                        && response.code() == 200
                        && response.body() != null
                        && response.body().isOk()) {

                    if (response.body() != null
                            && response.body().isTavRequired()) {
                        // Saves the session before asking for terms, as checkTav does, but does
                        // not navigate home.
                        view.setLoading(false);
                        saveSession(credentials);
                        view.onTavRequired();
                    } else {
                        completeLogin(credentials);
                    }
                } else {
                    view.setLoading(false);
                    // With a failed response the body is usually null, so the generic error is
                    // shown instead.
                    if (response.body() != null) {
                        // Error kind 2 carries the server's message text, while code 1 is the
                        // generic error.
                        view.showErrorMessage(2, response.body().getErrorMessage());
                    } else {
                        view.showErrorCode(1);
                    }
                }
            }

            @Override
            public void onFailure(Call<AccountStatus> call, Throwable t) {
                view.setLoading(false);
                trace.stop();
                // Any exception from the connectivity check or from the view is caught and only
                // logged.
                try {
                    if (!NetworkUtils.isConnected(view.getContext())) {
                        view.showErrorCode(0);
                    } else {
                        showLoginError();
                    }
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                }

            }
        });
    }

    /**
     * Stores the new access token and expiry in the session first, so later steps read them from
     * there, then registers this device for the user and, on a 200 reply, moves on to checkTav.
     * The 400 and 401 handling matches loginWithPassword's.
     */
    private void updateDevice(AuthResponse auth, Credentials credentials) {
        ApiService apiService = new ApiClientBuilder()
                .build()
                .create(ApiService.class);

        this.session.setAuthToken(auth.getAccessToken());
        this.session.setExpireTime(auth.getExpireTime());

        if(this.session.getDeviceToken().equals("")) {
            AuthHelper.fetchPushToken(this.session);
        }

        // The device details are sent as strings: the Android id as udid and the SDK version as
        // osVersion, plus brand and model; status is always "Active".
        DeviceInfo deviceInfo = AuthHelper.buildDeviceInfo(view.getContext());

        HashMap<String, String> params = new HashMap<>();
        params.put("fcmToken",this.session.getDeviceToken());
        params.put("udid", deviceInfo.getAndroidId());
        params.put("osVersion", deviceInfo.getSdkVersion());
        params.put("user_id", this.stripSeparators(credentials.getUserId()));
        params.put("brand", deviceInfo.getBrand());
        params.put("model", deviceInfo.getModel());
        params.put("status", "Active");

        // Uses the fresh token from auth directly rather than reading it back from the session.
        this.loginStatusCall = apiService
                .updateDevice(
                        "Bearer " + auth.getAccessToken(),
                        "hbr01",
                        "" + stripSeparators(credentials.getUserId()),
                        params
                );

        loginStatusCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                trace.stop();
                if(response.isSuccessful() && response.code() == 200) {

                    checkTav(credentials);

                } else if (response.code() == 404
                        || response.code() == 502
                        || response.code() == 503) {

                    new ConnectionErrorHelper().showMaintenanceDialog(view.getContext());

                } else if (response.code() == 400) {
                    try {
                        // If the error body is not JSON or has no error_description, the
                        // JSONException is caught and only logged, and the loading state stays on.
                        JSONObject jObjError = new JSONObject(response.errorBody().string());

                        // Only the exact text "User is disabled" leads to the disabled-user
                        // screen; any other 400 description leads to account settings.
                        if(jObjError.get("error_description").equals("User is disabled")) {
                            fetchBlockedStatus();
                        } else {
                            fetchProfile();
                        }
                    } catch (Exception e) {
                        Log.v("Error", e.getMessage());
                    }
                } else if (response.code() == 401) {
                    // A 401 shows the blocked-user info fetched by fetchAccountStatus.
                    fetchAccountStatus();
                } else {
                    showLoginError();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                view.setLoading(false);
                trace.stop();
                if(!NetworkUtils.isConnected(view.getContext())) {
                    view.showErrorCode(0);
                } else {
                    if (call.isCanceled()) {
                        Log.v("Login Status canceled", "Call was canceled");
                    } else {
                        showLoginError();
                    }
                }
            }
        });

        this.trace = FirebasePerformance
                .getInstance()
                .newTrace(loginStatusCall.request().url().encodedPath());

        this.trace.start();
    }

    // Removes dots, slashes and dashes from the id number
    private String stripSeparators(String idNo) {
        return idNo.replaceAll("[./-]", "");
    }

    /**
     * Does the same storage as saveSession and then navigates home; the user is encrypted under
     * the "user" alias that BiometricLoginPresenter.loadUser decrypts with.
     */
    private void completeLogin(Credentials credentials) {
        String userJson = CredentialMapper.toJson(credentials);

        String encryptedJson = preferences.encrypt ("user", userJson);

        session.setUser(encryptedJson);

        session.setLoggedIn(true);
        session.setAlreadyInstalled(true);

        view.navigateHome();
    }

    /**
     * Stores the encrypted user and marks the session as logged in and installed, without
     * navigating; used when the terms screen must come first.
     */
    private void saveSession(Credentials credentials) {
        String userJson = CredentialMapper.toJson(credentials);

        String encryptedJson = preferences.encrypt("user", userJson);

        session.setUser(encryptedJson);

        session.setLoggedIn(true);

        session.setAlreadyInstalled(true);
    }

    /**
     * Reached from a 400 whose description is "User is disabled"; shows the disabled-user info
     * from getDisabledUserInfo. The call is held only in a local variable, so cancelPendingCalls
     * cannot cancel it.
     */
    private void fetchBlockedStatus() {
        Call<BlockedUserInfo> blockedRefreshCall = new ApiClientBuilder()
                .build()
                .create(ApiService.class)
                .getDisabledUserInfo("hbr01");

        blockedRefreshCall.enqueue(new Callback<BlockedUserInfo>() {
            @Override
            public void onResponse( Call<BlockedUserInfo> call, Response<BlockedUserInfo> response) {
                trace.stop();
                view.setLoading(false);
                // Any failed reply other than 404, 502 or 503 shows code 1.
                if ((response.body() != null && response.isSuccessful() && response.code() == 200)) {
                    view.showBlockedUser(response.body());
                }  else if(response.code() == 404
                        || response.code() == 502
                        || response.code() == 503) {
                    new ConnectionErrorHelper().showMaintenanceDialog(view.getContext());
                } else {
                    view.showErrorCode(1);
                }


            }

            @Override
            public void onFailure(Call<BlockedUserInfo> call, Throwable t) {
                view.setLoading(false);
                trace.stop();
                if(!NetworkUtils.isConnected(view.getContext())) {
                    view.showErrorCode(0);
                } else {
                    if (call.isCanceled()) {
                        Log.v("Blacked Check canceled", "Call was canceled");
                    } else {
                        view.showErrorCode(1);
                    }
                }
            }
        });

        this.trace = FirebasePerformance
                .getInstance()
                .newTrace(blockedRefreshCall.request().url().encodedPath());

        this.trace.start();
    }

    /**
     * Reached from a 401; handled like fetchBlockedStatus, but it fetches getBlockedUserInfo.
     */
    private void fetchAccountStatus() {
        Call<BlockedUserInfo> blockedCall = new ApiClientBuilder()
                .build()
                .create(ApiService.class)
                .getBlockedUserInfo("hbr01");

        blockedCall.enqueue(new Callback<BlockedUserInfo>() {
            @Override
            public void onResponse( Call<BlockedUserInfo> call, Response<BlockedUserInfo> response) {
                trace.stop();
                view.setLoading(false);
                if ((response.body() != null && response.isSuccessful() && response.code() == 200)) {
                    view.showBlockedUser(response.body());
                }  else if(response.code() == 404
                        || response.code() == 502
                        || response.code() == 503) {
                    new ConnectionErrorHelper().showMaintenanceDialog(view.getContext());
                } else {
                    view.showErrorCode(1);
                }


            }

            @Override
            public void onFailure(Call<BlockedUserInfo> call, Throwable t) {
                view.setLoading(false);
                trace.stop();
                if(!NetworkUtils.isConnected(view.getContext())) {
                    view.showErrorCode(0);
                } else {
                    if (call.isCanceled()) {
                        Log.v("Blacked Check canceled", "Call was canceled");
                    } else {
                        view.showErrorCode(1);
                    }
                }
            }
        });

        this.trace = FirebasePerformance
                .getInstance()
                .newTrace(blockedCall.request().url().encodedPath());

        this.trace.start();
    }

    /**
     * Reached from any 400 not marked as disabled; shows the account settings on a good reply and
     * code 1 on other failures.
     */
    private void fetchProfile() {
        Call<AccountSettings> settingsCall = new ApiClientBuilder()
                .build()
                .create(ApiService.class)
                .getAccountSettings("hbr01");

        settingsCall.enqueue(new Callback<AccountSettings>() {
            @Override
            public void onResponse(Call<AccountSettings> call, Response<AccountSettings> response) {
                trace.stop();
                view.setLoading(false);
                if ((response.body() != null && response.isSuccessful() && response.code() == 200)) {
                    view.showAccountSettings(response.body());
                } else if(response.code() == 404
                        || response.code() == 502
                        || response.code() == 503) {
                    new ConnectionErrorHelper().showMaintenanceDialog(view.getContext());
                } else {
                    view.showErrorCode(1);
                }
            }

            @Override
            public void onFailure(Call<AccountSettings> call, Throwable t) {
                view.setLoading(false);
                trace.stop();
                if(!NetworkUtils.isConnected(view.getContext())) {
                    view.showErrorCode(0);
                } else {
                    if (call.isCanceled()) {
                        Log.v("Blacked Check canceled", "Call was canceled");
                    } else {
                        view.showErrorCode(1);
                    }
                }
            }
        });

        this.trace = FirebasePerformance
                .getInstance()
                .newTrace(settingsCall.request().url().encodedPath());

        this.trace.start();
    }

    /**
     * Clears the session first, so tokens and user data from an earlier login are gone before the
     * new token is stored, then asks for a token with the OAuth password grant.
     */
    private void loginWithPassword(Credentials credentials) {
        this.view.setLoading(true);

        this.session.clearSession();

        // Arguments are the fixed client id "trusted_client", the client secret carried in
        // credentials, grant type "password", the username without separators, and the password.
        this.oauthCall = new ApiClientBuilder()
                .build()
                .create(ApiService.class)
                .getToken(
                        "trusted_client",
                        credentials.getClientSecret(),
                        "password",
                        this.stripSeparators(credentials.getUserId()),
                        credentials.getPassword()
                );

        oauthCall.enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                trace.stop();
                if (response.isSuccessful()
                        && response.code() == 200
                        && response.body() != null) {

                    // Only the refresh token is stored here; the access token and expiry are
                    // stored by updateDevice.
                    session.setRefreshToken(response.body().getRefreshToken());

                    updateDevice(response.body(), credentials);

                } else if (response.code() == 404
                        || response.code() == 502
                        || response.code() == 503) {
                    new ConnectionErrorHelper().showMaintenanceDialog(view.getContext());
                } else if (response.code() == 400) {
                    try {
                        JSONObject jObjError = new JSONObject(response.errorBody().string());
                        if(jObjError.get("error_description").equals("User is disabled")) {
                            fetchBlockedStatus();
                        } else {
                            fetchProfile();
                        }
                    } catch (Exception e) {
                        Log.v("Error", e.getMessage());
                    }
                } else if (response.code() == 401) {
                    fetchAccountStatus();
                } else {
                    showLoginError();
                }
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
                view.setLoading(false);
                trace.stop();
                if(!NetworkUtils.isConnected(view.getContext())) {
                    view.showErrorCode(0);
                } else {
                    if (call.isCanceled()) {
                        Log.v("Oauth canceled", "Call was canceled");
                    } else {
                        showLoginError();
                    }
                }
            }
        });

        this.trace = FirebasePerformance
                .getInstance()
                .newTrace(this.oauthCall.request().url().encodedPath());

        this.trace.start();
    }

    /**
     * Ends any step with the generic error code 1 and turns loading off.
     */
    private void showLoginError() {
        view.setLoading(false);
        view.showErrorCode(1);
    }

    /**
     * Cancels the four login-chain calls kept in fields, and only once each has been enqueued.
     */
    public void cancelPendingCalls() {
        if (this.oauthCall != null && this.oauthCall.isExecuted()) {
            this.oauthCall.cancel();
        }

        if (this.loginStatusCall != null && this.loginStatusCall.isExecuted()) {
            this.loginStatusCall.cancel();
        }

        if (this.tavCall != null && this.tavCall.isExecuted()) {
            this.tavCall.cancel();
        }

        if (this.loginCall != null && this.loginCall.isExecuted()) {
            this.loginCall.cancel();
        }
    }

    public void attachView(SignInView view) {
        this.view = view;
    }

    public void login(String username, String password) {
        // The non-short-circuit | evaluates both isEmpty calls and gives the same result as ||;
        // both strings must be non-null.
        if (username.isEmpty() | password.isEmpty()) {
            view.showEmptyFieldsError();
        } else {
            // Fields are not trimmed, so a username made only of spaces is passed on to the
            // server.
            checkAccountThenLogin(username, password);
        }
    }

    /**
     * Clears the session, then loads the login content for the view; loading is turned off as soon
     * as any reply arrives.
     */
    public void fetchOauthClient() {
        this.view.setLoading(true);

        this.session.clearSession();

        this.clientCall = new ApiClientBuilder()
                .build()
                .create(ApiService.class)
                .getLoginContent("hbr01");

        clientCall.enqueue(new Callback<LoginContent>() {
            @Override
            public void onResponse(Call<LoginContent> call, Response<LoginContent> response) {
                trace.stop();
                view.setLoading(false);
                if (response.isSuccessful() && response.code() == 200
                        && response.body() != null) {

                    view.showOauthClient(response.body());

                } else if (response.code() == 404
                        || response.code() == 502
                        || response.code() == 503) {
                    new ConnectionErrorHelper().showMaintenanceDialog(view.getContext());
                } else {
                    showLoginError();
                }
            }

            @Override
            public void onFailure(Call<LoginContent> call, Throwable t) {
                view.setLoading(false);
                trace.stop();
                if(!NetworkUtils.isConnected(view.getContext())) {
                    view.showErrorCode(0);
                } else {
                    if (call.isCanceled()) {
                        Log.v("Oauth canceled", "Call was canceled");
                    } else {
                        showLoginError();
                    }
                }
            }
        });

        this.trace = FirebasePerformance
                .getInstance()
                .newTrace(this.clientCall.request().url().encodedPath());

        this.trace.start();
    }

    /**
     * Public, so calling it directly skips login's empty-field check.
     */
    public void checkAccountThenLogin(String username, String password) {
        this.view.setLoading(true);
        new ApiClientBuilder()
                .build()
                .create(ApiService.class)
                .getStatus("hbr01")
                .enqueue(new Callback<BlackStatus>() {
                    // Example: a 500 reply is not a good reply and is not 404, 502 or 503, so
                    // password login still goes ahead; a good reply with isBlocked() true opens
                    // maintenance.
                    @Override
                    public void onResponse(Call<BlackStatus> call, Response<BlackStatus> response) {
                        // Stops when the service is blocked or the server is unreachable
                        if (!(response.body() != null && response.isSuccessful() && response.code() == 200)
                                ? response.code() == 404 || response.code() == 502 || response.code() == 503
                                : response.body().isBlocked()) {
                            view.setLoading(false);
                            new ConnectionErrorHelper().showMaintenanceDialog(view.getContext());
                        } else {
                            loginWithPassword(new Credentials(username, password));
                        }
                    }

                    @Override
                    public void onFailure(Call<BlackStatus> call, Throwable t) {
                        // Transport failures give code 1 without the connectivity check the later
                        // steps make.
                        view.setLoading(false);
                        showLoginError();
                    }
                });
    }
}
