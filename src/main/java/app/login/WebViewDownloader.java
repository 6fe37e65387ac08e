package app.login;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import entity.Credentials;
import u9.g_2;
import util.CredentialMapper;
import util.EncryptedPrefs;
import util.ErrorHandler;
import util.UserSession;

public class WebViewDownloader {

    private final UserSession settings;
    private final EncryptedPrefs encryptedPrefs;
    private String downloadUrl;
    private String fileName;
    private String mimeType;
    private String userAgent;

    private WebViewFragment fragment;
    private final Context context;
    private final ErrorHandler preferences;
    private final Activity activity;

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                switch (intent.getAction()) {
                    case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                        preferences.onDownloadComplete(Long.toString(referenceId));

                        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + fileName);
                        fragment.openPdf(file);
                        Objects.requireNonNull(fragment.getContext()).unregisterReceiver(this);
                        break;
                }
            } catch (Exception e)
            {
                Log.e("Error",e.getMessage());
            }
        }
    };

    public WebViewDownloader(Activity activity,
                             Context context,
                             ErrorHandler preferences)
    {
        this.activity = activity;
        this.context = context;
        this.preferences = preferences;
        this.settings = new UserSession(context);
        this.encryptedPrefs = new EncryptedPrefs(preferences);
    }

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
            dm.enqueue(request);

            Toast.makeText(fragment.getContext(), fragment.getContext().getString(R.string.downloading), Toast.LENGTH_LONG).show();

            IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);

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


    private aa.y_2 handleError(Exception e) {

        Log.e("Error", e.getMessage());
        fragment.showMessage(activity.getString(R.string.general_error));

        return null;
    }

    private boolean isGranted(g_2[] permissions, String permission)
    {
        for (g_2 result : permissions) {
            if (result.a().equals(permission))
            {
                return result.b();
            }
        }
        return false;
    }

    private boolean isPermanentlyDenied(g_2[] permissions, String permission)
    {
        for (g_2 result : permissions) {
            if (result.a().equals(permission))
            {
                return result.c();
            }
        }
        return false;
    }

    private aa.y_2 onPermissionsGranted(g_2[] permissions,
                                        u9.k_2 callback)
    {
        if (isGranted(permissions, Manifest.permission.READ_EXTERNAL_STORAGE) &&
                isGranted(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            startDownload();
        }
        else
            callback.a();

        return null;
    }

    private aa.y_2 handlePermissionResult(g_2[] permissions)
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
                fragment.showMessage(context.getString(R.string.provide_permission_request));
                fragment.showPermissionRationale();
            }
        }
        return null;
    }

    public void requestPermissions()
    {
        u9.c_2.j.a(activity)
                .c(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .b((permissions,callback) -> onPermissionsGranted(permissions,callback))
                .d(permissions -> handlePermissionResult(permissions))
                .e(e -> handleError(e))
                .a();
    }

    public UserSession getSettings()
    {
        return settings;
    }

    public Credentials getSession()
    {
        String email = settings.getUsername();
        String emailOut = encryptedPrefs.get("user", email);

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
        this.fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        this.downloadUrl = url;
        this.mimeType = mimeType;
        this.userAgent = userAgent;

        requestPermissions();
    }

    public void openMail(String url)
    {
        MailTo mailTo = MailTo.parse(url);
        fragment.sendEmail(mailTo);
    }

    public void openUrl(String url)
    {
        fragment.dialNumber(url);
    }

    public void saveSession(Credentials credentials)
    {
        String userData = CredentialMapper.toJson(credentials);
        String encryptedData = encryptedPrefs.store("user", userData);

        settings.setStoredCredentials(encryptedData);
        settings.setLoggedIn(true);
        settings.setRememberMe(true);
    }

    public void setFragment(WebViewFragment fragment) {
        this.fragment = fragment;
    }
}
