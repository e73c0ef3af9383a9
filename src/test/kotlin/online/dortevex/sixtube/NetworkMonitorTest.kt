/*
 * Drives the app's network monitor with Robolectric's connectivity shadows and checks what it
 * reports. capabilities builds a capability set, and switchDefaultNetwork registers a network and
 * fires the registered callbacks the way the system would. The first test follows one change out
 * to the page's "network" event, to NativeBridge.meteredNetwork and to the JavaScript bridge
 * getters. The other tests check how a snapshot is derived (transport priority, VPN override, no
 * network or no capabilities), and that publish drops repeated states and keeps going when a
 * listener throws.
 */
package online.dortevex.sixtube

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Adds every named transport and capability to a fresh shadow instance; called with nothing, it
 * yields a set the monitor reports as transport "none".
 */
fun capabilities(vararg transports: Int, caps: List<Int> = emptyList()): NetworkCapabilities =
    ShadowNetworkCapabilities.newInstance().also { nc ->
        transports.forEach { shadowOf(nc).addTransportType(it) }
        caps.forEach { shadowOf(nc).addCapability(it) }
    }

/** Makes [caps] the default network's and tells the app, as the system would. */
fun switchDefaultNetwork(context: Context, netId: Int, caps: NetworkCapabilities): Network {
    val cm = context.getSystemService(ConnectivityManager::class.java)!!
    val network = ShadowNetwork.newInstance(netId)
    // Registers the new network under the current active NetworkInfo.
    shadowOf(cm).addNetwork(network, cm.activeNetworkInfo)
    shadowOf(cm).setNetworkCapabilities(network, caps)
    // The active network gets the same capabilities, so queries that go through activeNetwork
    // agree with the callback.
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    // Calls every registered network callback directly; this is how the monitor learns of the
    // change.
    shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(network, caps) }
    return network
}

@RunWith(RobolectricTestRunner::class)
class NetworkMonitorTest : AppTest() {
    /**
     * A shared singleton, so its listeners and last state outlive a test; the publish test removes
     * its listeners in finally for that reason.
     */
    private val monitor = NetworkMonitor.INSTANCE
    private val cm get() = activity.getSystemService(ConnectivityManager::class.java)!!

    @Test
    fun defaultNetworkChangeReachesPageAndNativeBridge() {
        val wifi = capabilities(TRANSPORT_WIFI, caps = listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_METERED, NET_CAPABILITY_VALIDATED))
        switchDefaultNetwork(activity, 21, wifi)
        // awaitEvent returns the latest matching event, so states published during launch are
        // skipped.
        val state = awaitEvent("network") { it.getString("transport") == "wifi" }
        assertTrue(state.getBoolean("connected"))
        assertFalse(state.getBoolean("metered"))
        // NOT_METERED is present, so the native flag and both bridge getters all read not metered.
        assertFalse(NativeBridge.meteredNetwork)
        assertFalse(bridge.isMeteredNetwork())
        assertFalse(bridge.isVpnActive())
        assertTrue(bridge.getNetworkState().contains("\"transport\":\"wifi\""))

        // Cellular under a VPN, with only INTERNET: the page sees transport "vpn" with "cellular"
        // underneath, and the network counts as metered because NOT_METERED is missing.
        switchDefaultNetwork(activity, 22, capabilities(TRANSPORT_CELLULAR, TRANSPORT_VPN, caps = listOf(NET_CAPABILITY_INTERNET)))
        val vpn = awaitEvent("network") { it.getString("transport") == "vpn" }
        assertEquals("cellular", vpn.getString("underlyingTransport"))
        assertTrue(NativeBridge.meteredNetwork)
        assertTrue(bridge.isMeteredNetwork())
        assertTrue(bridge.isVpnActive())
    }

    @Test
    fun snapshotsFollowTransportPriorityAndVpnOverride() {
        val net = ShadowNetwork.newInstance(7)
        val internet = listOf(NET_CAPABILITY_INTERNET)
        fun snap(caps: NetworkCapabilities) = monitor.snapshotFromCapabilities(cm, net, caps)
        // With both set, wifi outranks cellular.
        assertEquals("wifi", snap(capabilities(TRANSPORT_CELLULAR, TRANSPORT_WIFI, caps = internet)).transport)
        assertEquals("ethernet", snap(capabilities(TRANSPORT_ETHERNET, caps = internet)).transport)
        // INTERNET with no known transport reports "other"; with no capabilities at all the report
        // is "none".
        assertEquals("other", snap(capabilities(caps = internet)).transport)
        assertEquals("none", snap(capabilities()).transport)

        val overVpn = snap(capabilities(TRANSPORT_WIFI, TRANSPORT_VPN, caps = internet + NET_CAPABILITY_VALIDATED))
        assertEquals(listOf("vpn", "wifi"), listOf(overVpn.transport, overVpn.underlyingTransport))
        // The VPN keeps VALIDATED and is metered because NOT_METERED is absent.
        assertTrue(overVpn.vpnActive && overVpn.validated && overVpn.metered)
        // Without internet, no override: the underlying transport is reported and nothing is validated.
        val offline = snap(capabilities(TRANSPORT_WIFI, TRANSPORT_VPN, caps = listOf(NET_CAPABILITY_VALIDATED)))
        assertEquals(listOf("wifi", false, false), listOf(offline.transport, offline.connected, offline.validated))
    }

    @Test
    fun snapshotsWithoutCapabilitiesOrNetwork() {
        // A null network gives the all-false state with handle -1 and "none" for both transports.
        val none = monitor.snapshotFrom(cm, null)
        assertEquals(NetworkState(false, false, "none", false, false, -1L, "none"), none)

        val bare = ShadowNetwork.newInstance(9)
        val noCaps = monitor.snapshotFrom(cm, bare)
        assertFalse(noCaps.connected)
        assertEquals("none", noCaps.transport)
        // Without capabilities the network's own handle is still reported, and metered comes from
        // ConnectivityManager.
        assertEquals(bare.networkHandle, noCaps.networkHandle)
        assertEquals(cm.isActiveNetworkMetered, noCaps.metered)
    }

    @Test
    fun publishSkipsEqualStatesAndIsolatesThrowingListeners() {
        val seen = mutableListOf<NetworkState>()
        val throwing: (NetworkState) -> Unit = { throw IllegalStateException("listener failed") }
        val recording: (NetworkState) -> Unit = { seen += it }
        monitor.addListener(throwing)
        monitor.addListener(recording)
        try {
            val metered = NetworkState(true, true, "cellular", false, true, 77L, "cellular")
            // The throwing listener is added first, yet the recording listener still gets the
            // state.
            monitor.publish(metered)
            // An equal copy is not published again, so seen keeps one entry.
            monitor.publish(metered.copy())
            assertEquals(listOf(metered), seen)
            assertEquals(metered, monitor.state.value)
            assertTrue(NativeBridge.meteredNetwork)

            // Changing one field is enough to publish again and flip the native metered flag.
            monitor.publish(metered.copy(metered = false))
            assertEquals(2, seen.size)
            assertFalse(NativeBridge.meteredNetwork)
            assertTrue(monitor.isConnected)
        } finally {
            monitor.removeListener(throwing)
            monitor.removeListener(recording)
        }
    }
}
