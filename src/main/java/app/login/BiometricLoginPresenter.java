/*
 * Runs device enrolment for local login. The constructor creates a key pair through Crypto,
 * storeCredentials signs the user's PIN with it and saves the signature in UserSession, and
 * onCredentialsValid then either asks the view for a fingerprint prompt or goes straight to
 * checkStatus. checkStatus asks the server whether the service is available and, if so, tells the
 * view to continue. startRegistration sends the push token for the user stored in encrypted
 * preferences and clears the session on a 200 reply. attachView must run before any method that
 * touches the view, and the reporter field is set only after construction.
 */
package app.login;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.HashMap;

import api.ApiClientBuilder;
import api.ApiService;
import model.Credentials;
import network.NetworkUtils;
import model.BlackStatus;
import model.ProfileResponse;
import app.core.ConnectionErrorHelper;
import app.core.CredentialMapper;
import app.core.Crypto;
import app.core.EncryptedPrefs;
import app.core.ErrorHandler;
import app.core.UserSession;
import ui.BiometricView;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BiometricLoginPresenter {

    /**
     * Used for the fingerprint system service and for the connectivity check when the register
     * call fails.
     */
    private final Context context;

    /**
     * Package-private so LoginPresenterInjector can assign it. It is still null while the
     * constructor runs, so a failure inside init() is only printed there instead of being
     * logged.
     */
    ErrorHandler reporter;

    private final Crypto tokenManager;

    private final EncryptedPrefs preferences;

    private final UserSession session;

    /**
     * Timing trace for registerCall; it is started right after enqueue and stopped in either
     * callback.
     */
    private Trace trace;

    private Call<ProfileResponse> statusCall;

    /**
     * Kept in a field so cancelPendingCalls can cancel an in-flight registration.
     */
    private Call<Void> registerCall;

    /**
     * Null until attachView runs; checkStatus, registerDevice, handleFailure and storeCredentials
     * all call it, so they must not run before it is set.
     */
    private BiometricView view;

    public BiometricLoginPresenter(UserSession session, Context context, Crypto tokenManager, EncryptedPrefs preferences) {
        this.session = session;
        this.context = context;
        this.tokenManager = tokenManager;
        this.preferences = preferences;
        // Key creation runs during construction, before the factory injects the reporter.
        init();
    }

    // Removes dots, slashes and dashes from the id number
    private String stripSeparators(String idNo) {
        // Example: "12.345.678-9" becomes "123456789"; the dash is last in the character class, so
        // it is matched literally and not read as a range.
        return idNo.replaceAll("[./-]", "");
    }

    /**
     * Returns true only on API 23 or later when fingerprint hardware is present and at least one
     * fingerprint is enrolled; any exception goes to the reporter and the result stays false.
     */
    private boolean isFingerprintAvailable() {

        boolean fingerprintAvailable = false;

        // FingerprintManager exists from API 23, so older devices skip the lookup and report no
        // fingerprint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            try {
                FingerprintManager fingerprintManager =
                        (FingerprintManager) this.context.getSystemService(
                                Context.FINGERPRINT_SERVICE
                        );

                if (fingerprintManager.isHardwareDetected()
                        && fingerprintManager.hasEnrolledFingerprints()) {
                    fingerprintAvailable = true;
                }

            } catch (Exception e) {
                reporter.logError(e);
            }
        }

        return fingerprintAvailable;
    }

    private void registerDevice() {
        this.view.setLoading(true);

        ApiService apiService = new ApiClientBuilder()
                .build()
                .create(ApiService.class);

        // If no user is stored, loadUser returns null and no request is sent.
        Credentials user = loadUser();

        HashMap<String, String> params = new HashMap<>();
        // The same push token goes both in the body map and as a separate argument to
        // updateFcmToken.
        params.put("fcmToken",this.session.getDeviceToken());

        if (user != null) {
            this.registerCall = apiService
                    .updateFcmToken(
                            "Bearer " + this.session.getAuthToken(),
                            "hbr01",
                            this.stripSeparators(user.getUserId()),
                            this.session.getDeviceToken(),
                            params
                    );

            // enqueue returns before any reply arrives, so the trace created below is already
            // started when these callbacks stop it.
            registerCall.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    trace.stop();
                    // Success needs exactly code 200; any other reply, including another 2xx, goes
                    // to handleFailure.
                    if (response.isSuccessful() && response.code() == 200) {
                        session.clearSession();
                        view.onDeviceRegistered();
                    } else {
                        handleFailure();
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    view.setLoading(false);
                    trace.stop();
                    // Offline devices get error code 0; other failures get the generic code 1
                    // through handleFailure.
                    if (!NetworkUtils.isConnected(context)) {
                        view.showErrorCode(0);
                    } else {
                        handleFailure();
                    }
                }
            });

            // The trace is named after the request's encoded URL path, so each endpoint gets its
            // own trace name.
            this.trace = FirebasePerformance.getInstance()
                    .newTrace(registerCall.request().url().encodedPath());
            this.trace.start();
        }
    }

    private void init() {
        try {
            // A failure here is caught so that construction still completes.
            tokenManager.createKeyPair();
        } catch (Exception e) {
            if (reporter != null) {
                reporter.logError(e);
            }
            e.printStackTrace();
        }
    }

    public void cancelPendingCalls() {
        // Only calls that have already been enqueued (isExecuted) are cancelled.
        if (this.registerCall != null && this.registerCall.isExecuted()) {
            this.registerCall.cancel();
        }

        if (this.statusCall != null && this.statusCall.isExecuted()) {
            this.statusCall.cancel();
        }
    }

    public void checkStatus() {
        this.view.setLoading(true);
        // A new client is built for each check and no reference to the call is kept, so
        // cancelPendingCalls cannot reach it.
        new ApiClientBuilder()
                .build()
                .create(ApiService.class)
                .getStatus("hbr01")
                .enqueue(new Callback<BlackStatus>() {
                    // Example: a 500 reply with no body is not a good reply, and 500 is not 404,
                    // 502 or 503, so the view is still told to continue; a 200 reply with a body
                    // is decided only by isBlocked().
                    @Override
                    public void onResponse(Call<BlackStatus> call,  Response<BlackStatus> response) {
                        // Stops when the service is blocked or the server is unreachable
                        if (!(response.body() != null && response.isSuccessful() && response.code() == 200)
                                ? response.code() == 404 || response.code() == 502 || response.code() == 503
                                : response.body().isBlocked()) {
                            view.setLoading(false);
                            new ConnectionErrorHelper().showMaintenanceDialog(view.getContext());
                        } else {
                            view.onStatusChecked();

                        }
                    }

                    @Override
                    public void onFailure(Call<BlackStatus>call, Throwable t) {
                        // Transport failures always give code 1 here, without the connectivity
                        // check that registerDevice makes.
                        view.setLoading(false);
                        handleFailure();
                    }
                });
    }

    public UserSession getSession() {
        return session;
    }

    public Credentials loadUser() {
        // The session holds the user JSON in encrypted form; it is decrypted with the "user"
        // alias, the same alias SignInPresenter encrypts it with.
        String userJsonKey = session.getUser();
        String userJson = preferences.decrypt("user", userJsonKey);

        // Returns null when either the stored value or its decrypted JSON is missing.
        if (userJsonKey != null && userJson != null) {
            return CredentialMapper.fromJson(userJson);
        }

        return null;
    }

    /**
     * Public, so the callbacks and outside callers can all turn loading off and show the generic
     * error code 1.
     */
    public void handleFailure() {
        view.setLoading(false);
        view.showErrorCode(1);
    }

    public void startRegistration() {
        registerDevice();
    }

    public void onCredentialsValid() {
        // PIN login is marked enabled before the fingerprint check, so it stays set whichever
        // branch follows.
        session.setPinEnabled(true);
        if(isFingerprintAvailable()) {
            view.showBiometricPrompt();
        } else {
            checkStatus();
        }
    }

    public void attachView(BiometricView view) {
        this.view = view;
    }

    public void applyChoice(int choice) {
        // Stores the choice as given; no range check is made on it.
        this.session.setPreferredAuth(choice);
        checkStatus();
    }

    public void storeCredentials(String pin) {
        this.view.setLoading(true);

        try {
            // The PIN is signed with the key pair created in init, and the signature is what gets
            // stored as the credential.
            this.session.setCredential(tokenManager.sign(pin));
            this.onCredentialsValid();
        } catch (Exception e) {
            // Uses the injected reporter, which the factory sets right after construction; the
            // loading state set above stays on after an exception.
            this.reporter.logError(e);
            e.printStackTrace();
        }

    }
}
