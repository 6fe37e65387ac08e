/*
 * Keeps the listener set and runs platform monitoring only while that set is non-empty. Subclasses
 * push readings through setConnected, which skips a value equal to the stored one and posts
 * delivery to the main thread. Stopping resets the stored state to null, so each monitoring
 * session starts as unknown.
 */
package is.leap.android.creator.f.k.d;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public abstract class BaseNetworkMonitor implements NetworkStateSource {
    /**
     * Null until the first report after monitoring starts, so that first value is always
     * delivered, whichever it is.
     */
    private Boolean connectedState;
    /**
     * Bound to the main looper, so listener callbacks run on the main thread whatever thread a
     * subclass reports from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A set, so adding the same listener twice keeps one entry and a single remove drops it. A
     * null entry is skipped at delivery.
     */
    private final Set<NetworkStateSource.NetworkStateListener> listeners = new HashSet<>();
    private boolean monitoring;

    protected abstract void startMonitoring();

    protected abstract void stopMonitoring();

    /**
     * Runs after every add or remove and acts only when the monitoring flag and the set's
     * emptiness disagree. Example: add A starts, add B does nothing, remove A does nothing, remove
     * B stops and clears the state.
     */
    private void updateMonitoring() {
        if (!monitoring && !listeners.isEmpty()) {
            startMonitoring();
            monitoring = true;
            return;
        }
        if (monitoring && listeners.isEmpty()) {
            stopMonitoring();
            monitoring = false;
            connectedState = null;
        }
    }

    @Override
    public void addListener(NetworkStateSource.NetworkStateListener listener) {
        listeners.add(listener);
        updateMonitoring();
    }

    @Override
    public void removeListener(NetworkStateSource.NetworkStateListener listener) {
        listeners.remove(listener);
        updateMonitoring();
    }

    @Override
    public boolean isDisconnected() {
        Boolean bool = connectedState;
        // An unknown state, before any report or after a stop, is reported as disconnected.
        return bool != null ? !bool.booleanValue() : true;
    }

    protected final void setConnected(boolean z) {
        Boolean bool = connectedState;
        // Example: stored true and z true returns without posting; a stored null always passes.
        if (bool != null && Intrinsics.areEqual(bool, Boolean.valueOf(z))) {
            return;
        }
        // Stored before posting, so isDisconnected shows the new value before the listeners hear
        // of it.
        connectedState = Boolean.valueOf(z);
        handler.post(() -> notifyListeners(BaseNetworkMonitor.this, z));
    }

    private static final void notifyListeners(BaseNetworkMonitor this$0, boolean z) {
        for (NetworkStateSource.NetworkStateListener listener : this$0.listeners) {
            if (listener != null) {
                listener.onNetworkStateChanged(z);
            }
        }
    }
}
