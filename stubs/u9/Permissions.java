/*
 * Stand-in for the runtime-permission helper the app calls as u9.Permissions (its library could
 * not be identified, and no registry here serves it). The request is real: it goes through the
 * activity's ActivityResultRegistry (RequestMultiplePermissions).
 */
package u9;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Map;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class Permissions {
    public static final Companion Companion = new Companion();

    private final Activity activity;
    private String[] permissions = new String[0];
    private Function2<PermissionResult[], PermissionCallback, Unit> rationale;
    private Function1<PermissionResult[], Unit> result;
    private Function1<Exception, Unit> error;

    private Permissions(Activity activity) {
        this.activity = activity;
    }

    public static final class Companion {
        private Companion() {
        }

        public Permissions with(Activity activity) {
            return new Permissions(activity);
        }
    }

    public Permissions permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /** Called instead of asking when the user should first be told why; proceed() then asks. */
    public Permissions onRationale(Function2<PermissionResult[], PermissionCallback, Unit> rationale) {
        this.rationale = rationale;
        return this;
    }

    public Permissions onResult(Function1<PermissionResult[], Unit> result) {
        this.result = result;
        return this;
    }

    public Permissions onError(Function1<Exception, Unit> error) {
        this.error = error;
        return this;
    }

    public void request() {
        try {
            PermissionResult[] current = results(null);
            boolean allGranted = true;
            boolean explain = false;
            for (PermissionResult permission : current) {
                allGranted &= permission.isGranted();
                explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.getPermission());
            }
            if (allGranted) {
                deliver(current);
            } else if (explain && rationale != null) {
                rationale.invoke(current, this::ask);
            } else {
                ask();
            }
        } catch (Exception e) {
            fail(e);
        }
    }

    private void ask() {
        try {
            ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
            launcher[0] = ((ComponentActivity) activity).getActivityResultRegistry().register(
                    "u9.Permissions." + UUID.randomUUID(),
                    new ActivityResultContracts.RequestMultiplePermissions(),
                    granted -> {
                        launcher[0].unregister();
                        deliver(results(granted));
                    });
            launcher[0].launch(permissions);
        } catch (Exception e) {
            fail(e);
        }
    }

    /** Each permission's state, from the request's answer when there is one. */
    private PermissionResult[] results(Map<String, Boolean> answer) {
        PermissionResult[] out = new PermissionResult[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            boolean granted = answer != null && answer.containsKey(permission)
                    ? answer.get(permission)
                    : ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            boolean denied = answer != null && !granted
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            out[i] = new PermissionResult(permission, granted, denied);
        }
        return out;
    }

    private void deliver(PermissionResult[] results) {
        if (result != null) {
            result.invoke(results);
        }
    }

    private void fail(Exception e) {
        if (error != null) {
            error.invoke(e);
        }
    }
}
