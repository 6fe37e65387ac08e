package app.login;

import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.List;

import account.Credentials;
import api.ApiClientBuilder;
import api.ApiService;
import data.SliderResponse;
import nb.b_2;
import nb.d_2;
import nb.r_2;
import network.NetworkUtils;
import r8.g_2;
import r8.m_2;
import responses.BlackStatus;
import util.ConnectionErrorHelper;
import util.CredentialMapper;
import util.EncryptedPrefs;
import util.UserSession;
import views.SliderView;

/**
 * Presenter for saving slider selections; callers set a view before any submit method runs, since
 * every path dereferences it.
 */
public class SliderUploader {
    private SliderView view;
    private b_2<SliderResponse> call;

    /**
     * Read by the callbacks when they run, so it holds whichever trace was started last by this
     * instance.
     */
    Trace trace;

    UserSession session;
    private EncryptedPrefs storage;

    public SliderUploader(UserSession session, EncryptedPrefs storage){
        this.session=session;
        this.storage=storage;
    }

    public void setView(SliderView view) {
        this.view = view;
    }

    public void release() {
    }

    /**
     * Removes every dot, slash and hyphen, e.g. "123.456.789-00" becomes "12345678900"; the
     * document is sent in this form.
     */
    private String stripSeparators(String s) {
        return s.replaceAll("[./-]", "");
    }

    /**
     * Returns null when no user key is stored or nothing is stored under it; otherwise maps the
     * stored JSON to credentials.
     */
    private Credentials loadUser() {
        String key=session.getUserKey();
        String encodedJson=storage.read("user",key);
        if (key == null || encodedJson == null) {
            return null;
        }
        return CredentialMapper.fromJson(encodedJson);
    }

    /**
     * Hides the spinner before showing error 1, so callers need not hide it first.
     */
    private void showFailure() {
        view.showLoading(false);
        view.showError(1);
    }

    /**
     * Runs the block-status check first and only uploads when it allows it; the view's spinner
     * stays on until a callback decides.
     */
    public void submitIfAllowed(List<String> sliders) {
        view.showLoading(true);
        new ApiClientBuilder()
                                .build()
                                .d(ApiService.class)
                                .getBlackStatus("hbr01")
                                .K0(new d_2<BlackStatus>() {
                                    @Override
                                    public void a(b_2<BlackStatus> call,
                                                                     r_2<BlackStatus> response) {
                                        // a successful check allows the upload unless blocked; other errors than 404/502/503 allow it too
                                        boolean allowed =
                                                response.a() != null && response.e()
                                                        && response.b() == 200
                                                        ? !response.a().isBlocked()
                                                        : response.b() != 404 && response.b() != 502
                                                        && response
                                                        .b() != 503;
                                        if (allowed) {
                                            // Starts a second request, which shows the spinner
                                            // again itself.
                                            submitSliders(sliders);
                                        } else {
                                            view.showLoading(false);
                                            new ConnectionErrorHelper().showServiceUnavailable(view.getContext());
                                        }
                                    }

                                    @Override
                                    public void b(b_2<BlackStatus> call, Throwable t) {
                                        // Also done inside showFailure; the repeat has no further
                                        // effect on the outcome.
                                        view.showLoading(false);
                                        showFailure();
                                    }
                                });
    }

    /**
     * Uploads the list of slider ids for the stored user's document; loadUser must find a user,
     * since its document is read without a null check.
     */
    public void submitSliders(List<String> sliders) {
        view.showLoading(true);
        ApiClientBuilder client = new ApiClientBuilder();
        ApiService service = client.build().d(ApiService.class);

        Credentials user = loadUser();

        m_2 body = new m_2();
        g_2 uids = new g_2();
        // An empty list still sends a body, just without the sliderUidList entry.
        for (int i = 0; i < sliders.size(); i++) {
            try {
                uids.v(sliders.get(i));
            } catch (Exception e) {
                // A failing id is logged and skipped, so the rest of the list is still sent.
                Log.e("Error", e.getMessage());
            }
            // Puts the same growing container under the same key each pass, so the body ends up
            // with the full list once the loop is done.
            body.v("sliderUidList", uids);
        }

        // The access token already stored in the session is sent as a Bearer header; nothing here
        // refreshes it.
        call=service.saveSliders(
                "Bearer " + session.getAccessToken(), "hbr01", stripSeparators(user.getDocument()),body);

        call.K0(new d_2<SliderResponse>() {
            @Override
            public void a(b_2<SliderResponse> call, r_2<SliderResponse> response) {

                // Stops the trace started at the end of submitSliders, which is set before any
                // callback can normally run.
                trace.stop();

                if (response.e() && response.b() == 200) {
                    view.onSlidersSaved();
                } else if (response.b() == 404 || response.b() == 502 || response.b() == 503) {
                    new ConnectionErrorHelper().showServiceUnavailable(view.getContext());
                } else {
                    // A canceled call gives no error to the user, only a verbose log.
                    if (call.isCanceled()) {
                        Log.v("TAV save canceled", "Call was canceled");
                    } else {
                        showFailure();
                    }
                }
            }

            @Override
            public void b(b_2<SliderResponse> call, Throwable t) {
                view.showLoading(false);

                trace.stop();


                // Offline gets error 0; any other failure gets error 1 through showFailure.
                boolean isOnline = NetworkUtils.isConnected(view.getContext());
                if (!isOnline) {
                    view.showError(0);
                } else {
                    showFailure();
                }
            }
        });

        // The trace is named from the request built for this call, so each endpoint gets its own
        // trace name.
        trace = FirebasePerformance.getInstance().newTrace(call.request().h().h());

        trace.start();
    }
}
