/*
 * The Aether bridge's value types: the status snapshot parseStatus builds from the engine's
 * /api/aether JSON, its enums with their wire names, and the listener AetherMobileBridge notifies.
 */
package online.dortevex.sixtube

data class AetherStatus(
    val enabled: Boolean,
    val active: Boolean,
    val state: ConnectionState,
    val mode: TransportMode,
    val scan: ScanMode,
    val dpiBrowser: String,
    val dpiQuicVersion: String,
    val dpiFakeMode: String,
    val dpiTlsFragment: String,
    val finalTransport: String,
    val proxyTarget: String,
    val browserChain: String,
    val browserChainReady: Boolean,
    val socksAddr: String,
    val httpAddr: String,
    val error: String?,
    val logs: List<String>,
    val stageIndex: Int,
    val stageTotal: Int,
    val stageLabel: String,
)

enum class ConnectionState { OFF, STARTING, CONNECTED, ERROR }

enum class NetworkType { NONE, WIFI, CELLULAR, ETHERNET, VPN, OTHER }

enum class TransportMode(@JvmField val wireName: String) { MASQUE("masque") }

enum class ScanMode(@JvmField val wireName: String) { TURBO("turbo") }

interface AetherStatusListener {
    fun onStatusChanged(status: AetherStatus)
    fun onBridgeError(error: Throwable)
    fun onNetworkHandoff(previous: NetworkType, current: NetworkType, active: Boolean)
}
