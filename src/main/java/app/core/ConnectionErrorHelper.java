/*
 * Shows a blocking maintenance dialog whose only button restarts the app. The button calls
 * restartApp, which relaunches the launcher activity in a fresh task and then ends the process.
 */
package app.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;

public class ConnectionErrorHelper {

    // Relaunches the app from its launcher activity and ends the current process.
    private static void restartApp(Context context, DialogInterface dialog, int id) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        ComponentName componentName = intent.getComponent();
        // makeRestartActivityTask clears the existing task so that the launcher activity starts as
        // its new root. This relies on the package declaring a launch intent.
        Intent mainIntent = Intent.makeRestartActivityTask(componentName);
        context.startActivity(mainIntent);
        Runtime.getRuntime().exit(0);
        dialog.cancel();
    }

    public void showMaintenanceDialog(Context context) {
        // Any exception while building or showing the dialog is swallowed, and in that case no
        // dialog appears.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The dialog is not cancelable, so back or an outside tap cannot dismiss it and the
            // button is the only way out.
            builder.setCancelable(Boolean.FALSE);
            builder.setTitle("Caros usuários, voltaremos em breve!");
            builder.setMessage("Estamos trabalhando para te atender melhor! Agradecemos pela compreensão.");

            builder.setPositiveButton("Tentar novamente", (dialog, id) -> restartApp(context, dialog, id));
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception ignored) {}
    }
}
