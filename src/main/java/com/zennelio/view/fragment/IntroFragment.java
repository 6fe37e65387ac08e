/*
 * Drives the launch screen. On each resume it fetches a status record with Retrofit, stores its
 * chat and login-flow flags in the session, may start analytics, and compares the app version with
 * both the API value and the Play update info. It then routes to the maintenance dialog, straight
 * to EtradeActivity, or to the presenter's checkStatus or applyStatus. The activity field, set on
 * attach and cleared on destroy, gates the version checks and the dialogs. The login and terms
 * buttons share one click listener, and the chat dialog handling mirrors the help screen's.
 */
package com.zennelio.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.login.StatusChecker;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.tasks.Task;
import com.zennelio.heishopbrazil.R;
import com.zennelio.view.activity.EtradeActivity;
import com.zennelio.view.activity.LoginActivity;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import is.leap.android.aui.Leap;
import is.leap.android.creator.LeapCreator;

import api.ApiClientBuilder;
import api.ApiService;
import di.AppComponent;
import model.BlackStatus;
import app.core.ConnectionErrorHelper;
import app.core.UserSession;
import ui.IntroView;
import listener.LoginHost;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import base.BaseFragment;

import javax.inject.Inject;

public class IntroFragment extends BaseFragment implements IntroView, LoginHost {

    @BindView(R.id.login_progress)
    ProgressBar login_progress;

    @BindView(R.id.logo)
    ImageView logo;

    @BindView(R.id.login_link)
    TextView legalInformationLink;

    @BindView(R.id.content_intro)
    LinearLayout btnLayout;

    @BindView(R.id.btn_login)
    Button btnLogin;

    @BindView(R.id.chatBtn)
    LinearLayout chatBtn;

    @BindView(R.id.minimized_view_layout)
    LinearLayout minimizeLayout;

    /**
     * session is created in onViewCreated, which runs before the first onResume, so loadConfig's
     * callback and the update dialogs find it set.
     */
    private UserSession session;

    @Inject
    StatusChecker presenter;

    /**
     * activity is set on attach and nulled in onDestroy; while it is null, the version checks, the
     * update dialog and the general error dialog do nothing.
     */
    Activity activity;

    private String url;
    private String renderType;

    /**
     * In continueWithHint this flag chooses between stacking EtradeActivity on top with a redirect
     * extra and launching it while this activity finishes.
     */
    private boolean redirectAfterLogin;
    private ChatFragment chatFragment;
    private static boolean creatorStarted;

    @BindView(R.id.close_popup)
    LinearLayout closePopupOverlay;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppComponent appComponent = getComponent(AppComponent.class);
        appComponent.injectIntroFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro, container, false);
        view.setFilterTouchesWhenObscured(true);

        ButterKnife.bind(this, view);
        // Both views share clickListener, which dispatches by view id.
        btnLogin.setOnClickListener(clickListener);
        legalInformationLink.setOnClickListener(clickListener);
        // The chat button starts hidden and is revealed by loadConfig's response once the status
        // enables the chat bot.
        chatBtn.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        presenter.setStatusView(this);
        // The url is handed to the presenter before routing. A url containing "resetPassword"
        // opens the reset page; the status loads on resume, once a launch.
        presenter.setHintToken(url);

        session = new UserSession(getActivity());

        if (url != null && url.contains("resetPassword")) {
            openResetPassword();
        }
    }

    @OnClick(R.id.chatBtn)
    void setChatBtnClick() {
        showChat();
    }

    @OnClick(R.id.maximize_btn)
    void setMaxChatBtnClick() {
        showChat();
    }

    @OnClick(R.id.close_chat)
    void closeChat() {
        showClosePopup();
    }

    @OnClick(R.id.btn_chat_yes)
    void onActionCloseChatYes() {
        // Confirming the close hides the prompt, restores the full chat button and dismisses the
        // dialog; the instance is kept for reuse by showChat.
        closePopupOverlay.setVisibility(View.GONE);
        updateChatLayout(false);
        if (chatFragment != null) {
            chatFragment.dismiss();
        }
    }

    @OnClick(R.id.btn_chat_no)
    void onActionCloseChatNo() {
        closePopupOverlay.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with data while attached is handled; a missing "status" extra reads as
        // false, which restores the chat button.
        if (data != null && getActivity() != null) {
            if (Activity.RESULT_OK == resultCode) {
                Log.v("return", "Return from chat");
                boolean minimized = data.getBooleanExtra("status", false);
                updateChatLayout(minimized);
            }
        }
    }

    private final View.OnClickListener clickListener = view -> {
        // Ids other than these two are ignored.
        switch (view.getId()) {
            case R.id.btn_login:
                goToLogin();
                break;
            case R.id.login_link:
                openTerms();
                break;
        }
    };

    private void openTerms() {
        try {
            // Terms open in a WebViewFragment with the step flag off and no listener; any failure
            // is only logged.
            DialogFragment newFragment = WebViewFragment.newInstance(
                session.getTermsConditionsUrl(), false, R.string.legal_terms_and_conditions);
            newFragment.show(requireActivity().getSupportFragmentManager(), null);
        } catch (Exception ex) {
            Log.e("Error", String.valueOf(ex));
        }
    }

    private void openResetPassword() {
        try {
            // Unlike openTerms, this passes the step flag true, the value 1 and this fragment as
            // the LoginHost listener, so the page can call back into openMainScreen.
            DialogFragment newFragment = WebViewFragment.newInstanceWithListener(url, true, R.string.reset_my_password, 1, this);
            newFragment.show(requireActivity().getSupportFragmentManager(), null);
        } catch (Exception ex) {
            Log.e("Error", String.valueOf(ex));
        }
    }

    /**
     * The status request runs on each resume, the first one included. The status response
     * decides between the error screen, etrade, a status check or applying the status.
     */
    public void loadConfig() {
        // Progress stays on while the request runs; onFailure turns it off, but the response path
        // does not, leaving that to the screen reached next.
        showProgress(true);

        ApiService service = (new ApiClientBuilder()).build().create(ApiService.class);
        // Each call builds a fresh client and service and sends the same fixed identifier with the
        // status request.
        Call<BlackStatus> endPoint = service.getStatus("hbr01");
        endPoint.enqueue(new Callback<BlackStatus>() {
            @Override
            public void onResponse(Call<BlackStatus> call, Response<BlackStatus> response) {
                boolean error = false;

                // Only a 200 with a body counts as success, and 404, 502 and 503 count as errors.
                // Any other code, for example 500, leaves error false and goes straight on to
                // routing by session state.
                if (response.body() != null && response.isSuccessful() && response.code() == 200) {

                    Boolean cookies = response.body().getCookies();
                    Boolean dataLayer = response.body().getDataLayer();

                    // The flags are saved before the block check, so even a blocked reply updates
                    // the chat and login-flow settings.
                    session.setChatBotEnabled(cookies);
                    session.setNewLoginFlow(dataLayer);

                    // A forced update returns further down before the error check, so for that
                    // reply neither the maintenance dialog nor any routing runs.
                    error = response.body().isBlocked();

                    try {
                        // This local UserSession shadows the field, and the chat button's
                        // visibility comes from the flag read through it.
                        UserSession session = new UserSession(getContext());
                        chatBtn.setVisibility((session.isChatBotEnabled()) ? View.VISIBLE : View.GONE);
                    } catch (Exception ex) {

                    }

                    try {
                        if (response.body().isAnalyticsEnabled()) {
                            startAnalytics();
                        }
                    } catch (Exception ex) {

                    }

                    // The version arrives as a string; isForcedUpdate and checkAppVersion both
                    // parse it, and an unparsable value or "0" never forces an update.
                    String version = response.body().getVersion();

                    // For example, with an API version of "120" and an installed versionCode of
                    // 118, the mandatory dialog appears and the callback ends here.
                    if (isForcedUpdate(version)) {
                        showUpdateDialog(0, true);
                        return;
                    }

                    // checkAppVersion finishes asynchronously, so an optional update dialog may
                    // appear after the routing below has already run.
                    checkAppVersion(version);

                } else if (response.code() == 404 || response.code() == 502 || response.code() == 503) {
                    error = true;
                }

                if (error) {
                    ConnectionErrorHelper errorHelper = new ConnectionErrorHelper();
                    errorHelper.showMaintenanceDialog(getContext());
                } else {
                    // Logged-in users marked as installed and holding a valid token go straight to
                    // EtradeActivity with the launch url. Other logged-in users go through
                    // checkStatus, and logged-out users go through applyStatus.
                    if (session.isLoggedIn()) {
                        if (session.isAlreadyInstalled() && session.hasValidToken()) {
                            continueWithHint(url);
                        } else {
                            presenter.checkStatus();
                        }
                    } else {
                        presenter.applyStatus();
                    }
                }
            }

            @Override
            public void onFailure(Call<BlackStatus> call, Throwable t) {
                // On a network failure no flags or versions are read, and applyStatus runs, the
                // same call the logged-out branch makes.
                showProgress(false);
                presenter.applyStatus();
            }
        });
    }

    private boolean isForcedUpdate(String versionFromApi) {
        try {
            // A parse failure, a missing activity or an API version of 0 all give false; for
            // example, "abc" throws NumberFormatException, which is caught and returns false.
            int apiVersion = Integer.parseInt(versionFromApi);
            return activity != null && apiVersion != 0 && apiVersion > activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return false;
        }
    }

    private void checkAppVersion(String versionFromApi) {
        try {
            // The update info comes from the Play app update service, and its availableVersionCode
            // is compared later in handleVersionCheck.
            Task<AppUpdateInfo> mFirebaseRemoteConfigTask = AppUpdateManagerFactory
                    .create(requireContext()).getAppUpdateInfo();

            // An unparsable API version stays 0, which handleVersionCheck treats as no forced
            // update.
            int parsedVersion = 0;
            try {
                parsedVersion = Integer.parseInt(versionFromApi);
            } catch (Exception e) {
            }
            final int apiVersion = parsedVersion;

            // Each of these guards returns without any dialog, so a missing activity, package
            // manager, name or info skips the whole check.
            if (activity == null) return;

            final PackageManager packageManager = activity.getPackageManager();
            if (packageManager == null) return;

            String packageName = activity.getPackageName();
            if (packageName == null) return;

            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            if (packageInfo == null) return;

            final int currentAppVersion = packageInfo.versionCode;

            // The listener fires only when the lookup succeeds; a failed lookup shows nothing.
            mFirebaseRemoteConfigTask.addOnSuccessListener(result -> handleVersionCheck(apiVersion, currentAppVersion, result));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // A newer API version forces the update; a newer remote version is suggested unless it was postponed.
    private void handleVersionCheck(int apiVersion, int currentAppVersion, AppUpdateInfo result) {
        final int remoteConfigVersion = result.availableVersionCode();
        if (apiVersion != 0 && apiVersion > currentAppVersion) {
            showUpdateDialog(0, true);
        } else if (remoteConfigVersion != 0 && remoteConfigVersion > currentAppVersion) {
            // The saved version stops repeats. With installed 118, API 0, store 120 and nothing
            // saved, the optional dialog offers 120. After Later saves 120, a store still at 120
            // shows nothing, until the store offers 121.
            if (remoteConfigVersion != session.getVersionCodeNew()) {
                showUpdateDialog(remoteConfigVersion, false);
            } else {
                if (session.getVersionCodeNew() == 0) {
                    showUpdateDialog(remoteConfigVersion, false);
                }
            }
        }
    }

    private void showUpdateDialog(final int configVersion, boolean mandatory) {
        try {
            if (activity != null) {
                String message;
                String title;

                // A mandatory dialog gets the incompatibility text and, below, no Later button; an
                // optional one gets the recommendation text.
                if(mandatory){
                    message = "A versão deste aplicativo está desatualizada e não é mais compatível. Por favor, atualize para a versão mais recente na loja de aplicativos.";
                    title = "\"Barmart\" precisa ser atualizado";
                }else{
                    message = "Recomendamos atualizar a nova versão para obter a melhor experiência";
                    title = "Nova versão disponível";
                }

                final AlertDialog.Builder alertDialogBuilder =
                        new AlertDialog.Builder(activity);
                alertDialogBuilder
                        .setTitle(title)
                        .setMessage(message);

                alertDialogBuilder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        try {
                            // The market: uri opens the store app; if no app handles it, the same
                            // listing opens through the https fallback.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.zennelio.heishopbrazil")));
                        } catch (ActivityNotFoundException ex) {

                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.zennelio.heishopbrazil")));
                        }
                    }
                });

                if(!mandatory) {
                    alertDialogBuilder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Later saves the offered version, which silences handleVersionCheck
                            // for that version; mandatory dialogs pass 0 and never reach this
                            // button.
                            session.setVersionCodeNew(configVersion);
                            dialog.dismiss();
                        }
                    });
                }
                // Not cancelable, so back and outside taps do nothing; a mandatory dialog can only
                // be left through Update.
                alertDialogBuilder.setCancelable(false);

                alertDialogBuilder.show();
            }
        } catch (Exception ex) {
        }
    }

    public void retry() {
        // retry only cancels the presenter's pending status call and starts nothing new.
        presenter.cancelStatusCall();
    }

    /**
     * These three match DialogInterface.OnClickListener's signature so they can be passed as
     * method references to the error dialogs.
     */
    private void exitApp(DialogInterface dialog, int id) {
        requireActivity().finish();
    }

    private void retryConnection(DialogInterface dialog, int id) {
        presenter.checkStatus();
    }

    private void finishActivity(DialogInterface dialog, int id) {
        activity.finish();
    }

    @Override
    public void showProgress(boolean loading) {
        if (loading) {
            // INVISIBLE keeps the button area's space, so the layout does not shift when the
            // progress bar swaps in.
            btnLayout.setVisibility(View.INVISIBLE);
            btnLogin.setEnabled(false);
            login_progress.setVisibility(View.VISIBLE);
        } else {
            btnLayout.setVisibility(View.VISIBLE);
            btnLogin.setEnabled(true);
            login_progress.setVisibility(View.GONE);
        }
    }

    @Override
    public void continueWithHint(String url) {
        try {
            // Without redirect, the new-task flag is added and this activity finishes below; with
            // redirect, SINGLE_TOP and the redirect extra are used and this activity stays
            // underneath.
            if (!redirectAfterLogin) {
                startActivity(
                    (new Intent(activity, EtradeActivity.class)).
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
                        putExtra("url_bundle", url).
                        putExtra("render_type", renderType));
            } else {
                startActivity(
                    (new Intent(getActivity(), EtradeActivity.class)).
                        setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).
                        putExtra("url_bundle", url).
                        putExtra("render_type", renderType).
                        putExtra("redirect", true));
            }
            // The slide transition applies to the EtradeActivity that was just started, in either
            // branch.
            requireActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);

            if (!redirectAfterLogin)
                getActivity().finish();

        } catch (Exception ex) {
            Log.e("Error", String.valueOf(ex));
        }
    }

    /** Step 1 of the reset-password page has logged the user in: on to the shop. */
    @Override
    public void openMainScreen() {
        continueWithHint(url);
    }

    void startAnalytics() {
        Leap.start("YOUR_LEAP_API_KEY");
        // Each status reply starts analytics, and each start of the creator builds its UI again
        // (CreatorManager.start): the creator is started once a process.
        if (!creatorStarted) {
            creatorStarted = true;
            LeapCreator.start("YOUR_LEAP_API_KEY");
        }
        // The env_type property is added and flushed on every call, even when the creator was
        // already started earlier.
        Leap.withPropertyBuilder()
            .addProperty("env_type", "android_hbr_prod")
            .flush();
    }

    public void goToLogin() {
        try {
            // The login screen starts in a new task and this activity finishes, so back from login
            // does not return here.
            startActivity(new Intent(getActivity(), LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            requireActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
            getActivity().finish();
        } catch (Exception ex) {
            Log.e("Error", String.valueOf(ex));
        }
    }

    @Override
    public void showError(int status) {
        // Status 1 means a connection failure with a retry choice; any other value shows the
        // general error, which only closes the activity.
        if (status == 1) {
            showConnectionError();
        } else {
            showGeneralError();
        }
    }

    private void showConnectionError() {
        try {
            if (getActivity() != null) {
                // Cancel finishes the activity and Try again reruns presenter.checkStatus; unlike
                // the general error, this dialog can also be dismissed.
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                    getActivity()).setMessage(getString(R.string.connection_error)).
                    setNegativeButton(getString(R.string.cancel), this::exitApp).
                    setPositiveButton(getString(R.string.try_again), this::retryConnection);

                builder.show();
            }
        } catch (Exception ex) {
            Log.e("Error", String.valueOf(ex));
        }
    }

    private void showGeneralError() {
        try {
            if (activity != null) {
                // Not cancelable, so its only exit is Close, which finishes the activity through
                // the activity field.
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                    activity).
                    setMessage(getString(R.string.general_error)).
                    setNegativeButton(getString(R.string.close), this::finishActivity).
                    setCancelable(false);

                builder.show();
            }
        } catch (Exception ex) {
            Log.e("Error", String.valueOf(ex));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach(Context) runs on every API level, so activity is taken from the host here; it
        // stays null if the host is not an Activity.
        activity = getActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < 23) {
            this.activity = activity;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadConfig();
    }

    @Override
    public void onDestroy() {
        // Clearing activity first makes a status or update callback that arrives after destroy
        // skip the activity-based checks and dialogs.
        activity = null;
        super.onDestroy();
    }

    public static IntroFragment newInstance(String url, String render) {
        IntroFragment fragment = new IntroFragment();
        fragment.setUrl(url);
        fragment.setRenderType(render);
        return fragment;
    }

    /**
     * The two-argument factory leaves redirectAfterLogin false, so its fragment finishes the
     * activity after opening EtradeActivity.
     */
    public static IntroFragment newInstance(String url, String render, boolean redirectAfterLogin) {
        IntroFragment fragment = new IntroFragment();
        fragment.setUrl(url);
        fragment.setRedirectAfterLogin(redirectAfterLogin);
        fragment.setRenderType(render);
        return fragment;
    }

    private void setRedirectAfterLogin(boolean redirectAfterLogin) {
        this.redirectAfterLogin = redirectAfterLogin;
    }

    private void setRenderType(String render) {
        this.renderType = render;
    }

    private void setUrl(String uUrl) {
        this.url = uUrl;
    }

    private void showClosePopup() {
        closePopupOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * The Boolean is unboxed, so a null would throw; afterwards exactly one of the minimized bar
     * and the chat button is visible.
     */
    private void updateChatLayout(Boolean minimized) {
        if (minimized) {
            minimizeLayout.setVisibility(View.VISIBLE);
            chatBtn.setVisibility(View.GONE);
        } else {
            minimizeLayout.setVisibility(View.GONE);
            chatBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On first use the dialog is created with request code 103, so its result reaches
     * onActivityResult. An instance that is still added just shows its dialog again, and a removed
     * one is shown anew. Any exception ends the attempt silently.
     */
    private void showChat() {
        try {
            if (chatFragment == null) {
                //new instance
                chatFragment = ChatFragment.newInstance();
                chatFragment.setTargetFragment(IntroFragment.this, 103);
                chatFragment.show(requireActivity().getSupportFragmentManager(), null);
            } else {
                if (chatFragment.isAdded()) {
                    //on top
                    chatFragment.setTargetFragment(IntroFragment.this, 103);
                    chatFragment.getDialog().show();
                } else {
                    //recreate
                    chatFragment.setTargetFragment(IntroFragment.this, 103);
                    chatFragment.show(requireActivity().getSupportFragmentManager(), null);
                }
            }
        } catch (Exception e) {
        }
    }
}
