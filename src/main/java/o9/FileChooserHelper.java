package o9;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

/**
 * Builds the shop page's file chooser: pick one or more files, or take a photo, which the camera
 * writes to a cache file handed out through the FileProvider.
 */
public class FileChooserHelper {
    private ValueCallback<Uri[]> filePathCallback;
    private Uri cameraPhotoUri;
    private String cameraPhotoPath;

    public FileChooserHelper(Activity activity) {
    }

    public Intent createChooserIntent(Activity activity, ValueCallback<Uri[]> callback) {
        filePathCallback = callback;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        Intent chooser = Intent.createChooser(pick, null);
        try {
            File photo = File.createTempFile("photo", ".jpg", activity.getCacheDir());
            cameraPhotoPath = "file:" + photo.getAbsolutePath();
            cameraPhotoUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", photo);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        } catch (IOException e) {
            Log.e("Error", String.valueOf(e));
        }
        return chooser;
    }

    public Uri getCameraPhotoUri() {
        return cameraPhotoUri;
    }

    public String getCameraPhotoPath() {
        return cameraPhotoPath;
    }

    public ValueCallback<Uri[]> getFilePathCallback() {
        return filePathCallback;
    }

    public void setFilePathCallback(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;
    }
}
