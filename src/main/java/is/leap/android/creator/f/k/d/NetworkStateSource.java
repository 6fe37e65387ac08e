/*
 * A connectivity source that listeners subscribe to for connected or disconnected changes, which
 * can also be queried.
 */
package is.leap.android.creator.f.k.d;

public interface NetworkStateSource {
    void addListener(NetworkStateListener networkStateListener);

    boolean isDisconnected();

    void removeListener(NetworkStateListener networkStateListener);

    public interface NetworkStateListener {
        void onNetworkStateChanged(boolean z);
    }
}
