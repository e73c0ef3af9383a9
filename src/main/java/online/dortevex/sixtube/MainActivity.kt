/*
 * The launcher screen: a WebView showing the page that the local engine serves, with the native
 * player's view laid over it. It starts SixTubeService and loads the page once the engine's URL is
 * known, creates the player, the offline-file manager and the Aether bridge, forwards network
 * state, Aether status and media commands to the page, and undoes all of it in onDestroy. The page
 * calls back through the SixTubeAndroidBridge JavaScript interface.
 */
package online.dortevex.sixtube

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * All four lateinit fields are assigned in onCreate. The page, and with it every
 * SixTubeAndroidBridge call, is loaded only from the coroutine launched as the last step of
 * onCreate, so bridge methods find these fields set.
 */
class MainActivity : Activity() {
    private lateinit var webView: WebView
    private lateinit var videoPlayer: NativeVideoPlayer
    private lateinit var offlineManager: OfflineDownloadManager
    private lateinit var aetherBridge: AetherMobileBridge

    /**
     * The scope runs on the main thread and is cancelled first in onDestroy. That ends the
     * serverUrl collection, so a URL published later never reaches loadServerPage.
     */
    private val scope = MainScope()
    /**
     * The listener is kept in a field so that the same function object is passed to addListener in
     * onCreate and to removeListener in onDestroy.
     */
    private val networkListener: (NetworkState) -> Unit = { state -> sendToPage("network", networkJson(state)) }
    /**
     * Each bridge notification becomes its own page event. A status goes out as aetherStatus with
     * aetherJson, and an error as aetherError with errorJson. A handoff goes out as aetherHandoff
     * with enum names, for example {"previous":"CELLULAR","current":"WIFI","active":true}.
     */
    private val aetherListener = object : AetherStatusListener {
        override fun onStatusChanged(status: AetherStatus) = sendToPage("aetherStatus", aetherJson(status))

        override fun onBridgeError(error: Throwable) = sendToPage("aetherError", errorJson(error))

        override fun onNetworkHandoff(previous: NetworkType, current: NetworkType, active: Boolean) =
            sendToPage(
                "aetherHandoff",
                JSONObject().put("previous", previous.name).put("current", current.name).put("active", active),
            )
    }
    /**
     * One callback serves every Aether command the page starts. Toggle, setEnabled, configure,
     * forceReconnect and refreshStatus therefore all answer under the single event aetherResult: a
     * success as the status JSON, a failure as {"error": message}.
     */
    private val aetherCallback: (Result<AetherStatus>) -> Unit = { result ->
        sendToPage("aetherResult", result.fold(::aetherJson, ::errorJson))
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The player is created before the layout because its containerView is added to that
        // layout. The URL provider reads serverUrl on each call, so it yields null until the
        // engine has published its address, and again after the service is destroyed.
        videoPlayer = NativeVideoPlayer(
            this,
            serverBaseUrlProvider = { SixTubeService.serverUrl.value },
            onEvent = { json -> sendToPage("exoEvent", json) },
            onActiveChanged = { active, elevated ->
                sendToPage("exoActive", JSONObject().put("active", active).put("elevated", elevated))
            },
            onMiniAction = { action, corner ->
                sendToPage("exoMiniAction", JSONObject().put("action", action).put("corner", corner))
            },
        )
        // JavaScript must be on for the page and for the interface added below. With
        // mediaPlaybackRequiresUserGesture off, the page may start media without a tap.
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            // WebView calls these interface methods on its own background thread, not the UI
            // thread. That is why the player methods below hop over with runOnUiThread.
            addJavascriptInterface(SixTubeAndroidBridge(), JS_INTERFACE)
        }
        // The player's container is added after the WebView, so the FrameLayout draws it above the
        // page.
        setContentView(FrameLayout(this).apply {
            addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            addView(videoPlayer.containerView)
        })
        offlineManager = OfflineDownloadManager(this)
        aetherBridge = AetherMobileBridge(this).apply { addListener(aetherListener) }
        NetworkMonitor.INSTANCE.addListener(networkListener)
        // onMediaCommand is one static slot on MediaPlaybackService, so assigning it replaces any
        // earlier handler, and onDestroy sets it back to null. A missing position is sent as JSON
        // null, which keeps the key present.
        MediaPlaybackService.onMediaCommand = { command, position ->
            sendToPage("mediaCommand", JSONObject().put("command", command).put("position", position ?: JSONObject.NULL))
        }
        // Starting the service makes it start the engine and publish its URL. Because serverUrl is
        // a StateFlow, collection gets the current value at once and then each change. A null
        // value is skipped and leaves the loaded page as it is, while each new non-null URL
        // reloads the page and restarts the bridge.
        startService(Intent(this, SixTubeService::class.java))
        scope.launch { SixTubeService.serverUrl.collect { url -> if (url != null) loadServerPage(url) } }
    }

    override fun onDestroy() {
        // The coroutine is cancelled first so no late URL loads a page. The static handler and the
        // network listener are unhooked before the objects they write to are closed. The WebView
        // is destroyed last, and scripts that sendToPage has already queued check isDestroyed when
        // they run.
        scope.cancel()
        MediaPlaybackService.onMediaCommand = null
        NetworkMonitor.INSTANCE.removeListener(networkListener)
        aetherBridge.close()
        NetworkMonitor.INSTANCE.stop()
        videoPlayer.release()
        // Stopping the service makes it publish null and stop the engine.
        stopService(Intent(this, SixTubeService::class.java))
        webView.destroy()
        super.onDestroy()
    }

    // The engine is up: show its page and point the Aether bridge at its port.
    private fun loadServerPage(url: String) {
        // A URL can still arrive while the activity is going away; in that case nothing is loaded
        // or started.
        if (isDestroyed) return
        webView.loadUrl(url)
        aetherBridge.updateServerPort(Uri.parse(url).port)
        aetherBridge.start()
    }

    // Every message to the page goes through here: a DOM event named sixtube:<name> carrying the
    // JSON as its detail, dispatched on the UI thread.
    private fun sendToPage(name: String, detail: Any) {
        // JSONObject.quote turns the name into an escaped JavaScript string literal. The detail is
        // spliced in through its toString, so it must print as valid JavaScript, as a JSONObject
        // or JSONArray does. Example: sendToPage("network", json) runs window.dispatchEvent(new
        // CustomEvent("sixtube:network", {detail: {"connected":true,...}})).
        val script = "window.dispatchEvent(new CustomEvent(${JSONObject.quote("sixtube:$name")}, {detail: $detail}));"
        // Callers include listener callbacks and the JavaScript interface thread, and
        // evaluateJavascript has to run on the UI thread. The destroyed check is made when the
        // posted block runs, not when it is posted.
        runOnUiThread { if (!isDestroyed) webView.evaluateJavascript(script, null) }
    }

    /**
     * The page's entry points. Player calls run on the UI thread; the rest answer at once, results
     * as JSON text, and a failure as {"error": message}.
     */
    inner class SixTubeAndroidBridge {
        /**
         * Each player call returns to the page at once. The player method runs later on the UI
         * thread.
         */
        @JavascriptInterface
        fun exoLoad(
            videoId: String,
            url: String,
            kind: String,
            startTimeMs: Long,
            maxHeight: Int,
            minHeight: Int,
            sessionEpoch: Long,
            playWhenReady: Boolean,
            preferredLang: String,
        ) = runOnUiThread {
            videoPlayer.load(videoId, url, kind, startTimeMs, maxHeight, minHeight, sessionEpoch, playWhenReady, preferredLang)
        }

        @JavascriptInterface
        fun exoPlay() = runOnUiThread { videoPlayer.play() }

        @JavascriptInterface
        fun exoPause() = runOnUiThread { videoPlayer.pause() }

        @JavascriptInterface
        fun exoSeekTo(timeMs: Long) = runOnUiThread { videoPlayer.seekTo(timeMs) }

        @JavascriptInterface
        fun exoSetVolume(volume: Float) = runOnUiThread { videoPlayer.setVolume(volume) }

        @JavascriptInterface
        fun exoSetSpeed(rate: Float) = runOnUiThread { videoPlayer.setSpeed(rate) }

        @JavascriptInterface
        fun exoSetFullscreen(active: Boolean) = runOnUiThread { videoPlayer.setFullscreen(active) }

        @JavascriptInterface
        fun exoSetPipMode(active: Boolean) = runOnUiThread { videoPlayer.setPipMode(active) }

        @JavascriptInterface
        fun exoSetQuality(height: Int, maxHeight: Int) = runOnUiThread { videoPlayer.setQuality(height, maxHeight) }

        @JavascriptInterface
        fun exoSetAudioTrack(lang: String, role: String) = runOnUiThread { videoPlayer.setAudioTrack(lang, role) }

        @JavascriptInterface
        fun exoSetBounds(
            left: Int,
            top: Int,
            width: Int,
            height: Int,
            clipTop: Int,
            visible: Boolean,
            elevatedMode: Boolean,
            cornerRadiusPx: Float,
        ) = runOnUiThread {
            videoPlayer.setBounds(left, top, width, height, clipTop, visible, elevatedMode, cornerRadiusPx)
        }

        @JavascriptInterface
        fun exoStop() = runOnUiThread { videoPlayer.stop() }

        /**
         * Unlike the calls above, this reads lastSnapshotJson directly on the calling thread, with
         * no hop to the UI thread.
         */
        @JavascriptInterface
        fun exoGetState(): String = videoPlayer.lastSnapshotJson

        @JavascriptInterface
        fun updateNowPlaying(
            title: String?,
            artist: String?,
            artworkUrl: String?,
            isPlaying: Boolean,
            durationMs: Long,
            positionMs: Long,
        ) {
            // The now-playing data goes to MediaPlaybackService as one intent with
            // ACTION_UPDATE_NOW_PLAYING. A null title, artist or artwork URL travels as a null
            // extra.
            startService(
                Intent(this@MainActivity, MediaPlaybackService::class.java)
                    .setAction(MediaPlaybackService.ACTION_UPDATE_NOW_PLAYING)
                    .putExtra("title", title)
                    .putExtra("artist", artist)
                    .putExtra("artworkUrl", artworkUrl)
                    .putExtra("isPlaying", isPlaying)
                    .putExtra("durationMs", durationMs)
                    .putExtra("positionMs", positionMs),
            )
        }

        /**
         * The offline calls run synchronously on the interface thread and return their JSON as
         * text. A list with nothing downloaded gives "[]", and any exception gives {"error":
         * message} instead.
         */
        @JavascriptInterface
        fun listDownloadedMedia(): String = pageResult {
            JSONArray(offlineManager.listDownloadedMedia().map(::mediaItemJson))
        }

        @JavascriptInterface
        fun deleteDownloadedMedia(relativePath: String): String = pageResult {
            JSONObject().put("deleted", offlineManager.deleteDownloadedMedia(relativePath))
        }

        @JavascriptInterface
        fun exportToMediaStore(relativePath: String, displayName: String?): String = pageResult {
            exportJson(offlineManager.exportToMediaStore(relativePath, displayName))
        }

        @JavascriptInterface
        fun inspectStorageQuota(): String = pageResult { quotaJson(offlineManager.inspectStorageQuota()) }

        @JavascriptInterface
        fun performSafeCacheCleanup(includeWebViewStorage: Boolean): String = pageResult {
            cleanupJson(offlineManager.performSafeCacheCleanup(includeWebViewStorage))
        }

        /**
         * This call answers at once with the bridge's current status. The Aether commands below
         * return nothing and answer later through aetherResult.
         */
        @JavascriptInterface
        fun aetherGetStatus(): String = aetherJson(aetherBridge.currentStatus).toString()

        @JavascriptInterface
        fun aetherToggle() = aetherBridge.toggle(aetherCallback)

        @JavascriptInterface
        fun aetherSetEnabled(enabled: Boolean) = aetherBridge.setEnabled(enabled, aetherCallback)

        // Modes are named by their wire names; an unknown or blank name leaves that setting as is.
        @JavascriptInterface
        fun aetherConfigure(mode: String?, scan: String?) = aetherBridge.configure(
            mode = TransportMode.values().firstOrNull { it.wireName.equals(mode?.trim(), ignoreCase = true) },
            scan = ScanMode.values().firstOrNull { it.wireName.equals(scan?.trim(), ignoreCase = true) },
            callback = aetherCallback,
        )

        @JavascriptInterface
        fun aetherForceReconnect() = aetherBridge.forceReconnect(aetherCallback)

        @JavascriptInterface
        fun aetherRefreshStatus() = aetherBridge.refreshStatus(aetherCallback)

        @JavascriptInterface
        fun aetherProxiedImageUrl(url: String): String? = aetherBridge.proxiedImageUrl(url)

        @JavascriptInterface
        fun getNetworkState(): String = networkJson(NetworkMonitor.INSTANCE.state.value).toString()

        @JavascriptInterface
        fun isMeteredNetwork(): Boolean = NetworkMonitor.INSTANCE.isMetered

        @JavascriptInterface
        fun isVpnActive(): Boolean = NetworkMonitor.INSTANCE.isVpnActive

        /**
         * Only Exception is caught, so an Error still propagates to the WebView. An
         * IllegalArgumentException("bad path") becomes {"error":"bad path"}; an exception without
         * a message is reported by its toString, which is the class name.
         */
        private inline fun pageResult(block: () -> Any): String =
            try {
                block().toString()
            } catch (e: Exception) {
                errorJson(e).toString()
            }
    }

    companion object {
        /** The name the page reaches SixTubeAndroidBridge under. */
        const val JS_INTERFACE = "SixTubeAndroid"

        /**
         * The builder falls back to toString when the message is null, so the error value is never
         * null or absent.
         */
        private fun errorJson(error: Throwable) = JSONObject().put("error", error.message ?: error.toString())

        private fun networkJson(state: NetworkState) = JSONObject()
            .put("connected", state.connected)
            .put("metered", state.metered)
            .put("transport", state.transport)
            .put("vpnActive", state.vpnActive)
            .put("validated", state.validated)
            .put("networkHandle", state.networkHandle)
            .put("underlyingTransport", state.underlyingTransport)

        /**
         * The engine keys that parseStatus read are renamed here: fingerprint becomes dpiBrowser,
         * sni becomes proxyTarget, active_sni becomes browserChain and installed becomes
         * browserChainReady. The state goes out as its enum name, such as CONNECTED, but mode and
         * scan go out as lowercase wire names, such as masque. A null error is sent as JSON null,
         * so the key is always present.
         */
        private fun aetherJson(status: AetherStatus) = JSONObject()
            .put("enabled", status.enabled)
            .put("active", status.active)
            .put("state", status.state.name)
            .put("mode", status.mode.wireName)
            .put("scan", status.scan.wireName)
            .put("dpiBrowser", status.dpiBrowser)
            .put("dpiQuicVersion", status.dpiQuicVersion)
            .put("dpiFakeMode", status.dpiFakeMode)
            .put("dpiTlsFragment", status.dpiTlsFragment)
            .put("finalTransport", status.finalTransport)
            .put("proxyTarget", status.proxyTarget)
            .put("browserChain", status.browserChain)
            .put("browserChainReady", status.browserChainReady)
            .put("socksAddr", status.socksAddr)
            .put("httpAddr", status.httpAddr)
            .put("error", status.error ?: JSONObject.NULL)
            .put("logs", JSONArray(status.logs))
            .put("stageIndex", status.stageIndex)
            .put("stageTotal", status.stageTotal)
            .put("stageLabel", status.stageLabel)

        private fun mediaItemJson(item: DownloadedMediaItem) = JSONObject()
            .put("relativePath", item.relativePath)
            .put("fileName", item.fileName)
            .put("extension", item.extension)
            .put("sizeBytes", item.sizeBytes)
            .put("lastModified", item.lastModified)
            .put("isAudioOnly", item.isAudioOnly)
            .put("hasThumbnail", item.hasThumbnail)
            .put("hasTranscript", item.hasTranscript)

        private fun exportJson(result: ExportResult) = JSONObject()
            .put("uri", result.uri.toString())
            .put("displayName", result.displayName)
            .put("mimeType", result.mimeType)
            .put("bytesCopied", result.bytesCopied)
            .put("relativePath", result.relativePath)

        private fun quotaJson(quota: StorageQuota) = JSONObject()
            .put("rootPath", quota.rootPath)
            .put("totalBytes", quota.totalBytes)
            .put("availableBytes", quota.availableBytes)
            .put("usedBytes", quota.usedBytes)
            .put("mediaBytes", quota.mediaBytes)
            .put("otherBytes", quota.otherBytes)
            .put("tempBytes", quota.tempBytes)
            .put("appCacheBytes", quota.appCacheBytes)
            .put("mediaFileCount", quota.mediaFileCount)
            .put("isLowStorage", quota.isLowStorage)

        private fun cleanupJson(report: CleanupReport) = JSONObject()
            .put("tempFilesDeleted", report.tempFilesDeleted)
            .put("orphanSidecarsDeleted", report.orphanSidecarsDeleted)
            .put("phoneExportsDeleted", report.phoneExportsDeleted)
            .put("cacheEntriesDeleted", report.cacheEntriesDeleted)
            .put("bytesFreed", report.bytesFreed)
    }
}
