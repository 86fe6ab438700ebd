// Stand-in for CameraX internals: the camera registry, camera controls and image sources.
package camerainternal

import cameracore.AnalyzedFrame
import futureadapter.Completer
import futures.ListenableResult

interface ImageAvailableListener {
    fun onImageAvailable(reader: ImageSource)
}

fun interface ImageSource {
    fun acquireLatestImage(): AnalyzedFrame?
}

fun interface CameraInternal {
    fun release(): ListenableResult
}

class CameraRegistry {
    val lock = Any()
    val cameras = LinkedHashMap<String, CameraInternal>()
    val releasingCameras = HashSet<CameraInternal>()
    var deinitFuture: ListenableResult? = null
    var deinitCompleter: Completer<Any?>? = null
}

class CameraControlsImpl {
    var ratio = 1f

    /**
     * Stores any ratio; CameraX's setZoomRatio returns a future that fails out of range.
     */
    fun setZoomRatio(ratio: Float) {
        this.ratio = ratio
    }
}

class Camera(private val control: CameraControlsImpl?) {
    fun getCameraControl(): Any? = control
}
