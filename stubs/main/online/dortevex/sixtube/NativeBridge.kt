/*
 * STAND-IN for the JNI surface of the app's native engine, which can't be had here. It runs
 * EngineStandIn in this process instead of the native engine and records the metered-network flag
 * that NetworkMonitor hands it, passing the flag on to the running engine.
 */
package online.dortevex.sixtube

import java.io.File

object NativeBridge {
    private var engine: EngineStandIn? = null

    /** The last flag NetworkMonitor reported. */
    @Volatile
    var meteredNetwork = false
        private set

    @Synchronized
    fun setMeteredNetwork(metered: Boolean) {
        meteredNetwork = metered
        engine?.setMetered(metered)
    }

    /** Starts the engine serving [dataDir] on a free loopback port and returns the port. */
    @Synchronized
    fun startEngine(dataDir: String): Int {
        val running = engine ?: EngineStandIn(File(dataDir)).also {
            it.setMetered(meteredNetwork)
            engine = it
        }
        return running.port
    }

    @Synchronized
    fun stopEngine() {
        engine?.stop()
        engine = null
    }
}
