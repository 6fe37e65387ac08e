/*
 * Reports connectivity changes by listening for the system connectivity-change broadcast and
 * reading the active network each time it fires. The base class calls startMonitoring and
 * stopMonitoring as listeners arrive and leave. The inner receiver holds the ConnectivityManager
 * and, on each broadcast, works out a connected flag. It passes that flag through setConnected,
 * which drops repeated values and notifies listeners on the main thread.
 */
package is.leap.android.creator.f.k;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import is.leap.android.creator.f.k.d.BaseNetworkMonitor;

import kotlin.jvm.internal.Intrinsics;

public final class ConnectivityMonitor extends BaseNetworkMonitor {
    private final Context context;
    private final ConnectivityReceiver receiver;

    public ConnectivityMonitor(Context context, ConnectivityManager connectivityManager) {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(connectivityManager, "connectivityManager");
        this.context = context;
        // The receiver is created once so that stopMonitoring unregisters the same instance that
        // startMonitoring registered.
        this.receiver = new ConnectivityReceiver(connectivityManager);
    }

    public static final void notifyListeners(ConnectivityMonitor connectivityMonitor, boolean z) {
        connectivityMonitor.setConnected(z);
    }

    @Override
    protected void startMonitoring() {
        // Registered on the stored context; a second start without a stop would register this
        // receiver again.
        this.context.registerReceiver(this.receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    protected void stopMonitoring() {
        this.context.unregisterReceiver(this.receiver);
    }

    private final class ConnectivityReceiver extends BroadcastReceiver {
        private final ConnectivityManager connectivityManager;

        public ConnectivityReceiver(ConnectivityManager connectivityManager) {
            super();
            Intrinsics.checkNotNullParameter(ConnectivityMonitor.this, "this$0");
            Intrinsics.checkNotNullParameter(connectivityManager, "connectivityManager");
            this.connectivityManager = connectivityManager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(intent, "intent");
            // The intent's extras are not read; the state is derived from the manager each time.
            // The result is null when no network is active.
            NetworkInfo activeNetworkInfo = this.connectivityManager.getActiveNetworkInfo();

            ConnectivityMonitor connectivityMonitor = ConnectivityMonitor.this;
            notifyListeners(connectivityMonitor, isNetworkConnected(connectivityMonitor, activeNetworkInfo));
        }
    }

    public static final boolean isNetworkConnected(ConnectivityMonitor connectivityMonitor, NetworkInfo networkInfo) {
        return connectivityMonitor.isConnected(networkInfo);
    }

    private boolean isConnected(NetworkInfo networkInfo) {
        // A null network counts as disconnected. A network that is still connecting already counts
        // as connected, so a connecting-to-connected change reports true only once.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
}
