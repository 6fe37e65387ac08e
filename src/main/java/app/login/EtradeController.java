/*
 * Drives the login, session and download flow behind a LoginHost screen. It fetches remote
 * settings on construction, logs in again with the credentials stored encrypted in the
 * UserSession, and registers the device's push token. It then checks the account and the accepted
 * terms, and on logout unregisters the token and clears the session and cookies. Each server call
 * is a Retrofit call enqueued on a new ApiService, and its callback drives the next step or
 * reports to the view, so performLogin leads to registerDevice, which leads to verifyAccount. One
 * Firebase Performance trace field is shared by these calls, and the config request starts in the
 * constructor, so attachView has to run before that response arrives.
 */
package app.login;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.Toast;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.zennelio.heishopbrazil.R;

import model.AuthResponse;
import model.AccountStatus;
import model.BlackStatus;
import device.DeviceInfo;
import model.AppSettings;
import model.Credentials;
import model.SliderGroup;
import model.SliderResponse;
import contract.LoginHost;
import ui.SessionView;
import api.ApiClientBuilder;
import api.ApiService;
import network.NetworkUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.core.AuthHelper;
import app.core.ConnectionErrorHelper;
import app.core.CredentialMapper;
import app.core.EncryptedPrefs;
import app.core.ErrorHandler;
import app.core.UserSession;

import java.io.File;
import java.util.HashMap;
import java.util.Objects;

/**
 * Also serves as the SessionView, answering the view's requests for the timeout dialog, logout,
 * links, remember-me and the entered pin.
 */
public class EtradeController implements SessionView {
    private final Context context;
    private final UserSession session;
    private final EncryptedPrefs storage;
    ErrorHandler errorLogger;
    /**
     * Filled only by clearSession; resetSession reads null here as meaning the logout unregister
     * has not been sent yet.
     */
    private Credentials currentUser;
    private String downloadUrl;
    private String pinType;
    private String pin;
    /**
     * The pending calls are kept in fields so that cancelPendingCalls can cancel them on logout;
     * each new request replaces the earlier reference.
     */
    private Call<AccountStatus> checkCall;
    private Call<AppSettings> configCall;
    private Call<Void> statusCall;
    private Call<AuthResponse> tokenCall;
    private Boolean rememberMe;
    private String mimeType;
    private String fileName;
    /**
     * Id from DownloadManager.enqueue; it is -1 until a download starts, and the receiver ignores
     * completions whose id differs.
     */
    private long downloadId = -1;
    private String userAgent;
    /**
     * Set by onLogout and cleared by openStartScreen; while it is true the timeout dialog is not
     * shown and resetSession may send the unregister.
     */
    boolean loggingOut = false;
    private Call<Void> logoutCall;
    /**
     * One trace shared by all requests here: a new trace is created and started right after each
     * enqueue, and the callbacks stop whichever one the field holds at that moment.
     */
    private Trace trace;
    private LoginHost view;
    private final CookieManager cookieManager;
    /**
     * Decrypted JSON from the last readStoredUser or loadCurrentUser call.
     */
    private String storedUser;
    // Set by the shop screen: the home page was loaded, and the screen is in front.
    private boolean homeLoaded;
    private boolean active;


    /**
     * Starts the remote config request at once, so the view must be attached before that response
     * arrives.
     */
    public EtradeController(UserSession session, Context context, EncryptedPrefs storage) {
        this.session = session;
        this.context = context;
        this.storage = storage;
        this.cookieManager = CookieManager.getInstance();

        loadConfig();
    }

    /**
     * Read the stored user credentials
     */
    private Credentials readStoredUser() {
        // The stored user is encrypted JSON; null is returned when nothing is stored or decrypt
        // yields null, and callers take null as no saved login.
        String encryptedUser = session.getUser();
        storedUser = storage.decrypt("user", encryptedUser);
        if (encryptedUser == null || storedUser == null) {
            return null;
        }
        return CredentialMapper.fromJson(storedUser);
    }

    /**
     * Triggered when timeout popup continue is clicked
     */
    private void onTimeoutConfirmed(Dialog dialog, View v) {
        // Clears the entered pin before closing the dialog, then checks the server status, which
        // logs in again with the stored credentials when the service is available.
        view.resetPin();
        dialog.dismiss();
        refreshStatus();
    }

    /**
     * Show error toast
     */
    private void showGeneralError() {
        // Stops the loader, shows the generic error toast and ends the flow; the toast is inside a
        // try so that a failure there is logged and finishFlow still runs.
        view.setLoading(false);
        try {
            Toast.makeText(view.getContext(), view.getContext().getString(R.string.general_error), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            errorLogger.logError(e);

        }
        view.finishFlow();
    }

    /**
     * clear fcm token
     */

    private void clearSession() {
        // Storing the user in currentUser marks the logout unregister as sent, so resetSession
        // does not repeat it; the empty token with the clear flag makes updateFcmToken send the
        // unregister request.
        currentUser = CredentialMapper.fromJson(storage.decrypt("user", session.getUser()));
        updateFcmToken(currentUser, "", "clear");
    }


    /**
     * @return the pin enable flag
     */

    private boolean isPinEnabledFlag() {
        return session.isPinEnabled();
    }

    /**
     * Last step of the login chain performLogin, registerDevice, verifyAccount: asks the server
     * for the account status with the session token and ends the flow for an ok, registered
     * account.
     */
    private void verifyAccount(Credentials credentials) {
        ApiService apiService = new ApiClientBuilder().build().create(ApiService.class);
        // Requests a push token when none is stored yet.
        if (session.getDeviceToken().equals("")) {
            AuthHelper.fetchPushToken(session);
        }
        // The user id goes in without dots, slashes or hyphens, e.g. 123.456.789-00 becomes
        // 12345678900.
        checkCall = apiService.getAccountStatus(
                "Bearer " + session.getAuthToken(),
                "hbr01",
                "" + stripSeparators(credentials.getUserId()));
        checkCall.enqueue(new Callback<AccountStatus>() {
            @Override
            public void onResponse(Call<AccountStatus> call, Response<AccountStatus> response) {
                trace.stop();
                // Only a 200 whose body reports ok ends the flow, and only when the account is
                // registered; an ok body for an unregistered account leaves the screen as it is,
                // and any other response stops the loader and shows error 2.
                if (response.isSuccessful() && response.code() == 200 && response.body() != null && response.body().isOk()) {
                    if (response.body() != null && response.body().isRegistered()) {
                        view.setLoading(false);
                        view.finishFlow();
                    }
                } else {
                    view.setLoading(false);
                    view.showError(2);
                }
            }

            @Override
            public void onFailure(Call<AccountStatus> call, Throwable throwable) {
                view.setLoading(false);
                trace.stop();
                try {

                    // Offline failures show error 0; any other failure, including cancellation,
                    // goes to the generic error, which also finishes the flow.
                    if (!NetworkUtils.isConnected(view.getContext())) {
                        view.showError(0);
                    } else {
                        // verify failed
                        showGeneralError();
                    }
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                }
            }
        });
    }


    /**
     * Middle step of the login chain: sends the device details and push token for the user,
     * authorized with the access token just received rather than the session's, and on 200 goes on
     * to verifyAccount.
     */
    private void registerDevice(AuthResponse response, Credentials credentials) {
        ApiService apiService = new ApiClientBuilder().build().create(ApiService.class);
        if (session.getDeviceToken().equals("")) {
            AuthHelper.fetchPushToken(session);
        }
        DeviceInfo deviceInfo = AuthHelper.buildDeviceInfo(view.getContext());
        // Body fields: push token, Android id, SDK version, stripped user id, brand, model and a
        // fixed Active status.
        HashMap params = new HashMap();
        params.put("fcmToken", session.getDeviceToken());
        params.put("udid", deviceInfo.getAndroidId());
        params.put("osVersion", deviceInfo.getSdkVersion());
        params.put("user_id", stripSeparators(credentials.getUserId()));
        params.put("brand", deviceInfo.getBrand());
        params.put("model", deviceInfo.getModel());
        params.put("status", "Active");

        statusCall = apiService.updateDevice(
                "Bearer " + response.getAccessToken(),
                "hbr01",
                ""+stripSeparators(credentials.getUserId()),
                params);

        statusCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                trace.stop(); // registered device, continue
                // A 200 continues to the account check; 404, 502 and 503 are treated as
                // maintenance and show its dialog; every other code shows the generic error.
                if (response.isSuccessful() && response.code() == 200) {
                    verifyAccount(credentials);
                } else if (response.code() == 404 || response.code() == 502 || response.code() == 503) {
                    new ConnectionErrorHelper().showMaintenanceDialog(view.getContext());
                } else {
                    showGeneralError();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable throwable) {
                view.setLoading(false);
                trace.stop();
                // Offline is checked before cancellation, so a call canceled while offline still
                // shows error 0.
                if (!NetworkUtils.isConnected(view.getContext())) {
                    view.showError(0);
                } else if (call.isCanceled()) {
                    Log.v("Login Status canceled", "Call was canceled");
                } else {
                    showGeneralError();
                }
            }
        });
        // The trace is named after the request path, read from the call's request, which is
        // available without executing the call.
        trace = FirebasePerformance.getInstance().newTrace(statusCall.request().url().encodedPath());
        trace.start();
    }

    /**
     * Removes every '.', '/' and '-' so formatted ids reach the server without separators, e.g.
     * 12.345.678/0001-90 becomes 12345678000190.
     */
    private String stripSeparators(String value) {
        return value.replaceAll("[./-]", "");
    }

    /**
     * Stores the credentials encrypted as JSON under the user key, marks the session logged in and
     * installed, and opens the main screen; performLogin calls this before device registration, so
     * the main screen opens while registration is still running.
     */
    private void saveSession(Credentials credentials) {
        String credJson = CredentialMapper.toJson(credentials);
        String encrypted = storage.encrypt("user", credJson);
        session.setUser(encrypted);
        session.setLoggedIn(true);
        session.setAlreadyInstalled(true);
        view.openMainScreen();
    }


    /**
     * Like readStoredUser but without its null checks: whatever decrypt returns is handed straight
     * to the mapper.
     */
    private Credentials loadCurrentUser() {
        String encryptedUser = session.getUser();
        storedUser = storage.decrypt("user", encryptedUser);
        return CredentialMapper.fromJson(storedUser);
    }

    /**
     * Uses the url, mime type, name and user agent stored by prepareDownload, so it must run after
     * them.
     */
    private void startDownload() {
        CookieManager cookieManager = CookieManager.getInstance();

        // The WebView cookie for the url and the page's user agent are sent with the request, so
        // the download runs with the same session as the page that offered it.
        String cookie = cookieManager.getCookie(downloadUrl);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
        request.setMimeType(mimeType)
                .addRequestHeader("cookie", cookie)
                .addRequestHeader("User-Agent", userAgent)
                .setTitle(fileName)
                .allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file goes to the public Downloads folder under the guessed name, and a notification
        // is shown when it completes.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Kept so the completion receiver can tell this download from others.
        downloadId = downloadManager.enqueue(request);
        try {
            Toast.makeText(context, view.getContext().getString(R.string.downloading), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            errorLogger.logError(e);
        }
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

        // The three-argument registerReceiver with an export flag exists from Android 8.0, and
        // older versions use the two-argument form. Each download registers the receiver again,
        // and the receiver unregisters itself once its download completes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(downloadReceiver, filter);
        }

    }

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this download's completion counts: the file the download manager wrote is
            // opened if the download succeeded, and then this receiver is unregistered.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // An intent without an action throws here.
            Objects.requireNonNull(intent.getAction());
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE) && id == downloadId) {
                errorLogger.debug(Long.toString(id));
                view.setLoading(false);
                File file = WebViewDownloader.downloadedFile(context, downloadId);
                if (file != null) {
                    view.openFile(file);
                }
                // Unregistered only after the matching completion, so completions of other
                // downloads leave it registered.
                context.unregisterReceiver(this);
            }
        }
    };

    /**
     * Deletes every cookie and then the session cookies; any exception is logged and not thrown.
     */
    public void clearCookies() {
        try {
            if (cookieManager != null) {
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
            }
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
        }
    }

    /**
     * Perform login with saved credentials
     */
    public void performLogin() {
        // Does nothing without a stored user; otherwise it starts the chain performLogin,
        // registerDevice, verifyAccount.
        Credentials userCred = readStoredUser();
        if (userCred != null) {
            view.setLoading(true);
            ApiService apiService = new ApiClientBuilder().build().create(ApiService.class);
            // Password grant: client id, the client secret from the stored credentials, grant
            // type, the stripped user id and the password.
            tokenCall = apiService.getToken(
                    "trusted_client",
                    userCred.getClientSecret(),
                    "password",
                    stripSeparators(userCred.getUserId()),
                    userCred.getPassword());

            tokenCall.enqueue(new Callback<AuthResponse>() {
                @Override
                public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                    trace.stop();
                    Log.e("errors", "6");
                    // On a 200 with a body, the expiry and token are stored before saveSession and
                    // registerDevice, since the account check later reads the token from the
                    // session.
                    if (response.isSuccessful() && response.code() == 200 && response.body() != null) {
                        Log.e("errors", "7");
                        session.setExpireTime(response.body().getExpireTime());
                        session.setAuthToken(response.body().getAccessToken());
                        saveSession(userCred);
                        registerDevice(response.body(), userCred);
                        Log.v("Access Token", "From LoginPin oAuth Response received");
                        return;
                    }
                    // 404, 502 and 503 show the maintenance dialog; any other failing code goes to
                    // the generic error.
                    if (response.code() == 404 || response.code() == 502 || response.code() == 503) {
                        new ConnectionErrorHelper().showMaintenanceDialog(view.getContext());
                        return;
                    }
                    Log.e("errors", "8");
                    showGeneralError();
                }

                @Override
                public void onFailure(Call<AuthResponse> call, Throwable throwable) {
                    view.setLoading(false);
                    trace.stop();
                    Log.e("errors", "9");
                    if (!NetworkUtils.isConnected(view.getContext())) {
                        view.showError(0);
                    } else if (call.isCanceled()) {
                        Log.v("Oauth canceled", "Call was canceled");
                    } else {
                        showGeneralError();
                    }
                }
            });
            trace = FirebasePerformance.getInstance().newTrace(tokenCall.request().url().encodedPath());
            trace.start();
        }
    }

    /**
     * Store the download details and start the download
     */
    public void prepareDownload(String url, String userAgent, String contentDisposition, String mimeType) {
        // URLUtil.guessFileName prefers the name in the content disposition, e.g. attachment;
        // filename="report.pdf" gives report.pdf, and otherwise derives a name from the url and
        // mime type.
        String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
        this.fileName = filename;
        this.downloadUrl = url;
        this.mimeType = mimeType;
        this.userAgent = userAgent;
        // The fields are set first because startDownload reads them.
        startDownload();
    }

    /**
     * Load remote config for app
     */
    public void loadConfig() {
        // Stores the returned URLs and notification flags in the session; openStartScreen later
        // reads the privacy URL from there.
        ApiService apiService = new ApiClientBuilder().build().create(ApiService.class);
        configCall = apiService.getConfig("hbr01");
        configCall.enqueue(new Callback<AppSettings>() {
            @Override
            public void onResponse(Call<AppSettings> call, Response<AppSettings> response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        // Each URL is stored with the same fixed prefix in front of the returned
                        // value.
                        session.setWelcomeUrl("hintetradeb2bstorefront" + response.body().getWelcomeUrl());
                        session.setForgotPasswordUrl("hintetradeb2bstorefront" + response.body().getForgotPasswordUrl());
                        session.setTermsConditionsUrl("hintetradeb2bstorefront" + response.body().getTermsConditionsUrl());
                        session.setPrivacyUrl("hintetradeb2bstorefront" + response.body().getPrivacyUrl());
                        session.setNotificationEnabled(response.body().getNotificationEnabled());
                    } catch (IllegalArgumentException e) {
                        errorLogger.logError(e);
                        view.showError(0);
                        return;
                    }
                    // The notification setting is saved in its own try so that any failure there
                    // is ignored and the earlier values stand.
                    try {
                        session.setNotificationSetting(response.body().getNotificationSetting());
                    } catch (Exception e) {
                    }
                    return;
                }
                // A failing response with 404, 502 or 503 shows the maintenance dialog; any other
                // shows error 0.
                if (response.code() == 404 || response.code() == 502 || response.code() == 503) {
                    new ConnectionErrorHelper().showMaintenanceDialog(view.getContext());
                } else {
                    view.showError(0);
                }
            }


            @Override
            public void onFailure(Call<AppSettings> call, Throwable throwable) {
                // Uses the controller's own context, not the view's; offline shows error 1 here,
                // canceled calls are only logged, and other failures show error 0.
                if (!NetworkUtils.isConnected(context)) {
                    view.showError(1);
                    errorLogger.error(throwable.getMessage());
                } else if (call.isCanceled()) {
                    Log.v("setting canceled", "Call was canceled");
                } else {
                    view.showError(0);
                    errorLogger.error(throwable.getMessage());
                }
            }
        });
    }

    /**
     * refresh status and banner text, logging in again when available
     */
    public void refreshStatus() {
        // Non-silent, so an available service leads straight to performLogin.
        refreshStatusInternal(false);
    }

    /**
     * Shows pin setup and stores 1 as the preferred auth, which routeAfterLogin reads as pin mode.
     */
    public void selectPinMode() {
        view.showPinSetup();
        session.setPreferredAuth(1);
    }

    /**
     * Single point for canceling api calls
     */

    public void cancelPendingCalls() {
        // Every call that has been enqueued is canceled, so none of their callbacks run after
        // logout.
        if (logoutCall != null && logoutCall.isExecuted()) {
            logoutCall.cancel();
        }
        if (statusCall != null && statusCall.isExecuted()) {
            statusCall.cancel();
        }
        if (checkCall != null && checkCall.isExecuted()) {
            checkCall.cancel();
        }
        if (tokenCall != null && tokenCall.isExecuted()) {
            tokenCall.cancel();
        }
        if (configCall != null && configCall.isExecuted()) {
            configCall.cancel();
        }
    }


    public void openStartScreen() {
        // Ends the logout state, so the timeout dialog can show again.
        loggingOut = false;
        if (pin != null) {
            // The pin is passed only when it is non-empty and a pin type other than key_1 is set;
            // e.g. pin 1234 with type key_2 passes 1234, while type key_1, an empty pin or no pin
            // passes the privacy URL in its place.
            if (!pin.equals("") && pinType != null && !pinType.equals("key_1")) {
                view.openLogin(loadCurrentUser(), pin);
            }else {
                view.openLogin(loadCurrentUser(), session.getPrivacyUrl());
            }
        }else {
            view.openLogin(loadCurrentUser(), session.getPrivacyUrl());
        }
    }

    /**
     * remove device token on logout or update on auth login call.
     */
    public void updateFcmToken(Credentials currentUser, String token, String flag) {
        // With the register flag nothing is sent; an empty token only triggers a push token
        // request.
        if (flag.equals("register") && token.equals("")) {
            AuthHelper.fetchPushToken(session);
        }

        // Only the clear flag with an empty token sends the unregister; the credentials are read
        // again from storage, and nothing is sent without them.
        if (token.equals("") && flag.equals("clear")) {
            view.setLoading(true);
            ApiService apiService = new ApiClientBuilder().build().create(ApiService.class);
            Credentials cred = readStoredUser();

            if (cred != null) {
                HashMap params = new HashMap();
                params.put("fcmToken", session.getDeviceToken());
                // The current device token goes both in the path and in the body.
                logoutCall = apiService.updateFcmToken(
                        "Bearer " + session.getAuthToken(),
                        "hbr01",
                        stripSeparators(cred.getUserId()),
                        session.getDeviceToken(),
                        params);
                logoutCall.enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        trace.stop();
                        // Only a 200 clears the session and lets the view finish the logout; any
                        // other outcome just stops the loader.
                        if (response.isSuccessful() && response.code() == 200) {
                            session.clearSession();
                            view.finishLogout();
                        } else {
                            view.setLoading(false);
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable throwable) {
                        view.setLoading(false);
                        trace.stop();
                    }
                });
                trace = FirebasePerformance.getInstance().newTrace(logoutCall.request().url().encodedPath());
                trace.start();
            }
        }
    }

    public void setPinType(String type) {
        this.pinType = type;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void attachView(LoginHost view) {
        this.view = view;
    }

    public void setHomeLoaded(boolean homeLoaded) {
        this.homeLoaded = homeLoaded;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Chooses the screen after a login from the stored user, the pin-enabled flag, the login flow
     * type and whether a pin is available.
     */
    public void routeAfterLogin(boolean pinAvailable) {
        boolean isPinEnabled = isPinEnabledFlag();
        Credentials userCred = readStoredUser();
        // Preferred auth 2 maps to 1 (fingerprint setup), and any other value maps to 0 (pin
        // setup).
        int prefAuth = session.getPreferredAuth() == 2 ? 1 : 0;
        // Trace: a stored user with pin enabled, the old flow and preferred auth 2 registers the
        // push token and shows fingerprint setup; the same with the new flow and no pin available
        // refreshes the status, which logs in again.
        if (userCred != null && isPinEnabled) {
            updateFcmToken(userCred, session.getDeviceToken(), "register");
            if(!session.isNewLoginFlow()){
               if (prefAuth == 0) {  // pin mode
                    view.showPinSetup();
                } else {  // fp mode
                    view.showFingerprintSetup();
                }
            } else if (pinAvailable) {  // goto pin screen
                view.showPinSetup();

            } else { // refresh status
                refreshStatus();
            }
        } else if (userCred != null && !isPinEnabled && !session.isNewLoginFlow()) {
            view.showRegisterPrompt();
            updateFcmToken(userCred, session.getDeviceToken(), "register");
        } else if(userCred!=null && session.isNewLoginFlow()){
            if (pinAvailable) {  // goto pin screen
                view.showPinSetup();
            } else { // refresh status
                refreshStatus();
            }
        }else {
            // No stored user ends in resetSession, which outside a logout only clears cookies.
            resetSession();
        }
    }

    public void resetSession() {
        clearCookies();
        // Cookies are always cleared; a logout unregisters the device once (clearSession sets
        // currentUser), and the unregister's success finishes the logout.
        if (loggingOut && currentUser == null) {
            clearSession();
        }
    }

    public CookieManager getCookieManager() {
        return cookieManager;
    }

    @Override
    public Boolean getRememberMe() {
        return rememberMe;
    }

    @Override
    public String getPin() {
        return pin;
    }

    /**
     * Loads the maintenance status and banner text; when silence is false it also decides between
     * the maintenance dialog and a new login.
     */
    public void refreshStatusInternal(boolean silence) {
        view.setLoading(true);
        ApiService apiService = new ApiClientBuilder().build().create(ApiService.class);
        apiService.getStatus("hbr01").enqueue(new Callback<BlackStatus>() {
            @Override
            public void onResponse(Call<BlackStatus> call, Response<BlackStatus> response) {
                // A 200 with a body is available unless it reports blocked; otherwise only 404,
                // 502 and 503 count as unavailable, so e.g. a 500 still counts as available and
                // leads to a login.
                boolean available = response.body() != null && response.isSuccessful() && response.code() == 200
                        ? !response.body().isBlocked().booleanValue()
                        : !(response.code() == 404 || response.code() == 502 || response.code() == 503);

                // Silent refreshes never log in or show the maintenance dialog; the non-silent
                // available path leaves the loader on for performLogin.
                if (!silence) {
                    if (!available) {
                        view.setLoading(false);
                        new ConnectionErrorHelper().showMaintenanceDialog(view.getContext());
                    } else {
                        // perform login
                        performLogin();
                    }
                }

                // The banner text is updated from any response with a body, in both modes; in
                // silent mode this is also where the loader is stopped.
                if (response.body() != null) {
                    if (silence) {
                        view.setLoading(false);
                    }
                    view.setBannerText(response.body().getVersion());
                }
            }

            @Override
            public void onFailure(Call<BlackStatus> call, Throwable throwable) {
                view.setLoading(false);
                showGeneralError();
            }
        });
    }

    @Override
    public void showTimeoutDialog() {
        try {
            // No dialog is shown during a logout or without a view context; the dialog is full
            // screen and not cancelable, so only its button closes it.
            if (!loggingOut && view.getContext() != null) {
                Dialog timeoutDialog = new Dialog(view.getContext(), R.style.Theme_Dialog);
                timeoutDialog.setContentView(R.layout.timeout_popup_brazil);
                Objects.requireNonNull(timeoutDialog.getWindow()).setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                final Button cancelButton = timeoutDialog.findViewById(R.id.btn_timeout);
                cancelButton.setOnClickListener(view -> onTimeoutConfirmed(timeoutDialog, view));
                timeoutDialog.setCancelable(false);
                timeoutDialog.show();
            }
        } catch (Exception e) {
            Log.e("Error", String.valueOf(e));
        }
    }

    @Override
    public void openEmail(String email) {
        // MailTo.parse splits a mailto: URI into its address and fields before the view starts the
        // email.
        view.startEmail(MailTo.parse(email));
    }

    @Override
    public void openUrl(String url) {
        view.startUrl(url);
    }

    @Override
    public void setRememberMe(Boolean rememberMe) {
        this.rememberMe = rememberMe;
    }

    @Override
    public void onLogout() {
        // Order matters: loggingOut is set first so the timeout dialog stays hidden and
        // resetSession sends the unregister; pending calls are canceled before resetSession, since
        // the cancel would otherwise also cancel the new unregister call.
        loggingOut = true;
        view.hideContent();
        view.hideBanner();
        session.setAlreadyInstalled(false);
        session.setLoggedIn(false);
        // Flushing writes the cookie state to storage before pending calls are canceled and the
        // device is unregistered; the view finishes once it is.
        if (getCookieManager() != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // Flush runs only on API levels above 21.
            getCookieManager().flush();
        }
        cancelPendingCalls();
        resetSession();
    }


    /**
     * This function is used to check the accepted status or slides from the api
     */
    public void checkAcceptedTerms() {
        // Decides between the terms slider and the main screen from the server's slider items;
        // does nothing without a stored user.
        ApiService apiService = new ApiClientBuilder().build().create(ApiService.class);
        Credentials currentUser = readStoredUser();

        if (currentUser != null) {
            // Held only in this method, so cancelPendingCalls does not cancel it.
            Call<SliderResponse> sliderCall = apiService.getSlider("Bearer " + session.getAuthToken(), "hbr01", stripSeparators(currentUser.getUserId()));
            sliderCall.enqueue(new Callback<SliderResponse>() {
                @Override
                public void onResponse(Call<SliderResponse> call, Response<SliderResponse> response) {
                    trace.stop();
                    view.setLoading(false);
                    if (response.body() != null && response.isSuccessful() && response.code() == 200) { // checks for api response
                        // An empty or missing item list opens the main screen.
                        if (response.body().getItems() != null && response.body().getItems().size() > 0) { // slider from api
                            // Only the first item decides: no accepted status with content shows
                            // the slider, no accepted status and no content opens the main screen,
                            // and any accepted status shows the slider.
                            if (response.body().getItems().get(0) != null && ((SliderGroup) response.body().getItems().get(0)).getAcceptedStatus() == null && ((SliderGroup) response.body().getItems().get(0)).getContent() != null) {
                                view.showSlider(response.body()); // slider from api
                            } else if (((SliderGroup) response.body().getItems().get(0)).getAcceptedStatus() == null) {
                                view.openMainScreen();
                            } else {
                                view.showSlider(response.body());
                            }
                        } else { // open main screen if there are no slides
                            view.openMainScreen();
                        }
                    } else { // show error if fails
                        // 404, 502 and 503 show the maintenance dialog; other failing codes show
                        // error 1.
                        if (response.code() == 404 || response.code() == 502 || response.code() == 503) {
                            new ConnectionErrorHelper().showMaintenanceDialog(view.getContext());
                        } else {
                            view.showError(1);
                        }
                    }
                }

                @Override
                public void onFailure(Call<SliderResponse> call, Throwable t) { // slider api failure
                    view.setLoading(false);
                    trace.stop();
                    // Offline shows error 0, a canceled call is only logged, and other failures
                    // show error 1.
                    if (!NetworkUtils.isConnected(view.getContext())) {
                        view.showError(0);
                    } else if (call.isCanceled()) {
                        Log.v("TAV Check canceled", "Call was canceled");
                    } else {
                        view.showError(1);
                    }
                }
            });
            trace = FirebasePerformance.getInstance().newTrace(sliderCall.request().url().encodedPath());
            trace.start();
        }
    }

}
