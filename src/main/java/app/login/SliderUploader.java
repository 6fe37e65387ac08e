/*
 * Saves a list of slider ids for the stored user, optionally after a BlackStatus check.
 * submitIfAllowed queries the status first and, when the reply allows it, calls submitSliders.
 * That method wraps the ids in a JSON object under sliderUidList and posts it with the session's
 * bearer token and the user id with separators removed. Results go to the SliderView as saved, the
 * maintenance dialog or an error code. The view must be set before either submit method runs.
 */
package app.login;

import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import model.Credentials;
import api.ApiClientBuilder;
import api.ApiService;
import model.SliderResponse;
import network.NetworkUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import model.BlackStatus;
import app.core.ConnectionErrorHelper;
import app.core.CredentialMapper;
import app.core.EncryptedPrefs;
import app.core.UserSession;
import ui.SliderView;

public class SliderUploader {
    private SliderView view;
    /**
     * Holds the latest save request; each submitSliders replaces it.
     */
    private Call<SliderResponse> call;

    /**
     * Started only by submitSliders; the status check in submitIfAllowed creates no trace.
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
     * Removes every dot, slash and hyphen; for example, a-b.c/d becomes abcd.
     */
    private String stripSeparators(String s) {
        return s.replaceAll("[./-]", "");
    }

    /**
     * Returns null when the session has no user or decryption yields nothing.
     */
    private Credentials loadUser() {
        String key=session.getUser();
        String encodedJson=storage.decrypt("user",key);
        if (key == null || encodedJson == null) {
            return null;
        }
        return CredentialMapper.fromJson(encodedJson);
    }

    /**
     * Hides the loading view and shows error 1.
     */
    private void showFailure() {
        view.showLoading(false);
        view.showError(1);
    }

    public void submitIfAllowed(List<String> sliders) {
        view.showLoading(true);
        new ApiClientBuilder()
                                .build()
                                .create(ApiService.class)
                                .getStatus("hbr01")
                                .enqueue(new Callback<BlackStatus>() {
                                    @Override
                                    public void onResponse(Call<BlackStatus> call,
                                                                     Response<BlackStatus> response) {
                                        // a successful check allows the upload unless blocked; other errors than 404/502/503 allow it too
                                        boolean allowed =
                                                response.body() != null && response.isSuccessful()
                                                        && response.code() == 200
                                                        ? !response.body().isBlocked()
                                                        : response.code() != 404 && response.code() != 502
                                                        && response
                                                        .code() != 503;
                                        if (allowed) {
                                            submitSliders(sliders);
                                        } else {
                                            view.showLoading(false);
                                            new ConnectionErrorHelper().showMaintenanceDialog(view.getContext());
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<BlackStatus> call, Throwable t) {
                                        // Any transport failure of the status check shows error 1,
                                        // with no connectivity or cancel check.
                                        view.showLoading(false);
                                        showFailure();
                                    }
                                });
    }

    public void submitSliders(List<String> sliders) {
        view.showLoading(true);
        ApiClientBuilder client = new ApiClientBuilder();
        ApiService service = client.build().create(ApiService.class);

        Credentials user = loadUser();

        JsonObject body = new JsonObject();
        JsonArray uids = new JsonArray();
        // Each id is appended and the same array is put under sliderUidList on every pass, leaving
        // one key. For an empty list the loop never runs and the body is an empty JSON object.
        for (int i = 0; i < sliders.size(); i++) {
            try {
                uids.add(sliders.get(i));
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
            }
            body.add("sliderUidList", uids);
        }

        // Uses the auth token already stored in the session and the loaded user's id with
        // separators removed.
        call=service.saveSliders(
                "Bearer " + session.getAuthToken(), "hbr01", stripSeparators(user.getUserId()),body);

        call.enqueue(new Callback<SliderResponse>() {
            @Override
            public void onResponse(Call<SliderResponse> call, Response<SliderResponse> response) {

                trace.stop();

                if (response.isSuccessful() && response.code() == 200) {
                    view.onSlidersSaved();
                } else if (response.code() == 404 || response.code() == 502 || response.code() == 503) {
                    new ConnectionErrorHelper().showMaintenanceDialog(view.getContext());
                } else {
                    // A failing response on a canceled call only logs; otherwise loading is hidden
                    // and error 1 shown.
                    if (call.isCanceled()) {
                        Log.v("TAV save canceled", "Call was canceled");
                    } else {
                        showFailure();
                    }
                }
            }

            @Override
            public void onFailure(Call<SliderResponse> call, Throwable t) {
                view.showLoading(false);

                trace.stop();


                // Offline shows error 0. Online failures, canceled ones included, go to
                // showFailure.
                boolean isOnline = NetworkUtils.isConnected(view.getContext());
                if (!isOnline) {
                    view.showError(0);
                } else {
                    showFailure();
                }
            }
        });

        trace = FirebasePerformance.getInstance().newTrace(call.request().url().encodedPath());

        trace.start();
    }
}
