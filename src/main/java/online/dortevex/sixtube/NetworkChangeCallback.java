/*
 * Default-network callback that NetworkMonitor registers: every change of the default network
 * becomes a fresh snapshot published through NetworkMonitor.
 */
package online.dortevex.sixtube;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {

    private final ConnectivityManager cm;

    NetworkChangeCallback(ConnectivityManager cm) {
        this.cm = cm;
    }

    @Override
    public void onAvailable(Network network) {
        NetworkMonitor.INSTANCE.publish(NetworkMonitor.INSTANCE.snapshotFrom(cm, network));
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        NetworkMonitor.INSTANCE.publish(NetworkMonitor.INSTANCE.snapshotFromCapabilities(cm, network, caps));
    }

    @Override
    public void onLost(Network network) {
        // The default network is gone; the snapshot of no network is published.
        NetworkMonitor.INSTANCE.publish(NetworkMonitor.INSTANCE.snapshotFrom(cm, null));
    }
}
