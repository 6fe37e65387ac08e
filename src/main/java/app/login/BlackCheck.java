package app.login;

import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import api.ApiClientBuilder;
import api.ApiService;
import nb.b_2;
import nb.d_2;
import nb.r_2;
import network.NetworkUtils;
import responses.BlackStatus;
import util.ConnectionErrorHelper;
import util.EncryptedPrefs;
import util.UserSession;
import views.BlackCheckView;

/**
 * Presenter that asks the service whether access is blocked and shows its title and message.
 */
public class BlackCheck {
    private BlackCheckView view;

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
     * Callers set a view first; the spinner is only hidden here, never shown.
     */
    public void checkStatus() {
        ApiClientBuilder client = new ApiClientBuilder();
        ApiService service = client.build().d(ApiService.class);

        b_2<BlackStatus> call	= service.getBlackStatus("hbr01");

        call.K0(new d_2<BlackStatus>() {
            @Override
            public void a(b_2<BlackStatus> call, final r_2<BlackStatus> response) {
                trace.stop();

                view.showLoading(false);
                if (response.a() != null && response.e() && response.b() == 200) {
                    view.showStatus(response.a().getTitle(),response.a().getMessage());

                    // An unblocked status ends after showing the message; a blocked one also shows
                    // the service-unavailable screen.
                    if(!response.a().isBlocked()) {
                        return;
                    }
                    new ConnectionErrorHelper().showServiceUnavailable(view.getContext());
                } else if (response.b() == 404 || response.b() == 502 || response.b() == 503) {
                    new ConnectionErrorHelper().showServiceUnavailable(view.getContext());
                } else {
                    view.showError(1);
                }
            }

            @Override
            public void b(b_2<BlackStatus> call, Throwable t) {
                view.showLoading(false);

                trace.stop();
                final boolean isOnline = NetworkUtils.isConnected(view.getContext());

                if (!isOnline) {
                    view.showError(0);
                } else {
                    // Cancellation is only looked at when the device is online; offline always
                    // shows error 0.
                    if(call.isCanceled()){
                        Log.v("Blacked Check canceled", "Call was canceled");
                    } else {
                        view.showError(1);
                    }
                }
            }
        });

        // Created after the request is queued; the callbacks read the field when they run.
        trace = FirebasePerformance.getInstance().newTrace(call.request().h().h());

        trace.start();
    }
}
