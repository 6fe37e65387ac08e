/*
 * Runs the app's main store screen inside a WebView and serves as the view for EtradeController.
 * The presenter is injected in onCreateView and attached in onViewCreated. From then on it drives
 * this fragment through the LoginHost callbacks: loading URLs, showing PIN, fingerprint, terms and
 * slider dialogs, and toggling the host's navigation and cover. initWebView configures the WebView
 * once, then asks the presenter to route after login. File chooser requests, downloads and popup
 * windows from the page become permission prompts, picker intents or loads in the same WebView. A
 * connectivity receiver is active between onResume and onPause, and cookies are flushed on pause,
 * stop and exit.
 */
package com.zennelio.view.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.zennelio.heishopbrazil.R;
import com.zennelio.view.activity.EtradeActivity;
import com.zennelio.view.activity.IntroActivity;
import com.zennelio.view.activity.LoginActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import app.login.EtradeController;
import app.core.AuthHelper;
import app.core.CredentialMapper;
import app.core.EncryptedPrefs;
import app.core.ErrorHandler;
import app.core.UserSession;

import model.Credentials;
import network.NetworkUtils;
import di.AppComponent;
import model.SliderResponse;
import contract.LoginHost;
import o9.FileChooserHelper;
import o9.NotificationPrompt;
import o9.WebClientHelper;
import base.BaseFragment;
import u9.PermissionCallback;
import u9.PermissionResult;
import u9.Permissions;

import kotlin.Unit;

public class EtradeFragment extends BaseFragment implements LoginHost {
    /**
     * Injected in onCreateView, so it is null until the view has been created; every LoginHost
     * callback and lifecycle method after onCreateView assumes it is set.
     */
    @Inject EtradeController presenter;
    /**
     * Assigned in onAttach and set back to null in onDestroy; the dialog handlers that call
     * activity.finish() rely on the fragment still being attached when the user taps.
     */
    Activity activity;
    @Inject ErrorHandler logger;
    /**
     * Full-screen loading layer shown by openMainScreen and showLoading; only setLoading(false)
     * hides it again, together with loadingOverlay.
     */
    @BindView(R.id.loading_layout_overlay) RelativeLayout loading_layoutOverlay;
    /**
     * Lighter loading layer toggled by setLoading; setLoading(true) shows only this one.
     */
    @BindView(R.id.loading_overlay) RelativeLayout loadingOverlay;
    @BindView(R.id.webview) WebView mWebView;
    @BindView(R.id.image_back) ImageView image_back;
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.text_url) TextView text_url;
    /**
     * Created in onViewCreated; openLogin, handleBack and checkAppVersion read it and must
     * therefore run after that point.
     */
    private UserSession session;
    /**
     * True while the toolbar for an outside page is shown; onToolbarState sets it, and
     * onBackPressed ignores the back key while it is true, leaving navigation to image_back.
     */
    public boolean toolbarVisible = false;
    private WebClientHelper webClientHelper;
    /**
     * Holds the WebView's pending file callback from onShowFileChooser until launchFilePicker
     * hands it to FileChooserHelper; onActivityResult then answers through the helper's copy.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private FileChooserHelper fileChooser;
    /**
     * Starts as the notification link from newInstance and is passed to presenter.setPin in
     * onViewCreated. openLogin uses it as the scrollto value or as the page to reload; resetPin
     * empties it.
     */
    private String currentUrl;
    /**
     * Static, so newInstance writes it for the class as a whole and the value is shared by every
     * instance of this fragment.
     */
    private static String flowType;
    /**
     * Passed to presenter.routeAfterLogin and checked last in openLogin to decide whether to
     * reload currentUrl instead of the welcome page.
     */
    private boolean startedFromSession;
    /**
     * Set by the presenter through setOnMyBusinessPage. When true, handleBack steps back through
     * WebView history instead of reopening the welcome page. onToolbarState clears it when the
     * toolbar hides on any other URL.
     */
    boolean onMyBusinessPage = false;

    /**
     * Receives CONNECTIVITY_ACTION broadcasts only while registered between onResume and onPause;
     * the getActivity check skips broadcasts that arrive after the fragment has detached.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null) {
                if (!NetworkUtils.isConnected(activity)) {
                    showNoNetworkDialog();
                }
            }
        }
    };

    /**
     * Builds the chooser through FileChooserHelper with the pending WebView callback and starts it
     * with request code 1, the code onActivityResult checks for.
     */
    private void launchFilePicker() {
        Intent chooser = fileChooser.createChooserIntent(getActivity(), filePathCallback);
        startActivityForResult(chooser, 1);
    }

    /**
     * obligatory picks the mandatory texts and omits the "later" button; with setCancelable(false)
     * the update button is then the only way out. For an optional update, "later" stores
     * appVersion through session.setVersionCodeNew, which checkAppVersion compares on the next
     * check. appVersion matters only in the optional case, and checkAppVersion passes 0 for the
     * mandatory one.
     */
    private void showUpdateDialog(int appVersion, boolean obligatory) {
        try {
            if (activity != null) {
                String updateMessage;
                String titleMessage;

                if (obligatory) {
                    updateMessage = "A versão deste aplicativo está desatualizada e não é mais compatível. Por favor, atualize para a versão mais recente na loja de aplicativos.";
                    titleMessage = "\"Lojinha\" precisa ser atualizado";
                } else {
                    updateMessage = "Recomendamos atualizar a nova versão para obter a melhor experiência";
                    titleMessage = "Nova versão disponível";
                }

                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle(titleMessage).setMessage(updateMessage);

                // Tries the store's market scheme first and falls back to the listing's web page
                // when no installed app handles market URIs.
                dialog.setPositiveButton(R.string.update, (dialog1, which) -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "market://details?id=com.zennelio.heishopbrazil")));
                    } catch (ActivityNotFoundException ex) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "https://play.google.com/store/apps/details?id=com.zennelio.heishopbrazil")));
                    }
                });

                if (!obligatory) {
                    dialog.setNegativeButton(R.string.later, (dialog12, which) -> {
                        session.setVersionCodeNew(appVersion);
                        dialog12.dismiss();
                    });
                }

                dialog.setCancelable(false);
                dialog.show();
            }
        } catch (Exception ignored) {}
    }


    /**
     * Returns null instead of throwing when the service cannot be obtained, for example when
     * requireContext fails after detach; isFingerprintAvailable treats null as unavailable.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private FingerprintManager getFingerprintManager() {
        try {
            return (FingerprintManager) requireContext().getSystemService(FingerprintManager.class);
        } catch (Exception ignored) {
        }

        return null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean isFingerprintAvailable(FingerprintManager fingerprintManager) {
        // The null check comes first, so neither manager method is ever called on null; enrolled
        // fingerprints and detected hardware are both required.
        return fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints() && fingerprintManager.isHardwareDetected();
    }

    /**
     * Asks for read and write external storage. The rationale callback goes to
     * onStoragePermissionResult, the final outcome to onStoragePermissionsChecked, and errors to
     * onPermissionError. Exceptions thrown while building or sending the request are swallowed.
     */
    private void requestStoragePermissions() {
        try {
            Permissions.Companion.with(activity)
                    .permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .onRationale((permissions, onResult) -> onStoragePermissionResult(permissions, onResult))
                    .onResult(permissions -> onStoragePermissionsChecked(permissions))
                    .onError(error -> onPermissionError(error))
                    .request();
        } catch (Exception ignored) {
        }
    }

    /**
     * Empties the app's cache directory but keeps the directory itself. It uses a list as a stack
     * instead of recursion, and any failure is only logged.
     */
    private void clearCacheDir() {
        File dir;
        try {
            dir = requireContext().getCacheDir();
        } catch (NullPointerException exception) {
            Log.e("ContentValues", "Failed to clean the cache");
            return;
        }
        try {
            if (dir != null && dir.isDirectory()) {
                List<File> toBeDeleted = new ArrayList<>();
                Collections.addAll(toBeDeleted, dir.listFiles());
                // Always works on the last entry. A directory is popped only once its delete
                // succeeds, that is, once it is empty; otherwise its children are pushed above it
                // and it is retried later. Example: [a] where a holds b.txt; deleting a fails, so
                // the stack becomes [a, b.txt]; b.txt is deleted, leaving [a]; a is now empty and
                // is deleted, leaving [].
                while (toBeDeleted.size() > 0) {
                    File file = toBeDeleted.get(toBeDeleted.size() - 1);
                    if (file.isDirectory()) {
                        if (file.delete()) {
                            toBeDeleted.remove(toBeDeleted.size() - 1);
                        } else {
                            File[] children = file.listFiles();
                            if (children.length != 0) Collections.addAll(toBeDeleted, children);
                        }
                    } else {
                        // A plain file is popped whether or not delete succeeds, so a file that
                        // cannot be removed does not keep the loop busy.
                        file.delete();
                        toBeDeleted.remove(toBeDeleted.size() - 1);
                    }
                }
            }
        } catch (Exception exception) {
            Log.e("ContentValues", "Failed to clean the cache");
        }
    }

    /**
     * Passes the stored user value with the key "user" to EncryptedPrefs.decrypt and maps the
     * resulting JSON to Credentials; openLogin then uses its user id.
     */
    private Credentials buildCurrentUser() {
        String userId = new UserSession(getContext()).getUser();
        return CredentialMapper.fromJson(new EncryptedPrefs().decrypt("user", userId));
    }

    /**
     * Writes type into the static flowType and the notification link into currentUrl;
     * onViewCreated hands both to the presenter.
     */
    public static EtradeFragment newInstance(String type, String notificationLink) {
        EtradeFragment fragment = new EtradeFragment();
        flowType = type;
        fragment.setCurrentUrl(notificationLink);
        return fragment;
    }

    private void setCurrentUrl(String url) {
        currentUrl = url;
    }

    /**
     * Copies recipient, subject, body and cc from the mailto link into a send intent. When no app
     * can take it, the user sees a message and the error is logged.
     */
    @Override
    public void startEmail(MailTo mailTo) {
        try {
            Intent emailIntent = buildEmailIntent(
                    mailTo.getTo(),
                    mailTo.getSubject(),
                    mailTo.getBody(),
                    mailTo.getCc()
            );
            startActivity(emailIntent);
        } catch (ActivityNotFoundException ex) {
            showMessage(getString(R.string.no_client_found));
            logger.logError(ex);
        }
    }

    /**
     * When online, it reveals the WebView and the full loading layer and lets the presenter open
     * the start screen; offline it shows the no-network dialog. Then, whatever the connectivity,
     * it handles notifications. On Android 13+ without POST_NOTIFICATIONS it requests that
     * permission with code 100. If the permission is already granted, or on older versions, it
     * asks EtradeActivity to register push.
     */
    @Override
    public void openMainScreen() {
        if(getActivity()!= null){
            if(NetworkUtils.isConnected(getActivity())){
                mWebView.setVisibility(View.VISIBLE);
                loading_layoutOverlay.setVisibility(View.VISIBLE);
                presenter.openStartScreen();
            } else {
                showNoNetworkDialog();
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.POST_NOTIFICATIONS")
                    != PackageManager.PERMISSION_GRANTED) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ActivityCompat.requestPermissions(
                            getActivity(),
                            new String[]{"android.permission.POST_NOTIFICATIONS"},
                            100
                    );
                } else {
                    Toast.makeText(getActivity(), "Ative as notificaçoes do Lojinha para receber avisos importantes", Toast.LENGTH_SHORT).show();
                }

            } else {
                ((EtradeActivity) getActivity()).registerPush();
            }
        } else {
            ((EtradeActivity) getActivity()).registerPush();
        }


    }

    /**
     * Called by the host for the back key. It walks back through WebView history and asks whether
     * to close the app once there is no history left; nothing happens while the outside-page
     * toolbar is visible.
     */
    public void onBackPressed() {
        if(!toolbarVisible) {
            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                showExitConfirmation();
            }
        }
    }

    /**
     * Shows the full loading layer before asking the presenter to check accepted terms; the layer
     * stays until setLoading(false).
     */
    @Override
    public void showLoading() {
        loading_layoutOverlay.setVisibility(View.VISIBLE);
        presenter.checkAcceptedTerms();
    }

    @Override
    public void hideBanner() {
        try {
            ((EtradeActivity)activity).setNavVisible(false);
        } catch (Exception ignored) {
        }
    }

    /**
     * Appends channel, username and token parameters, each starting with '&', so url must already
     * carry a query string. The welcome check with flowType "key_1" and a non-empty currentUrl
     * comes first and also adds scrollto. Example: "…/welcome?a=1", user 42, currentUrl "offers"
     * gives "…/welcome?a=1&channelmobile=true&username=42&token=<token>&scrollto=offers". Other
     * welcome URLs get no scrollto. A non-welcome url loads the session's welcome URL and marks
     * home loaded, unless startedFromSession is set, in which case currentUrl is reloaded as is.
     */
    @Override
    public void openLogin(Credentials user, String url) {
        String username = "&username=" + user.getUserId();
        String token = "&token=" + session.getAuthToken();

        if(flowType != null && flowType.equals("key_1") && url.contains("welcome") && !currentUrl.equals("")) {
            mWebView.loadUrl(url + "&channelmobile=true" + username + token + "&scrollto=" + currentUrl);
        } else if(url.contains("welcome")) {
            mWebView.loadUrl(url + "&channelmobile=true" + username + token);
        } else if(!startedFromSession) {
            presenter.setHomeLoaded(true);
            mWebView.loadUrl(session.getWelcomeUrl() + "&channelmobile=true" + username + token);
        } else {
            mWebView.loadUrl(currentUrl);
        }
    }

    /**
     * Empties currentUrl and passes the empty value to the presenter, so a later openLogin adds no
     * scrollto parameter.
     */
    @Override
    public void resetPin() {
        currentUrl = "";
        presenter.setPin(currentUrl);
    }

    /**
     * Asks the in-app review API for a ReviewInfo asynchronously; handleReviewTask launches the
     * flow only when that request succeeds, and any exception here is ignored.
     */
    @Override
    public void requestReview() {
        try {
            ReviewManager manager = ReviewManagerFactory.create(requireContext());
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(t -> handleReviewTask(manager, t));
        } catch (Exception ignored) {

        }
    }

    @Override
    public Activity getHostActivity() {
        return getActivity();
    }

    /**
     * Gathers three versions for checkAppVersion: the server value, the store's available version
     * and the installed versionCode. A serverVersion that does not parse becomes 0, for example
     * "abc" gives 0, which checkAppVersion reads as no server requirement.
     */
    @Override
    public void setBannerText(String serverVersion) {
        try {
            Context context = activity;
            if (context != null) {
                int serverVersionInt = 0;
                // The store request starts before the package checks; its listener is attached
                // only at the end, so an early return leaves the result unobserved.
                Task<AppUpdateInfo> result = AppUpdateManagerFactory.create(context).getAppUpdateInfo();
                try {
                    serverVersionInt = Integer.parseInt(serverVersion);
                } catch (Exception ignored) {

                }
                PackageManager packageManager = context.getPackageManager();
                if (packageManager == null) {
                    return;
                }
                String packageName = context.getPackageName();
                if (packageName == null) {
                    return;
                }
                PackageInfo info = packageManager.getPackageInfo(packageName, 0);
                if (info == null) {
                    return;
                }
                int appVersion = info.versionCode;
                // Copied because the lambda below may only capture effectively final locals, and
                // serverVersionInt is reassigned above.
                int finalServerVersionInt = serverVersionInt;

                result.addOnSuccessListener(remoteConfigSettings -> checkAppVersion(finalServerVersionInt, appVersion, remoteConfigSettings));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares the PDF through the FileProvider authority "<package>.provider" and grants the viewer
     * read access. NO_HISTORY keeps the viewer off the back stack. A missing viewer or a file
     * outside the provider's paths ends in the catch, which logs the error and shows a message.
     */
    @Override
    public void openFile(File nfe) {
        try {
            Intent pdf = new Intent(Intent.ACTION_VIEW);
            pdf.setDataAndType(FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".provider", nfe), "application/pdf");
            // setFlags replaces all flags, so the read grant has to be added after it and not
            // before.
            pdf.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            pdf.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(pdf);
        } catch (Exception e) {
            logger.logError(e);
            showMessage(getString(R.string.no_client_found));
        }
    }

    /**
     * Covers the host content, then shows TACFragment as a child dialog; cover failures are
     * ignored so the terms still appear.
     */
    @Override
    public void showTerms(boolean isRepresentative) {
        try {
            ((EtradeActivity)activity).setCoverVisible(true);
        } catch (Exception ignored) {
        }
        TACFragment terms = TACFragment.newInstanceForUpdate(isRepresentative, "");
        terms.show(getChildFragmentManager(), null);
    }

    @Override
    public void setOnMyBusinessPage(boolean pageMyBusiness) {
        onMyBusinessPage = pageMyBusiness;
    }

    /**
     * Removes the cover that showTerms put up on EtradeActivity.
     */
    @Override
    public void finishFlow() {
        ((EtradeActivity)activity).setCoverVisible(false);
    }

    @Override
    public void setNavigationVisible(boolean visible) {
        try {
            ((EtradeActivity)activity).setNavVisible(visible);
        } catch (Exception ignored) {
        }
    }

    /**
     * The presenter session is reset before LoginActivity starts and the host finishes, so login
     * begins without the previous session.
     */
    @Override
    public void goToLogin() {
        presenter.resetSession();
        startActivity(new Intent(getActivity(), LoginActivity.class));
        activity.finish();
    }

    /**
     * The server version wins: a non-zero value above the installed one forces the mandatory
     * dialog. Otherwise a non-zero store version above the installed one shows the optional
     * dialog, unless that exact version was already postponed. Example: installed 10, server 0,
     * store 12, postponed 11; 12 differs from 11, so the dialog shows. With postponed 12 it does
     * not.
     */
    private void checkAppVersion(int appVersionServer, int appVersionPackage, AppUpdateInfo result) {
        int versionMinRequired = result.availableVersionCode();

        if (appVersionServer != 0 && appVersionServer > appVersionPackage) {
            showUpdateDialog(0, true);
        } else if (versionMinRequired != 0 && versionMinRequired > appVersionPackage) {
            int lastSkippedVersion = session.getVersionCodeNew();

            if (versionMinRequired != lastSkippedVersion) {
                showUpdateDialog(versionMinRequired, false);
                return;
            }

            if (session.getVersionCodeNew() == 0) {
                showUpdateDialog(versionMinRequired, false);
            }
        }
    }

    /**
     * Builds a send intent with one recipient and at most one cc, where a null cc gives a null
     * extra; the message/rfc822 type targets email apps. Returns null after logging if building
     * fails.
     */
    private Intent buildEmailIntent(String to, String subject, String body, String cc) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            String[] tos = {to};
            emailIntent.putExtra(Intent.EXTRA_EMAIL, tos);
            String[] ccs = cc != null ? new String[]{cc} : null;
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_CC, ccs);
            emailIntent.setType("message/rfc822");

            return emailIntent;
        } catch (Exception ex) {
            logger.logError(ex);
            return null;
        }
    }

    /**
     * The webClientHelper null check makes this run only once, even when called again later. Text
     * zoom 100 keeps system font scaling from changing page layout. Multiple windows must be
     * enabled for onCreateWindow to receive popups. routeAfterLogin comes last so the presenter
     * routes only once the WebView is fully configured.
     */
    public void initWebView() {
        if (webClientHelper == null) {
            webClientHelper = new WebClientHelper(this, presenter);
            mWebView.getSettings().setTextZoom(100);
            mWebView.getSettings().setSupportMultipleWindows(true);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            mWebView.setWebViewClient(new WebClientHelper(this, presenter));
            // Pages loaded here can call the bridge's methods from JavaScript as window.Android.
            mWebView.addJavascriptInterface(new EtradeFragment.AndroidBridge(requireContext()), "Android");
            try {
                // Wrapped in try because failures in these rendering hints should not stop the
                // rest of the setup.
                mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } catch (Exception ignored) {

            }

            mWebView.setWebChromeClient(new WebChromeClient() {

                // Creates a child WebView inside the calling one and returns it to the engine
                // through the transport message. The child's first navigation is then loaded into
                // mWebView, so popup links open in the main view instead of a separate window.
                @Override
                public boolean onCreateWindow(final WebView webView, boolean a,
                                              boolean b, Message websMessage) {

                    final WebView newWebview = new WebView(getContext());
                    webView.addView(newWebview);
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) websMessage.obj;
                    transport.setWebView(newWebview);
                    websMessage.sendToTarget();
                    newWebview.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            mWebView.loadUrl(url);
                            return true;
                        }
                    });
                    return true;
                }

                // Stores the callback, creates a fresh helper and starts the storage permission
                // flow. Returning true tells the WebView the app will answer the callback later,
                // which onActivityResult does.
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback2, FileChooserParams fileChooserParams) {
                    filePathCallback = filePathCallback2;
                    fileChooser = new FileChooserHelper(getActivity());
                    requestStoragePermissions();
                    return true;
                }
            });

            // Every download the page starts goes through onDownloadRequested; contentLength is
            // passed along but not used there.
            mWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
                onDownloadRequested(url, userAgent, contentDisposition, mimetype, contentLength);
            });

            presenter.routeAfterLogin(startedFromSession);
        }
    }

    /**
     * From Android 13 on no storage permission is asked and the presenter prepares the download
     * directly. Below that, WRITE_EXTERNAL_STORAGE is required. When it is missing, only the
     * permission request is made and this download is not resumed afterwards; the page has to
     * start it again.
     */
    private void onDownloadRequested(String url, String userAgent, String contentDisposition,
                                     String mimeType, long contentSize) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            presenter.prepareDownload(url, userAgent, contentDisposition, mimeType);
        } else {
            if (AuthHelper.isPermissionGranted(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                presenter.prepareDownload(url, userAgent, contentDisposition, mimeType);
            } else {
                AuthHelper.requestPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * Launches the review flow only for a successful request; the success listener is empty, so
     * nothing follows the flow.
     */
    private void handleReviewTask(ReviewManager manager, Task<ReviewInfo> request) {
        if (request.isSuccessful()) {
            ReviewInfo reviewInfo = request.getResult();
            try {
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnSuccessListener(__ -> {
                });
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    /**
     * Lets the host activity pick the tab for the given type; failures, including a host of
     * another type, are ignored.
     */
    @Override
    public void selectTab(String type) {
        try {
            ((EtradeActivity)activity).selectTabForUrl(type);
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows a new PIN dialog as a child fragment under the tag "enterPin", the tag the
     * findFragmentByTag check looks up. Any exception is logged instead of crashing.
     */
    @Override
    public void showPinSetup() {
        try {
            LoginPinFragment dialog = LoginPinFragment.newInstance();
            if (getChildFragmentManager().findFragmentByTag("enterPin") == null || dialog == null
                    || dialog.getDialog() == null || !dialog.getDialog().isShowing() || dialog.isRemoving()) {
                dialog.show(getChildFragmentManager(), "enterPin");
            }

        } catch (Exception e){
            Log.e("Error", String.valueOf(e));
        }

    }

    /**
     * When fingerprints are usable, it shows the fingerprint dialog under the tag "enterFinger".
     * Otherwise it opens the add-fingerprint prompt, where cancelling finishes the activity.
     */
    @Override
    public void showFingerprintSetup() {
        try{
            FingerprintManager fingerprintManager = getFingerprintManager();
            if (isFingerprintAvailable(fingerprintManager)) {
                FingerprintFragment dialog = FingerprintFragment.newInstance();
                if (getChildFragmentManager().findFragmentByTag("enterFinger") == null || dialog == null
                        || dialog.getDialog() == null || !dialog.getDialog().isShowing() || dialog.isRemoving()) {
                    dialog.show(getChildFragmentManager(), "enterFinger");
                }

            } else {
                showFingerprintSetupPrompt();
            }
        } catch (Exception e){
            Log.e("Error", String.valueOf(e));
        }

    }

    /**
     * Rationale step of the permission request: the picker opens when both permissions are already
     * granted; otherwise proceed() lets the request continue. null is returned as the Kotlin Unit
     * result.
     */
    private Unit onStoragePermissionResult(PermissionResult[] results, PermissionCallback response) {
        boolean isReadPermissionGranted = isPermissionGranted(results, Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean isWritePermissionGranted = isPermissionGranted(results, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (isReadPermissionGranted && isWritePermissionGranted) {
            launchFilePicker();
        } else {
            response.proceed();
        }

        return null;
    }

    /**
     * The first entry with this permission decides; a permission absent from the results counts as
     * not denied.
     */
    private boolean isPermissionDenied(PermissionResult[] results, String permission) {
        for (PermissionResult result : results) {
            if (result.getPermission().equals(permission)) {
                return result.isDenied();
            }
        }
        return false;
    }

    /**
     * Same lookup as isPermissionDenied; an absent permission counts as not granted.
     */
    private boolean isPermissionGranted(PermissionResult[] results, String permission) {
        for (PermissionResult result : results) {
            if (result.getPermission().equals(permission)) {
                return result.isGranted();
            }
        }
        return false;
    }

    /**
     * Both granted opens the picker. Both denied shows the permanent-denial dialog. Any mix shows
     * a message and the rationale dialog, whose OK asks again. Example: read granted and write
     * denied means isReadDenied is false, so the message and rationale appear.
     */
    private Unit onStoragePermissionsChecked(PermissionResult[] results) {
        boolean isReadGranted = isPermissionGranted(results, Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean isWriteGranted = isPermissionGranted(results, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (isReadGranted && isWriteGranted) {
            launchFilePicker();
        } else {
            boolean isReadDenied = isPermissionDenied(results, Manifest.permission.READ_EXTERNAL_STORAGE);
            boolean isWriteDenied = isPermissionDenied(results, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (isReadDenied && isWriteDenied) {
                showPermissionDeniedDialog(); // User denied triggering dont ask again
            } else {
                try {
                    showMessage(activity.getString(R.string.provide_permission_request));
                }catch (Exception ignored){
                }

                showPermissionRationale();
            }
        }

        return null;
    }

    /**
     * Shows a general error message; a failed getString is swallowed.
     */
    private Unit onPermissionError(Exception error) {
        try {
            showMessage(activity.getString(R.string.general_error));
        }catch (Exception ignored){
        }

        return null;
    }

    /**
     * The slider data is handed over right after show() is called on the child dialog.
     */
    @Override
    public void showSlider(SliderResponse sliderResponse) {
        IntroSliderFragment dialog = IntroSliderFragment.newInstance();
        dialog.show(getChildFragmentManager(), null);
        dialog.setSliderData(sliderResponse);
    }

    /**
     * Blanks the session cookie for the current page. It then clears WebView history, form data,
     * the cache including disk files, and the app cache directory. The two steps sit in separate
     * try blocks, so a cookie failure, such as a null URL, does not stop the clearing.
     */
    @Override
    public void hideContent() {
        try {
            String currentURL = mWebView.getUrl();
            presenter.getCookieManager().setCookie(currentURL, "JSESSIONID=");
        } catch (Exception ignore){

        }

        try {
            mWebView.clearHistory();
            mWebView.clearFormData();
            mWebView.clearCache(true);
            clearCacheDir();
        }catch (Exception e){
            Log.e("Error", e.getMessage());
        }
    }

    /**
     * Always shows the host navigation. Showing the toolbar puts the URL in it, except for links
     * containing "api.whatsapp.com" or "wa.me". Hiding the toolbar resets toolbarVisible and
     * clears onMyBusinessPage unless the URL is the my-business page.
     */
    @Override
    public void onToolbarState(boolean showToolbar, String url) {
        try {
            ((EtradeActivity)activity).setNavVisible(true);
        } catch (Exception ignored) {
        }

        if(showToolbar) {
            if (!url.contains("api.whatsapp.com") && !url.contains("wa.me")){
                toolbarVisible = true;
                toolbar.setVisibility(View.VISIBLE);
                text_url.setText(url);
            }
        } else {
            toolbarVisible = false;
            toolbar.setVisibility(View.GONE);
            if(!url.contains("/hintetradeb2bstorefront/mybusinesspage")) {
                onMyBusinessPage = false;
            }
        }
    }


    /**
     * OK calls requestStoragePermissions again, so the user keeps being asked until both
     * permissions are granted or both denied.
     */
    private void showPermissionRationale() {
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.provide_permission_request))
                    .setPositiveButton(getString(R.string.ok), this::onPermissionRationaleOk)
                    .show();
        }
    }

    private void onPermissionRationaleOk(DialogInterface dialog, int which) {
        requestStoragePermissions();
    }

    /**
     * Permissions denied for good cannot be requested from here, so this dialog only informs the
     * user and closes.
     */
    private void showPermissionDeniedDialog() {
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.permission_denied_permanently))
                    .setPositiveButton(getString(R.string.ok), EtradeFragment::cancelPermissionDialog)
                    .show();
        }
    }

    private static void cancelPermissionDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Wired to image_back in onViewCreated.
     */
    private void onBackClicked(View v) {
        handleBack();
    }

    /**
     * On the two rewards sites or the my-business page, it steps back in WebView history when
     * possible. Elsewhere it reloads the session's welcome URL for the stored user through
     * openLogin.
     */
    public void handleBack() {
        String url = mWebView.getUrl();
        if ((url != null && (url.contains("https://loyalty.rewards.example/") || url.contains("https://loyalty2.rewards.example/"))) || onMyBusinessPage) {
            if(mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
            }
        } else {
            openLogin(buildCurrentUser(), session.getWelcomeUrl());
        }
    }

    /**
     * Shows a new create-PIN dialog as an untagged child fragment.
     */
    @Override
    public void showRegisterPrompt() {
        CreatePinFragment dialog = CreatePinFragment.newInstance();
        if (dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing() || dialog.isRemoving()) {
            dialog.show(getChildFragmentManager(), null);
        }
    }

    /**
     * ACTION_DIAL only fills the dialer with the number; no call is placed and no call permission
     * is needed.
     */
    @Override
    public void dial(String tel) {
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(tel)));
    }

    /**
     * True when the host EtradeActivity holds a notification URL; the cast assumes that host type.
     */
    @Override
    public boolean hasPendingNotification() {
        return ((EtradeActivity) activity).notificationUrl != null;
    }

    @Override
    public void startUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Code 1 means a connection error, whose dialog can only close the app; any other code gets
     * the general error dialog.
     */
    @Override
    public void showError(int error) {
        if(error == 1) {
            showConnectionError();
        } else {
            showGeneralError();
        }
    }

    /**
     * Same reset-and-finish sequence as goToLogin, but leads to IntroActivity.
     */
    @Override
    public void finishLogout() {
        presenter.resetSession();
        startActivity(new Intent(getActivity(), IntroActivity.class));
        activity.finish();
    }

    /**
     * true shows only loadingOverlay; false hides both layers, which is also how the layer raised
     * by showLoading and openMainScreen goes away.
     */
    @Override
    public void setLoading(boolean loading) {
        if (loading) {
            loadingOverlay.setVisibility(View.VISIBLE);
        } else {
            loading_layoutOverlay.setVisibility(View.GONE);
            loadingOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Shown as a child dialog; failures such as showing after the state is saved are logged.
     */
    private void showNoNetworkDialog() {
        try {
            NoNetworkDialogFragment dialog = NoNetworkDialogFragment.newInstance();
            dialog.show(getChildFragmentManager(), null);
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
        }
    }

    /**
     * The single cancel button finishes the activity, so this error offers no way to stay.
     */
    private void showConnectionError() {
        try {
            if (getActivity() != null) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.connection_error))
                        .setNegativeButton(getString(R.string.cancel), this::finishAppFromDialog)
                        .show();
            }
        } catch (Exception e) {
            Log.e("Error", String.valueOf(e));
        }
    }

    private void finishAppFromDialog(DialogInterface dialog, int which) {
        activity.finish();
    }

    /**
     * The message is close_app_text followed by the app name; Close clears the session and exits,
     * Cancel only dismisses.
     */
    private void showExitConfirmation() {
        if (getActivity() != null) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(getString(R.string.close_app_text) + " " + getString(R.string.app_name))
                    .setPositiveButton(getString(R.string.close), this::exitAndClearSession)
                    .setNegativeButton(getString(R.string.cancel), EtradeFragment::cancelExitDialog)
                    .create().show();
        }
    }

    /**
     * Cookies are flushed before the session reset, only above API 21, then the activity finishes;
     * a finish failure is ignored.
     */
    private void exitAndClearSession(DialogInterface dialog, int which) {
        if(presenter.getCookieManager() != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            presenter.getCookieManager().flush();
        }
        presenter.resetSession();

        try {
            activity.finish();
        } catch (Exception ignored) {
        }
    }

    /**
     * Only request code 1 with RESULT_OK yields URIs; any other result answers the callback with
     * null. No data means a camera capture, taken from the helper's Uri on Android 10+ or its
     * stored path before that. Clip data with more than one item gives one Uri per item. Otherwise
     * the data string is used, and a missing one shows an error and answers null. The helper's
     * callback is cleared after each answer.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri[] results = null;

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        results = new Uri[]{fileChooser.getCameraPhotoUri()};
                    } else {
                        String mCameraPhotoPath = fileChooser.getCameraPhotoPath();
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    // More than one item is required here; a single selected item, even with clip
                    // data, falls through to getDataString.
                    if (data.getClipData() != null && data.getClipData().getItemCount() > 1) {
                        final int numSelectedFiles = data.getClipData().getItemCount();

                        results = new Uri[numSelectedFiles];

                        for (int i = 0; i < numSelectedFiles; i++) {
                            results[i] = data.getClipData().getItemAt(i).getUri();
                        }

                    } else {
                        String dataString = data.getDataString();
                        if (dataString != null) {
                            results = new Uri[]{Uri.parse(dataString)};
                        } else {
                            showMessage(activity.getString(R.string.general_error));
                            fileChooser.getFilePathCallback().onReceiveValue(null);
                            fileChooser.setFilePathCallback(null);
                            return;
                        }
                    }
                }
            }
        }
        fileChooser.getFilePathCallback().onReceiveValue(results);
        fileChooser.setFilePathCallback(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // requireActivity succeeds here because super.onAttach has already attached the fragment
        // to its host.
        this.activity = requireActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Before Android 6 the field is also assigned in this Activity overload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            this.activity = activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance and its fields survive configuration changes of the activity,
        // while the view is still torn down and rebuilt.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Injection has to happen before anything below uses presenter or logger.
        getComponent(AppComponent.class).inject(this);

        View rootView = inflater.inflate(R.layout.fragment_etrade, container, false);
        // Drops touches while another window covers this view.
        rootView.setFilterTouchesWhenObscured(true);
        ButterKnife.bind(this, rootView);

        try {
            // Enable debugging for the app's WebViews in debuggable builds
            WebView.setWebContentsDebuggingEnabled(
                    (requireContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }catch (Exception ignored){

        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Cleared so the destroyed fragment no longer references its activity.
        activity = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Matches the registration in onResume; unregistering a receiver that is not registered
        // throws, so the two calls must stay paired.
        activity.unregisterReceiver(connectivityReceiver);
        if(presenter.getCookieManager() != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            presenter.getCookieManager().flush();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 on, the registration passes RECEIVER_EXPORTED explicitly.
            requireContext().registerReceiver(connectivityReceiver,filter, Context.RECEIVER_EXPORTED);
        }else {
            requireContext().registerReceiver(connectivityReceiver, filter);
        }

        super.onResume();

        // Marks the presenter active once the receiver is in place and the fragment has resumed.
        presenter.setActive(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the WebView's history into the bundle; onViewCreated restores it when the bundle
        // is present.
        mWebView.saveState(outState);
        // Be sure to call up.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        // Flushes cookies again on stop, only above API 21, when the presenter has a cookie
        // manager.
        if(presenter.getCookieManager() != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            presenter.getCookieManager().flush();
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Order matters: the presenter is attached and given the PIN URL, flow type and home flag
        // before initWebView can call routeAfterLogin. session must exist before any callback
        // reads it.
        super.onViewCreated(view, savedInstanceState);

        presenter.attachView(this);
        presenter.setPin(currentUrl);
        presenter.setPinType(flowType);
        presenter.setHomeLoaded(false);

        session = new UserSession(getActivity());
        if(savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        }

        // Setting even a null listener makes the view clickable, so the overlay absorbs touches
        // instead of passing them to the WebView beneath.
        loadingOverlay.setOnClickListener(null);

        // Offline, the WebView stays unconfigured until initWebView is called later.
        if (NetworkUtils.isConnected(activity)) {
            initWebView();
        } else {
            showNoNetworkDialog();
        }

        image_back.setOnClickListener(this::onBackClicked);
    }

    /**
     * Not cancelable, so the only choice is Close, which finishes the activity.
     */
    private void showGeneralError() {
        try {
            if (getActivity() != null) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.general_error))
                        .setNegativeButton(getString(R.string.close), this::finishAppOnError)
                        .setCancelable(false)
                        .show();
            }
        } catch (Exception e) {
            Log.e("Error", String.valueOf(e));
        }
    }

    private static void cancelExitDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void finishAppOnError(DialogInterface dialog, int which) {
        activity.finish();
    }

    /**
     * The settings button asks the presenter to switch to PIN mode; cancel finishes the activity.
     */
    private void showFingerprintSetupPrompt() {

        new AlertDialog.Builder(getContext())
                .setMessage(getString(R.string.fingerprint_add_body))
                .setPositiveButton(getString(R.string.settings_placeholder), this::onFingerprintSettingsClick)
                .setNegativeButton(getString(R.string.cancel), this::finishAppOnCancel)
                .create().show();
    }

    private void finishAppOnCancel(DialogInterface dialog, int which) {
        activity.finish();
    }

    private void onFingerprintSettingsClick(DialogInterface dialog, int which) {
        presenter.selectPinMode();
    }

    class AndroidBridge {
        private final Context context;

        AndroidBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void boundMethod(String message) {
            // The message argument is ignored; the prompt over the host activity appears only
            // while notifications are disabled for the app.
            if(!NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()) {
                new NotificationPrompt().show(activity);
            }
        }
    }
}
