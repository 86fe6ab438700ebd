// Stand-in for CameraX's tagged runnables: 19 marks a camera released (the last completes the registry's deinit),
// 4 completes the shutdown completer once the deinit is done.
package common

import camerainternal.CameraInternal
import camerainternal.CameraRegistry
import futureadapter.Completer

class TaggedRunnable(val kind: Int, val first: Any?, val second: Any?) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            19 -> {
                val registry = first as CameraRegistry
                synchronized(registry.lock) {
                    registry.releasingCameras.remove(second as CameraInternal)
                    if (registry.releasingCameras.isEmpty()) {
                        registry.deinitCompleter?.set(null)
                        registry.deinitCompleter = null
                        registry.deinitFuture = null
                    }
                }
            }
            else -> (second as Completer<Any?>).set(null)
        }
    }
}
