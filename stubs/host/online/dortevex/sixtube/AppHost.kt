/*
 * STAND-IN for the device: starts the app under Robolectric the way Android would (launch
 * MainActivity, start the services it asks for, run the main looper) and prints what came up.
 * Run it with: mvn -q test -Dtest=AppHost
 */
package online.dortevex.sixtube

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun start() {
        val controller = AndroidSystem.launch()
        val activity = controller.get()
        AndroidSystem.runUntil { AndroidSystem.pageEvents(activity, "aetherStatus").size > 1 }
        val bridge = AndroidSystem.bridge(activity)
        println("page loaded:     ${shadowOf(AndroidSystem.webView(activity)).lastLoadedUrl}")
        println("JS interface:    ${MainActivity.JS_INTERFACE} (${bridge.javaClass.simpleName})")
        println("Aether status:   ${bridge.aetherGetStatus()}")
        println("network state:   ${bridge.getNetworkState()}")
        controller.destroy()
        AndroidSystem.runServices()
    }
}
