/*
 * Shows a terms-and-conditions web page in a full-screen dialog and handles the accept, cancel and
 * back actions around it. The order of setup matters: onCreate injects the loader, onCreateView
 * reads the arguments and binds the views, and onViewCreated creates the session, attaches this
 * fragment to the loader and only then loads the page. Accept stays useless until onPageFinished
 * enables it; pressing it calls loader.load(). The TermsView methods then drive the overlay, the
 * error dialogs and the navigation, and the fromLogin flag picks which screen each path opens.
 */
package com.zennelio.view.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zennelio.heishopbrazil.R;
import com.zennelio.view.activity.EtradeActivity;
import com.zennelio.view.activity.IntroActivity;
import com.zennelio.view.activity.LoginActivity;

import model.Credentials;
import di.AppComponent;
import model.AnalyticsTracker;
import app.login.AuthTokenLoader;
import app.core.CredentialMapper;
import app.core.EncryptedPrefs;
import app.core.UserSession;
import contract.LoginHost;
import ui.TermsView;
import base.BaseDialogFragment;

import java.util.Objects;

public class TACFragment extends BaseDialogFragment implements TermsView {

    @BindView(R.id.webview_tac)
    WebView webview_tac;
    @BindView(R.id.btn_tacaccept)
    Button btn_tacaccept;
    @BindView(R.id.loading_overlay)
    RelativeLayout loadingOverlay;

    /**
     * Not assigned anywhere in this class except through component.inject(this) in onCreate, and
     * it must be set before onViewCreated calls attachView.
     */
    AuthTokenLoader loader;
    /**
     * Created in onViewCreated; setupWebView reads the terms URL from it, so it must exist before
     * that call.
     */
    UserSession session;

    // Set only when the parent fragment is not a LoginFragment.
    private LoginHost parentListener;

    /**
     * Stays false when the arguments lack the key, because Bundle.getBoolean defaults to false.
     * For example, newInstanceForUpdate never sets it, so that path always navigates to
     * IntroActivity.
     */
    Boolean fromLogin = false;
    boolean mandatoryEmail = false;

    /**
     * Removes dots, slashes and hyphens, e.g. "12.345/678-9" becomes "123456789"; throws on a null
     * phone.
     */
    private String stripPhoneFormatting(String phone) {
        return phone.replaceAll("[./-]", "");
    }

    /**
     * Reads the stored user string from a new UserSession, decrypts it under the "user" key and
     * maps the JSON to Credentials; any failure propagates to the caller.
     */
    private Credentials buildUserData() {
        String encUser = new UserSession(getContext()).getUser();
        return CredentialMapper.fromJson(new EncryptedPrefs().decrypt("user", encUser));
    }

    /**
     * Returning false leaves the dialog's default key handling in place, so back still reaches the
     * dialog after the loader calls are cancelled and the activity is finished.
     */
    private boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            loader.cancelCalls();
            requireActivity().finish();
        }
        return false;
    }

    private static void dismissRetryDialog(DialogInterface dialog, int which) { dialog.cancel(); }
    private void onGetHelpClicked(DialogInterface dialog, int which) { goToNextScreen(); }

    private static void dismissProblemDialog(DialogInterface dialog, int which) { dialog.cancel(); }
    private void onProblemHelpClicked(DialogInterface dialog, int which) { goToNextScreen(); }

    /**
     * Stores only the mandatory-email flag, under the same key that onCreateView reads.
     */
    public static TACFragment newInstanceForUpdate(boolean mandatoryEmail, String websiteUrl) {
        TACFragment instance = new TACFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("mandatorUpdateEmail", mandatoryEmail);
        instance.setArguments(arguments);
        instance.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppDialogTheme);
        return instance;
    }

    /**
     * The first parameter becomes fromLogin, which chooses between the login and intro
     * destinations later on.
     */
    public static TACFragment newInstance(boolean argument, boolean mandatoryEmail) {

        TACFragment instance = new TACFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("fromLogin", argument);
        arguments.putBoolean("mandatorUpdateEmail", mandatoryEmail);
        instance.setArguments(arguments);
        instance.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppDialogTheme);
        return instance;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the dialog's content is set, so it comes first, before
        // any window styling.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Window window = dialog.getWindow();
        // setStatusBarColor only takes effect while the window draws the system bar backgrounds,
        // hence this flag first; the light-status-bar flag then gives dark icons on the primary
        // color.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        dialog.setOnKeyListener(this::onDialogKey);
        return dialog;
    }

    @Override
    public boolean hasAuthToken() {
        // Answers with the mandatory-email argument, not with any token state kept here.
        return mandatoryEmail;
    }

    /**
     * Reached from Cancel and from both "get help" buttons; the host activity is always finished
     * after the new one starts.
     */
    public void goToNextScreen() {
        if (fromLogin) {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), IntroActivity.class);
            startActivity(intent);
        }
        getActivity().finish();
    }

    @Override
    public void showError(int errorCode) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Code 0 gets the connection-error message and every other code the generic login-problem
        // text. Both dialogs are non-cancelable, so the user must pick: "try again" only closes
        // the dialog, while "get help" leaves the screen.
        if (errorCode == 0 ) {
            builder.setTitle(getString(R.string.trouble_logging_in))
                    .setMessage(getString(R.string.connection_error))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.try_again), TACFragment::dismissRetryDialog)
                    .setNegativeButton(getString(R.string.get_help), this::onGetHelpClicked);
        } else {
            builder.setTitle(getString(R.string.trouble_logging_in))
                    .setMessage(getString(R.string.problems_to_log_in_text))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.try_again), TACFragment::dismissProblemDialog)
                    .setNegativeButton(getString(R.string.get_help), this::onProblemHelpClicked);
        }
        builder.create().show();
    }

    @Override
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            loadingOverlay.setVisibility(View.VISIBLE);
        } else {
            loadingOverlay.setVisibility(View.GONE);
        }

    }

    @Override
    public void onLoginFailure() {
        try {
            // Any exception, such as no stored user or one that cannot be decrypted, is caught and
            // ignored, and this dialog stays open.
            String dataToLoad = "https://www.store.example/storefront/resetPassword?channelmobile=true" +
                    "&userid=" + stripPhoneFormatting(buildUserData().getUserId());

            // From login, the reset page opens with step 2 and no listener; otherwise it opens
            // with step 1 and the parent host as listener.
            WebViewFragment dialog = fromLogin
                    ? WebViewFragment.newInstanceWithStep(dataToLoad,true,R.string.reset_my_password,2)
                    : WebViewFragment.newInstanceWithListener(dataToLoad,true,R.string.reset_my_password,1, parentListener);

            dialog.show(requireActivity().getSupportFragmentManager(),null);
            // dismissAllowingStateLoss avoids an exception when the activity state has already
            // been saved.
            dismissAllowingStateLoss();
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public void onLoginSuccess() {
        try {
            // From login, EtradeActivity starts in a new task with both flags and the host
            // finishes. Otherwise the parent host opens the main screen, and any exception in
            // either branch is swallowed.
            if (fromLogin) {
                Intent intent = new Intent(getActivity(), EtradeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("fromTac", true);
                intent.putExtra("isMandatoryEmailPhone",mandatoryEmail);
                startActivity(intent);
                requireActivity().finish();
            } else {
                parentListener.openMainScreen();
                dismissAllowingStateLoss();
            }
        } catch (Exception e) {
            return;
        }
    }

    private void setupWebView(WebView webView) {

        // The overlay stays visible until onPageFinished hides it.
        setLoading(true);

        webView.setWebViewClient(new TacWebViewClient());
        // Pins text at 100% so the terms page does not follow the system font scale.
        webView.getSettings().setTextZoom(100);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(session.getTermsConditionsUrl());
    }

    /**
     * Both shouldOverrideUrlLoading overloads lowercase the URL before handleUrl, so every
     * comparison there runs against lowercase text; for example "?returnUrl=" still matches
     * "?returnurl=".
     */
    private class TacWebViewClient extends WebViewClient {
        // Forgot-password success returns to the intro screen; login-related URLs open the login screen.
        private boolean handleUrl(WebView view, String url) {

            // Logs the analytics event, then restarts IntroActivity with the reset flag and
            // finishes the host activity.
            if(url.endsWith("forgotpassword/success")){
                new AnalyticsTracker(getActivity().getApplicationContext()).track("HBZ_Forgot_password");

                Intent intent = new Intent(getActivity(),IntroActivity.class)
                        .putExtra("reset_password_bundle", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                getActivity().finish();

                return true;
            }

            if (url.contains("?returnurl=")
                    || url.equals("https://www.store.example//")
                    || url.equals("https://www.store.example/storefront/?site=hbr01")
                    || url.equals("https://www.store.example/storefront?site=hbr01")
                    || url.contains("storefront/login")
            ) {
                // Unlike the forgot-password branch, the host activity is not finished here.
                startActivity(new Intent(getActivity(), LoginActivity.class));
                return true;
            }

            // The default WebViewClient returns false, so the WebView loads the URL itself.
            return super.shouldOverrideUrlLoading(view,url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString().toLowerCase();
            return handleUrl(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            url = url.toLowerCase();
            return handleUrl(view, url);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // HTTP auth requests are intentionally left unanswered.
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every finished page load, so the first completed load is enough to enable
            // the accept button.
            super.onPageFinished(view, url);
            setLoading(false);
            btn_tacaccept.setEnabled(true);
            btn_tacaccept.setBackgroundResource(R.drawable.btn_black_round);

            btn_tacaccept.setTextAppearance(getActivity(), R.style.EtradeBtnBlack);


        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tac, container, false);
        // Touches are dropped while another window covers this view, so the accept button cannot
        // be pressed through an overlay.
        v.setFilterTouchesWhenObscured(true);

        try {
            // With no arguments bundle the call throws, the exception is swallowed, and the
            // default value stays.
            fromLogin = getArguments().getBoolean("fromLogin");
        } catch (Exception e) {
        }

        try {
            mandatoryEmail = getArguments().getBoolean("mandatorUpdateEmail");
        } catch (Exception exception) {
        }

        // Binding must happen before onViewCreated touches the WebView, the button or the overlay.
        ButterKnife.bind(this, v);
        try {
            // Remote debugging of WebView content is enabled only when the app is built
            // debuggable.
            WebView.setWebContentsDebuggingEnabled(
                    (requireContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        } catch (Exception e) {
        }

        return v;
    }

    @OnClick(R.id.cancel_btn)
    void onCancel() {
        // requireNonNull throws if the fragment is detached or has no view; the keyboard is hidden
        // before leaving the screen.
        InputMethodManager inputMethodManager =
                (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);

        inputMethodManager.hideSoftInputFromWindow(Objects.requireNonNull(this.getView()).getWindowToken(), 0);

        goToNextScreen();
    }

    @OnClick(R.id.btn_tacaccept)
    void onContinue() {
        InputMethodManager inputMethodManager =
                (InputMethodManager) Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);

        inputMethodManager.hideSoftInputFromWindow(Objects.requireNonNull(this.getView()).getWindowToken(), 0);

        // The button is enabled only after onPageFinished, so this call runs once the terms have
        // loaded.
        loader.load();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run before onViewCreated uses the loader.
        AppComponent component = getComponent(AppComponent.class);
        component.inject(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        session = new UserSession(getActivity());

        loader.attachView(this);

        // A null parent also fails the instanceof check, and casting null leaves parentListener
        // null.
        if (!(getParentFragment() instanceof LoginFragment))
            parentListener = (LoginHost) getParentFragment();

        // setOnClickListener makes the overlay clickable even with a null listener, so it absorbs
        // touches meant for the views beneath it while it is shown.
        loadingOverlay.setOnClickListener(null);
        setupWebView(webview_tac);
    }
}
