/*
 * Keeps one process-wide record of the default network and pushes changes to NativeBridge and
 * registered listeners. start seeds the state from the active network and registers a
 * default-network callback. snapshotFrom and snapshotFromCapabilities turn a Network into a
 * NetworkState, and publish stores it, skipping values equal to the current one. isMetered and
 * isVpnActive query the ConnectivityManager live and fall back to the cached state. All state is
 * static, so INSTANCE is only an access handle.
 */
package online.dortevex.sixtube;

import kotlin.jvm.functions.Function1;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton wrapper around [ConnectivityManager] used to keep the
 * native bridge informed of metered network transitions.
 *
 * Wire path:
 *   ConnectivityManager.registerDefaultNetworkCallback
 *     → NetworkState published into [state]
 *     → forwarded to NativeBridge.setMeteredNetwork(metered)
 *     → forwarded to listeners
 */
public final class NetworkMonitor {

    private static final String TAG = "SixTubeNetworkMonitor";

    public static final NetworkMonitor INSTANCE = new NetworkMonitor();

    /**
     * Guards start and stop with compare-and-set so at most one registration exists. It is reset
     * to false on every failed start so a later call can retry.
     */
    private static final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * These fields are volatile so that stop and the query methods on other threads see the values
     * start wrote.
     */
    private static volatile ConnectivityManager.NetworkCallback activeCallback;
    private static volatile ConnectivityManager connectivityManager;

    /**
     * A copy-on-write set: adding the same listener twice keeps one entry, and add or remove
     * during publish does not disturb the iteration in progress.
     */
    private static final CopyOnWriteArraySet<Function1> listeners = new CopyOnWriteArraySet<Function1>();

    /**
     * Holds the state built here until start publishes a snapshot; until then isConnected and
     * every fallback read these values.
     */
    private static final MutableStateFlow<NetworkState> _state = StateFlowKt.MutableStateFlow(new NetworkState());

    /**
     * getState hands out this read-only view of _state instead of the mutable flow itself.
     */
    private static final StateFlow<NetworkState> state = FlowKt.asStateFlow(_state);

    private NetworkMonitor() {}

    public final void addListener(Function1 listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        listeners.add(listener);
    }

    public final StateFlow<NetworkState> getState() {
        return state;
    }

    /**
     * Reads only the cached state and never queries the manager.
     */
    public final boolean isConnected() {
        return _state.getValue().connected;
    }

    /**
     * Reads the active network's capabilities, then
     * ConnectivityManager.isActiveNetworkMetered(). Falls back to the
     * cached state if that call fails.
     */
    public final boolean isMetered() {
        ConnectivityManager cm = connectivityManager;
        if (cm != null) {
            // Sources are tried in order: the active network's capabilities, then
            // isActiveNetworkMetered, then the cached metered flag.
            Network activeNetwork = cm.getActiveNetwork();
            NetworkCapabilities caps = null;
            if (activeNetwork != null) caps = cm.getNetworkCapabilities(activeNetwork);
            if (caps != null) return !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            Object r;
            try { r = cm.isActiveNetworkMetered(); }
            catch (Throwable t) { r = ResultKt.createFailure(t); }
            // The call's result or the captured failure is kept as an Object; if it is a Failure,
            // the cached flag replaces it so the cast below sees a Boolean.
            if (r instanceof Result.Failure) r = _state.getValue().metered;
            return ((Boolean) r).booleanValue();
        }
        // Before start has found a manager, the answer comes only from the cached state.
        return _state.getValue().metered;
    }

    public final boolean isVpnActive() {
        ConnectivityManager cm = connectivityManager;
        if (cm != null) {
            Network activeNetwork = cm.getActiveNetwork();
            NetworkCapabilities caps = null;
            if (activeNetwork != null) caps = cm.getNetworkCapabilities(activeNetwork);
            if (caps != null) return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        }
        // Reached when there is no manager, no active network or no capabilities.
        return _state.getValue().vpnActive;
    }

    public final void removeListener(Function1 listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        listeners.remove(listener);
    }

    public final void start(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A second call while already started returns here without touching the manager.
        if (!started.compareAndSet(false, true)) return;

        Object sm = context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager cm = null;
        if (sm instanceof ConnectivityManager) cm = (ConnectivityManager) sm;
        if (cm == null) {
            Log.w(TAG, "ConnectivityManager unavailable; defaulting to connected/unmetered");
            // connectivityManager stays null, so queries keep answering from cached state, and
            // clearing started lets a later start retry.
            started.set(false);
            return;
        }
        connectivityManager = cm;

        // Seed the state from the current active network.
        NetworkState initial = snapshotFrom(cm, cm.getActiveNetwork());
        publish(initial);
        // publish skips the bridge call when the snapshot equals the current state, so the bridge
        // is told directly here to be sure it receives the initial metered value.
        NativeBridge.INSTANCE.setMeteredNetwork(initial.metered);

        // Subscribe to changes of the default network.
        NetworkChangeCallback callback = new NetworkChangeCallback(cm);
        try {
            cm.registerDefaultNetworkCallback(callback);
            // activeCallback is set only after registration succeeds, so stop never unregisters a
            // callback that was not registered.
            activeCallback = callback;
            Log.i(TAG, "NetworkMonitor started: initial=" + _state.getValue());
        } catch (Throwable t) {
            Log.e(TAG, "Failed to register default network callback", t);
            // The manager and the published snapshot stay set, but clearing started lets start be
            // called again.
            started.set(false);
        }
    }

    public final void stop() {
        // Only a started monitor proceeds, so repeated stops do nothing.
        if (!started.compareAndSet(true, false)) return;

        ConnectivityManager cm = connectivityManager;
        ConnectivityManager.NetworkCallback activeCallback = NetworkMonitor.activeCallback;
        // The callback field is cleared before unregistering. connectivityManager is kept, so
        // isMetered and isVpnActive still query it live after stop, and unregister failures are
        // ignored, not rethrown.
        NetworkMonitor.activeCallback = null;
        if (cm != null && activeCallback != null) {
            try {
                cm.unregisterNetworkCallback(activeCallback);
            } catch (Throwable ignored) { }
        }
    }

    // ─── internals ─────────────────────────────────────────────────────

    final void publish(NetworkState candidate) {
        // An equal candidate skips the update, the bridge call, the log and all listeners, so
        // repeated identical snapshots cause no work.
        if (Intrinsics.areEqual(_state.getValue(), candidate)) return;
        // The flow is updated before listeners run, so a listener reading getState already sees
        // the candidate.
        _state.setValue(candidate);
        NativeBridge.INSTANCE.setMeteredNetwork(candidate.metered);
        Log.d(TAG, "Network changed: connected=" + candidate.connected
                + ", metered=" + candidate.metered
                + ", transport=" + candidate.transport
                + ", vpnActive=" + candidate.vpnActive);

        // Each listener runs in its own try/catch, so a throwing
        // listener doesn't stop the rest.
        Iterator<Function1> it = listeners.iterator();
        Intrinsics.checkNotNullExpressionValue(it, "iterator(...)");
        while (it.hasNext()) {
            Function1 listener = it.next();
            try { listener.invoke(candidate); }
            catch (Throwable ignored) { }
        }
    }

    final NetworkState snapshotFrom(ConnectivityManager cm, Network network) {
        if (network == null) {
            // With no network the snapshot is disconnected, with handle -1 and transport "none".
            return new NetworkState(false, false, "none", false, false, -1L, "none");
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        if (caps == null) {
            // No capabilities: fall back to isActiveNetworkMetered() + handle id.
            Object r;
            // Unlike isMetered, a failure here defaults to not metered instead of the cached flag.
            try { r = cm.isActiveNetworkMetered(); }
            catch (Throwable t) { r = ResultKt.createFailure(t); }
            if (r instanceof Result.Failure) r = Boolean.FALSE;
            boolean metered = ((Boolean) r).booleanValue();
            long handle = network.getNetworkHandle();
            return new NetworkState(false, metered, "none", false, false, handle, "none");
        }
        return snapshotFromCapabilities(cm, network, caps);
    }

    final NetworkState snapshotFromCapabilities(ConnectivityManager cm,
                                                Network network,
                                                NetworkCapabilities caps) {
        // validated requires connected, so a network without internet capability is never reported
        // as validated.
        boolean connected = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        boolean validated = connected && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        boolean notMetered = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        boolean metered;

        // With internet capability, metered is the absence of the not-metered capability.
        // Otherwise isActiveNetworkMetered decides, and a failed call gives false.
        if (connected) {
            metered = !notMetered;
        } else {
            Object r;
            try { r = cm.isActiveNetworkMetered(); }
            catch (Throwable t) { r = ResultKt.createFailure(t); }
            if (r instanceof Result.Failure) r = Boolean.FALSE;
            metered = ((Boolean) r).booleanValue();
        }

        boolean vpnActive = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        String transport = "none";
        // Transports are checked in priority order: wifi, cellular, ethernet, vpn, then "other" if
        // connected, else "none". A network with several transports reports the first match.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            transport = "wifi";
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            transport = "cellular";
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            transport = "ethernet";
        } else if (vpnActive) {
            transport = "vpn";
        } else if (connected) {
            transport = "other";
        }

        // A connected VPN overrides the reported transport while the underlying one is kept as the
        // last argument; connected wifi over a VPN gives "vpn" here and "wifi" last.
        String finalTransport = (connected && vpnActive) ? "vpn" : transport;
        return new NetworkState(connected, metered, finalTransport,
                vpnActive, validated, network.getNetworkHandle(), transport);
    }
}
