/*
 * Reports connectivity changes by listening for the system connectivity broadcast. Each broadcast
 * reads the active network and passes connected-or-connecting to setConnected in the base class,
 * which drops repeated states and notifies listeners. The base class calls onStart and onStop to
 * register and unregister the receiver.
 */
package is.leap.android.core.networking.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import is.leap.android.core.networking.connectivity.base.BaseConnectivityMonitor;

public class BroadcastConnectivityMonitor extends BaseConnectivityMonitor {

    private final Context context;
    private final ConnectivityReceiver receiver;

    public BroadcastConnectivityMonitor(Context context, ConnectivityManager connectivityManager) {
        this.context = context;
        this.receiver = new ConnectivityReceiver(connectivityManager);
    }

    @Override
    protected void onStart() {
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onStop() {
        context.unregisterReceiver(receiver);
    }

    @SuppressWarnings("deprecation")
    private boolean isNetworkAvailable(NetworkInfo networkInfo) {
        // A null NetworkInfo means there is no active network, so it counts as offline; a network
        // that is still connecting already counts as available.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    @SuppressWarnings("deprecation")
    private class ConnectivityReceiver extends BroadcastReceiver {
        private final ConnectivityManager connectivityManager;

        public ConnectivityReceiver(ConnectivityManager connectivityManager) {
            this.connectivityManager = connectivityManager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast intent itself is not read; the current active network is queried on
            // every broadcast instead.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            setConnected(isNetworkAvailable(networkInfo));
        }
    }
}
