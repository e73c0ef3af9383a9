/*
 * Robolectric tests that drive the Aether bridge the way the page would, by calling the JavaScript
 * interface methods on bridge and then waiting for the sixtube events that MainActivity
 * dispatches. Three flows run against the engine. The first switches the tunnel on, reconnects it,
 * reconfigures it and turns it off again. The second switches the default network while the tunnel
 * is enabled, and the third stops the engine service underneath the bridge. The last test calls
 * parseStatus directly to pin down its defaults, its trimming and case handling, and its dropping
 * of empty strings.
 */
package online.dortevex.sixtube

import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import online.dortevex.sixtube.AetherStatusParser.parseStatus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
class AetherTest : AppTest() {
    /**
     * The log lines come back as one JSON text, so contains matches a substring of any line.
     */
    private fun logs(status: JSONObject) = status.getJSONArray("logs").toString()

    @Test
    fun pageDrivesTunnelThroughEngine() {
        // Waits for the status that reports the engine start before any command is issued.
        awaitEvent("aetherStatus") { logs(it).contains("engine started") }
        // No proxied image address is given before the tunnel is connected.
        assertNull(bridge.aetherProxiedImageUrl("https://i.ytimg.com/vi/a/hq.jpg"))

        bridge.aetherSetEnabled(true)
        assertEquals("CONNECTED", awaitEvent("aetherResult").getString("state"))
        awaitEvent("aetherStatus") { it.getString("state") == "CONNECTED" }

        // Surrounding spaces are trimmed, and the result is the engine base URL, then
        // /api/aether/img?u=, then the URL-encoded original.
        val proxied = bridge.aetherProxiedImageUrl(" https://i.ytimg.com/vi/a/hq.jpg ")!!
        val base = SixTubeService.serverUrl.value!!
        assertTrue(proxied.startsWith("$base/api/aether/img?u="))
        assertEquals("https://i.ytimg.com/vi/a/hq.jpg", URLDecoder.decode(proxied.substringAfter("u="), "UTF-8"))
        // Each of these is refused: another host, plain http, user info and a non-default port.
        // The refused URL serves as the assertion message, so a failure names the case.
        for (refused in listOf("https://fakeytimg.com/a.jpg", "http://i.ytimg.com/a.jpg", "https://u@i.ytimg.com/a.jpg", "https://i.ytimg.com:8443/a.jpg")) {
            assertNull(refused, bridge.aetherProxiedImageUrl(refused))
        }

        bridge.aetherForceReconnect()
        awaitEvent("aetherStatus") { logs(it).contains("reconnected over") }

        // Each call must add exactly one aetherResult, and the mode must stay masque, so the
        // unknown scan name is dropped instead of failing the command.
        for (call in listOf({ bridge.aetherConfigure("MASQUE", "nonsense") }, { bridge.aetherRefreshStatus() })) {
            val before = events("aetherResult").size
            call()
            assertTrue(AndroidSystem.runUntil { events("aetherResult").size == before + 1 })
            assertEquals("masque", events("aetherResult").last().getString("mode"))
        }

        bridge.aetherToggle()
        awaitEvent("aetherStatus") { it.getString("state") == "OFF" && logs(it).contains("disconnected") }
        assertFalse(JSONObject(bridge.aetherGetStatus()).getBoolean("enabled"))
    }

    @Test
    fun networkChangeWhileEnabledReconnectsTunnel() {
        bridge.aetherSetEnabled(true)
        awaitEvent("aetherStatus") { it.getString("state") == "CONNECTED" }
        // A validated, unmetered Wi-Fi network becomes the default while the tunnel is connected.
        // The handoff event must report WIFI and active, and the bridge must then log a reconnect
        // over wifi.
        val wifi = capabilities(TRANSPORT_WIFI, caps = listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_METERED, NET_CAPABILITY_VALIDATED))
        switchDefaultNetwork(activity, 31, wifi)
        val handoff = awaitEvent("aetherHandoff")
        assertEquals(listOf("WIFI", true), listOf(handoff.getString("current"), handoff.getBoolean("active")))
        awaitEvent("aetherStatus") { logs(it).contains("reconnected over wifi") }
    }

    @Test
    fun engineFailuresReachPageAsErrors() {
        awaitEvent("aetherStatus") { logs(it).contains("engine started") }
        // Stopping the service stops the engine, so the refresh fails twice over: as an
        // aetherResult holding an error and as an aetherError event.
        activity.stopService(android.content.Intent(activity, SixTubeService::class.java))
        AndroidSystem.runServices()
        bridge.aetherRefreshStatus()
        assertTrue(awaitEvent("aetherResult").has("error"))
        assertTrue(awaitEvent("aetherError").getString("error").isNotEmpty())
        bridge.aetherSetEnabled(true)
        // Enabling the tunnel without an engine also ends in an error result, and the status stays
        // OFF.
        AndroidSystem.runUntil { events("aetherResult").size == 2 }
        assertTrue(events("aetherResult").last().has("error"))
        assertEquals("OFF", JSONObject(bridge.aetherGetStatus()).getString("state"))
    }

    @Test
    fun parseStatusDefaultsAndMatching() {
        val defaults = parseStatus(JSONObject())
        assertEquals(
            AetherStatus(
                false, false, ConnectionState.OFF, TransportMode.MASQUE, ScanMode.TURBO, "chrome", "v4", "auto", "auto",
                "", "", "", false, "127.0.0.1:18190", "127.0.0.1:18191", null, emptyList(), 0, 0, "",
            ),
            defaults,
        )
        // The value " Connected " is trimmed and matched to CONNECTED, and the unknown scan warp
        // falls back to TURBO. The empty log line is dropped, and the empty error becomes null.
        val parsed = parseStatus(
            JSONObject()
                .put("state", " Connected ")
                .put("mode", "MASQUE")
                .put("scan", "warp")
                .put("logs", org.json.JSONArray(listOf("a", "", "b")))
                .put("error", "")
                .put("stage_index", 2),
        )
        assertEquals(ConnectionState.CONNECTED, parsed.state)
        assertEquals(TransportMode.MASQUE, parsed.mode)
        assertEquals(ScanMode.TURBO, parsed.scan)
        assertEquals(listOf("a", "b"), parsed.logs)
        assertNull(parsed.error)
        assertEquals(2, parsed.stageIndex)
        assertEquals(ConnectionState.ERROR, parseStatus(JSONObject().put("state", "ERROR")).state)
        assertEquals(ConnectionState.OFF, parseStatus(JSONObject().put("state", "bogus")).state)
        assertNull(parseStatus(JSONObject().put("error", JSONObject.NULL)).error)
        assertEquals("boom", parseStatus(JSONObject().put("error", "boom")).error)
    }
}
