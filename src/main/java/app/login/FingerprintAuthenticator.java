/*
 * Runs a fingerprint login. initKeyStore creates an AES keystore key that needs user
 * authentication, wraps a cipher for it in a CryptoObject, and starts a scan with this object as
 * the callback. A successful scan checks the service status, then requests a token with the stored
 * credentials, registers the device, and checks the terms. The terms check either completes the
 * login or goes on to check whether the device is registered. Each step is started from the
 * previous step's response callback and reports to the LoginView, and the calls and one shared
 * trace are kept in fields.
 */
package app.login;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import api.ApiClientBuilder;
import api.ApiService;
import fingerprint.FingerprintHelper;
import model.Credentials;
import network.NetworkUtils;
import model.AccountSettings;
import model.AuthResponse;
import model.AccountStatus;
import model.BlackStatus;
import model.BlockedUserInfo;
import model.ProfileResponse;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import ui.LoginView;
import app.core.AuthHelper;
import app.core.ConnectionErrorHelper;
import app.core.CredentialMapper;
import app.core.EncryptedPrefs;
import app.core.UserSession;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONObject;

/**
 * Targets API 23, where FingerprintManager and KeyGenParameterSpec exist;
 * FingerprintManager.authenticate delivers the scan result to the overridden callback methods
 * below.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback {

    /**
     * Package-private so that AuthenticatorInjector can set it after construction;
     * startAuthentication dereferences it.
     */
    FingerprintHelper fingerprintHelper;
    private final UserSession session;
    private LoginView loginView;
    private Call<Void> keepAliveCall;
    private Call<AuthResponse> oauthCall;
    private Call<Void> loginStatusCall;
    private Call<ProfileResponse> tavCheckCall;
    private Call<AccountStatus> blackedCheckCall;
    /**
     * One trace is shared by all requests: each request start replaces it, and each callback stops
     * whichever trace the field holds when it runs.
     */
    private Trace trace;
    private KeyStore keyStore;


    private KeyGenerator keyGenerator;
    /**
     * Built in initKeyStore and passed to every authenticate call.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    private CancellationSignal cancellationSignal;
    /**
     * True while no scan is running. startAuthentication clears it and cancelAuthentication sets
     * it again, so a second startAuthentication does nothing until the scan is cancelled.
     */
    private boolean canAuthenticate = true;

    /**
     * Passed unchanged to onLoginCompleted; nothing in this class assigns it, so it is false
     * unless set from elsewhere in the package.
     */
    boolean pendingFlag;

    public FingerprintAuthenticator(UserSession session) {
        this.session = session;
    }

    private void checkTav() {

        loginView.showProgress(true);
        ApiService apiService = new ApiClientBuilder().build().create(ApiService.class);
        // Credentials are read again from encrypted storage instead of being passed in from the
        // token step.
        Credentials credentials = loadStoredCredentials();
        if (credentials != null) {
            // Sends the access token that updateLoginStatus stored in the session, together with
            // the user id with its dots, slashes and dashes removed.
            tavCheckCall = apiService.getTermsStatus("Bearer " + session.getAuthToken(), "hbr01", stripSeparators(credentials.getUserId()));
            tavCheckCall.enqueue(new Callback<ProfileResponse>() {
                @Override
                public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                    trace.stop();
                    // Terms not accepted ends the login here. Accepted terms, or any error status
                    // other than 404, 502 or 503, go on to the device check.
                    if (response.body() != null && response.isSuccessful() && response.code() == 200) {
                        if (!response.body().isAccepted()) {
                            loginView.onLoginCompleted(pendingFlag);
                        } else {
                            verifyDevice(credentials);
                        }
                    } else if (response.code() == 404 || response.code() == 502 || response.code() == 503) {
                        new ConnectionErrorHelper().showMaintenanceDialog(loginView.getContext());
                    } else {
                        verifyDevice(credentials);
                    }
                }

                @Override
                public void onFailure(Call<ProfileResponse> call, Throwable e) {
                    loginView.showProgress(false);
                    trace.stop();
                    // Failures are sorted in order: no connection gives error 0, a cancelled call
                    // is only logged, and anything else gives error 1.
                    if (!NetworkUtils.isConnected(loginView.getContext())) {
                        loginView.showError(0);
                    } else if (call.isCanceled()) {
                        Log.v("TAV Check canceled", "Call was canceled");
                    } else {
                        handleFailure();
                    }
                }
            });
            trace = FirebasePerformance.getInstance().newTrace(tavCheckCall.request().url().encodedPath());
            trace.start();
        }

    }

    private void verifyDevice(Credentials credentials) {
        ApiService apiService = new ApiClientBuilder().build().create(ApiService.class);
        // equals is called on the token, so getDeviceToken must not return null here.
        if (session.getDeviceToken().equals("")) {
            // The push token is fetched only when the session's device token is empty; this
            // request does not send that token.
            AuthHelper.fetchPushToken(session);
        }

        // Uses the same bearer token and stripped user id as the terms check.
        blackedCheckCall = apiService.getAccountStatus("Bearer " + session.getAuthToken(), "hbr01", "" + stripSeparators(credentials.getUserId()));
        blackedCheckCall.enqueue(new Callback<AccountStatus>() {
            @Override
            public void onResponse(Call<AccountStatus> call, Response<AccountStatus> response) {
                trace.stop();
                // Only a 200 whose body says registered counts as trusted. Any error status, or an
                // empty or unregistered body, marks the device untrusted.
                if (response.isSuccessful() && response.code() == 200) {
                    if (response.body() != null && response.body().isRegistered()) {
                        loginView.onTrustedDevice();
                    } else {
                        loginView.onUntrustedDevice();
                    }
                } else {
                    loginView.onUntrustedDevice();
                }
            }

            @Override
            public void onFailure(Call<AccountStatus> call, Throwable e) {
                loginView.showProgress(false);
                trace.stop();
                // The view calls are wrapped so that an exception from them is logged instead of
                // escaping the callback.
                try {
                    if (!NetworkUtils.isConnected(loginView.getContext())) {
                        loginView.showError(0);
                    } else {
                        handleFailure();
                    }
                } catch (Exception ex) {
                    Log.e("Error", ex.getMessage());

                }
            }
        });

    }


    private void updateLoginStatus(AuthResponse auth, Credentials credentials) {


        ApiService apiService = new ApiClientBuilder().build().create(ApiService.class);
        // The new access token is stored first, so the later terms and device checks can read it
        // from the session.
        session.setAuthToken(auth.getAccessToken());

        // When the device token is empty a fetch starts first, and the body takes whatever token
        // the session holds at that moment.
        if (session.getDeviceToken().equals("")) {
            AuthHelper.fetchPushToken(session);
        }
        // Only the push token and the "Active" status carry values; the other device fields are
        // sent as empty strings.
        HashMap<String, String> body = new HashMap<>();
        body.put("fcmToken", session.getDeviceToken());

        body.put("udid", "");
        body.put("osVersion", "");
        body.put("user_id", "");
        body.put("brand", "");
        body.put("model", "");
        body.put("status", "Active");
        loginStatusCall = apiService.updateDevice("Bearer " + auth.getAccessToken(),
                "hbr01", "" + stripSeparators(credentials.getUserId()), body);
        loginStatusCall.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                trace.stop();
                // Branches by status: 200 goes on to the terms check, 404/502/503 shows
                // maintenance, 400 loads account settings, 401 loads blocked-user info, and
                // anything else shows error 1.
                if (response.isSuccessful() && response.code() == 200) {
                    checkTav();
                } else if (response.code() == 404 || response.code() == 502 || response.code() == 503) {
                    new ConnectionErrorHelper().showMaintenanceDialog(loginView.getContext());
                } else if (response.code() == 400) {
                    try {
                        fetchUserInfo();
                    } catch (Exception e) {
                        Log.v("Error", e.getMessage());
                    }
                } else if (response.code() == 401) {
                    checkBlackedList();
                } else {
                    handleFailure();
                }

            }

            @Override
            public void onFailure(Call<Void> call, Throwable e) {
                loginView.showProgress(false);
                trace.stop();
                try {
                    if (!NetworkUtils.isConnected(loginView.getContext())) {
                        loginView.showError(0);
                    } else if (call.isCanceled()) {
                        Log.v("Login Status canceled", "Call was canceled");
                    } else {
                        handleFailure();
                    }
                } catch (Exception ex) {
                    Log.e("Error", ex.getMessage());

                }

            }
        });

        trace = FirebasePerformance.getInstance().newTrace(loginStatusCall.request().url().encodedPath());
        trace.start();
    }

    // Removes dots, slashes and dashes from the user identifier.
    private String stripSeparators(String username) {
        // For example "12.345/67-8" becomes "12345678". A null id throws a NullPointerException
        // here.
        return username.replaceAll("[./-]", "");
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void createKey() {
        try {
            // A keystore must be loaded before use, and the Android keystore takes a null load
            // parameter.
            keyStore.load(null);
            KeyGenSupport.prepare();
            // Creates the key under the alias that initCipher later looks up, for encryption and
            // decryption, with CBC and PKCS7 padding to match the cipher built in initKeyStore.
            KeyGenParameterSpec.Builder keyBuilder = KeyGenBuilderFactory.newBuilder("rsa_etrade", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    // Require the user to authenticate with a fingerprint to authorize every use
                    // of the key
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

// KeyGenParameterSpec.Builder#setInvalidatedByBiometricEnrollment is only
// available on API level 24 and above.

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On API 24 and above, enrolling a new fingerprint invalidates the key; initCipher
                // then catches KeyPermanentlyInvalidatedException and returns false.
                keyBuilder.setInvalidatedByBiometricEnrollment(true);
            }

            keyGenerator.init(keyBuilder.build());

            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            // Checked errors are rethrown unchecked, so a failure here stops initKeyStore.
            throw new RuntimeException(exc);
        }
    }

    private void checkBlackedList() {


        // Asks for the blocked-user details without an auth header.
        Call<BlockedUserInfo> call = new ApiClientBuilder().build().create(ApiService.class)
                .getBlockedUserInfo("hbr01");
        call.enqueue(new Callback<BlockedUserInfo>() {
            @Override
            public void onResponse(Call<BlockedUserInfo> call, Response<BlockedUserInfo> response) {
                trace.stop();
                loginView.showProgress(false);
                // A 200 with a body shows the blocked-user screen, 404/502/503 shows maintenance,
                // and any other answer shows error 1; progress is hidden first in every case.
                if (response.body() != null && response.isSuccessful() && response.code() == 200) {
                    loginView.showBlockedUser(response.body());
                } else if (response.code() == 404 || response.code() == 502 || response.code() == 503) {
                    new ConnectionErrorHelper().showMaintenanceDialog(loginView.getContext());
                } else {
                    loginView.showError(1);
                }

            }

            @Override
            public void onFailure(Call<BlockedUserInfo> call, Throwable e) {
                loginView.showProgress(false);
                trace.stop();
                if (!NetworkUtils.isConnected(loginView.getContext())) {
                    loginView.showError(0);
                } else if (call.isCanceled()) {
                    Log.v("Blacked Check canceled", "Call was canceled");
                } else {
                    loginView.showError(1);
                }
            }
        });
        trace = FirebasePerformance.getInstance().newTrace(call.request().url().encodedPath());
        trace.start();
    }
    
    private Credentials loadStoredCredentials() {
        Credentials credentials=null;
        // The session's user name is the key under which the credentials are stored in encrypted
        // storage.
        String prefKey = session.getUser();
        EncryptedPrefs encryptedPrefs = new EncryptedPrefs();
        String encryptedString = encryptedPrefs.decrypt("user", prefKey);
        
        // Returns null when no user is set or nothing is stored under that key; callers then skip
        // their request.
        if (prefKey != null && encryptedString != null) {
            credentials = CredentialMapper.fromJson(encryptedString);
        }
        return credentials;
    }
    
    private void fetchUserInfo() {
        // Runs on 400 answers from the token and device steps and shows account settings instead
        // of continuing the login.
        Call<AccountSettings> call = new ApiClientBuilder().build().create(ApiService.class)
                .getAccountSettings("hbr01");
        call.enqueue(new Callback<AccountSettings>() {
            @Override
            public void onResponse(Call<AccountSettings> call, Response<AccountSettings> response) {
                trace.stop();
                loginView.showProgress(false);
                // Handles the answer the same way checkBlackedList does, but shows account
                // settings on success.
                if (response.body() != null && response.isSuccessful() && response.code() == 200) {
                    loginView.showAccountSettings(response.body());
                } else if (response.code() == 404 || response.code() == 502 || response.code() == 503) {
                    new ConnectionErrorHelper().showMaintenanceDialog(loginView.getContext());
                } else {
                    loginView.showError(1);
                }

            }

            @Override
            public void onFailure(Call<AccountSettings> call, Throwable e) {
                loginView.showProgress(false);
                trace.stop();
                if (!NetworkUtils.isConnected(loginView.getContext())) {
                    loginView.showError(0);
                } else if (call.isCanceled()) {
                    Log.v("Blacked Check canceled", "Call was canceled");
                } else {
                    loginView.showError(1);
                }

            }
        });
        trace = FirebasePerformance.getInstance().newTrace(call.request().url().encodedPath());
        trace.start();
    }
    
    @TargetApi(Build.VERSION_CODES.M)
    private boolean initCipher(Cipher cipher) {
        try {
            keyStore.load(null);
            // Looks up the key that createKey stored under this alias; keys in the Android
            // keystore take no password, so null is passed.
            SecretKey key = (SecretKey) keyStore.getKey("rsa_etrade", null);
            // Because the key requires user authentication, the cipher can be used only after a
            // successful scan through the CryptoObject.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException
                | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }
    
    private void handleFailure() {
        // Shared fallback for unexpected answers: hides the progress and shows error 1.
        loginView.showProgress(false);
        loginView.showError(1);
    }
    
    public void cancelAuthentication() {
        // Does nothing when no scan is running. Otherwise it re-enables startAuthentication and
        // drops the used signal, so the next scan gets a new one.
        if (cancellationSignal != null) {
            canAuthenticate = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
    
    public void cancelPendingCalls() {
        // Cancels only calls that were enqueued. A cancelled Retrofit call reaches onFailure,
        // where the callbacks that check isCanceled just log it when the device is online.
        if (keepAliveCall != null && keepAliveCall.isExecuted()) {
            keepAliveCall.cancel();
        }
        if (oauthCall != null && oauthCall.isExecuted()) {
            oauthCall.cancel();
        }
        if (loginStatusCall != null && loginStatusCall.isExecuted()) {
            loginStatusCall.cancel();
        }
        if (tavCheckCall != null && tavCheckCall.isExecuted()) {
            tavCheckCall.cancel();
        }
        
        if (blackedCheckCall != null && blackedCheckCall.isExecuted()) {
            blackedCheckCall.cancel();
        }
    }
    
    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
    
    }
    
    @Override
    public void onAuthenticationFailed() {
        // A rejected finger only tells the view; the scan keeps running, so no restart is needed
        // here.
        loginView.onFingerprintFailed();
    }
    
    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
    
    }
    
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Passing false takes the login path of checkAccountStatus, which goes on to the token
        // request.
        checkAccountStatus(false);
    }
    
    public int getSessionState() {
        // Returns the session's preferred-authentication value unchanged.
        return session.getPreferredAuth();
    }
    
    /**
     * With isLoginStateCheck true, only shows the version from the status body and hides the
     * progress. With false, shows maintenance when hasError is set and otherwise starts
     * loginWithOauth.
     */
    public void checkAccountStatus(final boolean isLoginStateCheck) {
        loginView.showProgress(true);
        ApiService statusApi = new ApiClientBuilder().build().create(ApiService.class);
        Call<BlackStatus> statusCall = statusApi.getStatus("hbr01");
        statusCall.enqueue(new Callback<BlackStatus>() {
            @Override
            public void onResponse(Call<BlackStatus> call, Response<BlackStatus> response) {
                // A successful answer flags the error by its body, any other answer by its status code.
                boolean hasError = response.body() != null
                        && response.isSuccessful()
                        && response.code() == 200
                        ? response.body().isBlocked().booleanValue()
                        : response.code() == 404 || response.code() == 502 || response.code() == 503;
                // For example, a 200 with isBlocked true or a 503 shows maintenance on the login
                // path; a 200 with isBlocked false, a 200 without a body, or a 500 goes on to
                // loginWithOauth.
                if (isLoginStateCheck) {
                    if (response.body() != null) {
                        loginView.showStatusMessage(response.body().getVersion());
                    }
                    loginView.showProgress(false);
                } else {
                    if (hasError) {
                        new ConnectionErrorHelper().showMaintenanceDialog(loginView.getContext());
                    } else {
                        loginWithOauth();
                    }
                }
            }
            
            @Override
            public void onFailure(Call<BlackStatus> call, Throwable e) {
                // Failure hides the progress and shows error 1 on both paths, without the
                // connection check the other callbacks make.
                loginView.showProgress(false);
                handleFailure();
            }
        });
    }
    
    /**
     * Sets up the keystore, an AES key generator and an AES/CBC/PKCS7 cipher, then creates the key
     * and starts the scan only if the cipher could be initialised. Any setup exception reaches the
     * caller unchecked.
     */
    public void initKeyStore() {

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }
        // The CryptoObject wraps the cipher before it is initialised; initCipher initialises that
        // same object below, so the scan uses the ready cipher.
        cryptoObject =
                FingerprintCryptoFactory.newCryptoObject(cipher);
        createKey();
        // A false result, meaning the key was invalidated, leaves no scan running and sends
        // nothing to the view.
        boolean isInit = initCipher(cipher);
        if (isInit) {
            startAuthentication();
        }
    }
    
    public void loginWithOauth() {
        // Requests an access token with the password grant and the stored credentials; nothing is
        // sent when none are stored.
        loginView.showProgress(true);
        Credentials credentials = loadStoredCredentials();
        loginView.showProgress(true);

        ApiService apiService = new ApiClientBuilder().build().create(ApiService.class);
        if (credentials != null) {
            // Sends the client id, the stored client secret, the grant type, the stripped user id
            // and the stored password.
            oauthCall = apiService.getToken("trusted_client", credentials.getClientSecret(), "password",
                    stripSeparators(credentials.getUserId()), credentials.getPassword());
            oauthCall.enqueue(new Callback<AuthResponse>() {
                @Override
                public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                    trace.stop();
                    // On 200 the refresh token is saved and the response is passed on to the
                    // device-registration step, which stores the access token.
                    if (response.isSuccessful() && response.code() == 200 &&
                            response.body() != null) {
                        session.setRefreshToken(response.body().getRefreshToken());
                        updateLoginStatus(response.body(), credentials);
                    } else if (response.code() == 404 || response.code() == 502 || response.code() == 503) {
                        new ConnectionErrorHelper().showMaintenanceDialog(loginView.getContext());

                    } else if (response.code() == 400) {
                        try {
                            // A 400 whose error_description is exactly "Bad credentials" clears
                            // the session and reports invalid credentials. Any other 400, or an
                            // error body that cannot be read, loads account settings instead.
                            JSONObject jObjError = new JSONObject(response.errorBody().string());
                            if (jObjError.get("error_description").equals("Bad credentials")) {
                                session.clearSession();
                                loginView.showInvalidCredentials();
                            } else {
                                fetchUserInfo();
                            }
                        } catch (Exception ex) {
                            fetchUserInfo();
                            Log.v("Error", ex.getMessage());
                        }
                    } else if (response.code() == 401) {
                        checkBlackedList();
                    } else {
                        handleFailure();
                    }
                }

                @Override
                public void onFailure(Call<AuthResponse> call, Throwable e) {
                    loginView.showProgress(false);
                    trace.stop();
                    if (!NetworkUtils.isConnected(loginView.getContext())) {
                        loginView.showError(0);
                    } else if (call.isCanceled()) {
                        Log.v("Oauth canceled", "Call was canceled");

                    } else {
                        handleFailure();
                    }

                }
            });

            // The trace is named after the request path and starts after enqueue; the response
            // callback stops whatever trace the field holds at that point.
            trace = FirebasePerformance.getInstance().newTrace(oauthCall.request().url().encodedPath());
            trace.start();
        }
    }
    
    public void setView(LoginView homeActivity) {
        // Must be set before a scan or a status check starts, because their callbacks report to
        // this view.
        loginView = homeActivity;
    }
    
    @TargetApi(Build.VERSION_CODES.M)
    public void startAuthentication() {
        // The flag is cleared before authenticate is called, so a repeated call is ignored while
        // this scan runs.
        if (canAuthenticate) {
            cancellationSignal = new CancellationSignal();
            canAuthenticate = false;
            // This object receives the scan result, and cancellationSignal lets
            // cancelAuthentication stop the scan.
            fingerprintHelper.getFingerprintManager()
                    .authenticate(cryptoObject, cancellationSignal, 0, this, null);
        }
        
    }
}
