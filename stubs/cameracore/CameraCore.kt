// Stand-in for CameraX core types (a camera is a device: frames, runtimes and surface requests are built by the caller).
package cameracore

import android.util.Size
import android.view.Surface
import camerainternal.CameraRegistry
import camerainternal.ImageSource
import java.util.concurrent.Executor
import java.util.function.Consumer

class ImageInfo(val rotationDegrees: Int)

class FrameDelegate(val image: Any?)

/** An image handed to analysis (CameraX's ImageProxy). */
open class AnalyzedFrame(
    val imageInfo: ImageInfo,
    val delegate: FrameDelegate,
) : AutoCloseable {
    var closeCount = 0

    /**
     * Only counts calls; CameraX's ImageProxy close releases the underlying image.
     */
    override fun close() {
        closeCount++
    }
}

interface SurfaceRequestListener {
    fun onSurfaceRequested(request: SurfaceRequestHandle)
}

class SurfaceRequestHandle(val resolution: Size) {
    var surface: Surface? = null

    /**
     * Ignores the executor and listener, which CameraX's SurfaceRequest calls with the result.
     */
    fun provideSurface(surface: Surface, executor: Executor, resultListener: Consumer<Any?>) {
        this.surface = surface
    }
}

class StateMonitor {
    fun stop() {}
}

class CameraRuntime(
    val cameraRegistry: CameraRegistry,
    val executor: Executor,
    val rotationTrackerLazy: Lazy<Any?>,
) {
    val stateMonitor = StateMonitor()
}

class RotationTracker {
    val lock = Any()
    val orientationListener = OrientationListener()
    val listeners = ArrayList<Any?>()
    var rotation = 0

    class OrientationListener {
        fun disable() {}
    }
}

class CountingImageReader {
    val lock = Any()
    var availableCount = 0
    val ready = ArrayList<ImageSource>()

    fun onImageReady(source: ImageSource) {
        ready.add(source)
    }
}
