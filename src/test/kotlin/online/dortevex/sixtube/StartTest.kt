/*
 * Checks startup end to end. The engine serves on a loopback port, the WebView loads that URL, and
 * the page gets an aetherStatus event whose logs include "engine started" while the state is OFF.
 * Destroying the activity then stops the service: the server URL is cleared and the old address no
 * longer answers.
 */
package online.dortevex.sixtube

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {

    @Test
    fun startRunsEngineLoadsPageAndFetchesAetherStatus() {
        val url = SixTubeService.serverUrl.value!!
        assertTrue(url.matches(Regex("http://127\\.0\\.0\\.1:\\d+")))
        assertEquals(url, shadowOf(AndroidSystem.webView(activity)).lastLoadedUrl)
        val status = awaitEvent("aetherStatus") { it.getJSONArray("logs").toString().contains("engine started") }
        assertEquals("OFF", status.getString("state"))
        assertTrue(bridge.aetherGetStatus().contains("engine started"))

        controller.destroy()
        // Destroying the activity stops the engine service, and this pass applies that stop.
        AndroidSystem.runServices()
        assertNull(SixTubeService.serverUrl.value)
        // A request to the old address fails with an IOException.
        assertTrue(runCatching { URL("$url/api/aether").readText() }.exceptionOrNull() is IOException)
    }
}
