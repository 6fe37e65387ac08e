/*
 * Shared base for connectivity monitors. It keeps the listener set, starts the platform monitor
 * through onStart when the first listener is added, and turns raw state reports from subclasses
 * into listener callbacks posted to the main thread.
 */
package is.leap.android.core.networking.connectivity.base;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseConnectivityMonitor implements ConnectivityMonitor {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Set<ConnectivityListener> listeners = new HashSet<>();
	/**
	 * Null until the first report, which lets the first setConnected call notify listeners even
	 * when the state is false.
	 */
	private Boolean connected;
	private boolean registered = false;

	@Override
	public void addListener(ConnectivityListener listener) {
		listeners.add(listener);
		updateRegistration();
	}

	protected abstract void onStart();
	protected abstract void onStop();

	private void updateRegistration() {
		boolean shouldRegister;
		if (!registered && !listeners.isEmpty()) {
			shouldRegister = true;
			onStart();
		} else if (registered && listeners.isEmpty()) {
			shouldRegister = false;
			onStop();
		} else {
			return;
		}
		registered = shouldRegister;
	}

	protected void setConnected(boolean connected) {
		// Repeated reports of the same state are dropped, so listeners hear only changes.
		if (this.connected != null && this.connected == connected) {
			return;
		}
		this.connected = connected;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (ConnectivityListener listener : listeners) {
					listener.onConnectivityChanged(connected);
				}
			}
		});
	}

	// True while the state is still unknown or the last reported state was not connected.
	@Override
	public boolean isOfflineOrUnknown() {
		return connected == null || !connected;
	}
}
