/*
 * Keeps the local engine running while the app is in use. Creating the service starts the engine
 * through NativeBridge and publishes its base URL in serverUrl; destroying it stops the engine and
 * publishes null. MainActivity collects serverUrl to load the page, and MediaPlaybackService reads
 * it to resolve server-relative artwork paths.
 */
package online.dortevex.sixtube

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import java.io.File

class SixTubeService : Service() {

    companion object {
        private const val TAG = "SixTubeService"

        /** The engine's base URL, such as http://127.0.0.1:41234, or null while it is not running. */
        val serverUrl = MutableStateFlow<String?>(null)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val dataDir = File(filesDir, "engine").apply { mkdirs() }
        val port = NativeBridge.startEngine(dataDir.absolutePath)
        Log.i(TAG, "Engine started on port $port")
        serverUrl.value = "http://127.0.0.1:$port"
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        serverUrl.value = null
        NativeBridge.stopEngine()
        super.onDestroy()
    }
}
