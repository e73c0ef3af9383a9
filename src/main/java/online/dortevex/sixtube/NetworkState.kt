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
) {
    /**
     * The Java form of a call with defaults: connected, vpnActive and validated are not taken and
     * are false, and each bit i set in defaultsMask gives the i-th field its default instead.
     */
    constructor(
        metered: Boolean,
        transport: String?,
        networkHandle: Long,
        underlyingTransport: String?,
        defaultsMask: Int,
    ) : this(
        connected = defaultsMask and 1 != 0,
        metered = if (defaultsMask and 2 != 0) false else metered,
        transport = if (defaultsMask and 4 != 0) "unknown" else transport.orEmpty(),
        vpnActive = false,
        validated = false,
        networkHandle = if (defaultsMask and 32 != 0) -1L else networkHandle,
        underlyingTransport = if (defaultsMask and 64 != 0) "unknown" else underlyingTransport.orEmpty(),
    )
}
