/*
 * A full-screen dialog loads one URL into one of two WebViews, the reset-password view or the
 * legal-terms view, chosen by resetPasswordMode. It also intercepts navigation so that certain
 * pages become native screens. A factory method stores the url, title resource, flow step and
 * optional LoginHost in fields before the dialog is shown. onCreate injects dependencies and
 * starts a NewRelic interaction, onCreateView picks and loads the WebView, and UrlOverrideClient
 * routes every navigation. On a reset-password success page, the query-string credentials are
 * saved through the presenter, and flowStep then decides whether to open EtradeActivity or to
 * fetch a token in onLogin and hand control to the LoginHost. A chat dialog and a minimized-chat
 * bar are switched by buttons and by the chat's result.
 */
package com.zennelio.view.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zennelio.heishopbrazil.R;
import com.zennelio.view.activity.EtradeActivity;
import com.zennelio.view.activity.IntroActivity;
import com.zennelio.view.activity.LoginActivity;
import com.newrelic.agent.android.NewRelic;

import app.login.WebViewDownloader;

import api.ApiClientBuilder;
import api.ApiService;

import model.Credentials;

import network.NetworkUtils;

import di.AppComponent;

import model.AnalyticsTracker;
import model.AuthResponse;

import app.core.AuthHelper;
import app.core.ConnectionErrorHelper;
import app.core.ErrorHandler;
import app.core.UserSession;

import listener.LoginHost;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import base.BaseDialogFragment;

import java.io.File;
import java.util.Objects;

import javax.inject.Inject;

public class WebViewFragment extends BaseDialogFragment {


    @BindView(R.id.action_close)
    ImageView actionClose;

    @BindView(R.id.header)
    TextView header;

    @BindView(R.id.webview_legal_terms)
    WebView webviewLegalTerms;

    @BindView(R.id.webview_reset_password)
    WebView webviewResetPassword;

    @BindView(R.id.loading_overlay)
    RelativeLayout loadingOverlay;

    @BindView(R.id.chatBtn)
    LinearLayout chatBtn;

    @BindView(R.id.minimized_view_layout)
    LinearLayout minimizeLayout;

    @BindView(R.id.close_popup)
    LinearLayout closePopupOverlay;

    /**
     * Handles mail, tel, downloads and permission requests, and holds the saved Credentials and
     * settings. onViewCreated gives it this fragment.
     */
    @Inject
    WebViewDownloader presenter;

    /**
     * Set only through newInstanceWithListener. Both onLogin callbacks call openMainScreen on it.
     */
    LoginHost loginListener;

    /**
     * Created lazily by openChat and then reused, so the same chat dialog is shown again instead
     * of being rebuilt.
     */
    ChatFragment chatFragment;

    @Inject
    ErrorHandler errorTracker;

    /**
     * The token request started by onLogin. It is replaced on every call.
     */
    private Call<AuthResponse> loginCall;
    private int titleResId;
    /**
     * The value returned by NewRelic.startInteraction in onCreate. onPageFinished ends it after
     * every page load.
     */
    private String interactionName;
    private String url;
    /**
     * Chooses what a reset-password success page does. The default 0 and 2 open EtradeActivity, 1
     * logs in through onLogin, and any other value does nothing. Any nonzero value also lets
     * onPageFinished reload the start URL once.
     */
    private int flowStep = 0;
    /**
     * Stays true until onPageFinished, with a nonzero flowStep, sees a page that is not the reset
     * page. Clearing it there limits the reload of the start URL to a single time.
     */
    private boolean awaitingResetPage = true;
    private boolean resetPasswordMode = false;


    /**
     * Removes every dot, slash and hyphen, so "12.345/678-9" becomes "123456789". onLogin applies
     * it to the user id before sending it.
     */
    private String stripSeparators(String input){
        return input.replaceAll("[./-]", "");
    }

    private boolean isResetPasswordMode(){
        return resetPasswordMode;
    }

    private String getUrl(){
        return url;
    }

    /**
     * Installed on whichever WebView loadWebView is given. Both shouldOverrideUrlLoading overloads
     * delegate to handleUrlNavigation, and returning true stops the WebView from loading the URL
     * itself.
     */
    private class UrlOverrideClient extends WebViewClient {

        /**
         * Tests the URL against the rules in order and the first match wins. The
         * "forgotpassword/success" test must come before the broader "/forgotpassword/" test, or
         * the success page would simply be blocked.
         */
        private boolean handleUrlNavigation(WebView view, String url) {
            // Matching uses this lowercased copy, but the reset-success branches parse the
            // original url, so the username and password keep their case.
            String loweredUrl= url.toLowerCase();
            // On the forgot-password success page, it tracks the event, restarts at IntroActivity
            // with the reset_password_bundle extra set to true, and finishes the host activity.
            if (loweredUrl.endsWith("forgotpassword/success")){
                new AnalyticsTracker(getContext()).track("HBZ_Forgot_password");
                startActivity(new Intent(getActivity(), IntroActivity.class)
                        .putExtra("reset_password_bundle", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                getActivity().finish();
                return true;
            }
            // Every other page under /forgotpassword/ is swallowed: true is returned and nothing
            // is loaded.
            if (loweredUrl.contains("/forgotpassword/")){
                return true;
            } else if (loweredUrl.contains("?returnurl=") || loweredUrl.equals("https://www.storefront.example//") || loweredUrl.equals("https://www.storefront.example/hintetradeb2bstorefront/?site=hbr01") || loweredUrl.equals("https://www.storefront.example/hintetradeb2bstorefront?site=hbr01")) {
                // Storefront home and return-url pages send the user back to the native login
                try {
                    if (getActivity()!=null){
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                        getActivity().finish();
                    }
                } catch (Exception e){
                    Log.e("Error",e.getMessage());
                }

                return true;
            } else if (loweredUrl.startsWith("mailto:")){
                presenter.openMail(loweredUrl);
                return true;
            } else if (loweredUrl.startsWith("tel:")){
                presenter.openUrl(loweredUrl);
                return true;
            } else if (loweredUrl.contains("hintetradeb2bstorefront/login")){
                try {
                    if (getActivity()!=null){
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                    }
                } catch (Exception e){
                    Log.e("Error",e.getMessage());
                }

                return true;
            } else if (loweredUrl.contains("resetpasswordsuccess")) {
                // Step 0, the default from newInstance, saves the credentials, opens
                // EtradeActivity with fromTac set, and finishes the host.
                if (flowStep == 0 ) {
                    try {
                        Uri uri = Uri.parse(url);
                        Credentials credentials = new Credentials(
                                uri.getQueryParameter("username"),
                                uri.getQueryParameter("password")
                        );
                        presenter.saveSession(credentials);
                        Intent intent =
                                new Intent(getActivity(), EtradeActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("fromTac", true);
                        startActivity(intent);
                        getActivity().finish();
                    } catch (Exception ignored) {
                    }
                } else
                    if (flowStep == 1) {
                        try {
                            Uri uri = Uri.parse(url);
                            Credentials credentials = new Credentials(
                                    uri.getQueryParameter("username"),
                                    uri.getQueryParameter("password")
                            );
                            presenter.saveSession(credentials);
                            setLoading(true);
                            onLogin();
                        } catch (Exception ignored) {
                        } } else if (flowStep == 2 ) {
                    // Step 2 does the same as step 0 but finishes through requireActivity.
                    try {
                        Uri uri = Uri.parse(url);
                        Credentials credentials = new Credentials(
                                uri.getQueryParameter("username"),
                                uri.getQueryParameter("password")
                        );
                        presenter.saveSession(credentials);
                        Intent intent = new Intent(getActivity(), EtradeActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("fromTac", true);
                        startActivity(intent);
                        requireActivity().finish();
                    } catch (Exception ignored) {
                    }
                }
                return true;
            } else if (loweredUrl.contains("welcome")){
                toast("Sua senha foi alterada com sucesso");
                startActivity(
                        new Intent(requireActivity(), IntroActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                );
                requireActivity().finish();

            } else {
                // For unmatched URLs the default WebViewClient decision applies, so the WebView
                // loads them.
                return UrlOverrideClient.super.shouldOverrideUrlLoading(view, url);
            }
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlNavigation(view, request.getUrl().toString());
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrlNavigation(view, url);
        }

        /**
         * While awaitingResetPage is true and flowStep is nonzero, a page whose URL contains
         * "resetPassword" (the check is case-sensitive) hides the overlay. Any other page clears
         * the flag and reloads the start URL with the overlay still showing. For example, with
         * flowStep 1, if the start URL redirects to a page without that text, the flag drops and
         * the URL is reloaded, and the next finish takes the else branch and hides the overlay.
         */
        @Override
        public void onPageFinished(final WebView view, String url) {
            super.onPageFinished(view, url);
            // Outside the reset password page, the start URL is loaded once more
            if (awaitingResetPage && flowStep != 0) {
                if (url.contains("resetPassword")) {
                    setLoading(false);
                } else {
                    awaitingResetPage = false;
                    webviewResetPassword.loadUrl(getUrl());
                }
            } else {
                setLoading(false);
            }
            NewRelic.endInteraction(interactionName);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler handler, String host, String realm) {
            // HTTP auth challenges are left unanswered
        }


        /**
         * Only a timeout, and only on API 23 and above where WebResourceError.getErrorCode exists,
         * opens the connection dialog. Other errors show nothing.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int errorCode = error.getErrorCode();
                if (errorCode == ERROR_TIMEOUT) {
                    showConnectionError();
                }
            }
        }

    }

    private void setLoading(boolean visible){
        if (visible){
            loadingOverlay.setVisibility(View.VISIBLE);
        }else {
            loadingOverlay.setVisibility(View.GONE);
        }

    }

    private static void cancelConnectionDialog (DialogInterface dialog , int id){
        dialog.cancel();
    }

    private static void cancelPermissionDialog (DialogInterface dialog , int id){
        dialog.cancel();
    }

    /**
     * The rationale dialog's OK button calls this to ask the presenter for permissions again.
     */
    private void retryPermissionRequest(DialogInterface dialog , int id){
        presenter.requestPermissions();
    }

    /**
     * From API 33 the download starts without a WRITE_EXTERNAL_STORAGE check. Below that, a
     * missing permission triggers a request and this download is dropped, so the user has to start
     * it again after granting.
     */
    private void handleDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength){
        if (Build.VERSION.SDK_INT >= 33){
            presenter.downloadFile(url,userAgent,contentDisposition,mimeType);
        } else {
            if (AuthHelper.isPermissionGranted(getContext(),Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                presenter.downloadFile(url,userAgent,contentDisposition,mimeType);
            } else {
                AuthHelper.requestPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * Handles three cases: a first call creates and shows the chat, an added chat has its dialog
     * shown again, and a created but detached chat is shown again. Target code 103 is set every
     * time so the chat's result reaches onActivityResult. Exceptions are swallowed.
     */
    private void openChat(){
        try {
            if (chatFragment == null) {
                chatFragment = ChatFragment.newInstance();
                chatFragment.setTargetFragment(this, 103);
                chatFragment.show(requireActivity().getSupportFragmentManager(), null);
            } else {
                if (chatFragment.isAdded()) {
                    chatFragment.setTargetFragment(this, 103);
                    chatFragment.getDialog().show();
                } else {
                    chatFragment.setTargetFragment(this, 103);
                    chatFragment.show(requireActivity().getSupportFragmentManager(), null);
                }
            }
        } catch (Exception e){

        }
    }

    /**
     * Builds an ACTION_SEND intent typed message/rfc822 so that mail apps can handle it. The CC
     * goes in as a single string. It returns null only when building throws, after the error is
     * logged.
     */
    private Intent buildEmailIntent(String email,String subject,String body,String cc) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_CC, cc);
            emailIntent.setType("message/rfc822");
            return emailIntent;
        } catch (Exception e) {
            errorTracker.logError(e);
        }
        return null;
    }

    /**
     * Leaves flowStep at 0 and sets no LoginHost. The values live only in fields, and
     * setRetainInstance in onCreate keeps them across activity recreation.
     */
    public static WebViewFragment newInstance(final String url,final boolean resetPasswordMode, final int titleResId) {
        final WebViewFragment fragment = new WebViewFragment();
        fragment.setUrl(url);
        fragment.setTitleRes(titleResId);
        fragment.setResetPasswordMode(resetPasswordMode);
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppDialogTheme);
        return fragment;
    }

    /**
     * Like newInstance, but also sets flowStep and still sets no LoginHost.
     */
    public static WebViewFragment newInstanceWithStep(final String url,final boolean resetPasswordMode,final int titleResId, final int step) {
        final WebViewFragment fragment = new WebViewFragment();
        fragment.setUrl(url);
        fragment.setTitleRes(titleResId);
        fragment.setFlowStep(step);
        fragment.setResetPasswordMode(resetPasswordMode);
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppDialogTheme);
        return fragment;
    }

    /**
     * The only factory that supplies a LoginHost, which onLogin's callbacks call.
     */
    public static WebViewFragment newInstanceWithListener(final String url,final boolean resetPasswordMode, final int titleResId, final int step, final LoginHost listener) {
        final WebViewFragment fragment = new WebViewFragment();
        fragment.setUrl(url);
        fragment.setTitleRes(titleResId);
        fragment.setFlowStep(step);
        fragment.setLoginListener(listener);
        fragment.setResetPasswordMode(resetPasswordMode);
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppDialogTheme);
        return fragment;
    }

    /**
     * Shows a dialog that cannot be cancelled by touch and whose only button closes it. It is
     * skipped when the fragment is detached, and failures are only logged.
     */
    private void showConnectionError(){
        try {
            if (getActivity()!=null){
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.connection_error))
                        .setCancelable(false)
                        .setNegativeButton(getString(R.string.cancel), (dialog, id) ->
                                cancelConnectionDialog(dialog,id))
                        .show();
            }
        }catch (Exception e){
            Log.e("Error",e.getMessage());
        }
    }

    private void setFlowStep(int step){
        flowStep = step;
    }

    private void setTitleRes(final int resId) {
        this.titleResId = resId;
    }

    private void setResetPasswordMode(final boolean resetPasswordMode) {
        this.resetPasswordMode = resetPasswordMode;
    }

    /**
     * Shows the overlay first, and onPageFinished hides it. The client and download listener are
     * attached before loadUrl so the very first navigation is already routed. Text zoom 100
     * ignores the system font scale, and JavaScript and DOM storage are enabled for the page.
     */
    private void loadWebView(WebView webView) {
        try {
            setLoading(true);
            webView.setWebViewClient(new UrlOverrideClient());
            webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> handleDownload(url,userAgent,contentDisposition,mimeType,contentLength));
            webView.getSettings().setTextZoom(100);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.loadUrl(getUrl());
        }catch (Exception e){
            Log.e("Error",e.getMessage());
        }
    }

    private void setUrl(final String url) {
        this.url = url;
    }

    private void setLoginListener(LoginHost listener){
        this.loginListener = listener;
    }

    @Override
    public void toast(final String text) {
        super.toast(text);
    }

    /**
     * setCancelable(false) stops the back key and outside touches from dismissing the dialog,
     * leaving action_close as the way out. Injection here fills presenter and errorTracker before
     * any view exists. NewRelic failures are ignored; for example, a titleResId of 0 makes
     * getString throw.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        setRetainInstance(true);
        getComponent(AppComponent.class).inject(this);
        try {
            interactionName = NewRelic.startInteraction(getString(titleResId));
            NewRelic.setInteractionName(getString(titleResId));
        } catch (Exception ignored){

        }
    }

    /**
     * Colours the status bar and, on API 23 and above, asks for dark status-bar icons. The chat
     * button first follows UserSession, but the mode branch below then sets it again: it is hidden
     * in reset mode and shown otherwise.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int currentAPIVersion = Build.VERSION.SDK_INT;
        Window window = getDialog().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(is.leap.android.aui.R.color.colorPrimary));
        if (currentAPIVersion >= android.os.Build.VERSION_CODES.M) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR );
        }
        final View view = inflater.inflate(R.layout.dialogfragment_web_view, container, false);
        // Drops touches while another window covers this view.
        view.setFilterTouchesWhenObscured(true);
        ButterKnife.bind(this, view);
        try {
            UserSession userSession = new UserSession(getContext());
             chatBtn.setVisibility(userSession.isChatBotEnabled() ? View.VISIBLE : View.GONE);
        }catch (Exception ignored){
        }
        if (isResetPasswordMode()){
            webviewLegalTerms.setVisibility(View.GONE);
            webviewResetPassword.setVisibility(View.VISIBLE);
            chatBtn.setVisibility(View.GONE);
            loadWebView(webviewResetPassword);
        } else {
            webviewResetPassword.setVisibility(View.GONE);
            webviewLegalTerms.setVisibility(View.VISIBLE);
            chatBtn.setVisibility(View.VISIBLE);
            loadWebView(webviewLegalTerms);
        }
        // Enables WebView remote debugging only when the app is built debuggable.
        try {
            WebView.setWebContentsDebuggingEnabled(
                    (requireContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            WebView.setWebContentsDebuggingEnabled(
                    (requireContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }catch (Exception ignored){

        }

        return view;
    }

    /**
     * For a retained dialog fragment, clearing the dismiss message stops the dialog's teardown
     * along with the view from also dismissing the fragment.
     */
    @Override
    public void onDestroyView() {
        final Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Does nothing when no session is saved. Otherwise it requests a token using a fixed client
     * name, the session's client secret, the "password" grant, the separator-free user id and the
     * password. Callbacks use dismissAllowingStateLoss because they can arrive after state is
     * saved.
     */
    public void onLogin(){
        Credentials session = presenter.getSession();
        if (session!=null) {
            loginCall = new ApiClientBuilder().build().create(ApiService.class)
                    .getToken(
                            "trusted_client",
                            session.getClientSecret(),
                            "password",
                            stripSeparators(session.getUserId()),
                            session.getPassword()
                    );
            loginCall.enqueue(new Callback<AuthResponse>() {
                @Override
                public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                    setLoading(false);
                    // Tokens are stored only on a 200 response that has a body. A 404, 502 or 503
                    // shows the maintenance dialog and returns, leaving this dialog open. Any
                    // other code, for example 401, still opens the main screen and dismisses
                    // without storing tokens.
                    if (response.isSuccessful() && (response.code() == 200) && response.body() != null) {
                        presenter.getSettings().setAuthToken(response.body().getAccessToken());
                        presenter.getSettings().setRefreshToken(response.body().getRefreshToken());
                    } else if (response.code() == 404 || response.code() == 502 || response.code() == 503) {
                        new ConnectionErrorHelper().showMaintenanceDialog(getContext());
                        return;
                    }
                    loginListener.openMainScreen();
                    dismissAllowingStateLoss();
                }

                @Override
                public void onFailure(Call<AuthResponse> call, Throwable t) {
                    setLoading(false);
                    loginListener.openMainScreen();
                    dismissAllowingStateLoss();
                }
            });
        }
    }

    /**
     * Only shows the confirmation overlay. The chat is closed by the yes button.
     */
    @OnClick(R.id.close_chat)
    void closeChat(){
        showClosePopup();
    }

    /**
     * Dismisses directly because the dialog cannot be cancelled.
     */
    @OnClick(R.id.action_close)
    void onActionBAckPressed() {
        getDialog().dismiss();
    }

    @OnClick(R.id.btn_chat_no)
    void onActionCloseChatNo() {
        closePopupOverlay.setVisibility(View.GONE);
    }

    /**
     * Confirms closing the chat: it hides the popup, brings back the chat button in place of the
     * minimized bar, and dismisses the chat if one exists.
     */
    @OnClick(R.id.btn_chat_yes)
    void onActionCloseChatYes() {
        closePopupOverlay.setVisibility(View.GONE);
        setChatMinimized(false);
        if (chatFragment != null){
            chatFragment.dismiss();
        }
    }

    public void showPermissionPermanentlyDenied(){
        new AlertDialog.Builder(getContext())
                .setMessage(getString(R.string.permission_denied_permanently))
                .setPositiveButton(getString(R.string.ok), (dialog, id) ->
                        cancelPermissionDialog(dialog,id)).show();
    }

    /**
     * The OK button retries the permission request through the presenter.
     */
    public void showPermissionRationale(){
        new AlertDialog.Builder(getContext())
                .setMessage(getString(R.string.provide_permission_request))
                .setPositiveButton(getString(R.string.ok), (dialog, id) ->
                        retryPermissionRequest(dialog,id))
                .show();
    }

    private void showClosePopup() {
        closePopupOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the chat's result only when it is RESULT_OK with data and the fragment is attached. A
     * "status" of true shows the minimized bar, and a missing or false status shows the chat
     * button.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null && getActivity() != null) {
            if (Activity.RESULT_OK == resultCode) {
                Log.v("return","Return from chat");
                setChatMinimized(data.getBooleanExtra("status", false));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The presenter receives this fragment here, after the views are bound.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.setFragment(this);
        try {
            header.setText(getString(titleResId));
        } catch (Exception ignored){

        }
        // Setting any listener, even null, makes the overlay clickable, so it takes the taps meant
        // for the WebView beneath it while it shows.
        loadingOverlay.setOnClickListener(null);
        // Being offline only shows the dialog. The page load started in onCreateView carries on.
        if (!NetworkUtils.isConnected(Objects.requireNonNull(getContext()))){
            showConnectionError();
        }
    }

    /**
     * The FileProvider authority is the package name plus ".provider", which must match the
     * provider declared for the app. NO_HISTORY keeps the viewer off the back stack, and the read
     * grant lets it open the file. A missing PDF viewer is only logged.
     */
    public void openPdf(File file){
        Intent intentOpen = new Intent(Intent.ACTION_VIEW);
        Uri uri = FileProvider.getUriForFile(getContext(),getContext().getPackageName() + ".provider",file);
        intentOpen.setDataAndType(uri,  "application/pdf");
        intentOpen.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intentOpen.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            getActivity().startActivity(intentOpen);
        } catch( ActivityNotFoundException e ){
            errorTracker.logError(e);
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
     * The minimized bar and the chat button are always shown one at a time.
     */
    private void setChatMinimized(Boolean chatMinimized){
        if (chatMinimized) {
            minimizeLayout.setVisibility(View.VISIBLE);
            chatBtn.setVisibility(View.GONE);
        } else {
            minimizeLayout.setVisibility(View.GONE);
            chatBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * ACTION_DIAL only pre-fills the dialer, so no call permission is needed. The string is parsed
     * as-is, so it must already be a full tel: URI.
     */
    public void dialNumber(String number){
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(number));
        startActivity(intent);
    }

    /**
     * When no mail app can handle the intent, a toast is shown and the error is logged.
     */
    public void sendEmail(MailTo mailTo){
        try {
            startActivity(buildEmailIntent(mailTo.getTo(),mailTo.getSubject(),mailTo.getBody(),mailTo.getCc()));
        } catch (ActivityNotFoundException e){
            toast(getString(R.string.no_client_found));
            errorTracker.logError(e);
        }
    }

}
