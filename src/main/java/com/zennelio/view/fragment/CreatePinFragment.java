/*
 * Shows a full-screen, non-cancelable dialog with a four-digit PIN pad and, as soon as its view is
 * built, starts a background token request using the credentials the presenter has stored. Entered
 * PINs go to the injected presenter, which reports back through the BiometricView callbacks:
 * loading state, error dialogs, the fingerprint question, and the end of login or a return to the
 * intro screen. Wrong PINs are counted, and the fifth one restarts registration. A chat dialog can
 * be opened over the PIN pad, and it reports its minimized state back through onActivityResult.
 * The presenter is injected in onCreate, onLogin runs in onCreateView, and the presenter is
 * attached and the host callback set in onViewCreated.
 */
package com.zennelio.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.goldenpie.devs.pincodeview.PinCodeView;
import com.zennelio.heishopbrazil.R;
import com.zennelio.view.activity.IntroActivity;
import com.newrelic.agent.android.NewRelic;

import java.util.Objects;

import javax.inject.Inject;

import api.ApiClientBuilder;
import api.ApiService;
import base.BaseDialogFragment;
import contract.LoginHost;
import di.AppComponent;
import model.AuthResponse;
import model.Credentials;
import app.core.ConnectionErrorHelper;
import app.core.UserSession;
import pincode.PinClearListener;
import pincode.PinCodeMode;
import pincode.PinFailListener;
import pincode.PinListener;
import app.login.BiometricLoginPresenter;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import network.NetworkUtils;
import ui.BiometricView;

public class CreatePinFragment extends BaseDialogFragment implements BiometricView, PinListener, PinClearListener, PinFailListener {
    /**
     * Request code given to the chat fragment as its target, so its results return to
     * onActivityResult here.
     */
    private static final int RESULT_CHAT = 103;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.pinView)
    PinCodeView pinCodeView;
    @BindView(R.id.pin_subtitle)
    TextView pinSubTitle;
    @BindView(R.id.pin_title)
    TextView pinTitle;
    @BindView(R.id.chatBtn)
    LinearLayout chatBtn;
    @BindView(R.id.minimized_view_layout)
    LinearLayout minimizeLayout;
    @BindView(R.id.close_popup)
    LinearLayout closePopupOverlay;


    @Inject
    BiometricLoginPresenter presenter;

    /**
     * Host fragment cast to LoginHost in onViewCreated; the login callbacks and finishAfterLogin
     * depend on it being set by then.
     */
    private LoginHost parentCallback;
    private Call<AuthResponse> loginCall;
    private ChatFragment chatFragment;
    /**
     * Counts wrong PINs up to the limit of 5 checked in onPinFailed; it is never reset within this
     * fragment.
     */
    private int failedAttempts = 0;
    /**
     * Set on the first wrong PIN and never cleared, so the retry titles stay in place after the
     * pad is cleared.
     */
    private boolean hasFailedAttempt = false;
    /**
     * Id returned by NewRelic.startInteraction in onCreate and passed to endInteraction when login
     * finishes.
     */
    private String interactionId;


    public CreatePinFragment() {
    }

    /**
     * @return A new instance of fragment CreatePinFragment.
     */
    public static CreatePinFragment newInstance() {
        CreatePinFragment createPinFragment = new CreatePinFragment();
        // STYLE_NORMAL keeps the standard dialog frame, and the app dialog theme supplies the
        // look.
        int style = STYLE_NORMAL, theme = R.style.AppDialogTheme;
        createPinFragment.setStyle(style, theme);
        return createPinFragment;
    }

    private void showPinTitles(){
        pinTitle.setText(getString(R.string.confirm_pin_title));
        pinSubTitle.setText(getString(R.string.confirm_pin_subtitle));
    }

    private void showCloseChatPopup() {
        closePopupOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * True shows the minimized chat bar and hides the chat button; false does the reverse, so
     * exactly one of the two is visible.
     */
    private void setChatMinimized(Boolean isMinimized) {
        if (isMinimized) {
            minimizeLayout.setVisibility(View.VISIBLE);
            chatBtn.setVisibility(View.GONE);
        } else {
            minimizeLayout.setVisibility(View.GONE);
            chatBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // requestFeature has to be called before the dialog's content is set, which is why it runs
        // here rather than after the view is inflated.
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);

        int currentapiVersion = android.os.Build.VERSION.SDK_INT;

        Window window = dialog.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.colorStatusBar));

        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23 (M), so older devices keep the
        // default status bar icons.
        if (currentapiVersion >= Build.VERSION_CODES.M) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // The dialog is not cancelable, so the back key is handled here instead: it drops the
        // presenter's pending calls and closes the whole host activity.
        dialog.setOnKeyListener((arg0, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                presenter.cancelPendingCalls();
                Objects.requireNonNull(getActivity()).finish();
            }
            // Returning false leaves the key event unconsumed, so the dialog's normal key handling
            // still runs.
            return false;
        });

        return dialog;
    }

    @Override
    public void onDeviceRegistered() {
        // Opens IntroActivity and finishes the current activity; this is skipped when the fragment
        // is detached, and any exception is only logged.
        try {
            if (getActivity() != null) {
                Intent i = new Intent(getActivity(), IntroActivity.class);
                startActivity(i);
                Objects.requireNonNull(getActivity()).finish();
            }
        } catch (Exception e) {
            Log.e("Error", Objects.requireNonNull(e.getMessage()));
        }
    }

    @Override
    public void showBiometricPrompt() {
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.fingerprint_login_placeholder))
                    .setMessage(getString(R.string.fingerprint_dialog_question2))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes), (dialog, which) -> onFingerprintYes(dialog, which))
                    .setNegativeButton(getString(R.string.no), (dialog, which) -> onFingerprintNo(dialog, which))
                    .create()
                    .show();
        }
    }

    private void onFingerprintYes(DialogInterface dialog, int which) {
        // Passes choice 2 to the presenter for Yes, and choice 1 for No.
        presenter.applyChoice(2);
    }

    private void onFingerprintNo(DialogInterface dialog, int which) {
        presenter.applyChoice(1);
        dialog.dismiss();
    }

    @Override
    public void submitPin(String pin) {
        presenter.storeCredentials(pin);
    }

    @Override
    public void showErrorCode(int type) {
        try
        {
            if (getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Type 0 shows the connection error dialog and any other value shows the general
                // error dialog; in both, the negative button leads to IntroActivity through
                // onDeviceRegistered.
                if (type == 0) {
                    builder.setTitle(getString(R.string.trouble_logging_in))
                            .setMessage(getString(R.string.connection_error))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.try_again),
                                    (dialog, which) -> cancelDialog(dialog, which))
                            .setNegativeButton(getString(R.string.get_help),
                                    (dialog, which) -> goToIntroFromHelp(dialog, which));
                }
                else {
                    builder.setTitle(getString(R.string.try_again))
                            .setMessage(getString(R.string.general_error))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.try_again),
                                    (dialog, which) -> cancelErrorDialog(dialog, which))
                            .setNegativeButton(getString(R.string.get_help),
                                    (dialog, which) -> goToIntroFromError(dialog, which));
                }

                builder.create().show();
            }

        } catch (Exception e) {
            Log.e("Error", Objects.requireNonNull(e.getMessage()));
        }
    }

    @Override
    public void setLoading(boolean flag) {
        // The spinner and the PIN pad swap places, so the PIN cannot be typed while a request is
        // running.
        if (flag) {
            progressBar.setVisibility(View.VISIBLE);
            pinCodeView.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            pinCodeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Strips every dot, slash and dash, for example "123.456.789-00" becomes "12345678900".
     */
    private String removeDotsAndDashes(String password) {
        return password.replaceAll("[./-]", "");
    }


    public void onLogin() {
        // Nothing is sent when no stored credentials exist; otherwise the user id is normalized
        // before it goes into the password-grant token request.
        final Credentials user = presenter.loadUser();
        if (user != null) {
            loginCall = new ApiClientBuilder()
                    .build()
                    .create(ApiService.class)
                    .getToken("trusted_client", user.getClientSecret(), "password",
                            removeDotsAndDashes(user.getUserId()), user.getPassword());

            // Both callbacks read parentCallback, which is only assigned in onViewCreated after
            // onCreateView (the caller of this method) returns.
            loginCall.enqueue(new Callback<AuthResponse>() {
                @Override
                public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                    // A 200 response with a body stores the access and refresh tokens in the
                    // session; 404, 502 and 503 show the maintenance dialog; any other response
                    // goes to presenter.handleFailure.
                    if (response.isSuccessful() && response.code() == 200 && response.body() != null) {
                        presenter.getSession().setAuthToken(response.body().getAccessToken());
                        presenter.getSession().setRefreshToken(response.body().getRefreshToken());
                    } else if (response.code() == 404 || response.code() == 502 || response.code() == 503)  {
                        ConnectionErrorHelper errorHelper = new ConnectionErrorHelper();
                        errorHelper.showMaintenanceDialog(parentCallback.getContext());
                    } else {
                        presenter.handleFailure();
                    }
                }

                @Override
                public void onFailure(Call<AuthResponse> call, Throwable t) {
                    // No connectivity reports error type 0 through the host; a cancelled call is
                    // only logged; any other failure goes to the presenter.
                    if (!NetworkUtils.isConnected(parentCallback.getContext())) {
                        parentCallback.showError(0);
                    } else {
                        if(call.isCanceled()) {
                            Log.v("Oauth canceled","Call was canceled");
                        } else {
                            presenter.handleFailure();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onPinFailed() {

        hasFailedAttempt = true;

        // Example: the third wrong PIN makes the count 3, and the subtitle shows 5 - 3 = 2 tries
        // left; the fifth one calls startRegistration instead.
        failedAttempts++;

        if (failedAttempts >= 5) {
            presenter.startRegistration();
        } else {
            pinTitle.setText(getResources().getString(R.string.try_again_placeholder));
            pinSubTitle.setText((5 - failedAttempts) + " " + getResources().getString(R.string.tries_left_placeholder));
       }
    }

    @Override
    public void onPinCleared() {
        // Resets the confirm-PIN titles only while no wrong PIN has been entered, so the
        // tries-left text is not overwritten.
        if (!hasFailedAttempt) {
            showPinTitles();
        }
    }

    @Override
    public void onStatusChecked() {
        // Waits 2000 ms on the main-thread Handler before closing the dialog.
        new Handler().postDelayed(() -> finishAfterLogin(), 2000);
    }

    private void finishAfterLogin() {
        parentCallback.showLoading();
        NewRelic.endInteraction(interactionId);
        // Allowing state loss lets the dismiss go through even if the host state has already been
        // saved during the delay.
        dismissAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null && getActivity() != null) {
            if (Activity.RESULT_OK == resultCode) {
                Log.v("return", "Return from chat");
                // The "status" extra defaults to false, which shows the chat button rather than
                // the minimized bar.
                boolean isExpanded = data.getBooleanExtra("status", false);
                setChatMinimized(isExpanded);
            }
        }
    }

    private void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Both "get help" buttons leave the PIN screen for IntroActivity by reusing
     * onDeviceRegistered.
     */
    private void goToIntroFromHelp(DialogInterface dialog, int which) {
        onDeviceRegistered();
    }

    private void cancelErrorDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void goToIntroFromError(DialogInterface dialog, int which) {
        onDeviceRegistered();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presenter must be injected before onCreateDialog or onCreateView use it.
        getComponent(AppComponent.class).inject(this);

        interactionId = NewRelic.startInteraction("Create Pin Action");
        NewRelic.setInteractionName("Create Pin Action");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialogfragment_pin_create, container, false);
        // Touches are discarded while another window covers this view.
        view.setFilterTouchesWhenObscured(true);

        ButterKnife.bind(this, view);

        // Four-digit pad in enter mode with digits drawn at text size 0, so only the active and
        // empty drawables show; this fragment receives the pin, clear and fail events.
        pinCodeView.setPinMode(PinCodeMode.ENTER_PIN)
                .setTextSize(0f)
                .setPinLength(4)
                .setKeyboardEnabled(false)
                .setVibrationEnabled(false)
                .setPinListener(this)
                .setPinClearListener(this)
                .setPinFailListener(this)
                .setErrorColor(getResources().getColor(R.color.colorError))
                .setActiveDrawable(getResources().getDrawable(R.drawable.pin_active))
                .setEmptyDrawable(getResources().getDrawable(R.drawable.pin_empty));

        // This blocks back-press and outside-touch cancellation; back is still caught by the key
        // listener set in onCreateDialog.
        setCancelable(false);

        try {
            // If the session lookup throws, the chat button keeps the visibility set in the
            // layout.
            UserSession sm = new UserSession(getContext());
            chatBtn.setVisibility(sm.isChatBotEnabled() ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            /// just ignore
        }

        // Login starts as soon as the view exists, so the token request runs while the user is
        // still typing the PIN.
        onLogin();

        // Setting even a null listener makes the overlay clickable, so touches on it do not reach
        // the views underneath.
        closePopupOverlay.setOnClickListener(null);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Attaching here means presenter callbacks can only arrive once the bound views exist.
        presenter.attachView(this);
        parentCallback = (LoginHost) getParentFragment();
    }

    @OnClick(R.id.chatBtn)
    void setChatBtnClick() {
        openChat();
    }

    @OnClick(R.id.maximize_btn)
    void setMaxChatBtnClick() {
        openChat();
    }


    @OnClick(R.id.close_chat)
    void closeChat() {
        showCloseChatPopup();
    }

    @OnClick(R.id.btn_chat_yes)
    void onActionCloseChatYes() {
        closePopupOverlay.setVisibility(View.GONE);
        // Confirming the close hides the popup, restores the chat button and dismisses the chat
        // dialog if one was created.
        setChatMinimized(false);

        if (chatFragment != null) {
            chatFragment.dismiss();
        }
    }

    @OnClick(R.id.btn_chat_no)
    void onActionCloseChatNo() {
        closePopupOverlay.setVisibility(View.GONE);
    }

    private void openChat() {
        try {
            // First open creates the chat dialog; later opens reuse the same instance, either
            // showing its existing dialog if the fragment is still added or adding it again
            // otherwise, and the target is set every time so results keep coming back here.
            if (chatFragment == null) {

                chatFragment = ChatFragment.newInstance();

                chatFragment.setTargetFragment(CreatePinFragment.this, RESULT_CHAT);

                chatFragment.show(getFragmentManager(), null);

            } else if (chatFragment.isAdded()) {

                chatFragment.setTargetFragment(CreatePinFragment.this, RESULT_CHAT);
                chatFragment.getDialog().show();

            } else {

                chatFragment.setTargetFragment(CreatePinFragment.this, RESULT_CHAT);
                chatFragment.show(getFragmentManager(), null);

            }

        } catch (Exception ex) {
        }
    }

}
