/*
 * Static helpers for device setup around sign-in: checking and requesting a runtime permission,
 * collecting build fields and the Android ID into a DeviceInfo, and fetching the Firebase instance
 * token into a UserSession in the background. The methods share no state. requestPermission relies
 * on isPermissionGranted, and fetchPushToken passes its result to saveTokenIfNeeded once the
 * Firebase task completes.
 */
package app.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.Objects;

import device.DeviceInfo;

public class AuthHelper {
    /**
     * Returns true only for PERMISSION_GRANTED. A denial, any other status, or an exception thrown
     * by the check all give false.
     */
    public static Boolean isPermissionGranted(Context context, String permissionName) {
        try {
            int permissionStatus = ContextCompat.checkSelfPermission(context, permissionName);
            if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
                return Boolean.TRUE;
            }
            if (permissionStatus == PackageManager.PERMISSION_DENIED) {
                return Boolean.FALSE;
            }
            return Boolean.FALSE;
        } catch (Exception e) {
            e.printStackTrace();
            return Boolean.FALSE;
        }
    }

    public static DeviceInfo buildDeviceInfo(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setBrand(Build.BRAND);
        deviceInfo.setBuildId(Build.ID);
        deviceInfo.setModel(Build.MODEL);
        deviceInfo.setSdkVersion(String.valueOf(Build.VERSION.SDK_INT));
        deviceInfo.setExtra("");
        // Falls back to "0" when the secure-settings lookup throws.
        deviceInfo.setAndroidId(getAndroidId(context));
        return deviceInfo;
    }

    @SuppressLint("HardwareIds")
    private static String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return "0";
        }
    }

    public static void fetchPushToken(UserSession userSession) {
        // Returns at once and the listener runs later, when the token task finishes, so the token
        // has not been stored yet when this method returns.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> saveTokenIfNeeded(userSession, task));
    }

    private static void saveTokenIfNeeded(UserSession userSession, Task<InstanceIdResult> task) {
        if (!task.isSuccessful()) {
            return;
        }
        // requireNonNull turns a successful task with a null result into a NullPointerException
        // inside the listener.
        String pushToken = Objects.requireNonNull(task.getResult()).getToken();
        // The token is written only while no user is logged in. For a logged-in session the stored
        // device token is left unchanged.
        if (!userSession.isLoggedIn()) {
            userSession.setDeviceToken(pushToken);
        }
    }

    public static void requestPermission(Context context, String permission) {
        if (!isPermissionGranted(context, permission)) {
            // The context must be an Activity, or the cast throws ClassCastException. The user's
            // answer arrives in that activity's permission-result callback with request code 1.
            ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, 1);
        }
    }
}
