/*
 * Runs the fingerprint login step as a full-screen dialog that cannot be cancelled. The injected
 * FingerprintAuthenticator presenter drives the sensor and the account checks, and it reports back
 * through the LoginView methods here, which update the icon and text or hand control to the parent
 * LoginHost for the main screen, PIN setup, terms or password reset. Failed reads raise
 * failedAttempts and post ResetIconRunnable on the shared handler, which restarts authentication
 * after 1 or 35 seconds. The fragment also compares the installed version with a server minimum
 * and the store's available build, shows a blocked-user contact popup, and hosts one reusable chat
 * dialog whose minimized state comes back through onActivityResult. A NewRelic interaction starts
 * in onCreate and ends when control passes to PIN setup, terms, the main screen or settings.
 */
package com.zennelio.view.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.zennelio.heishopbrazil.R;
import com.zennelio.view.activity.HelpActivity;
import com.zennelio.view.activity.LoginActivity;
import com.zennelio.view.activity.SettingsActivity;
import com.newrelic.agent.android.NewRelic;

import base.BaseDialogFragment;
import model.AccountSettings;
import model.AnalyticsTracker;
import model.BlockedUserInfo;
import contract.LoginHost;
import ui.LoginView;
import model.Credentials;
import di.AppComponent;
import app.login.FingerprintAuthenticator;
import app.core.CredentialMapper;
import app.core.EncryptedPrefs;
import app.core.UserSession;

import java.util.Objects;

public class FingerprintFragment extends BaseDialogFragment implements LoginView {

    @BindView(R.id.fingerprint_icon)
    ImageView mIcon;
    @BindView(R.id.fingerprint_description)
    TextView mErrorTextView;
    @BindView(R.id.login_progress)
    ProgressBar progressBar;
    @BindView(R.id.chatBtn)
    LinearLayout chatBtn;
    @BindView(R.id.minimized_view_layout)
    LinearLayout minimizeLayout;
    @BindView(R.id.close_popup)
    LinearLayout closePopupOverlay;

    /**
     * Filled by the inject call in onCreate, and dereferenced by onViewCreated, onResume and
     * onPause, so none of them may run before injection.
     */
    FingerprintAuthenticator presenter;
    /**
     * Taken from the parent fragment in onCreateDialog. It is null when there is no parent
     * fragment, and the cast throws if the parent is not a LoginHost.
     */
    private LoginHost parentListener;
    /**
     * Static reference to the most recent instance built by newInstance. Each call overwrites it.
     */
    public static FingerprintFragment instance;
    private String interactionId;
    private final Handler handler = new Handler();
    /**
     * A single shared instance, so removeCallbacks in onCancel, onPause and setActionSettings can
     * cancel whichever reset is pending.
     */
    private final Runnable resetRunnable = new ResetIconRunnable();
    /**
     * The one chat dialog that showChat reuses. It stays null until the chat button is first used.
     */
    private ChatFragment chatFragment;
    /**
     * Counts unrecognised reads. It goes back to 0 only on the fifth failure, never on success.
     */
    private int failedAttempts = 0;


    @OnClick(R.id.cancel_btn)
    void onCancel() {
        // Drops a pending reset so it cannot restart the sensor while the activity is finishing.
        handler.removeCallbacks(resetRunnable);
        try {
            if (getActivity() != null) {
                getActivity().finish();
            }
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is retained across configuration changes, so the presenter, the failure
        // counter and the handler's pending work survive rotation.
        setRetainInstance(true);
        // Must run before onViewCreated and onResume, which both dereference presenter.
        getComponent(AppComponent.class).inject(this);
        // The returned id is kept so every later endInteraction call closes this same interaction.
        interactionId = NewRelic.startInteraction("Fingerprint Action");
        NewRelic.setInteractionName("Fingerprint Action");
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialogfragment_fingerprint, container);
        // Touches are discarded while another visible window covers this view, so an overlay
        // cannot pass taps through to the buttons here.
        rootView.setFilterTouchesWhenObscured(true);
        ButterKnife.bind(this, rootView);
        getDialog().setCanceledOnTouchOutside(false);
        Window window = getDialog().getWindow();
        if (window != null) {
            // The bar-background flag is needed for setStatusBarColor to take effect, and the
            // light flag switches the status bar icons to a dark colour.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorStatusBar));
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // setCancelable takes false here, and onCreateDialog also blocks outside touches. Together
        // they keep the dialog open until a button is used.
        setCancelable(false);
        try {
            // If reading the session fails, the chat button keeps the visibility set in the
            // layout.
            UserSession userSession = new UserSession(getContext());
            chatBtn.setVisibility(userSession.isChatBotEnabled() ? View.VISIBLE : View.GONE);
        }catch (Exception e){

        }
        // Setting even a null listener marks the overlay clickable, so while it is visible it
        // absorbs taps that would otherwise reach the views beneath it.
        closePopupOverlay.setOnClickListener(null);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the sensor and the pending reset together keeps ResetIconRunnable from
        // restarting authentication while the fragment is paused. onResume starts authentication
        // again.
        presenter.cancelAuthentication();
        handler.removeCallbacks(resetRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Session state 1 skips the sensor: the dialog is dismissed and PIN setup is shown
        // instead. Any other value starts the sensor and checks the account again.
        if (presenter.getSessionState() == 1) {
            NewRelic.endInteraction(interactionId);
            getDialog().dismiss();
            parentListener.showPinSetup();
        } else {
            presenter.startAuthentication();
            presenter.checkAccountStatus(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view must be set before initKeyStore and the account check, because their results
        // arrive through the LoginView callbacks. onViewCreated runs before onResume, so the
        // presenter is ready when startAuthentication is called there.
        presenter.setView(this);
        presenter.initKeyStore();
        presenter.checkAccountStatus(true);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onTrustedDevice() {
        try {
            // A tracking failure is swallowed so it never blocks the login that follows.
            AnalyticsTracker tr = new AnalyticsTracker(parentListener.getContext());
            tr.track("HBZ_Login_fingerprint");
        } catch (Exception e) { }
        try {
            // UI errors are also ignored, and finishAuthentication below runs regardless.
            mIcon.setImageResource(R.drawable.ic_fingerprint_success);
            mErrorTextView.setText("Sucesso");
        } catch (Exception ex) {
        }
        finishAuthentication();
    }


    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onFingerprintFailed() {
        // Example: reads 1 to 4 each show the error and post a reset after 1000 ms. The fifth read
        // takes the else branch.
        failedAttempts++;

        if (failedAttempts < 5) {
            try {
                mIcon.setImageResource(R.drawable.ic_fingerprint_error);
                mErrorTextView.setText("Digital não reconhecida. Por favor, tente novamente");
            } catch (Exception e) {
            }
            handler.postDelayed(resetRunnable, 1000);
        } else {
            // After five failures the sensor is paused for 35 seconds
            failedAttempts = 0;
            // Authentication is cancelled here, so no read is accepted until the delayed reset
            // starts it again.
            presenter.cancelAuthentication();
            try {
                mIcon.setImageResource(R.drawable.ic_fingerprint_error);
                mErrorTextView.setText("Digital não reconhecida. Por favor, tente novamente");
            } catch (Exception e) {
            }
            handler.postDelayed(resetRunnable, 35000);

        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // For a DialogFragment this runs before onCreateView, so parentListener is set before any
        // callback reads it.
        Dialog hde = super.onCreateDialog(savedInstanceState);
        hde.setCanceledOnTouchOutside(false);
        Window window = hde.getWindow();
        // requireNonNull throws if the dialog has no window. A dim amount of 0.9 darkens the
        // content behind the dialog almost completely.
        Objects.requireNonNull(window).setDimAmount(0.9f);
        parentListener = (LoginHost)
                getParentFragment();
        // The back key is handled in onDialogKey because the dialog itself is not cancelable.
        hde.setOnKeyListener(this::onDialogKey);
        return hde;
    }

    /**
     * Back cancels the presenter's pending calls and then finishes the activity. Returning false
     * leaves the event to normal handling, which cannot close a dialog that is not cancelable.
     */
    private boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            presenter.cancelPendingCalls();
            if (getActivity() != null) {
                Activity activity = getActivity();
                Objects.requireNonNull(activity).finish();
            }
        }
        return false;
    }

    @Override
    public void onUntrustedDevice() {
        // The credentials come from the encrypted store through buildUserClient, and separators
        // are removed from the id before it goes into the query string.
        Credentials authClient = buildUserClient();
        String userId = authClient.getUserId();
        userId = stripSeparators(userId);

        // Example: a stored id "12.345/678-9" is sent as userid=123456789.
        String url = "https://www.shop.example/storefront/resetPassword?channelmobile=true" + "&userid=" + userId;

        // parentListener is passed along so the web dialog reports to the login host rather than
        // to this dialog, which is dismissed right after.
        DialogFragment resetDialogFragment = WebViewFragment.newInstanceWithListener(
                url,
                true,
                R.string.reset_my_password,
                1,
                parentListener
        );
        // The dialog is shown on the activity's manager so it stays after this dialog is dismissed.
        resetDialogFragment.show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), null);
        // Dismissing with state loss allowed lets this run even after the activity has saved its
        // state.
        dismissAllowingStateLoss();
    }

    @Override
    public void showInvalidCredentials() {
        // Invalid credentials restart the flow at LoginActivity and finish the current activity.
        if (getActivity() != null) {
            startActivity(new Intent(requireActivity(), LoginActivity.class));
            requireActivity().finish();
        }
    }

    @Override
    public void showError(int reason) {
        try {
            if (getActivity() != null) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                // Reason 0 gives the connection message, and every other value gives the general
                // login-problem message. In both cases Try again only cancels the alert, and Get
                // help opens HelpActivity.
                if (reason == 0) {
                    alertDialogBuilder.setTitle(getString(R.string.trouble_logging_in))
                            .setMessage(getString(R.string.connection_error))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.try_again), FingerprintFragment::cancelRetry)
                            .setNegativeButton(getString(R.string.get_help), this::onHelpClickedFromError);
                } else {
                    alertDialogBuilder.setTitle(getString(R.string.trouble_logging_in))
                            .setMessage(getString(R.string.problems_to_log_in_text))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.try_again), FingerprintFragment::cancelRetryProblems)
                            .setNegativeButton(getString(R.string.get_help), this::onHelpClickedFromProblems);
                }

                AlertDialog alert = alertDialogBuilder.create();
                alert.show();
            }
        } catch (Exception e) {
            // Any failure while building or showing the alert is only logged.
            Log.e("Error", e.getMessage());
        }
    }

    @Override
    public void showAccountSettings(AccountSettings accountSettings) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // The server message is rendered as HTML. Back and outside taps cannot close the alert, so
        // only its two buttons do.
        alertDialogBuilder.setMessage(Html.fromHtml(accountSettings.getMessage()))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.try_again), FingerprintFragment::cancelRetryError)
                .setNegativeButton(getString(R.string.get_help), this::onHelpClickedFromNetworkError);
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    @Override
    public void showStatusMessage(String jsonResponse) {
        try {
            // The store query starts before the parsing below. Its result is handled only through
            // the success listener, so a failed task shows nothing.
            Task<AppUpdateInfo> remoteConfig = AppUpdateManagerFactory.create(requireContext()).getAppUpdateInfo();
            int minVersionString = 0;
            try {
                // Anything that is not an integer becomes 0, which turns off the forced-update
                // branch in handleVersionCheck.
                minVersionString = Integer.parseInt(jsonResponse);
            } catch (Exception e) {
                minVersionString = 0;
            }
            // Copied into an effectively final local so the lambda can capture it.
            int minVersion = minVersionString;
            PackageInfo pInfo = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0);
            int version = pInfo.versionCode;
            remoteConfig.addOnSuccessListener(registerConfig -> {
                handleVersionCheck(minVersion, version, registerConfig);
            });
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLoginCompleted(boolean success) {
        // The success flag is passed to the host's terms screen before this dialog closes.
        parentListener.showTerms(success);
        NewRelic.endInteraction(interactionId);
        dismissAllowingStateLoss();
    }

    @Override
    public void showBlockedUser(BlockedUserInfo blockedUser) {
        // The labels are padded with line breaks so each contact item starts on its own line. The
        // email label is prefixed twice, first with a space and then with a newline.
        blockedUser.setHeader(blockedUser.getHeader() + "\n" + "\n");
        blockedUser.setEmailLabel(" " + blockedUser.getEmailLabel());
        blockedUser.setWhatsAppLabel("\n" + blockedUser.getWhatsAppLabel());
        blockedUser.setEmailLabel("\n" + blockedUser.getEmailLabel());
        blockedUser.setEmailText("\n" + blockedUser.getEmailText());
        try {
            final Dialog dialog = new Dialog(getContext(), R.style.Theme_Dialog);
            dialog.setContentView(R.layout.blockeduser_popup);
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // The span offsets below are running sums of the parts in exactly this order, so
            // changing the order or any padding above shifts every later span. Example: a header
            // of 11, a phone label of 5 and a phone text of 4 characters place the phone span from
            // 16 to 19, since its end subtracts 1. The second span then starts at 20 plus the
            // length of its label.
            SpannableString text = new SpannableString(blockedUser.getHeader() + blockedUser.getPhoneLabel() + blockedUser.getPhoneText() + blockedUser.getWhatsAppLabel() + blockedUser.getWhatsAppText() + blockedUser.getEmailLabel() + blockedUser.getEmailText());

            ClickableSpan phoneSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // Opens the dialer with the URI-encoded number filled in, without placing the
                    // call.
                    intent.setData(Uri.parse("tel:" + Uri.encode(blockedUser.getPhoneNumber().toString())));
                    startActivity(intent);
                }
            };

            ClickableSpan whatsappSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    String text = "https://api.whatsapp.com/send?phone=" + blockedUser.getWhatsAppNumber();
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(text));
                    startActivity(i);
                }
            };

            ClickableSpan emailSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{blockedUser.getEmail()});
                        // The rfc822 type targets mail apps. If no app can handle it, the failure
                        // is only logged.
                        intent.setType("message/rfc822");
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.v("Error", "Email error");
                    }
                }
            };

            text.setSpan(phoneSpan, blockedUser.getHeader().length() + blockedUser.getPhoneLabel().length(), blockedUser.getHeader().length() + blockedUser.getPhoneLabel().length() + blockedUser.getPhoneText().length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new UnderlineSpan(), blockedUser.getHeader().length() + blockedUser.getPhoneLabel().length(), blockedUser.getHeader().length() + blockedUser.getPhoneLabel().length() + blockedUser.getPhoneText().length() - 1, 0);
            text.setSpan(new StyleSpan(Typeface.BOLD), blockedUser.getHeader().length() + blockedUser.getPhoneLabel().length(), blockedUser.getHeader().length() + blockedUser.getPhoneLabel().length() + blockedUser.getPhoneText().length() - 1, 0);

            text.setSpan(whatsappSpan, blockedUser.getHeader().length() + blockedUser.getPhoneLabel().length() + blockedUser.getPhoneText().length() + blockedUser.getWhatsAppLabel().length(), blockedUser.getHeader().length() + blockedUser.getPhoneLabel().length() + blockedUser.getPhoneText().length() + blockedUser.getWhatsAppLabel().length() + blockedUser.getWhatsAppText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new UnderlineSpan(), blockedUser.getHeader().length() + blockedUser.getPhoneLabel().length() + blockedUser.getPhoneText().length() + blockedUser.getWhatsAppLabel().length(), blockedUser.getHeader().length() + blockedUser.getPhoneLabel().length() + blockedUser.getPhoneText().length() + blockedUser.getWhatsAppLabel().length() + blockedUser.getWhatsAppText().length(), 0);
            text.setSpan(new StyleSpan(Typeface.BOLD), blockedUser.getHeader().length() + blockedUser.getPhoneLabel().length() + blockedUser.getPhoneText().length() + blockedUser.getWhatsAppLabel().length(), blockedUser.getHeader().length() + blockedUser.getPhoneLabel().length() + blockedUser.getPhoneText().length() + blockedUser.getWhatsAppLabel().length() + blockedUser.getWhatsAppText().length(), 0);

            text.setSpan(emailSpan, blockedUser.getHeader().length() + blockedUser.getPhoneLabel().length() + blockedUser.getPhoneText().length() + blockedUser.getWhatsAppLabel().length() + blockedUser.getWhatsAppText().length() + blockedUser.getEmailLabel().length(), blockedUser.getHeader().length() + blockedUser.getPhoneLabel().length() + blockedUser.getPhoneText().length() + blockedUser.getWhatsAppLabel().length() + blockedUser.getWhatsAppText().length() + blockedUser.getEmailLabel().length() + blockedUser.getEmailText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new UnderlineSpan(), blockedUser.getHeader().length() + blockedUser.getPhoneLabel().length() + blockedUser.getPhoneText().length() + blockedUser.getWhatsAppLabel().length() + blockedUser.getWhatsAppText().length() + blockedUser.getEmailLabel().length(), blockedUser.getHeader().length() + blockedUser.getPhoneLabel().length() + blockedUser.getPhoneText().length() + blockedUser.getWhatsAppLabel().length() + blockedUser.getWhatsAppText().length() + blockedUser.getEmailLabel().length() + blockedUser.getEmailText().length(), 0);
            text.setSpan(new StyleSpan(Typeface.BOLD), blockedUser.getHeader().length() + blockedUser.getPhoneLabel().length() + blockedUser.getPhoneText().length() + blockedUser.getWhatsAppLabel().length() + blockedUser.getWhatsAppText().length() + blockedUser.getEmailLabel().length(), blockedUser.getHeader().length() + blockedUser.getPhoneLabel().length() + blockedUser.getPhoneText().length() + blockedUser.getWhatsAppLabel().length() + blockedUser.getWhatsAppText().length() + blockedUser.getEmailLabel().length() + blockedUser.getEmailText().length(), 0);

            TextView t = dialog.findViewById(R.id.block_content);
            t.setText(text);
            // LinkMovementMethod is what makes the clickable spans respond to taps.
            t.setMovementMethod(LinkMovementMethod.getInstance());

            ImageView closeBtn = dialog.findViewById(R.id.close);
            TextView title = dialog.findViewById(R.id.block_title);
            title.setText(blockedUser.getTitle());

            // The close button is the only way out, because the popup is set as not cancelable
            // below.
            closeBtn.setOnClickListener(v -> dismissDialog(dialog, v));

            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception ex) {
            // Failures while building the popup, such as a missing view in the layout, are only
            // logged, and no popup appears.
            Log.e("Error", String.valueOf(ex));
        }
    }

    @OnClick(R.id.btn_chat_yes)
    void onActionCloseChatYes() {
        // Confirming the close hides the overlay, puts the chat button back in place of the
        // minimized bar, and dismisses the chat dialog if one was created.
        closePopupOverlay.setVisibility(View.GONE);
        setMinimizedState(false);
        if (chatFragment != null) {
            chatFragment.dismiss();
        }
    }

    @OnClick(R.id.btn_chat_no)
    void onActionCloseChatNo() {
        closePopupOverlay.setVisibility(View.GONE);
    }

    @OnClick(R.id.close_chat)
    void closeChat() {
        showCloseOverlay();
    }

    public static FingerprintFragment newInstance() {
        instance = new FingerprintFragment();
        instance.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppDialogTheme);
        return instance;
    }

    @Override
    public void showProgress(boolean isLoading) {
        // While loading, the window ignores all touches, so no button can fire in the middle of a
        // request. Clearing the flag restores input.
        if (isLoading) {
            progressBar.setVisibility(View.VISIBLE);
            try {
                Window window = getDialog().getWindow();
                if (window != null) {
                    window.setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    );
                }
            } catch (Exception ex) {
                Log.e("Error", ex.getMessage());
            }
        } else {
            progressBar.setVisibility(View.GONE);
            try {
                Window window = getDialog().getWindow();
                if (window != null) {
                    window.clearFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    );
                }
            } catch (Exception ex) {
                Log.e("Error", ex.getMessage());
            }
        }
    }

    /**
     * Posted after failed reads. It restarts authentication and restores the prompt icon, text and
     * colour.
     */
    private class ResetIconRunnable implements Runnable {
        @Override
        public void run() {
            try {
                presenter.startAuthentication();
                FingerprintFragment.this.mIcon.setImageResource(R.drawable.ic_fingerprint);
                FingerprintFragment.this.mErrorTextView.setText(
                        getString(R.string.confirm_fingerprint_title));
                // requireNonNull throws once the fragment is detached, and the catch below turns
                // that into a log line.
                FingerprintFragment.this.mErrorTextView.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()).getApplicationContext(), R.color.colorTextDialog));
            } catch (Exception ex) {
                Log.e("Error", ex.getMessage());
            }

        }
    }

    // Removes dots, slashes and dashes from the user id
    private String stripSeparators(String str) {
        // Example: "12.345/678-9" becomes "123456789".
        return str.replaceAll("[./-]", "");
    }

    /**
     * Looks up the current user name, decrypts the stored entry keyed "user" for that name, and
     * maps the resulting JSON to Credentials.
     */
    private Credentials buildUserClient() {
        String username = new UserSession(getContext()).getUser();
        EncryptedPrefs sharedPreferences = new EncryptedPrefs();
        return CredentialMapper.fromJson(sharedPreferences.decrypt("user", username));
    }

    // A required minimum above the installed version forces the update;
    // otherwise a newer build is offered unless it was postponed before
    private void handleVersionCheck(int minVersion, int version, AppUpdateInfo registerConfig) {
        // Example with installed build 40: a minVersion of 41 shows the forced dialog. A
        // minVersion of 0 with available build 42 shows the optional dialog, unless 42 is the
        // build stored by an earlier Later tap.
        int forceBuild = registerConfig.availableVersionCode();
        if (0 != minVersion && minVersion > version) {
            showUpdateDialog(0, true);
        } else if (0 != forceBuild && forceBuild > version) {
            UserSession userSession = new UserSession(getContext());
            // The stored value is the build the user last postponed, saved by the Later button in
            // showUpdateDialog.
            if (forceBuild != userSession.getVersionCodeNew()) {
                showUpdateDialog(forceBuild, false);
            } else if (userSession.getVersionCodeNew() == 0) {
                showUpdateDialog(forceBuild, false);
            }
        }
    }

    /**
     * The forced variant has no Later button and is not cancelable, so only Update leaves it.
     * Update opens the store app, and falls back to the store web page when no app handles market
     * links.
     */
    private void showUpdateDialog(final int forceBuild, boolean forceUpdate) {
        String message;
        String title;
        if (forceUpdate) {
            message = "A versão deste aplicativo está desatualizada e não é mais compatível. Por favor, atualize para a versão mais recente na loja de aplicativos.";
            title = "\"ShopApp\" precisa ser atualizado";
        } else {
            message = "Recomendamos atualizar a nova versão para obter a melhor experiência";
            title = "Nova versão disponível";
        }
        final UserSession userSession = new UserSession(getContext());
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle(title).setMessage(message);
        alertDialogBuilder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.shopapp")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.shopapp")));
                }
            }
        });
        if (!forceUpdate) {
            alertDialogBuilder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Remembering the postponed build suppresses the optional dialog until a
                    // different build becomes available.
                    userSession.setVersionCodeNew(forceBuild);
                    dialog.dismiss();
                }
            });
        }
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result is handled only when data is non-null and the fragment is attached. -1 is
        // Activity.RESULT_OK.
        if (!(data == null || getActivity() == null)) {
            if (-1 == resultCode) {
                Log.v("return", "Return from chat");
                // The status extra, which defaults to false, chooses between showing the minimized
                // bar and showing the plain chat button.
                setMinimizedState(data.getBooleanExtra("status", false));
            }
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

    @OnClick(R.id.action_settings)
    void setActionSettings() {
        try {
            // A pending reset is dropped so the sensor is not restarted while settings is showing.
            handler.removeCallbacks(resetRunnable);
            if (getActivity() != null) {
                NewRelic.endInteraction(interactionId);
                Context context = getActivity();
                Context applicationContext = Objects.requireNonNull(context).getApplicationContext();
                // NO_HISTORY keeps settings off the back stack once the user leaves it.
                startActivity(new Intent(applicationContext, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
        }

    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private void onHelpClickedFromNetworkError(DialogInterface dialog, int which) {
        openHelpActivity();
    }

    private static void cancelRetryError(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * The host opens the main screen first, and then this dialog is dismissed, even if state has
     * already been saved.
     */
    private void finishAuthentication() {
        parentListener.openMainScreen();
        NewRelic.endInteraction(interactionId);
        dismissAllowingStateLoss();
    }

    private static void cancelRetryProblems(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void onHelpClickedFromProblems(DialogInterface dialog, int which) {
        openHelpActivity();
    }

    private static void cancelRetry(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void onHelpClickedFromError(DialogInterface dialog, int which) {
        openHelpActivity();
    }

    /**
     * Request code 103 routes the chat's result to onActivityResult here. A chat that is still
     * added only has its existing dialog shown again, while one that was removed is shown anew
     * through the fragment manager. Errors are ignored.
     */
    private void showChat() {
        try {
            if (chatFragment == null) {
                chatFragment = ChatFragment.newInstance();
                chatFragment.setTargetFragment(FingerprintFragment.this, 103);
                chatFragment.show(getFragmentManager(), null);
            } else {
                if (chatFragment.isAdded()) {
                    chatFragment.setTargetFragment(FingerprintFragment.this, 103);
                    chatFragment.getDialog().show();
                } else {
                    chatFragment.setTargetFragment(FingerprintFragment.this, 103);
                    chatFragment.show(getFragmentManager(), null);
                }
            }
        } catch (Exception e) {

        }
    }

    private void showCloseOverlay() {
        closePopupOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * After this call, the minimized bar and the chat button are never visible at the same time.
     */
    private void setMinimizedState(Boolean minimized) {
        if (minimized) {
            minimizeLayout.setVisibility(View.VISIBLE);
            chatBtn.setVisibility(View.GONE);
        } else {
            minimizeLayout.setVisibility(View.GONE);
            chatBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shared by all three Get help buttons. HelpActivity is kept off the back stack.
     */
    private void openHelpActivity() {
        try {
            if (getActivity() != null) {
                startActivity(new Intent(getActivity(), HelpActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                Objects.requireNonNull(getActivity()).overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
        }
    }

}
