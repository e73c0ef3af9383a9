/*
 * STAND-IN for the app's native engine: a small HTTP server on 127.0.0.1 with the parts the app
 * talks to. GET /api/aether answers the Aether status in the keys parseStatus reads; POST
 * /api/aether applies enabled, mode, scan, transport and network_changed to that state and answers
 * the new status, or 400 with the error text when the body is not JSON or a value has the wrong type. Every other GET serves a
 * file from the data folder ("/" serves index.html), 404 when it is absent.
 */
package online.dortevex.sixtube

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection

class EngineStandIn(private val root: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private var enabled = false
    private var mode = "masque"
    private var scan = "turbo"
    private var transport = "other"
    private var metered = false
    private val logs = ArrayDeque<String>()

    val port: Int
        get() = server.address.port

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        log("engine started")
    }

    fun stop() = server.stop(0)

    @Synchronized
    fun setMetered(value: Boolean) {
        if (value != metered) log("metered network: $value")
        metered = value
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        when {
            path == "/api/aether" && method == "GET" -> respond(exchange, 200, "application/json", statusJson().toByteArray())
            path == "/api/aether" && method == "POST" -> {
                val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                try {
                    apply(JSONObject(body))
                } catch (e: JSONException) {
                    respond(exchange, 400, "text/plain", (e.message ?: "invalid JSON").toByteArray())
                    return
                }
                respond(exchange, 200, "application/json", statusJson().toByteArray())
            }
            method == "GET" -> {
                val file = File(root, path.trimStart('/').ifEmpty { "index.html" }).canonicalFile
                if (file.isFile && file.path.startsWith(root.canonicalPath + File.separator)) {
                    respond(exchange, 200, URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream", file.readBytes())
                } else {
                    respond(exchange, 404, "text/plain", "Not found: $path".toByteArray())
                }
            }
            else -> respond(exchange, 405, "text/plain", "Method not allowed".toByteArray())
        }
    }

    @Synchronized
    private fun apply(update: JSONObject) {
        mode = update.optString("mode", mode)
        scan = update.optString("scan", scan)
        transport = update.optString("transport", transport)
        if (update.has("enabled")) {
            enabled = update.getBoolean("enabled")
            log(if (enabled) "connected: $mode/$scan over $transport" else "disconnected")
        }
        if (update.optBoolean("network_changed") && enabled) log("reconnected over $transport")
    }

    @Synchronized
    private fun statusJson(): String = JSONObject()
        .put("enabled", enabled)
        .put("active", enabled)
        .put("state", if (enabled) "connected" else "off")
        .put("mode", mode)
        .put("scan", scan)
        .put("logs", JSONArray(logs))
        .toString()

    private fun log(line: String) {
        logs.addLast(line)
        if (logs.size > 50) logs.removeFirst()
    }

    private fun respond(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }
}
