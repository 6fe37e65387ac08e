package app.login;

import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import api.ApiClientBuilder;
import api.ApiService;
import entity.Credentials;
import model.AuthResponse2;
import model.ProfileResponse;
import network.NetworkUtils;
import ui.LoginView3;
import util.ConnectionErrorHelper;
import util.CredentialMapper;
import util.EncryptedPrefs;
import util.SessionInitializer;
import util.UserSession;

public class AuthTokenLoader {

    UserSession settings;
    private EncryptedPrefs prefs;
    private LoginView3 view;
    private nb.b_2<ProfileResponse> profileCall;
    private nb.b_2<AuthResponse2> authCall;
    Trace trace;

    public AuthTokenLoader(UserSession settings, EncryptedPrefs encryptedPrefs)
    {
        this.settings = settings;
        this.prefs = encryptedPrefs;
    }

    private void requestAuthToken(Credentials credentials) {

        ApiService service = new ApiClientBuilder().build().d(ApiService.class);

        // an empty session token is initialized before the request
        if (settings.getSessionToken().equals("")) {
            SessionInitializer.initialize(settings);
        }

        authCall = service.getAuthToken("Bearer " + settings.getAccessToken(), "hbr01", stripSeparators(credentials.getUserId()) + "");

        authCall.K0(new nb.d_2<AuthResponse2>() {
            @Override
            public void a(nb.b_2<AuthResponse2> call, nb.r_2<AuthResponse2> response) {
                try {

                    if (trace!=null) {
                        trace.stop();
                    }
                } catch (Exception e)
                {}

                if (response.e() && response.b() == 200) {
                    if (response.a() != null && response.a().isSuccess()) {

                        view.onLoginSuccess();
                    }
                    else
                        view.onLoginFailure();
                } else {

                    view.onLoginFailure();
                }
            }

            @Override
            public void b(nb.b_2<AuthResponse2> call, Throwable t) {
                view.setLoading(false);
                trace.stop();

                try
                {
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
        String regex = "[./-]";

        // Replace all occurrences of ".", "/", or "-" with an empty string
        return value.replaceAll(regex, "");
    }

    private Credentials loadCredentials()
    {
        String email = settings.getUsername();
        String emailOut = prefs.get("user", email);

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
            ApiService service = new ApiClientBuilder().build().d(ApiService.class);

            profileCall = service.getProfile("Bearer " + settings.getAccessToken(), "hbr01", stripSeparators(credentials.getUserId()));
            profileCall.K0(new nb.d_2<ProfileResponse>() {
                @Override
                public void a(nb.b_2<ProfileResponse> call, nb.r_2<ProfileResponse> response) {
                    trace.stop();

                    if (response.e() && response.b() == 200) {
                        requestAuthToken(credentials);
                    } else {
                        if (response.b() == 404 || response.b() == 502 || response.b() == 503) {
                            new ConnectionErrorHelper().showError(view.getContext());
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
                public void b(nb.b_2<ProfileResponse> call, Throwable t) {
                    view.setLoading(false);
                    trace.stop();

                    if(!NetworkUtils.isConnected(view.getContext()))
                        view.showError(0);
                    else
                        showFailure();
                }
            });
            trace = FirebasePerformance.getInstance().newTrace(profileCall.request().h().h());
            trace.start();
        }
    }

    public void cancelCalls()
    {
        if (profileCall!=null && profileCall.isExecuted())
            profileCall.cancel();

        if (authCall!=null && authCall.isExecuted())
            authCall.cancel();
    }

    public void attachView(LoginView3 loginView)
    {
        view = loginView;
    }
}
