/*
 * Loads app settings from the server and stores them in the session before the intro screen moves
 * on. applyStatus chooses the path. A migrated session with settings and credentials continues
 * straight to the view with the hint token. An unmigrated one is cleared and reloaded, and any
 * other state just reloads. checkStatus fetches the settings asynchronously, writes the page URLs
 * into the session, and reports maintenance or errors through the IntroView, which setStatusView
 * must supply first.
 */
package app.login;

import android.content.Context;
import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import api.ApiClientBuilder;
import api.ApiService;
import model.AppSettings;
import network.NetworkUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import ui.IntroView;
import app.core.ConnectionErrorHelper;
import app.core.ErrorHandler;
import app.core.UserSession;

public class StatusChecker {
    private final UserSession session;

    private final Context context;
    private final ErrorHandler errorLogger;

    /**
     * Each path of checkStatus and applyStatus uses it, so it must be set before either is called.
     */
    private IntroView statusView;
    /**
     * Kept so that cancelStatusCall can cancel the most recent request; each checkStatus replaces
     * it.
     */
    private Call<AppSettings> statusCall;
    /**
     * Passed unchanged to continueWithHint; it is null if setHintToken was never called.
     */
    private String hintToken;

    private Trace trace;

    public StatusChecker(UserSession session, Context context, ErrorHandler errorLogger) {
        this.session = session;
        this.context = context;
        this.errorLogger = errorLogger;
    }
    public void checkStatus() {
        statusView.showProgress(true);
        statusCall = new ApiClientBuilder().build().create(ApiService.class).getConfig("hbr01");
        // Named after the request path and started before enqueue, so the trace covers the whole
        // round trip.
        trace = FirebasePerformance.getInstance().newTrace(statusCall.request().url().encodedPath());
        trace.start();
        statusCall.enqueue(new Callback<AppSettings>() {
            @Override
            public void onResponse(Call<AppSettings> call, Response<AppSettings> response) {
                statusView.showProgress(false);
                trace.stop();
                if (response.isSuccessful() &&
                        response.body() != null) {
                    // If any path setter throws, the load counts as failed, an error is shown, and
                    // the notification settings are skipped.
                    try {
                        // Each URL is built by putting the same fixed prefix in front of the path
                        // the server returned.
                        session.setWelcomeUrl("hintetradeb2bstorefront" +
                                response.body().getWelcomeUrl());

                        session.setForgotPasswordUrl("hintetradeb2bstorefront" +
                                response.body().getForgotPasswordUrl());
                        session.setTermsConditionsUrl("hintetradeb2bstorefront" +
                                response.body().getTermsConditionsUrl());

                        session.setPrivacyUrl("hintetradeb2bstorefront" +
                                response.body().getPrivacyUrl());
                    } catch (Exception e) {
                        errorLogger.logError(e);
                        statusView.showError(0);
                        return;
                    }
                    // The notification settings are optional. A failure here is ignored and does not
                    // fail the load.
                    try {
                        session.setNotificationEnabled(response.body().getNotificationEnabled());
                        session.setNotificationSetting(response.body().getNotificationSetting());
                    } catch (Exception ignored) {
                    }
                } else if (response.code() == 404 || response.code() == 502 || response.code() == 503) {
                    // 404, 502 and 503 count as maintenance rather than as an ordinary error.
                    new ConnectionErrorHelper().showMaintenanceDialog(statusView.getContext());
                } else {
                    statusView.showError(0);
                }
            }

            @Override
            public void onFailure(Call<AppSettings> call, Throwable e) {
                trace.stop();
                // No connection gives error 1 and is logged, a cancelled call is only logged, and
                // any other failure gives error 0, hides the progress and is logged.
                if (!NetworkUtils.isConnected(context)) {
                    statusView.showError(1);
                    errorLogger.error(e.getMessage());
                } else if (call.isCanceled()) {
                    Log.v("setting canceled", "Call was canceled");
                } else {
                    statusView.showError(0);
                    statusView.showProgress(false);
                    errorLogger.error(e.getMessage());
                }
            }
        });
    }

    public void applyStatus() {
        if (session.isMigrated() && session.hasSettings() && session.hasCredentials()) {
            // Everything needed is already stored, so no request is made.
            statusView.continueWithHint(hintToken);
        } else if (!session.isMigrated() && session.hasSettings() && session.hasCredentials()) {
            // The migrated flag is set right after the reload is enqueued, not when it succeeds.
            session.clearSession();
            checkStatus();
            session.setMigrated(true);
        } else {
            checkStatus();
        }
    }

    public void cancelStatusCall() {
        // isExecuted is false for a call that was never enqueued, so only a started request is
        // cancelled.
        if (statusCall != null && statusCall.isExecuted()) {
            statusCall.cancel();
        }
    }

    public void setHintToken(String hintToken) {
        this.hintToken = hintToken;
    }

    public void setStatusView(IntroView statusView) {
        this.statusView = statusView;
    }
}
