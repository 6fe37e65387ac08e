/*
 * Picks a connectivity monitor by platform level: API 24 (Android N) and later use the
 * default-network callback, and earlier levels use the connectivity broadcast receiver. Both take
 * their ConnectivityManager from the given context.
 */
package is.leap.android.core.networking.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import is.leap.android.core.networking.connectivity.base.ConnectivityMonitor;

public class ConnectivityMonitorFactory {

    public static ConnectivityMonitor create(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new NetworkCallbackMonitor(connectivityManager);
        } else {
            return new BroadcastConnectivityMonitor(context, connectivityManager);
        }
    }

}
