/*
 * STAND-IN for the Android system's part of running the app, under Robolectric: it launches
 * MainActivity, creates and starts the services the app asks for (and destroys those it stops),
 * and runs the main looper. PageRecorder stands in for the page the WebView would render: it keeps
 * every script the app sends there, so the messages can be read back.
 */
package online.dortevex.sixtube

import android.app.Service
import android.media.session.MediaSession
import android.support.v4.media.session.MediaSessionCompat
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

object AndroidSystem {
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private var startId = 0

    fun launch(): ActivityController<MainActivity> {
        services.clear()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { runServices() }
    }

    /** Creates each service the app started since the last call and hands it its intent. */
    @Suppress("UNCHECKED_CAST")
    fun runServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component!!.className
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = app.nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
        services.entries.removeAll { (_, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
        }
    }

    fun <T : Service> service(type: Class<T>): T? = type.cast(services[type.name]?.get())

    /**
     * Runs services and the main looper until [done] holds, for at most [timeoutMs] of real time.
     * The looper clock moves on as real time does, so delayed work and the player's clock run.
     */
    fun runUntil(timeoutMs: Long = 5_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            runServices()
            advance(10)
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }

    /** Moves the main looper's clock on, running what falls due. */
    fun advance(millis: Long) = ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS)

    /** The callback the system hands a media session's transport controls and media buttons to. */
    fun sessionCallback(session: MediaSessionCompat): MediaSession.Callback {
        val handler = field(MediaSession::class.java, "mCallback").get(session.mediaSession)
        return field(handler.javaClass, "mCallback").get(handler) as MediaSession.Callback
    }

    private fun field(type: Class<*>, name: String) = type.getDeclaredField(name).apply { isAccessible = true }

    fun webView(activity: MainActivity): WebView =
        (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView

    fun bridge(activity: MainActivity): MainActivity.SixTubeAndroidBridge =
        shadowOf(webView(activity)).getJavascriptInterface(MainActivity.JS_INTERFACE) as MainActivity.SixTubeAndroidBridge

    /** The details of every sixtube:<name> event sent to the page so far, oldest first. */
    fun pageEvents(activity: MainActivity, name: String): List<JSONObject> =
        Shadow.extract<PageRecorder>(webView(activity)).scripts.mapNotNull { script ->
            EVENT.find(script)?.takeIf { it.groupValues[1] == name }?.let { JSONObject(it.groupValues[2]) }
        }

    private val EVENT = Regex("""CustomEvent\("sixtube:(\w+)", \{detail: (.*)\}\)\);$""")
}

@Implements(WebView::class)
class PageRecorder : ShadowWebView() {
    val scripts = java.util.concurrent.CopyOnWriteArrayList<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}
