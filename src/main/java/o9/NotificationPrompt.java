package o9;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import com.zennelio.heishopbrazil.R;

/**
 * Asks the user to turn the app's notifications on, and opens their settings. The page's script
 * asks from its own thread: the dialog goes up on the screen's.
 */
public class NotificationPrompt {

    public void show(Activity activity) {
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setMessage(R.string.notification_prompt)
                .setPositiveButton(R.string.settings_placeholder, (dialog, which) -> activity.startActivity(
                        new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())))
                .setNegativeButton(R.string.later, null)
                .show());
    }
}
