/*
 * Runs the sign-in screen as a SignInView that the injected SignInPresenter drives. The username
 * field is masked as a 14-digit CNPJ while typing and padded when focus leaves it, and the login
 * button is enabled only when both fields have text. onCreate injects the presenter and
 * onCreateView binds the views. onViewCreated then attaches the view and asks for login content,
 * which comes back through showOauthClient and is kept for the register button and the footer help
 * link. The presenter's other callbacks show alert dialogs, spannable popups or web views, or
 * start the home screen through hostActivity. A chat dialog reports back through onActivityResult,
 * which switches between the chat button and a minimized bar.
 */
package com.zennelio.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zennelio.heishopbrazil.R;
import com.zennelio.view.activity.EtradeActivity;
import com.zennelio.view.activity.HelpActivity;
import com.zennelio.view.activity.LegalInfoActivity;

import base.BaseFragment;

import model.Credentials;

import di.AppComponent;

import java.util.Locale;
import java.util.Objects;

import javax.inject.Inject;

import model.AccountSettings;
import model.BlockedUserInfo;
import model.LoginContent;

import app.login.SignInPresenter;

import app.core.CredentialMapper;
import app.core.EncryptedPrefs;
import app.core.UserSession;

import ui.SignInView;

public class LoginFragment extends BaseFragment implements SignInView {

    /**
     * Its label is replaced by the register text from the login content, and its parent
     * registerLayout is shown only when the content allows registration.
     */
    @BindView(R.id.btn_register_new)
    Button btnRegister;

    @BindView(R.id.et_password)
    EditText etPassword;

    @BindView(R.id.textinput_password)
    TextInputLayout passwordInputLayout;

    @BindView(R.id.et_username)
    EditText etUsername;

    @BindView(R.id.textinput_username)
    TextInputLayout usernameInputLayout;

    /**
     * Starts disabled in onCreateView; updateLoginButton and setLoading both change its enabled
     * state.
     */
    @BindView(R.id.btn_login)
    Button btnLogin;

    @BindView(R.id.forgot_password_link)
    TextView forgotPasswordLink;

    @BindView(R.id.login_progress)
    ProgressBar progressBar;

    @BindView(R.id.login_content_title)
    TextView loginContentTitle;

    @BindView(R.id.login_content_desc)
    TextView loginContentDesc;

    @BindView(R.id.login_content_footer)
    TextView loginContentFooter;

    /**
     * Hidden or shown by tapping the help icon that bindLoginContent places at the end of the
     * footer text.
     */
    @BindView(R.id.login_content_tooltip)
    TextView loginContentTooltip;

    @BindView(R.id.registerLayout)
    LinearLayout registerLayout;

    @BindView(R.id.logo_layout)
    RelativeLayout logoLayout;

    @BindView(R.id.action_legal_info)
    ImageView legalInfo;

    /**
     * Shown or hidden in onCreateView from the session's chat-bot flag, and swapped with
     * minimizeLayout by setChatMinimized.
     */
    @BindView(R.id.chatBtn)
    LinearLayout chatBtn;

    @BindView(R.id.minimized_view_layout)
    LinearLayout minimizeLayout;

    /**
     * Confirmation overlay for closing the chat; close_chat shows it and the yes and no buttons
     * hide it again.
     */
    @BindView(R.id.close_popup)
    LinearLayout closePopupOverlay;

    /**
     * Injected in onCreate, so it is null before onCreate has run.
     */
    @Inject
    SignInPresenter loginPresenter;

    /**
     * Null until the presenter calls showOauthClient; onRegister and the footer link both read it.
     */
    private LoginContent loginContent;

    /**
     * Kept after the first openChat so later openings reuse the same dialog fragment and its
     * state.
     */
    private ChatFragment chatFragment;

    /**
     * Set in onAttach and cleared in onDestroy; navigation and the error dialogs use it rather
     * than calling getActivity each time.
     */
    Activity hostActivity;

    /**
     * Formata o CNPJ
     *
     * @param cnpj documento sem mascara
     */
    private void formatUsername(String cnpj) {
        // Needs at least 14 characters, or substring throws; characters past index 14 are dropped.
        // Example: "00012345678901" becomes "00.012.345/6789-01".
        String part1 = cnpj.substring(0, 2);
        String part2 = cnpj.substring(2, 5);
        String part3 = cnpj.substring(5, 8);
        String part4 = cnpj.substring(8, 12);
        String part5 = cnpj.substring(12, 14);

        // Setting the text fires the username watcher, but this method is only called after focus
        // is lost, so the watcher's hasFocus check stops it from reformatting again.
        etUsername.setText(String.format(Locale.US, "%s.%s.%s/%s-%s", part1, part2, part3, part4, part5));
    }

    /**
     * Remove a máscara do CPF ou CNPJ
     *
     * @param cpfCnpj CPF ou CNPJ
     * @return String com os dados sem mascara
     */
    private String stripFormatting(String cpfCnpj) {
        // Removes every dot, slash and hyphen wherever it appears, so "00.012.345/6789-01" becomes
        // "00012345678901".
        return cpfCnpj.replaceAll("[./-]", "");
    }

    /**
     * Reads the stored user id from UserSession, passes it with the key "user" to
     * EncryptedPrefs.decrypt, and maps the decrypted JSON into Credentials for onTavRequired.
     */
    private Credentials buildUserRequest() {
        UserSession userSession = new UserSession(getContext());
        String userId = userSession.getUser();

        return CredentialMapper.fromJson(new EncryptedPrefs().decrypt("user", userId));
    }

    /**
     * Runs after every edit of either field, so the button's enabled state, background and text
     * style always follow whether both fields are non-empty.
     */
    private void updateLoginButton() {
        if (etUsername.getText().length() > 0 && etPassword.getText().length() > 0) {
            btnLogin.setEnabled(true);
            btnLogin.setBackgroundResource(R.drawable.btn_apptheme_roundsquare);
            btnLogin.setTextAppearance(getActivity(), R.style.EtradeBtnAppTheme);
        } else {
            btnLogin.setEnabled(false);
            btnLogin.setBackgroundResource(R.drawable.btn_gray_round);
            btnLogin.setTextAppearance(getActivity(), R.style.EtradeBtnDisable);
        }
    }

    /**
     * Each of these dialog callbacks either cancels its dialog, which only closes it and leaves
     * the screen as it was, or opens the help screen; they are kept separate per dialog so each
     * button has its own handler.
     */
    private static void retryConnectionDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private void openHelpFromConnectionError(DialogInterface dialog, int id) {
        openHelpActivity();
    }

    private static void retryWrongUserDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private void openHelpFromWrongUser(DialogInterface dialog, int id) {
        openHelpActivity();
    }

    private static void retryProblemsDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void openHelpFromProblems(DialogInterface dialog, int which) {
        openHelpActivity();
    }

    private static void acknowledgeWrongAppDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Close-icon handler for the blocked-user popup, which cannot be dismissed any other way
     * because it is made non-cancelable.
     */
    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private void openHelpFromNewDialog(DialogInterface dialog, int which) {
        openHelpActivity();
    }

    private static void retryNewDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Three cases: on the first call it creates and shows the chat dialog. If the fragment is
     * still added, it shows its existing dialog again. Otherwise, after a dismiss, it shows the
     * same fragment again. The target fragment is set every time so the chat's result comes back
     * to onActivityResult.
     */
    private void openChat() {
        try {
            if (chatFragment == null) {
                chatFragment = ChatFragment.newInstance();
                chatFragment.setTargetFragment(LoginFragment.this, 103);
                chatFragment.show(requireActivity().getSupportFragmentManager(), null);
            } else if (chatFragment.isAdded()) {
                chatFragment.setTargetFragment(LoginFragment.this, 103);
                chatFragment.getDialog().show();
            } else {
                chatFragment.setTargetFragment(LoginFragment.this, 103);
                chatFragment.show(requireActivity().getSupportFragmentManager(), null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shared by every get-help button and by the forgot-password link; it starts HelpActivity with
     * a slide transition only while the fragment is attached.
     */
    private void openHelpActivity() {
        try {
            if (getActivity() != null) {
                Intent intent = new Intent(hostActivity, HelpActivity.class);
                startActivity(intent);
                hostActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        } catch (Exception e) {
            Log.e("Error", String.valueOf(e));
        }
    }

    /**
     * Unlike openHelpActivity there is no attachment check here; any exception is caught and
     * logged instead.
     */
    private void openLegalInfoActivity() {
        try {
            Intent intent = new Intent(getActivity(), LegalInfoActivity.class);
            startActivity(intent);
            hostActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
        } catch (Exception e) {
            Log.e("Error", String.valueOf(e));
        }
    }

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    private void showClosePopup() {
        closePopupOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * True shows the minimized bar and hides the chat button; false does the reverse, so only one
     * of the two is visible at a time.
     */
    private void setChatMinimized(Boolean chatMinimized) {
        if (chatMinimized) {
            minimizeLayout.setVisibility(View.VISIBLE);
            chatBtn.setVisibility(View.GONE);
        } else {
            minimizeLayout.setVisibility(View.GONE);
            chatBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies each non-null text from loginContent into its view. It then builds the footer as
     * prefix, link and two spaces, with a clickable link span and a help icon span. Any exception
     * is logged and the footer is left as it was.
     */
    private void bindLoginContent() {
        try {
            if (loginContent.getTitle() != null)
                loginContentTitle.setText(loginContent.getTitle());
            if (loginContent.getDescription() != null)
                loginContentDesc.setText(loginContent.getDescription());
            if (loginContent.getRegisterText() != null)
                btnRegister.setText(loginContent.getRegisterText());
            if (loginContent.getTooltip() != null)
                loginContentTooltip.setText(loginContent.getTooltip());

            // The footer is built only when both prefix and link exist, because the span offsets
            // below are computed from their lengths.
            if (loginContent.getFooterPrefix() != null && loginContent.getFooterLink() != null) {
                // The added space separates the prefix from the link. Example: prefix "Need help?"
                // (10 chars) becomes 11 chars, and with link "Click" the text "Need help? Click  "
                // has length 18.
                loginContent.setFooterPrefix(loginContent.getFooterPrefix() + " ");
                SpannableString ss = new SpannableString(loginContent.getFooterPrefix() + loginContent.getFooterLink() + "  ");
                // Attached below to the help icon character, so tapping the icon shows or hides
                // the tooltip view.
                ClickableSpan toggleTooltip = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        if (loginContentTooltip.getVisibility() == View.VISIBLE) {
                            loginContentTooltip.setVisibility(View.GONE);
                        } else {
                            loginContentTooltip.setVisibility(View.VISIBLE);
                        }
                    }
                };
                // The link span covers prefix length to prefix plus link length, [11,16) in the
                // example, draws the link in black and opens the help URL in a custom tab on tap.
                ss.setSpan(new ClickableSpan() {
                                @Override
                                public void updateDrawState(@NonNull TextPaint textPaint) {
                                    textPaint.setColor(Color.BLACK);
                                }

                                @Override
                                public void onClick(@NonNull View view) {
                                    try {
                                        // The click can come later than this method, so the
                                        // content is checked again before its help URL is read.
                                        if (loginContent != null) {
                                            //Open the help URL in a custom tab
                                            CustomTabsIntent.Builder customTabsIntent = new CustomTabsIntent.Builder();
                                            CustomTabsIntent customTabsIntentAux = customTabsIntent.build();
                                            customTabsIntent.setToolbarColor(getResources()
                                                    .getColor(is.leap.android.aui.R.color.colorPrimary));
                                            customTabsIntentAux.launchUrl(Objects.requireNonNull(getContext()), Uri
                                                    .parse(loginContent.getHelpUrl()));
                                        }
                                    } catch (Exception e) {
                                        Log.e("Error", String.valueOf(e));
                                    }
                                }
                            },
                        loginContent.getFooterPrefix().length(),
                        loginContent.getFooterPrefix().length() + loginContent.getFooterLink().length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Underlines the same range as the clickable link span.
                ss.setSpan(new UnderlineSpan(),
                        loginContent.getFooterPrefix().length(),
                        loginContent.getFooterPrefix().length() + loginContent.getFooterLink().length(),
                        0);

                // Replaces the second trailing space with the help icon: index prefix plus link
                // plus 1, so [17,18) in the example, which leaves index 16 as a space between link
                // and icon.
                ss.setSpan(new ImageSpan(getContext(), R.drawable.help_icon),
                        loginContent.getFooterPrefix().length() + loginContent.getFooterLink().length() + 1,
                        loginContent.getFooterPrefix().length() + loginContent.getFooterLink().length() + 2,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                // Gives the icon character the tooltip toggle, so the icon and the link each
                // trigger a different action.
                ss.setSpan(toggleTooltip,
                        loginContent.getFooterPrefix().length() + loginContent.getFooterLink().length() + 1,
                        loginContent.getFooterPrefix().length() + loginContent.getFooterLink().length() + 2,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                loginContentFooter.setText(ss);
                // Without LinkMovementMethod, taps on the TextView would not reach the
                // ClickableSpans.
                loginContentFooter.setMovementMethod(LinkMovementMethod.getInstance());
            }
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
        }
    }

    /**
     * Flags only one field: the username if it is empty, otherwise the password. The field
     * watchers clear the error as soon as that field is edited.
     */
    @Override
    public void showEmptyFieldsError() {
        if (etUsername.getText().toString().isEmpty()) {
            usernameInputLayout.setError(getString(R.string.empty_field_text));
        } else {
            passwordInputLayout.setError(getString(R.string.empty_field_text));
        }
    }

    /**
     * Chooses the title and message by checking currentAppCode for two fixed substrings in order,
     * with an English fallback. The title stays wrong_user_header except in the first branch. The
     * dialog is shown only while attached and can be closed only with its Ok button.
     */
    @Override
    public void showErrorMessage(int errorCode, String currentAppCode) {
        try {
            AlertDialog.Builder builder;
            String alertTitle = getString(R.string.wrong_user_header);
            String alertMessage;
            if (currentAppCode.contains("M\u00e9xico")) {
                alertTitle = "\u00a1Ups! esta es la aplicaci\u00f3n incorrecta.";
                alertMessage = "Hola, est\u00e1s intentando entrar al Brewmart de otro pa\u00eds.";
            } else if (currentAppCode.contains("brazil")) {
                alertMessage = "Ol\u00e1, voc\u00ea est\u00e1 tentando entrar em um App que n\u00e3o pertence ao seu usu\u00e1rio.";
            } else {
                alertMessage = "This does not seem to be the right App for you.";
            }

            if (getActivity() != null) {
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(alertTitle).setMessage(alertMessage).setCancelable(false)
                        .setPositiveButton("Ok",
                                LoginFragment::acknowledgeWrongAppDialog);
                AlertDialog alert = builder.create();
                alert.show();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Type 0 shows connection_error and type 2 shows wrong_user_error; any other value, including
     * 1, shows problems_to_log_in_text. Every variant offers try again, which closes the dialog,
     * and get help, which opens HelpActivity.
     */
    @Override
    public void showErrorCode(int type) {

        try {
            AlertDialog.Builder builder;

            // After onDestroy clears hostActivity no dialog is built, so late presenter callbacks
            // do nothing.
            if (hostActivity != null) {
                builder = new AlertDialog.Builder(hostActivity);
                if (type == 0) {
                    builder.setTitle(getString(R.string.trouble_logging_in))
                            .setMessage(getString(R.string.connection_error)).setCancelable(false)
                            .setPositiveButton(getString(R.string.try_again), (dialog, i) -> retryConnectionDialog(dialog, i))
                            .setNegativeButton(getString(R.string.get_help),
                                    (dialog, id) -> openHelpFromConnectionError(dialog, id));
                } else if (type == 2) {
                    builder.setTitle(getString(R.string.trouble_logging_in))
                            .setMessage(getString(R.string.wrong_user_error)).setCancelable(false)
                            .setPositiveButton(getString(R.string.try_again), (dialog, i) -> retryWrongUserDialog(dialog, i))
                            .setNegativeButton(getString(R.string.get_help),
                                    (dialog, id) -> openHelpFromWrongUser(dialog, id));
                } else {
                    builder.setTitle(getString(R.string.trouble_logging_in))
                            .setMessage(getString(R.string.problems_to_log_in_text)).setCancelable(false)
                            .setPositiveButton(getString(R.string.try_again), (dialog, i) -> retryProblemsDialog(dialog, i))
                            .setNegativeButton(getString(R.string.get_help),
                                    (dialog, id) -> openHelpFromProblems(dialog, id));
                }
                AlertDialog alert = builder.create();
                alert.show();
            }
        } catch (Exception activityNullError) {
            Log.e("ERROR", String.valueOf(activityNullError));
        }
    }

    /**
     * Public entry point that asks the presenter for the login content again; the result arrives
     * through showOauthClient like the first load.
     */
    public void refreshLogin() {
        loginPresenter.fetchOauthClient();
    }

    /**
     * Closing the chat goes through the confirmation overlay; the chat is dismissed only in
     * onActivityCloseChatYes.
     */
    @OnClick(R.id.close_chat)
    void closeChat() {
        showClosePopup();
    }

    /**
     * While loading, FLAG_NOT_TOUCHABLE makes the whole window ignore touches and the login button
     * is disabled. Calling it with false clears the flag and re-enables the button, so every true
     * call needs a matching false or the screen stays blocked.
     */
    @Override
    public void setLoading(boolean loading) {
        try {
            // getActivity returns null when detached; the resulting exception is caught and the
            // loading state is left unchanged.
            Window window = getActivity().getWindow();

            if (loading) {
                if (window != null) {
                    window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
                btnLogin.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                if (window != null) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
                btnLogin.setEnabled(true);
                progressBar.setVisibility(View.GONE);
            }
        } catch (Exception containerViewNull) {
        }
    }

    @Override
    public void onTavRequired() {
        // The stored user id may carry mask characters; stripping them leaves only digits for the
        // userid query parameter appended to the reset-password URL.
        String userDocument = stripFormatting(buildUserRequest().getUserId());
        String channelPass = "&userid=" + userDocument;
        DialogFragment resetPassword;
        // The reset page opens in a WebViewFragment dialog titled reset_my_password, with the step
        // argument set to 2 and the extra flag set to true.
        resetPassword =
                WebViewFragment.newInstanceWithStep("https://www.shop.example/storefront/resetPassword?channelmobile=true"
                        + channelPass, true, R.string.reset_my_password, 2);
        resetPassword.show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), null);
    }

    /**
     * The message is parsed as HTML so server-side markup shows as styled text; try again closes
     * the dialog and get help opens HelpActivity.
     */
    @Override
    public void showAccountSettings(AccountSettings accountSettings) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(Html.fromHtml(accountSettings.getMessage()))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.try_again_new), (dialog, i) -> retryNewDialog(dialog, i))
                .setNegativeButton(getString(R.string.get_help_new),
                        (dialog, id) -> openHelpFromNewDialog(dialog, id));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Uses the child fragment manager, so the terms dialog belongs to this fragment rather than to
     * the activity.
     */
    @Override
    public void showTav(boolean updatedVersion) {
        DialogFragment tac;
        tac = TACFragment.newInstance(true, updatedVersion);
        tac.show(getChildFragmentManager(), null);
    }

    /**
     * Stores the content first so that bindLoginContent and later clicks can read it. The register
     * area and footer are only made visible here, never hidden, and the title is hidden only when
     * both flags are off.
     */
    @Override
    public void showOauthClient(LoginContent loginContent) {
        this.loginContent = loginContent;

        if (loginContent.isRegisterVisible()) {
            registerLayout.setVisibility(View.VISIBLE);
        }

        if (loginContent.isFooterVisible()) {
            loginContentFooter.setVisibility(View.VISIBLE);
        }

        if (!loginContent.isRegisterVisible() && !loginContent.isFooterVisible()) {
            loginContentTitle.setVisibility(View.GONE);
        }
        bindLoginContent();
    }

    /**
     * Builds one text as header, subheader, details and note joined by three newlines. The
     * subheader becomes a bold underlined dial link and the note a bold underlined email link; the
     * popup shows the result with its title.
     */
    @Override
    public void showBlockedUser(BlockedUserInfo blockedInfo) {
        try {
            final Dialog dialog = new Dialog(getContext(), R.style.Theme_Dialog);
            dialog.setContentView(R.layout.blockeduser_popup);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // Example: header "A", subheader "BB", details "CCC" and note "DD" give
            // "A\nBB\nCCC\nDD", 11 characters, with the subheader at [2,4) and the note at [9,11).
            SpannableString ss = new SpannableString(blockedInfo.getHeader() + "\n" + blockedInfo.getSubheader() + "\n" + blockedInfo.getDetails() + "\n" + blockedInfo.getNote());
            ClickableSpan phone = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View textView) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL only opens the dialer with the encoded number filled in; the
                    // user still has to place the call.
                    intent.setData(Uri.parse("tel:" + Uri.encode(blockedInfo.getPhoneNumber().toString())));
                    startActivity(intent);
                }
            };
            ClickableSpan email = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View textView) {
                    try {
                        // The message/rfc822 type limits the chooser to email apps; if no activity
                        // can handle it, the exception is caught and logged.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{blockedInfo.getEmail()});
                        intent.setType("message/rfc822");
                        startActivity(intent);
                    } catch (Exception activityNotFoundException) {
                        Log.v("Error", "Email error");
                    }
                }
            };
            // The subheader starts one past the header because of the single newline between them.
            ss.setSpan(phone, blockedInfo.getHeader().length() + 1,
                    blockedInfo.getHeader().length() + blockedInfo.getSubheader().length() + 1, 33);
            ss.setSpan(new UnderlineSpan(), blockedInfo.getHeader().length() + 1,
                    blockedInfo.getHeader().length() + blockedInfo.getSubheader().length() + 1, 0);
            ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), blockedInfo.getHeader().length() + 1,
                    blockedInfo.getHeader().length() + blockedInfo.getSubheader().length() + 1, 0);
            // The note starts at header plus subheader plus details plus 3, one position for each
            // of the three newlines before it.
            ss.setSpan(email,
                    blockedInfo.getHeader().length() + blockedInfo.getSubheader().length() + blockedInfo.getDetails().length() + 3,
                    blockedInfo.getHeader().length() + blockedInfo.getSubheader().length() + blockedInfo.getDetails().length() + blockedInfo.getNote().length() + 3,
                    33);
            ss.setSpan(new UnderlineSpan(), blockedInfo.getHeader().length() + blockedInfo.getSubheader().length()
                            + blockedInfo.getDetails().length() + 3,
                    blockedInfo.getHeader().length() + blockedInfo.getSubheader().length() + blockedInfo.getDetails().length()
                            + blockedInfo.getNote().length() + 3, 0);
            ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
                    blockedInfo.getHeader().length() + blockedInfo.getSubheader().length() + blockedInfo.getDetails().length() + 3,
                    blockedInfo.getHeader().length() + blockedInfo.getSubheader().length() + blockedInfo.getDetails().length()
                            + blockedInfo.getNote().length() + 3, 0);
            TextView pricetag = dialog.findViewById(R.id.block_content);
            // LinkMovementMethod lets the phone and email spans receive taps inside the popup
            // text.
            pricetag.setText(ss);
            pricetag.setMovementMethod(LinkMovementMethod.getInstance());
            ImageView cancelDialog = dialog.findViewById(R.id.close);
            TextView title = dialog.findViewById(R.id.block_title);
            title.setText(blockedInfo.getTitle());
            // Because the dialog is non-cancelable, this close icon is the only way to dismiss it.
            cancelDialog.setOnClickListener(v -> dismissDialog(dialog, v));
            dialog.setCancelable(false);
            dialog.show();
        } catch (Exception containerViewNull) {
            Log.e("Error", String.valueOf(containerViewNull));
        }
    }

    /**
     * NEW_TASK starts the home activity and finish removes the host activity, so the back button
     * does not return to the login screen. hostActivity must still be set when this is called.
     */
    @Override
    public void navigateHome() {
        startActivity(new Intent(hostActivity, EtradeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        hostActivity.finish();
    }

    @OnClick(R.id.btn_chat_no)
    void onActionCloseChatNo() {
        closePopupOverlay.setVisibility(View.GONE);
    }

    /**
     * Confirming hides the overlay, brings back the chat button and dismisses the chat.
     * chatFragment is kept, so the next openChat takes the branch that shows it again.
     */
    @OnClick(R.id.btn_chat_yes)
    void onActionCloseChatYes() {
        closePopupOverlay.setVisibility(View.GONE);
        setChatMinimized(false);
        if (chatFragment != null) {
            chatFragment.dismiss();
        }
    }

    @OnClick(R.id.chatBtn)
    void setChatBtnClick() {
        openChat();
    }

    @OnClick(R.id.maximize_btn)
    void setMaxChatBtnClick() {
        openChat();
    }

    /**
     * Logs a forgot_password analytics event with reset_type set to "link click". An analytics
     * failure is logged and does not stop the help screen from opening.
     */
    @OnClick(R.id.forgot_password_link)
    void onForgotPassword() {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("reset_type", "link click");
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
            mFirebaseAnalytics.logEvent("forgot_password", bundle);
        } catch (Exception e) {
            Log.e("Error", String.valueOf(e));
        }
        openHelpActivity();
    }

    @OnClick(R.id.action_legal_info)
    void onFShowLegalInfo() {
        openLegalInfoActivity();
    }

    /**
     * Hides the soft keyboard, then passes the username exactly as shown, mask characters
     * included, together with the password to the presenter.
     */
    @OnClick(R.id.btn_login)
    void onLogin() {
        try {
            InputMethodManager imm = (InputMethodManager) Objects
                    .requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(Objects.requireNonNull(getView()).getWindowToken(), 0);
            loginPresenter.login(etUsername.getText().toString(), etPassword.getText().toString());
        } catch (Exception e) {
            Log.e("Error", String.valueOf(e));
        }
    }

    @OnClick(R.id.btn_register_new)
    void onRegister() {
        try {
            // Before showOauthClient has delivered content there is no register URL, so the tap
            // does nothing.
            if (loginContent != null) { //Carregando a Web View para o registro
                DialogFragment registerDialog;
                registerDialog = WebViewFragment.newInstance(loginContent.getRegisterUrl(), true,
                        R.string.create_new_account);
                registerDialog.show(requireActivity().getSupportFragmentManager(), null);
            }
        } catch (Exception e) {
            Log.e("Error", String.valueOf(e));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked, so any OK result that carries data is read as a chat result;
        // its "status" extra, false when missing, sets the minimized state.
        if ((data != null && getActivity() != null) && Activity.RESULT_OK == resultCode) {
            Log.v("return", "Return from chat");
            setChatMinimized(data.getBooleanExtra("status", false));
        }
    }

    /**
     * This overload stores the activity only below API 23; the Context overload below also assigns
     * hostActivity from getActivity.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            hostActivity = activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        hostActivity = getActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must happen here, before onViewCreated uses loginPresenter.
        getComponent(AppComponent.class).inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        // The root view drops touches that arrive while another window covers it, so taps cannot
        // reach the login form through an overlay.
        view.setFilterTouchesWhenObscured(true);
        ButterKnife.bind(this, view);

        forgotPasswordLink.setPaintFlags(forgotPasswordLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        etPassword.setTransformationMethod(new PasswordTransformationMethod());
        // Stays disabled until both field watchers have called updateLoginButton with non-empty
        // text.
        btnLogin.setEnabled(false);

        etUsername.addTextChangedListener(new TextWatcher() {
            // Holds the digit count from before each edit; onTextChanged reformats only when the
            // digit count has changed.
            int previousLength = 0;

            @Override
            public void afterTextChanged(Editable editable) {
                updateLoginButton();
                Log.v("focus", "*******after*********");
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // When setText runs inside onTextChanged, this nested call records the new digit
                // count, so the nested onTextChanged sees no change and the recursion stops after
                // one level.
                previousLength = etUsername.getText().toString().replaceAll("[./-]", "").length();
                Log.v("focus", "********before********");
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                usernameInputLayout.setErrorEnabled(false);
                Log.v("focus", "****************");
                // The focus check keeps the programmatic setText in formatUsername from being
                // reformatted here.
                if (etUsername.hasFocus()) {
                    String aux = etUsername.getText().toString().replaceAll("[./-]", "");
                    // Fewer than 2 digits are left as typed. For 2 to 4 digits the first separator
                    // is inserted: "123" becomes "12.3".
                    if (aux.length() >= 2 && aux.length() < 5 && previousLength != aux.length()) {
                        String part1 = aux.substring(0, 2);
                        String part2 = aux.substring(2);
                        etUsername.setText(String.format(Locale.US, "%s.%s", part1, part2));
                    } else if (aux.length() >= 5 && aux.length() < 8 && previousLength != aux.length()) {
                        String part1 = aux.substring(0, 2);
                        String part2 = aux.substring(2, 5);
                        String part3 = aux.substring(5);
                        etUsername.setText(String.format(Locale.US, "%s.%s.%s", part1, part2, part3));
                    } else if (aux.length() >= 8 && aux.length() < 12 && previousLength != aux.length()) {
                        String part1 = aux.substring(0, 2);
                        String part2 = aux.substring(2, 5);
                        String part3 = aux.substring(5, 8);
                        String part4 = aux.substring(8);
                        etUsername.setText(String.format(Locale.US, "%s.%s.%s/%s", part1, part2, part3, part4));
                    } else if (aux.length() >= 12 && aux.length() <= 14 && previousLength != aux.length()) {
                        String part1 = aux.substring(0, 2);
                        String part2 = aux.substring(2, 5);
                        String part3 = aux.substring(5, 8);
                        String part4 = aux.substring(8, 12);
                        String part5 = aux.substring(12);
                        etUsername.setText(String.format(Locale.US, "%s.%s.%s/%s-%s", part1, part2, part3, part4, part5));
                    } else if (aux.length() > 14) {
                        String part1 = aux.substring(0, 2);
                        String part2 = aux.substring(2, 5);
                        String part3 = aux.substring(5, 8);
                        String part4 = aux.substring(8, 12);
                        String part5 = aux.substring(12, 14);
                        etUsername.setText(String.format(Locale.US, "%s.%s.%s/%s-%s", part1, part2, part3, part4, part5));
                    }
                    // setText moves the cursor to the start, so it is put back at the end for the
                    // next keystroke.
                    etUsername.setSelection(etUsername.length());
                }
            }
        });

        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                passwordInputLayout.setErrorEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateLoginButton();
            }
        });

        etUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // Left-pad with zeros to a full 14-digit CNPJ before masking
                    String aux = etUsername.getText().toString().replaceAll("[./-]", "");
                    // Pads only when there are between 1 and 13 digits. Example: "123456789" gets
                    // five zeros, becoming "00000123456789", which is then masked as
                    // "00.000.123/4567-89".
                    if (aux.length() > 0 && aux.length() < 14) {
                        String aux1 = aux;
                        // aux is never changed inside the loop, so the bound stays at 14 -
                        // aux.length() and exactly that many zeros are added.
                        for (int i = 0; i < 14 - aux.length(); i++) {
                            aux1 = "0" + aux1;
                        }
                        formatUsername(aux1);
                    }
                }
            }
        });

        try {
            // The chat button's visibility comes from the session's chat-bot flag; if reading it
            // throws, the button keeps its layout default.
            UserSession userSession = new UserSession(getContext());
            int visibilityState = userSession.isChatBotEnabled() ? View.VISIBLE : View.GONE;
            chatBtn.setVisibility(visibilityState);
        } catch (Exception e) {
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views are bound by now, so the presenter can call showOauthClient and the other view
        // methods safely after attaching.
        loginPresenter.attachView(this);
        loginPresenter.fetchOauthClient();
    }

    @Override
    public void onDestroy() {
        // Cleared so presenter callbacks arriving after destruction find null here: showErrorCode
        // skips its dialog, and openHelpActivity checks attachment first.
        hostActivity = null;
        super.onDestroy();
    }
}
