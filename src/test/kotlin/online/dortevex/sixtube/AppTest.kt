package online.dortevex.sixtube

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.android.controller.ActivityController

/** Launches the app before each test and closes it after; the page's events are read back. */
abstract class AppTest {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val bridge: MainActivity.SixTubeAndroidBridge get() = AndroidSystem.bridge(activity)

    @Before
    fun launchApp() {
        controller = AndroidSystem.launch()
        assertTrue("engine up", AndroidSystem.runUntil { SixTubeService.serverUrl.value != null })
    }

    @After
    fun closeApp() {
        if (!activity.isDestroyed) controller.destroy()
        AndroidSystem.runServices()
    }

    fun events(name: String): List<JSONObject> = AndroidSystem.pageEvents(activity, name)

    /** Waits until the page has had a [name] event that [matches], and returns the latest such. */
    fun awaitEvent(name: String, timeoutMs: Long = 5_000, matches: (JSONObject) -> Boolean = { true }): JSONObject {
        assertTrue("no matching $name event in ${events(name)}", AndroidSystem.runUntil(timeoutMs) { events(name).any(matches) })
        return events(name).last(matches)
    }
}
