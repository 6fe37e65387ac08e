/*
 * Reports connectivity through a default-network callback rather than a broadcast. One callback
 * object is built in the constructor and reused for both registration and removal. onAvailable
 * reports true and onLost reports false, both through the base class's setConnected.
 */
package is.leap.android.creator.f.k;

import android.net.ConnectivityManager;
import android.net.Network;

import is.leap.android.creator.f.k.d.BaseNetworkMonitor;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkCallbackMonitor extends BaseNetworkMonitor {
    private ConnectivityManager connectivityManager;
    private final ConnectivityManager.NetworkCallback networkCallback;

    public NetworkCallbackMonitor(ConnectivityManager connectivityManager) {
        super();
        Intrinsics.checkNotNullParameter(connectivityManager, "connectivityManager");
        this.connectivityManager = connectivityManager;
        this.networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Intrinsics.checkNotNullParameter(network, "network");
                // The Network argument is not inspected; any default network becoming available
                // counts as connected.
                dispatchConnected(NetworkCallbackMonitor.this, true);
            }

            @Override
            public void onLost(Network network) {
                Intrinsics.checkNotNullParameter(network, "network");
                dispatchConnected(NetworkCallbackMonitor.this, false);
            }
        };
    }

    public static final void dispatchConnected(NetworkCallbackMonitor networkCallbackMonitor, boolean z) {
        networkCallbackMonitor.setConnected(z);
    }

    @Override
    protected void startMonitoring() {
        try {
            // A SecurityException here is ignored. In that case no state is ever reported, and
            // isDisconnected keeps returning true while listeners remain.
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } catch (SecurityException unused) {
        }
    }

    @Override
    protected void stopMonitoring() {
        try {
            // Uses the same callback instance that was registered, as unregistering requires.
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (SecurityException unused) {
        }
    }
}
