/*
 * Object holding a process-wide started flag in an AtomicBoolean, which markStarted sets; the
 * cached thread pool behind executor is created lazily, on first access.
 */
package app.gps

import crashguard.CrashesCallback
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object GpsTopicsManager {
    private val tag = GpsTopicsManager::class.java.toString()

    private val executor: Lazy<ExecutorService> = lazy { Executors.newCachedThreadPool() }

    private val started = AtomicBoolean(false)

    @JvmStatic
    fun markStarted() {
        // While CrashesCallback reports this class as crashing the call returns untouched, and any
        // throwable from setting the flag goes to handleThrowable.
        if (CrashesCallback.isCrashing(GpsTopicsManager::class.java)) {
            return
        }
        try {
            started.set(true)
        } catch (th: Throwable) {
            CrashesCallback.handleThrowable(th, GpsTopicsManager::class.java)
        }
    }
}
