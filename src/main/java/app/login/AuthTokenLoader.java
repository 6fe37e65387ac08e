/*
 * Checks a user's login for a terms screen and reports the outcome to an attached TermsView. load
 * reads the stored credentials, then either requests the account status at once or first posts
 * terms acceptance and requests the status only after an HTTP 200. The view receives success,
 * failure, error 0 for no connection, error 1 for other failures, or a maintenance dialog.
 * attachView must be called before load, and both Retrofit calls are kept in fields so cancelCalls
 * can stop them.
 */
package app.login;

import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import api.ApiClientBuilder;
import api.ApiService;
import model.Credentials;
import model.AccountStatus;
import model.ProfileResponse;
import network.NetworkUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import ui.TermsView;
import app.core.AuthHelper;
import app.core.ConnectionErrorHelper;
import app.core.CredentialMapper;
import app.core.EncryptedPrefs;
import app.core.UserSession;

public class AuthTokenLoader {

    UserSession settings;
    private EncryptedPrefs prefs;
    private TermsView view;
    /**
     * Kept, like authCall, so cancelCalls can reach an enqueued request.
     */
    private Call<ProfileResponse> profileCall;
    private Call<AccountStatus> authCall;
    /**
     * Created only on the terms path of load, so it stays null when load goes straight to
     * requestAuthToken; hence the null checks in that method's callbacks.
     */
    Trace trace;

    public AuthTokenLoader(UserSession settings, EncryptedPrefs encryptedPrefs)
    {
        this.settings = settings;
        this.prefs = encryptedPrefs;
    }

    /**
     * Called from load either directly or after terms were accepted; each call builds its own
     * ApiService.
     */
    private void requestAuthToken(Credentials credentials) {

        ApiService service = new ApiClientBuilder().build().create(ApiService.class);

        // an empty session token is initialized before the request
        if (settings.getDeviceToken().equals("")) {
            AuthHelper.fetchPushToken(settings);
        }

        authCall = service.getAuthStatus("Bearer " + settings.getAuthToken(), "hbr01", stripSeparators(credentials.getUserId()) + "");

        authCall.enqueue(new Callback<AccountStatus>() {
            @Override
            public void onResponse(Call<AccountStatus> call, Response<AccountStatus> response) {
                // Stopping the trace may throw; the exception is swallowed so the result still
                // reaches the view.
                try {

                    if (trace!=null) {
                        trace.stop();
                    }
                } catch (Exception e)
                {}

                // Success needs HTTP 200 and a non-null body whose isSuccess is true; anything
                // else reports failure.
                if (response.isSuccessful() && response.code() == 200) {
                    if (response.body() != null && response.body().isSuccess()) {

                        view.onLoginSuccess();
                    }
                    else
                        view.onLoginFailure();
                } else {

                    view.onLoginFailure();
                }
            }

            @Override
            public void onFailure(Call<AccountStatus> call, Throwable t) {
                view.setLoading(false);
                if (trace!=null) {
                    trace.stop();
                }

                try
                {
                    // No connectivity shows error 0; otherwise showFailure shows error 1.
                    // Exceptions here are only logged.
                    if(!NetworkUtils.isConnected(view.getContext()))
                        view.showError(0);
                    else
                        showFailure();
                }
                catch (Exception e)
                {
                    Log.e("Error",e.getMessage());
                }
            }
        });
    }

    private String stripSeparators(String value)
    {
        // The bracket class matches any single dot, slash or hyphen, so 123.456.789-00 becomes
        // 12345678900.
        String regex = "[./-]";

        // Replace all occurrences of ".", "/", or "-" with an empty string
        return value.replaceAll(regex, "");
    }

    /**
     * Decrypts the stored user under the key "user" and maps the result with
     * CredentialMapper.fromJson; returns null when either the stored or the decrypted value is
     * null.
     */
    private Credentials loadCredentials()
    {
        String email = settings.getUser();
        String emailOut = prefs.decrypt("user", email);

        if (email != null && emailOut!=null) {
            return CredentialMapper.fromJson(emailOut);
        }
        return null;
    }

    private void showFailure()
    {
        view.setLoading(false);
        view.showError(1);
    }

    public void load()
    {
        view.setLoading(true);

        Credentials credentials = loadCredentials();

        if (view.hasAuthToken()) {
            requestAuthToken(credentials);
        } else {
            ApiService service = new ApiClientBuilder().build().create(ApiService.class);

            profileCall = service.acceptTerms("Bearer " + settings.getAuthToken(), "hbr01", stripSeparators(credentials.getUserId()));
            profileCall.enqueue(new Callback<ProfileResponse>() {
                @Override
                public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                    trace.stop();

                    if (response.isSuccessful() && response.code() == 200) {
                        requestAuthToken(credentials);
                    } else {
                        // 404, 502 and 503 open the maintenance dialog; a canceled call is only
                        // logged; any other code shows error 1.
                        if (response.code() == 404 || response.code() == 502 || response.code() == 503) {
                            new ConnectionErrorHelper().showMaintenanceDialog(view.getContext());
                        }
                        else {
                            if (call.isCanceled()) {
                                Log.v("TAV save canceled","Call was canceled");}
                            else
                                showFailure();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ProfileResponse> call, Throwable t) {
                    view.setLoading(false);
                    trace.stop();

                    if(!NetworkUtils.isConnected(view.getContext()))
                        view.showError(0);
                    else
                        showFailure();
                }
            });
            // Named after the request's encoded URL path and started right after enqueue; both
            // callbacks of this request stop it.
            trace = FirebasePerformance.getInstance().newTrace(profileCall.request().url().encodedPath());
            trace.start();
        }
    }

    public void cancelCalls()
    {
        // isExecuted is true once a call has been enqueued, so calls never sent are skipped.
        if (profileCall!=null && profileCall.isExecuted())
            profileCall.cancel();

        if (authCall!=null && authCall.isExecuted())
            authCall.cancel();
    }

    public void attachView(TermsView loginView)
    {
        view = loginView;
    }
}
