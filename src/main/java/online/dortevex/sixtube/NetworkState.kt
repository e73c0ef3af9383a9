/*
 * One snapshot of the default network as NetworkMonitor publishes it. Java code reads the fields
 * directly. Without a known network the defaults describe a connected, unmetered one without VPN.
 */
package online.dortevex.sixtube

data class NetworkState(
    @JvmField val connected: Boolean = true,
    @JvmField val metered: Boolean = false,
    @JvmField val transport: String = "unknown",
    @JvmField val vpnActive: Boolean = false,
    @JvmField val validated: Boolean = false,
    @JvmField val networkHandle: Long = -1L,
    @JvmField val underlyingTransport: String = "unknown",
)
