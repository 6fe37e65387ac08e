/*
 * Asks the backend for a BlackStatus and shows its title and message on a BlackCheckView. A
 * blocked status, or a 404/502/503 reply, opens the maintenance dialog, and other errors show
 * error 1. The view must be set before checkStatus runs, because both callbacks use it directly.
 */
package app.login;

import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import api.ApiClientBuilder;
import api.ApiService;
import network.NetworkUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import model.BlackStatus;
import app.core.ConnectionErrorHelper;
import app.core.EncryptedPrefs;
import app.core.UserSession;
import views.BlackCheckView;

public class BlackCheck {
    private BlackCheckView view;

    /**
     * Replaced on each checkStatus with a trace named after the request path and stopped by
     * whichever callback runs.
     */
    Trace trace;

    UserSession session;
    private EncryptedPrefs storage;

    public BlackCheck(UserSession session, EncryptedPrefs storage){
        this.session=session;
        this.storage=storage;
    }

    public void setView(BlackCheckView view) {
        this.view = view;
    }

    /**
     * Shows no loading state itself; both callbacks hide it.
     */
    public void checkStatus() {
        ApiClientBuilder client = new ApiClientBuilder();
        ApiService service = client.build().create(ApiService.class);

        Call<BlackStatus> call	= service.getStatus("hbr01");

        call.enqueue(new Callback<BlackStatus>() {
            @Override
            public void onResponse(Call<BlackStatus> call, final Response<BlackStatus> response) {
                trace.stop();
                // A chat closed before the answer came has no context left to show it in.
                if (view.getContext() == null) return;

                view.showLoading(false);
                // The title and message are shown for any successful reply. An unblocked status
                // stops there, while a blocked one also gets the maintenance dialog.
                if (response.body() != null && response.isSuccessful() && response.code() == 200) {
                    view.showStatus(response.body().getTitle(),response.body().getMessage());

                    if(!response.body().isBlocked()) {
                        return;
                    }
                    new ConnectionErrorHelper().showMaintenanceDialog(view.getContext());
                } else if (response.code() == 404 || response.code() == 502 || response.code() == 503) {
                    new ConnectionErrorHelper().showMaintenanceDialog(view.getContext());
                } else {
                    view.showError(1);
                }
            }

            @Override
            public void onFailure(Call<BlackStatus> call, Throwable t) {
                view.showLoading(false);

                trace.stop();
                // Without a context, neither the connectivity check nor an error can be shown, so
                // the failure is dropped.
                if (view.getContext() == null) return;
                final boolean isOnline = NetworkUtils.isConnected(view.getContext());

                // Connectivity is checked before isCanceled, so offline shows error 0 even for a
                // canceled call.
                if (!isOnline) {
                    view.showError(0);
                } else {
                    if(call.isCanceled()){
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
}
