/*
 * Drives a local HTTP service on the loopback port through GET and POST calls to /api/aether,
 * keeping the latest AetherStatus and forwarding changes to listeners on the main thread. All
 * blocking HTTP work runs on one daemon scheduled thread, so polls, configuration posts, transport
 * reports and handoff reconnects run one at a time, in the order they were queued. Polling delays
 * adapt to the connection state returned by each fetch. Network changes from NetworkMonitor update
 * the transport fields and, while the bridge is enabled, schedule a debounced tunnel reconnect.
 * Call start() to begin and close() to stop.
 */
package online.dortevex.sixtube

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import online.dortevex.sixtube.AetherStatusParser.parseStatus
import org.json.JSONObject
import java.io.BufferedReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class AetherMobileBridge(
    context: Context,
    serverPort: Int = DEFAULT_SERVER_PORT,
    sessionCookie: String? = null
) : AutoCloseable {
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Clamped rather than rejected, so a constructor port of 0 becomes 1 and 70000 becomes 65535,
     * whereas updateServerPort throws on the same values.
     */
    private val serverPortRef = AtomicInteger(serverPort.coerceIn(1, 65535))
    @Volatile
    private var sessionCookie: String? = sessionCookie
    /**
     * Placeholder until the first fetch: OFF and not enabled, so proxiedImageUrl returns null and
     * toggle() would send enabled=true.
     */
    private val statusRef = AtomicReference(
        AetherStatus(
            enabled = false,
            active = false,
            state = ConnectionState.OFF,
            mode = TransportMode.MASQUE,
            scan = ScanMode.TURBO,
            dpiBrowser = "chrome",
            dpiQuicVersion = "v4",
            dpiFakeMode = "auto",
            dpiTlsFragment = "auto",
            finalTransport = "",
            proxyTarget = "",
            browserChain = "",
            browserChainReady = false,
            socksAddr = DEFAULT_SOCKS_ADDR,
            httpAddr = DEFAULT_HTTP_ADDR,
            error = null,
            emptyList(),
            0,
            0,
            ""
        )
    )
    /**
     * Effective transport: VPN whenever a VPN is up on a real network, otherwise the underlying
     * type from underlyingTransportRef.
     */
    private val transportRef = AtomicReference(NetworkType.NONE)
    private val underlyingTransportRef = AtomicReference(NetworkType.NONE)
    private val vpnActive = AtomicBoolean(false)
    /**
     * Holds NO_NETWORK_HANDLE (-1) until a network is known, and handleNetworkState does not treat
     * a change away from -1 as a handoff.
     */
    private val activeNetworkHandle = AtomicLong(NO_NETWORK_HANDLE)
    /**
     * Last transport and VPN flag posted to the server; null means nothing has been reported yet,
     * so the next unforced report is always sent.
     */
    private val lastReportedTransport = AtomicReference<NetworkType?>(null)
    private val lastReportedVpn = AtomicReference<Boolean?>(null)
    /**
     * Held by configure and reconnectTunnelBlocking while they run; configure fails when it is
     * already set, and a reconnect returns the cached status instead.
     */
    private val busy = AtomicBoolean(false)
    private val pollingEnabled = AtomicBoolean(false)
    private val monitoringNetwork = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    private val lastHandoffReconnectMs = AtomicLong(0)
    private val listeners = CopyOnWriteArrayList<AetherStatusListener>()
    /**
     * A single thread orders every HTTP call and scheduled task. Being a daemon thread, it does
     * not keep the process alive.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "sixtube-aether-bridge").apply { isDaemon = true }
    }
    @Volatile
    private var pollFuture: ScheduledFuture<*>? = null
    @Volatile
    private var handoffFuture: ScheduledFuture<*>? = null
    /**
     * Kept so the same lambda instance can be passed to NetworkMonitor.removeListener.
     */
    private var networkMonitorListener: ((NetworkState) -> Unit)? = null

    val baseUrl: String
        get() = "http://127.0.0.1:${serverPortRef.get()}"

    val currentServerPort: Int
        get() = serverPortRef.get()

    val currentStatus: AetherStatus
        get() = statusRef.get()

    val currentTransport: NetworkType
        get() = transportRef.get()

    val underlyingTransport: NetworkType
        get() = underlyingTransportRef.get()

    val isBusy: Boolean
        get() = busy.get()

    val isVpnActive: Boolean
        get() = vpnActive.get()

    /**
     * Posts the current snapshot at once, so a new listener gets a state without waiting for the
     * next change. Adding a listener that is already present only repeats this snapshot.
     */
    fun addListener(listener: AetherStatusListener) {
        listeners.addIfAbsent(listener)
        val status = statusRef.get()
        mainHandler.post { listener.onStatusChanged(status) }
    }

    fun removeListener(listener: AetherStatusListener) {
        listeners.remove(listener)
    }

    fun updateServerPort(port: Int) {
        require(port in 1..65535) { "Invalid loopback port: $port" }
        // A new port means a different server, so the cached report is cleared and the next
        // unforced reportTransportAsync sends the transport again.
        if (serverPortRef.getAndSet(port) != port) {
            lastReportedTransport.set(null)
            lastReportedVpn.set(null)
        }
    }

    fun updateSessionCookie(cookie: String?) {
        // A blank cookie becomes null, so openLoopbackConnection sends no Cookie header.
        sessionCookie = cookie?.takeIf { it.isNotBlank() }
    }

    /**
     * Monitoring starts first so transportRef is seeded from NetworkMonitor before the report;
     * with the initial NONE, reportTransportAsync would return without sending.
     */
    fun start() {
        if (closed.get()) return
        startNetworkMonitoring()
        reportTransportAsync(transportRef.get(), vpnActive.get(), force = false)
        startPolling()
    }

    fun startNetworkMonitoring() {
        if (closed.get()) return
        // compareAndSet makes repeated calls no-ops until stopNetworkMonitoring clears the flag.
        if (!monitoringNetwork.compareAndSet(false, true)) return
        NetworkMonitor.INSTANCE.start(appContext)
        val initial = NetworkMonitor.INSTANCE.state.value
        val initialTransport = parseTransport(initial.transport)
        val initialVpn = initial.vpnActive
        activeNetworkHandle.set(initial.networkHandle)
        underlyingTransportRef.set(initialTransport)
        vpnActive.set(initialVpn)
        // Example: initial transport "wifi" with vpnActive true stores WIFI as underlying and VPN
        // as effective.
        transportRef.set(effectiveTransport(initialTransport, initialVpn))
        val listener: (NetworkState) -> Unit = { next -> handleNetworkState(next) }
        networkMonitorListener = listener
        NetworkMonitor.INSTANCE.addListener(listener)
    }

    fun stopNetworkMonitoring() {
        // Cancels a pending handoff reconnect without interrupting one already running.
        handoffFuture?.cancel(false)
        handoffFuture = null
        val listener = networkMonitorListener
        networkMonitorListener = null
        // Removes the listener only if monitoring was actually on.
        if (monitoringNetwork.compareAndSet(true, false) && listener != null) {
            NetworkMonitor.INSTANCE.removeListener(listener)
        }
    }

    fun startPolling() {
        if (closed.get()) return
        pollingEnabled.set(true)
        // The first poll runs at once; each successful fetch then picks the next delay through
        // rescheduleAdaptivePoll.
        schedulePoll(0)
    }

    fun stopPolling() {
        pollingEnabled.set(false)
        // cancel(false) lets a running poll finish. Its reschedule then checks pollingEnabled and
        // stops the chain.
        pollFuture?.cancel(false)
        pollFuture = null
    }

    fun refreshStatus(callback: ((Result<AetherStatus>) -> Unit)? = null) {
        if (closed.get()) return
        // A one-off fetch that does not take busy. A success still restarts the adaptive polling
        // timer when polling is enabled.
        executor.execute {
            val result = runCatching { fetchStatusBlocking() }
                .onSuccess { status ->
                    publishStatus(status)
                    rescheduleAdaptivePoll(status)
                }
                .onFailure { error ->
                    notifyError(error)
                    if (pollingEnabled.get()) schedulePoll(ERROR_POLL_INTERVAL_MS)
                }
            // The callback always runs on the main thread, after the status was published.
            if (callback != null) mainHandler.post { callback(result) }
        }
    }

    fun setEnabled(
        enabled: Boolean,
        callback: ((Result<AetherStatus>) -> Unit)? = null
    ) {
        configure(enabled = enabled, callback = callback)
    }

    /**
     * Sends enabled=true when the state is ERROR, or when the bridge is disabled and neither
     * STARTING nor CONNECTED. Examples: enabled and CONNECTED sends false; disabled and OFF sends
     * true; disabled but STARTING sends false.
     */
    fun toggle(callback: ((Result<AetherStatus>) -> Unit)? = null) {
        val current = statusRef.get()
        setEnabled(
            enabled = current.state == ConnectionState.ERROR ||
                (!current.enabled &&
                    current.state != ConnectionState.STARTING &&
                    current.state != ConnectionState.CONNECTED),
            callback = callback
        )
    }

    /**
     * Passes force and forceStart, so a POST is made even when the tunnel is active or starting.
     * If busy is already held, the callback receives the cached status as a success.
     */
    fun forceReconnect(callback: ((Result<AetherStatus>) -> Unit)? = null) {
        if (closed.get()) return
        executor.execute {
            val result = runCatching {
                reconnectTunnelBlocking(force = true, forceStart = true)
            }.onFailure(::notifyError)
            if (callback != null) mainHandler.post { callback(result) }
        }
    }

    /**
     * Null arguments are left out of the JSON, so configure(scan = s) posts only {"scan": ...} and
     * leaves the other settings as they are on the server.
     */
    fun configure(
        enabled: Boolean? = null,
        mode: TransportMode? = null,
        scan: ScanMode? = null,
        callback: ((Result<AetherStatus>) -> Unit)? = null
    ) {
        if (closed.get()) return
        executor.execute {
            // Checked on the executor thread, so the failure is reported through the callback
            // instead of throwing to the caller.
            if (!busy.compareAndSet(false, true)) {
                val error = IllegalStateException("Aether update already in progress")
                if (callback != null) mainHandler.post { callback(Result.failure(error)) }
                return@execute
            }
            // try/finally clears busy even when writing, reading or JSON parsing throws. Errors
            // are also sent to the listeners before the callback runs.
            val result = try {
                runCatching {
                    val payload = JSONObject().apply {
                        enabled?.let { put("enabled", it) }
                        mode?.let { put("mode", it.wireName) }
                        scan?.let { put("scan", it.wireName) }
                    }
                    postUpdateBlocking(payload).also {
                        publishStatus(it)
                        rescheduleAdaptivePoll(it)
                    }
                }.onFailure(::notifyError)
            } finally {
                busy.set(false)
            }
            if (callback != null) mainHandler.post { callback(result) }
        }
    }

    fun proxiedImageUrl(rawImageUrl: String): String? {
        val status = statusRef.get()
        // Without an active tunnel, images are only proxied once the bridge is enabled and connected.
        if (!status.active && (!status.enabled || status.state != ConnectionState.CONNECTED)) return null
        val uri = runCatching { URI(rawImageUrl.trim()) }.getOrNull() ?: return null
        if (!uri.scheme.equals("https", ignoreCase = true)) return null
        // URLs that carry user info are rejected.
        if (!uri.userInfo.isNullOrEmpty()) return null
        if (uri.port != -1 && uri.port != 443) return null
        val host = uri.host
            ?.lowercase(Locale.ROOT)
            ?.trim('.')
            ?: return null
        // Only an exact domain or a subdomain after a dot matches, so "fakeytimg.com" is rejected.
        val allowed = ALLOWED_IMAGE_HOSTS.any { domain ->
            host == domain || host.endsWith(".$domain")
        }
        if (!allowed) return null
        // The whole trimmed original URL is form-encoded into the u parameter, not the lowercased
        // host.
        return "$baseUrl/api/aether/img?u=${
            URLEncoder.encode(rawImageUrl.trim(), StandardCharsets.UTF_8.name())
        }"
    }

    override fun close() {
        // Idempotent. shutdownNow drops queued tasks and interrupts the running one, so pending
        // callbacks may never fire.
        if (!closed.compareAndSet(false, true)) return
        stopPolling()
        stopNetworkMonitoring()
        listeners.clear()
        executor.shutdownNow()
    }

    private fun schedulePoll(delayMs: Long) {
        if (!pollingEnabled.get() || closed.get()) return
        // Only one poll is pending at a time; a new schedule replaces any earlier one.
        pollFuture?.cancel(false)
        pollFuture = executor.schedule(
            Runnable {
                if (pollingEnabled.get() && !closed.get()) {
                    runCatching { fetchStatusBlocking() }
                        .onSuccess {
                            publishStatus(it)
                            rescheduleAdaptivePoll(it)
                        }
                        .onFailure { error ->
                            notifyError(error)
                            if (pollingEnabled.get()) schedulePoll(ERROR_POLL_INTERVAL_MS)
                        }
                }
            },
            delayMs,
            TimeUnit.MILLISECONDS
        )
    }

    private fun fetchStatusBlocking(): AetherStatus {
        val connection = openLoopbackConnection("/api/aether", "GET")
        try {
            val code = connection.responseCode
            val body = readResponseBody(connection, code)
            // A non-2xx reply throws with the error body. A malformed body throws from JSONObject,
            // and both reach onFailure in the callers.
            if (code !in 200..299) {
                throw IllegalStateException("GET /api/aether failed with HTTP $code: $body")
            }
            return parseStatus(JSONObject(body))
        } finally {
            connection.disconnect()
        }
    }

    private fun openLoopbackConnection(path: String, method: String): HttpURLConnection {
        val url = URL("$baseUrl$path")
        // Proxy.NO_PROXY sends the loopback request directly, bypassing any configured proxy.
        val connection = url.openConnection(Proxy.NO_PROXY) as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        // POST waits up to 25 s for the reply, GET up to 6 s; both wait up to 4 s to connect.
        connection.readTimeout = if (method == "POST") POST_READ_TIMEOUT_MS else GET_READ_TIMEOUT_MS
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        sessionCookie?.let { connection.setRequestProperty("Cookie", it) }
        return connection
    }

    private fun readResponseBody(connection: HttpURLConnection, code: Int): String {
        // errorStream may be null on some failures; that case yields an empty body instead of
        // throwing.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        return stream?.bufferedReader(StandardCharsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
    }

    private fun rescheduleAdaptivePoll(status: AetherStatus) {
        if (!pollingEnabled.get() || closed.get()) return
        // Example: STARTING polls again after 1.2 s, CONNECTED after 10 s, ERROR after 8 s and OFF
        // after 30 s.
        val delay = when (status.state) {
            ConnectionState.STARTING -> STARTING_POLL_INTERVAL_MS
            ConnectionState.CONNECTED -> CONNECTED_POLL_INTERVAL_MS
            ConnectionState.ERROR -> ERROR_POLL_INTERVAL_MS
            ConnectionState.OFF -> OFF_POLL_INTERVAL_MS
        }
        schedulePoll(delay)
    }

    private fun publishStatus(status: AetherStatus) {
        // Listeners are notified only when the new status is not equal to the stored one, so
        // repeated identical polls stay silent.
        val changed = statusRef.getAndSet(status) != status
        if (changed) {
            // The status captured here is delivered, so listeners see each published value even if
            // a newer one replaces it before the post runs.
            mainHandler.post { listeners.forEach { it.onStatusChanged(status) } }
        }
    }

    private fun notifyError(error: Throwable) {
        Log.w(TAG, "Aether bridge error: ${error.message}", error)
        mainHandler.post { listeners.forEach { it.onBridgeError(error) } }
    }

    /**
     * Matched without regard to case; any unknown string becomes NONE, which callers treat as no
     * usable network.
     */
    private fun parseTransport(raw: String): NetworkType = when (raw.lowercase(Locale.ROOT)) {
        "wifi" -> NetworkType.WIFI
        "cellular" -> NetworkType.CELLULAR
        "ethernet" -> NetworkType.ETHERNET
        "vpn" -> NetworkType.VPN
        "other" -> NetworkType.OTHER
        else -> NetworkType.NONE
    }

    /**
     * NONE has no wire name of its own and is sent as "other".
     */
    private fun transportWireName(type: NetworkType): String = when (type) {
        NetworkType.NONE -> "other"
        NetworkType.WIFI -> "wifi"
        NetworkType.CELLULAR -> "cellular"
        NetworkType.ETHERNET -> "ethernet"
        NetworkType.VPN -> "vpn"
        NetworkType.OTHER -> "other"
    }

    /**
     * NONE wins over the VPN flag, so a VPN without a known underlying transport still counts as
     * no network.
     */
    private fun effectiveTransport(type: NetworkType, vpn: Boolean): NetworkType =
        when {
            type == NetworkType.NONE -> NetworkType.NONE
            vpn -> NetworkType.VPN
            else -> type
        }

    private fun handleNetworkState(state: NetworkState) {
        if (closed.get()) return
        // Losing connectivity clears every transport field and cancels a pending reconnect.
        // Listeners hear about it only if a network was known before.
        if (!state.connected) {
            handoffFuture?.cancel(false)
            handoffFuture = null
            val previous = transportRef.getAndSet(NetworkType.NONE)
            underlyingTransportRef.set(NetworkType.NONE)
            vpnActive.set(false)
            activeNetworkHandle.set(NO_NETWORK_HANDLE)
            if (previous != NetworkType.NONE) notifyHandoff(previous, NetworkType.NONE, active = false)
            return
        }

        val underlying = parseTransport(state.transport)
        // A connected state with an unrecognised transport is ignored and leaves the stored fields
        // unchanged.
        if (underlying == NetworkType.NONE) return
        val vpn = state.vpnActive
        val current = effectiveTransport(underlying, vpn)
        val previousHandle = activeNetworkHandle.getAndSet(state.networkHandle)
        val previousUnderlying = underlyingTransportRef.getAndSet(underlying)
        val previousVpn = vpnActive.getAndSet(vpn)
        val previous = transportRef.getAndSet(current)
        val vpnChanged = previousVpn != vpn
        val underlyingChanged = previousUnderlying != underlying
        // The first real handle after the -1 sentinel is not counted as a change.
        val handleChanged = previousHandle != NO_NETWORK_HANDLE &&
            previousHandle != state.networkHandle
        // Nothing changed, but a reconnect scheduled earlier at the 1.2 s unvalidated delay is
        // moved up to 350 ms once the network validates.
        if (!vpnChanged && !underlyingChanged && !handleChanged) {
            if (state.validated && handoffFuture != null && statusRef.get().enabled) {
                scheduleHandoffReconnect(HANDOFF_DEBOUNCE_MS, force = true)
            }
            return
        }
        val enabled = statusRef.get().enabled
        notifyHandoff(previous, current, enabled)
        // While disabled, no reconnect runs; the new transport is only pushed to the server with
        // network_changed.
        if (!enabled) {
            reportTransportAsync(current, vpn, force = true)
            return
        }

        scheduleHandoffReconnect(
            delayMs = if (state.validated) HANDOFF_DEBOUNCE_MS else UNVALIDATED_HANDOFF_FALLBACK_MS,
            force = vpnChanged || underlyingChanged || handleChanged
        )
    }

    private fun scheduleHandoffReconnect(delayMs: Long, force: Boolean) {
        // Cancels the previous schedule, so a burst of network events collapses into one
        // reconnect.
        handoffFuture?.cancel(false)
        handoffFuture = executor.schedule(
            Runnable {
                if (closed.get()) return@Runnable
                // Cleared before the reconnect so handleNetworkState no longer sees a pending
                // handoff.
                handoffFuture = null
                lastHandoffReconnectMs.set(System.currentTimeMillis())
                runCatching { reconnectTunnelBlocking(force = true, forceStart = force) }
                    .onFailure(::notifyError)
            },
            delayMs,
            TimeUnit.MILLISECONDS
        )
    }

    /**
     * Fetches fresh status first and posts only when needed. It returns early when disabled, when
     * STARTING without forceStart, or when active, not in ERROR and not forced. Otherwise it
     * re-posts the current mode and scan with the present transport and network_changed.
     */
    private fun reconnectTunnelBlocking(force: Boolean, forceStart: Boolean = false): AetherStatus {
        // If another update holds busy, the cached status is returned without any HTTP call.
        if (!busy.compareAndSet(false, true)) {
            return statusRef.get()
        }
        try {
            val current = fetchStatusBlocking()
            publishStatus(current)
            if (!current.enabled) {
                rescheduleAdaptivePoll(current)
                return current
            }
            if (current.state == ConnectionState.STARTING && !forceStart) {
                rescheduleAdaptivePoll(current)
                return current
            }
            val transport = transportRef.get()
            val vpn = vpnActive.get()
            if (current.state != ConnectionState.ERROR && current.active && !force) {
                rescheduleAdaptivePoll(current)
                return current
            }
            val updated = postUpdateBlocking(
                JSONObject().apply {
                    put("enabled", true)
                    put("mode", current.mode.wireName)
                    put("scan", current.scan.wireName)
                    put("transport", transportWireName(transport))
                    put("network_changed", true)
                }
            )
            // NONE is never recorded as reported, so a later real transport is not deduplicated
            // against it.
            if (transport != NetworkType.NONE) {
                lastReportedTransport.set(transport)
                lastReportedVpn.set(vpn)
            }
            publishStatus(updated)
            rescheduleAdaptivePoll(updated)
            return updated
        } finally {
            busy.set(false)
        }
    }

    /**
     * Sends the transport only when it differs from the last reported pair, unless force is set.
     */
    private fun reportTransportAsync(
        transport: NetworkType,
        vpn: Boolean,
        force: Boolean
    ) {
        if (closed.get() || transport == NetworkType.NONE) return
        if (!force && lastReportedTransport.get() == transport && lastReportedVpn.get() == vpn) return
        executor.execute {
            if (closed.get()) return@execute
            // Re-check on the executor thread in case an earlier queued report already sent this transport.
            if (!force && lastReportedTransport.get() == transport && lastReportedVpn.get() == vpn) {
                return@execute
            }
            runCatching {
                val updated = postUpdateBlocking(
                    JSONObject().apply {
                        put("transport", transportWireName(transport))
                        // network_changed is sent only on forced reports, as the network-change
                        // path in handleNetworkState uses them.
                        if (force) put("network_changed", true)
                    }
                )
                // The cache is updated only after a successful POST, so a failed report is retried
                // by the next call.
                lastReportedTransport.set(transport)
                lastReportedVpn.set(vpn)
                publishStatus(updated)
            }.onFailure { error ->
                Log.d(TAG, "Transport report skipped: ${error.message}")
            }
        }
    }

    /**
     * Writes the JSON as UTF-8, then reads and parses the reply as fetchStatusBlocking does.
     * Non-2xx replies throw with the body.
     */
    private fun postUpdateBlocking(payload: JSONObject): AetherStatus {
        val connection = openLoopbackConnection("/api/aether", "POST")
        try {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { writer ->
                writer.write(payload.toString())
                writer.flush()
            }
            val code = connection.responseCode
            val body = readResponseBody(connection, code)
            if (code !in 200..299) {
                throw IllegalStateException("POST /api/aether failed with HTTP $code: $body")
            }
            return parseStatus(JSONObject(body))
        } finally {
            connection.disconnect()
        }
    }

    private fun notifyHandoff(
        previous: NetworkType,
        current: NetworkType,
        active: Boolean
    ) {
        // Handoff events always reach listeners on the main thread, in the order they were posted.
        mainHandler.post {
            listeners.forEach { it.onNetworkHandoff(previous, current, active) }
        }
    }

    companion object {
        const val DEFAULT_SERVER_PORT = 8000

        const val DEFAULT_SOCKS_ADDR = "127.0.0.1:18190"
        const val DEFAULT_HTTP_ADDR = "127.0.0.1:18191"

        private const val TAG = "AetherMobileBridge"

        private const val CONNECT_TIMEOUT_MS = 4_000
        private const val GET_READ_TIMEOUT_MS = 6_000
        private const val POST_READ_TIMEOUT_MS = 25_000
        private const val STARTING_POLL_INTERVAL_MS = 1_200L
        private const val CONNECTED_POLL_INTERVAL_MS = 10_000L
        private const val OFF_POLL_INTERVAL_MS = 30_000L
        private const val ERROR_POLL_INTERVAL_MS = 8_000L
        private const val HANDOFF_DEBOUNCE_MS = 350L
        private const val UNVALIDATED_HANDOFF_FALLBACK_MS = 1_200L
        private const val NO_NETWORK_HANDLE = -1L

        /**
         * Matched in proxiedImageUrl against the exact host or any subdomain of these domains.
         */
        private val ALLOWED_IMAGE_HOSTS = setOf(
            "ytimg.com",
            "ggpht.com",
            "googleusercontent.com",
            "youtube.com"
        )
    }
}
