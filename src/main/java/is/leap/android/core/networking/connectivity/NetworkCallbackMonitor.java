/*
 * Tracks connectivity through a default-network callback registered with ConnectivityManager,
 * turning onAvailable into connected and onLost into disconnected through the base class's
 * setConnected.
 */
package is.leap.android.core.networking.connectivity;

import android.net.ConnectivityManager;
import android.net.Network;

import is.leap.android.core.networking.connectivity.base.BaseConnectivityMonitor;

public class NetworkCallbackMonitor extends BaseConnectivityMonitor {

    ConnectivityManager connectivityManager;

    public NetworkCallbackMonitor(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    @Override
    protected void onStart() {
        // A SecurityException here is swallowed, so no callback is registered and the state stays
        // unknown.
        try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        }
        catch (SecurityException e) {}
    }

    @Override
    protected void onStop() {
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        catch (SecurityException e) {}
    }

    /**
     * Held in a field so onStop unregisters the same callback instance that onStart registered.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(android.net.Network network) {
            setConnected(true);
        }

        @Override
        public void onLost(Network network) {
            setConnected(false);
        }
    };
}
