package app.login;

import android.content.Context;
import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import account.Credentials;
import api.ApiClientBuilder;
import api.ApiService;
import nb.b_2;
import nb.d_2;
import nb.r_2;
import network.NetworkUtils;
import responses.AccountSettings;
import responses.AuthResponse;
import responses.AuthResponse2;
import responses.BlockedUserInfo;
import responses.ProfileResponse;
import util.AuthHelper;
import util.ConnectionErrorHelper;
import util.Crypto;
import util.CredentialMapper;
import util.EncryptedPrefs;
import util.ErrorHandler;
import util.UserSession;
import views.LoginView2;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Drives the login chain: authenticate, register the device, check the terms state, then check
 * device status. Every step stops the shared trace and starts its own.
 */
public class AuthManager {

    private LoginView2 view;
    private final UserSession session;
    private final Context context;
    private final Crypto verifier;
    private final EncryptedPrefs storage;
    private final ErrorHandler reporter;

    private b_2<Void> statusCall;
    private b_2<ProfileResponse> checkCall;
    private b_2<AuthResponse2> deviceCall;
    private b_2<Void> tokenCall;

    private b_2<AuthResponse> oauthCall;

    /**
     * Shared by all chained calls; each callback stops whatever trace the field holds when it
     * runs.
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

    public void setView(LoginView2 view) {
        this.view = view;
    }

    /**
     * Only calls that were already started are canceled; calls never made stay null and are
     * skipped.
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
        return session.getSessionCode();
    }

    /**
     * Any exception from the hash check counts as a mismatch and is reported, so a broken stored
     * hash never lets the PIN pass.
     */
    public boolean checkPin(String codeInput) {
        try {
            return verifier.matches(codeInput, session.getPinHash());
        } catch (Exception e) {
            reporter.report(e);
            return false;
        }
    }

    /**
     * Does nothing when no stored user exists. With autoLogin the chain goes on to device
     * registration; without it the FCM token is synced and the session is ended.
     */
    public void loginWithCredentials(final Boolean autoLogin) {
        final Credentials user = loadUser();
        if (user == null) {
            return;
        }

        view.showLoading(true);

        ApiService service = new ApiClientBuilder().build().d(ApiService.class);
        oauthCall = service.authenticate(
                "trusted_client",
                user.getLogin(),
                "password",
                stripSeparators(user.getDocument()),
                user.getPassword());

        oauthCall.K0(new d_2<AuthResponse>() {
            @Override
            public void a(b_2<AuthResponse> call, r_2<AuthResponse> response) {
                trace.stop();

                if (response.e() && response.b() == 200 && response.a() != null) {
                    // The refresh token is stored before branching, so both paths keep it.
                    session.setRefreshToken(response.a().getRefreshToken());
                    // Unboxed here, so a null autoLogin throws.
                    if (autoLogin) {
                        registerDevice(response.a(), user);
                        Log.v("Access Token", "From LoginPin oAuth Response received");
                    } else {
                        syncFcmToken();
                    }
                } else if (response.b() == 404 || response.b() == 502 || response.b() == 503) {
                    new ConnectionErrorHelper().showServiceUnavailable(view.getContext());
                } else if (response.b() == 400) {
                    try {
                        JSONObject json = new JSONObject(response.d().string());
                        if (json.get("error_description").equals("Bad credentials")) {
                            session.clear();
                            view.onLoggedOut();
                        } else {
                            fetchSettings();
                        }
                    } catch (Exception e) {
                        fetchSettings();
                    }
                } else if (response.b() == 401) {
                    fetchProfile();
                } else {
                    hideLoading();
                }
            }

            @Override
            public void b(b_2<AuthResponse> call, Throwable t) {
                view.showLoading(false);

                trace.stop();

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

        trace = FirebasePerformance.getInstance().newTrace(oauthCall.request().h().h());

        trace.start();
    }

    /**
     * The access token is saved to the session first, because verifySession and checkDeviceStatus
     * later read it from there.
     */
    private void registerDevice(AuthResponse resp, final Credentials user) {
        ApiService service = new ApiClientBuilder().build().d(ApiService.class);
        session.setAccessToken(resp.getAccessToken());

        // An empty FCM token is refreshed before it is read into the body below.
        if (session.getFcmToken().equals("")) {
            AuthHelper.refreshFcmToken(session);
        }

        HashMap<String, String> body = new HashMap<>();
        body.put("fcmToken", session.getFcmToken());
        // These device fields are always sent empty; only the FCM token and "Active" carry values.
        body.put("udid", "");
        body.put("osVersion", "");
        body.put("user_id", "");
        body.put("brand", "");
        body.put("model", "");
        body.put("status", "Active");

        statusCall = service.updateLoginStatus(
                "Bearer " + resp.getAccessToken(),
                "hbr01",
                "" + stripSeparators(user.getDocument()),
                body);

        statusCall.K0(new d_2<Void>() {
            @Override
            public void a(b_2<Void> call, r_2<Void> response) {
                trace.stop();

                if (response.e() && response.b() == 200) {
                    // Only a successful status update moves on to the terms check.
                    verifySession();
                } else if (response.b() == 404 || response.b() == 502 || response.b() == 503) {
                    new ConnectionErrorHelper().showServiceUnavailable(view.getContext());
                } else if (response.b() == 400) {
                    try {
                        fetchSettings();
                    } catch (Exception e) {
                        Log.v("Error", e.getMessage());
                    }
                } else if (response.b() == 401) {
                    fetchProfile();
                } else {
                    hideLoading();
                }
            }

            @Override
            public void b(b_2<Void> call, Throwable t) {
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

        trace = FirebasePerformance.getInstance().newTrace(statusCall.request().h().h());

        trace.start();
    }

    private String stripSeparators(String s) {
        return s.replaceAll("[./-]", "");
    }

    /**
     * Shows the spinner, then returns early with it still on when no stored user exists.
     */
    private void verifySession() {
        view.showLoading(true);

        ApiService service = new ApiClientBuilder().build().d(ApiService.class);
        final Credentials user = loadUser();
        if (user == null) {
            return;
        }

        checkCall = service.checkTav(
                "Bearer " + session.getAccessToken(),
                "hbr01",
                stripSeparators(user.getDocument()));

        checkCall.K0(new d_2<ProfileResponse>() {
            @Override
            public void a(b_2<ProfileResponse> call, r_2<ProfileResponse> response) {
                trace.stop();

                view.showLoading(false);
                if (response.e() && response.b() == 200 && response.a() != null) {
                    // A profile that is not accepted stops the chain and asks for terms
                    // acceptance; device status is not checked.
                    if (!response.a().isAccepted()) {
                        view.onTavRequired();
                        return;
                    }
                    if (call.isCanceled()) {
                        Log.v("TAV Check canceled", "Call was canceled");
                    } else {
                        checkDeviceStatus(user);
                    }
                } else if (response.b() == 404 || response.b() == 502 || response.b() == 503) {
                    new ConnectionErrorHelper().showServiceUnavailable(view.getContext());
                } else {
                    checkDeviceStatus(user);
                }
            }

            @Override
            public void b(b_2<ProfileResponse> call, Throwable t) {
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

        trace = FirebasePerformance.getInstance().newTrace(checkCall.request().h().h());

        trace.start();
    }

    /**
     * Ends the chain: the view gets registered or not-registered, and every unsuccessful response
     * counts as not registered.
     */
    private void checkDeviceStatus(Credentials user) {
        ApiService service = new ApiClientBuilder().build().d(ApiService.class);

        // Refreshes an empty FCM token even though this request does not send it.
        if (session.getFcmToken().equals("")) {
            AuthHelper.refreshFcmToken(session);
        }

        deviceCall = service.getDeviceStatus(
                "Bearer " + session.getAccessToken(),
                "hbr01",
                "" + stripSeparators(user.getDocument()));

        deviceCall.K0(new d_2<AuthResponse2>() {
            @Override
            public void a(b_2<AuthResponse2> call, r_2<AuthResponse2> response) {
                // No new trace is started for this call, so this stops the trace left by
                // verifySession.
                trace.stop();

                if (response.e() && response.b() == 200) {
                    if (response.a() != null && response.a().isRegistered()) {
                        view.onDeviceRegistered();
                    } else {
                        view.onDeviceNotRegistered();
                    }
                } else {
                    view.onDeviceNotRegistered();
                }
            }

            @Override
            public void b(b_2<AuthResponse2> call, Throwable t) {
                view.showLoading(false);
                trace.stop();

                // Any exception while checking connectivity is only logged, so the spinner hide
                // above is all that still happens.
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
     * Shows why the user is blocked; reached after a 401.
     */
    private void fetchProfile() {
        ApiService service = new ApiClientBuilder().build().d(ApiService.class);
        b_2<BlockedUserInfo> call = service.getBlockedUserInfo("hbr01");
        call.K0(new d_2<BlockedUserInfo>() {
            @Override
            public void a(b_2<BlockedUserInfo> call, r_2<BlockedUserInfo> response) {
                trace.stop();

                view.showLoading(false);
                if (response.a() != null && response.e() && response.b() == 200) {
                    view.showBlockedInfo(response.a());
                } else if (response.b() == 404 || response.b() == 502 || response.b() == 503) {
                    new ConnectionErrorHelper().showServiceUnavailable(view.getContext());
                } else {
                    view.showError(1);
                }
            }

            @Override
            public void b(b_2<BlockedUserInfo> call, Throwable t) {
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

        trace = FirebasePerformance.getInstance().newTrace(call.request().h().h());

        trace.start();
    }

    private Credentials loadUser() {
        String key = session.getUserKey();
        String encodedJson = storage.read("user", key);
        if (key == null || encodedJson == null) {
            return null;
        }
        return CredentialMapper.fromJson(encodedJson);
    }

    /**
     * Loads account settings; reached after a 400 that is not "Bad credentials", or after a failed
     * registration step.
     */
    private void fetchSettings() {
        ApiService service = new ApiClientBuilder().build().d(ApiService.class);
        b_2<AccountSettings> call = service.getAccountSettings("hbr01");
        call.K0(new d_2<AccountSettings>() {
            @Override
            public void a(b_2<AccountSettings> call, r_2<AccountSettings> response) {
                trace.stop();

                view.showLoading(false);
                if (response.a() != null && response.e() && response.b() == 200) {
                    view.showAccountSettings(response.a());
                } else if (response.b() == 404 || response.b() == 502 || response.b() == 503) {
                    new ConnectionErrorHelper().showServiceUnavailable(view.getContext());
                } else {
                    view.showError(1);
                }
            }

            @Override
            public void b(b_2<AccountSettings> call, Throwable t) {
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

        trace = FirebasePerformance.getInstance().newTrace(call.request().h().h());

        trace.start();
    }

    /**
     * Ends the session: the session is cleared and the view is logged out whether the token update
     * succeeds or fails, except when offline or canceled.
     */
    private void syncFcmToken() {
        view.showLoading(true);

        ApiService service = new ApiClientBuilder().build().d(ApiService.class);
        // Needs a stored user; its document is read without a null check.
        Credentials user = loadUser();

        HashMap<String, String> body = new HashMap<>();
        body.put("fcmToken", session.getFcmToken());

        tokenCall = service.updateFcmToken(
                "Bearer " + session.getAccessToken(),
                "hbr01",
                stripSeparators(user.getDocument()),
                session.getFcmToken(),
                body);

        tokenCall.K0(new d_2<Void>() {
            @Override
            public void a(b_2<Void> call, r_2<Void> response) {
                trace.stop();
                if (response.e() && response.b() == 200) {
                    session.clear();
                    view.onLoggedOut();
                } else {
                    session.clear();
                    view.onLoggedOut();
                    hideLoading();
                }
            }

            @Override
            public void b(b_2<Void> call, Throwable t) {
                view.showLoading(false);
                trace.stop();

                // Uses the stored context, not the view's, for the connectivity check.
                boolean isOnline = NetworkUtils.isConnected(context);
                if (!isOnline) {
                    view.showError(0);
                } else if (call.isCanceled()) {
                    Log.v("FCM canceled", "Call was canceled");
                } else {
                    session.clear();
                    view.onLoggedOut();
                    hideLoading();
                }
            }
        });

        trace = FirebasePerformance.getInstance().newTrace(tokenCall.request().h().h());

        trace.start();
    }

    private void hideLoading() {
        view.showLoading(false);
    }

    /**
     * The stored expiry must parse as a long in the same milliseconds as currentTimeMillis, or
     * this throws. For example, an expiry of 1000 with a current time of 2000 counts as expired
     * and ends the session; otherwise the stored credentials are used to log in again.
     */
    public void ensureSession() {
        long expiry = Long.parseLong(session.getTokenExpiry());
        long currentTime = System.currentTimeMillis();
        if (expiry < currentTime) {
            syncFcmToken();
        } else {
            loginWithCredentials(false);
        }
    }
}
