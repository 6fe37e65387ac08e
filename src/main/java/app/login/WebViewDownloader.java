/*
 * Handles file downloads and a few link actions for a WebViewFragment, and stores and reads the
 * logged-in user. downloadFile records the URL, user agent, MIME type and guessed file name in
 * fields, then requestPermissions either starts the download at once on Android 13 and later or
 * first asks for storage read and write permission. startDownload enqueues the file with
 * DownloadManager and registers a receiver that, when that same download completes, opens the
 * saved file through the fragment and unregisters itself. setFragment must be called before any of
 * this, since every path reaches the fragment.
 */
package app.login;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.zennelio.heishopbrazil.R;
import com.zennelio.view.fragment.WebViewFragment;

import java.io.File;
import java.util.Objects;

import model.Credentials;
import kotlin.Unit;
import u9.PermissionCallback;
import u9.PermissionResult;
import u9.Permissions;
import app.core.CredentialMapper;
import app.core.EncryptedPrefs;
import app.core.ErrorHandler;
import app.core.UserSession;

public class WebViewDownloader {

    private final UserSession settings;
    private final EncryptedPrefs encryptedPrefs;
    private String downloadUrl;
    private String fileName;
    private String mimeType;
    private String userAgent;
    /**
     * Id of the current download; -1 until startDownload enqueues one, and the receiver skips
     * completions carrying any other id.
     */
    private long downloadId = -1;

    private WebViewFragment fragment;
    private final Context context;
    private final ErrorHandler preferences;
    private final Activity activity;

    /**
     * Registered by startDownload and unregistered by itself after the matching completion, so
     * each new download registers it again.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                switch (intent.getAction()) {
                    case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                        // Every completion id is passed to preferences.debug before the id check,
                        // so other downloads are logged but otherwise ignored.
                        preferences.debug(Long.toString(referenceId));
                        if (referenceId != downloadId) break;

                        // A null file means the download did not succeed; the receiver is
                        // unregistered either way.
                        File file = downloadedFile(context, downloadId);
                        if (file != null) {
                            fragment.openPdf(file);
                        }
                        Objects.requireNonNull(fragment.getContext()).unregisterReceiver(this);
                        break;
                }
            } catch (Exception e)
            {
                Log.e("Error",e.getMessage());
            }
        }
    };

    /**
     * The file the download manager wrote for the download, or null unless it succeeded.
     */
    static File downloadedFile(Context context, long downloadId) {
        File file = null;
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // An unknown id gives an empty cursor, so moveToFirst fails and null is returned; the
        // cursor is closed whether or not a row matched.
        Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId));
        if (cursor != null) {
            if (cursor.moveToFirst()
                    && cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                String localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                file = new File(Uri.parse(localUri).getPath());
            }
            cursor.close();
        }
        return file;
    }

    public WebViewDownloader(Activity activity,
                             Context context,
                             ErrorHandler preferences)
    {
        this.activity = activity;
        this.context = context;
        this.preferences = preferences;
        // The session and encrypted store are built here, not injected; EncryptedPrefs is made
        // from the same ErrorHandler.
        this.settings = new UserSession(context);
        this.encryptedPrefs = new EncryptedPrefs(preferences);
    }

    /**
     * Sends the WebView's cookies for the URL and its user agent with the request, and saves to
     * the public Downloads folder under the guessed name; any exception is only logged.
     */
    private void startDownload()
    {
        try {
            String cookieString = CookieManager.getInstance().getCookie(downloadUrl);

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            request.setMimeType(mimeType)
                    .addRequestHeader("cookie", cookieString)
                    .addRequestHeader("User-Agent", userAgent)
                    .setTitle(fileName)
                    .allowScanningByMediaScanner();

            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            DownloadManager dm = (DownloadManager) Objects.requireNonNull(fragment.getContext()).getSystemService(Context.DOWNLOAD_SERVICE);
            downloadId = dm.enqueue(request);

            Toast.makeText(fragment.getContext(), fragment.getContext().getString(R.string.downloading), Toast.LENGTH_LONG).show();

            IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

            // The overload taking receiver flags exists only from API 26, so older releases use
            // the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                fragment.getContext().registerReceiver(downloadReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            }
            else
                fragment.getContext().registerReceiver(downloadReceiver, intentFilter);
        } catch (Exception e)
        {
            Log.e("Error",e.getMessage());
        }
    }


    /**
     * Logs a permission-library error and shows a general error toast; returns null for the Kotlin
     * Unit the callback expects.
     */
    private Unit handleError(Exception e) {

        Log.e("Error", e.getMessage());
        fragment.toast(activity.getString(R.string.general_error));

        return null;
    }

    /**
     * Uses the first result for the named permission; a permission absent from the array counts as
     * not granted.
     */
    private boolean isGranted(PermissionResult[] permissions, String permission)
    {
        for (PermissionResult result : permissions) {
            if (result.getPermission().equals(permission))
            {
                return result.isGranted();
            }
        }
        return false;
    }

    /**
     * Returns isDenied of the first matching result, or false when none matches.
     */
    private boolean isPermanentlyDenied(PermissionResult[] permissions, String permission)
    {
        for (PermissionResult result : permissions) {
            if (result.getPermission().equals(permission))
            {
                return result.isDenied();
            }
        }
        return false;
    }

    /**
     * Rationale callback: if both storage permissions already show as granted the download starts,
     * otherwise callback.proceed continues the request.
     */
    private Unit onPermissionsGranted(PermissionResult[] permissions,
                                        PermissionCallback callback)
    {
        if (isGranted(permissions, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                isGranted(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            startDownload();
        }
        else
            callback.proceed();

        return null;
    }

    /**
     * Both granted starts the download; both denied shows the permanently-denied screen; any mix,
     * such as read granted and write denied, shows a toast and the rationale.
     */
    private Unit handlePermissionResult(PermissionResult[] permissions)
    {
        if (isGranted(permissions, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                isGranted(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            startDownload();
        }
        else
        {
            if (isPermanentlyDenied(permissions, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                    isPermanentlyDenied(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                fragment.showPermissionPermanentlyDenied();
            } else
            {
                fragment.toast(context.getString(R.string.provide_permission_request));
                fragment.showPermissionRationale();
            }
        }
        return null;
    }

    public void requestPermissions()
    {
        // From API 33 no storage permission is requested and the download starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            startDownload();
            return;
        }
        Permissions.Companion.with(activity)
                .permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .onRationale((permissions,callback) -> onPermissionsGranted(permissions,callback))
                .onResult(permissions -> handlePermissionResult(permissions))
                .onError(e -> handleError(e))
                .request();
    }

    public UserSession getSettings()
    {
        return settings;
    }

    /**
     * Decrypts the stored user under the key "user" and maps it back to Credentials; null when
     * nothing is stored or decryption returns null.
     */
    public Credentials getSession()
    {
        String email = settings.getUser();
        String emailOut = encryptedPrefs.decrypt("user", email);

        if (email != null && emailOut!=null) {
            return CredentialMapper.fromJson(emailOut);
        }
        return null;
    }

    public void downloadFile(String url,
                             String userAgent,
                             String contentDisposition,
                             String mimeType)
    {
        // guessFileName derives a name from Content-Disposition, URL and MIME type; startDownload
        // reads these fields later, so a second call before it runs replaces them.
        this.fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        this.downloadUrl = url;
        this.mimeType = mimeType;
        this.userAgent = userAgent;

        requestPermissions();
    }

    public void openMail(String url)
    {
        // MailTo.parse throws ParseException when the URL is not a mailto: URL.
        MailTo mailTo = MailTo.parse(url);
        fragment.sendEmail(mailTo);
    }

    public void openUrl(String url)
    {
        fragment.dialNumber(url);
    }

    /**
     * Serializes and encrypts the credentials under the key "user", stores them as the session
     * user, then marks the user logged in and the app as installed; getSession reverses the first
     * steps.
     */
    public void saveSession(Credentials credentials)
    {
        String userData = CredentialMapper.toJson(credentials);
        String encryptedData = encryptedPrefs.encrypt("user", userData);

        settings.setUser(encryptedData);
        settings.setLoggedIn(true);
        settings.setAlreadyInstalled(true);
    }

    public void setFragment(WebViewFragment fragment) {
        this.fragment = fragment;
    }
}
