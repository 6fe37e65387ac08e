/*
 * Builds the NetworkStateSource for a context, choosing the implementation by the device's API
 * level; the class cannot be instantiated.
 */
package is.leap.android.creator.f.k;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import is.leap.android.creator.f.k.d.NetworkStateSource;

/**
 * Picks the connectivity source by API level.
 */
public final class ImageLoaderFactory {

    private ImageLoaderFactory() {
    }

    public static NetworkStateSource createNetworkStateSource(Context context) {
        // Both implementations get the system ConnectivityManager; only the older one also takes
        // the context.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // registerDefaultNetworkCallback exists only from API 24, so older devices listen to the
        // connectivity broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new NetworkCallbackMonitor(connectivityManager);
        }
        return new ConnectivityMonitor(context, connectivityManager);
    }
}
