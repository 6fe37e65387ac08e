/*
 * Contract for connectivity monitors: listeners receive change callbacks, and callers can poll for
 * an offline-or-unknown state.
 */
package is.leap.android.core.networking.connectivity.base;

public interface ConnectivityMonitor {

	public interface ConnectivityListener {
		public void onConnectivityChanged(boolean connected);
	}
	
	void addListener(ConnectivityListener listener);
	boolean isOfflineOrUnknown();
}
