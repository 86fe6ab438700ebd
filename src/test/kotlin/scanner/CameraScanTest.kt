/*
 * Tests barcode scanning and the camera plumbing around it with stub CameraX and ML Kit types,
 * where the stub scanner decodes with ZXing. Frames built from generated QR bitmaps go through
 * TimerCallbackHandler's analyze. Found values and error messages collect in two lists, and each
 * frame's closeCount shows that it was released exactly once. The remaining tests call
 * TimerCallbackHandler directly for zoom, registry shutdown, futures, surface requests and
 * image-available events, then inspect the stub objects.
 */
package scanner

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.os.Looper
import android.util.Size
import android.view.Surface
import app.alpine.ski.TimerCallbackHandler
import cameracore.AnalyzedFrame
import cameracore.CameraRuntime
import cameracore.CountingImageReader
import cameracore.FrameDelegate
import cameracore.ImageInfo
import cameracore.RotationTracker
import cameracore.SurfaceRequestHandle
import camerainternal.Camera
import camerainternal.CameraControlsImpl
import camerainternal.CameraInternal
import camerainternal.CameraRegistry
import camerainternal.ImageSource
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import futures.ListenableResult
import holders.TaggedHolder
import io.flutter.view.TextureRegistry
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import scanoptions.DetectionSpeed
import shared.DirectExecutors
import shared.FutureAdapter.getFuture
import tasks.TaskImpl

@RunWith(RobolectricTestRunner::class)
class CameraScanTest {
    private val found = ArrayList<Any?>()
    private val errors = ArrayList<String>()
    /**
     * Collects each detected code's rawValue into found and each error message into errors.
     */
    private val camera =
        BarcodeCamera({ codes -> codes.forEach { found.add(it["rawValue"]) } }, { errors.add(it) }).apply { scanner = BarcodeScanner() }

    private fun qr(text: String, inverted: Boolean = false): Bitmap {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 100, 100)
        // Index it is pixel (it % 100, it / 100), so 205 is x 5, y 2. A set module is black, or
        // white when inverted.
        val pixels = IntArray(10000) { if (m[it % 100, it / 100] != inverted) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, 100, 100, Bitmap.Config.ARGB_8888)
    }

    private fun scan(image: Any?) =
        AnalyzedFrame(ImageInfo(90), FrameDelegate(image)).also {
            // Idling the main looper runs anything posted to the main thread, so results are in
            // found before the caller checks them.
            TimerCallbackHandler(3, TimerCallbackHandler(0, camera)).analyze(it)
            shadowOf(Looper.getMainLooper()).idle()
        }

    @Test
    fun normalSpeedDropsFramesUntilResumed() {
        camera.detectionSpeed = DetectionSpeed.NORMAL
        // At NORMAL speed, a frame after a detection is dropped, yet still closed once, until
        // detectionTimeoutMs of looper time has passed.
        assertEquals(1, scan(qr("first")).closeCount)
        assertEquals(1, scan(qr("second")).closeCount)
        assertEquals(listOf("first"), found)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(camera.detectionTimeoutMs))
        scan(qr("second"))
        assertEquals(listOf("first", "second"), found)
        TimerCallbackHandler(0, ScanResultCallback { found.add(it) }).onSuccess("result")
        assertEquals("result", found.last())
    }

    @Test
    fun invertedCodeIsFoundOnlyWithInvertImage() {
        // Without invertImage, the light-on-dark code gives no result.
        scan(qr("dark", true))
        camera.invertImage = true
        assertEquals(1, scan(qr("dark", true)).closeCount)
        assertEquals(listOf("dark"), found)
    }

    @Test
    fun everyFailedPathReleasesTheFrameOnce() {
        assertEquals(1, scan(null).closeCount)
        // After this call the scanner counts as closed, so the next scan fails with its message.
        TimerCallbackHandler(0, camera.scanner).onComplete(TaskImpl())
        assertEquals(1, scan(qr("x")).closeCount)
        // Neither a null image nor a null scanner adds an error; only the closed scanner and the
        // throwing converter do.
        camera.scanner = null
        assertEquals(1, scan(qr("x")).closeCount)
        camera.imageConverter = { _, _ -> error("bad image") }
        assertEquals(1, scan(qr("x")).closeCount)
        assertEquals(listOf("This detector is already closed", "bad image"), errors)
    }

    @Test
    fun setZoomSetsTheRatioAndAnswersFalseWithoutCamera() {
        val zoom = TimerCallbackHandler(0, ScannerPlugin().apply { scanner = camera })
        assertFalse(zoom.setZoom(2f))
        val control = CameraControlsImpl()
        // With a camera, the ratio reaches its controls. A camera without controls still answers
        // true.
        camera.camera = Camera(control)
        assertTrue(zoom.setZoom(2.5f))
        assertEquals(2.5f, control.ratio)
        camera.camera = Camera(null)
        assertTrue(zoom.setZoom(3f))
    }

    @Test
    fun shutdownWaitsForEveryCameraRelease() {
        val releases = List(2) { ListenableResult() }
        val registry = CameraRegistry()
        releases.forEachIndexed { i, release -> registry.cameras["$i"] = CameraInternal { release } }
        val tracker = lazy<Any?> { RotationTracker() }
        val runtime = CameraRuntime(registry, DirectExecutors.get(), tracker)
        // Both calls wait on every camera's release and finish only after the second release
        // completes. The lazy rotation tracker is never created.
        val shutdown = getFuture(TimerCallbackHandler(2, runtime))
        val again = getFuture(TimerCallbackHandler(2, runtime))
        releases[0].complete(null)
        assertFalse(shutdown.isDone || again.isDone)
        releases[1].complete(null)
        assertTrue(shutdown.isDone && again.isDone && !tracker.isInitialized())
        // Once shut down, a further call is done at once.
        assertTrue(getFuture(TimerCallbackHandler(2, runtime)).isDone)
    }

    @Test
    fun nonCancellingFutureCompletesWithTheSourceValue() {
        val source = ListenableResult()
        val chained = getFuture(TimerCallbackHandler(14, source))
        // Cancelling this one leaves the source running, so the first still gets its value.
        getFuture(TimerCallbackHandler(14, source)).cancel(false)
        source.complete("v")
        assertEquals("v", chained.get())
    }

    @Test
    fun surfaceRequestResizesTheProducerAndProvidesItsSurface() {
        val request = SurfaceRequestHandle(Size(640, 480))
        val calls = ArrayList<Any?>()
        val producer =
            object : TextureRegistry.SurfaceProducer {
                override val surface = Surface(SurfaceTexture(0))

                // Records the request held in the callback and then the size, so the test can
                // check their order.
                override fun setCallback(callback: TextureRegistry.SurfaceProducer.Callback) { calls.add((callback as TaggedHolder).value) }

                override fun setSize(width: Int, height: Int) { calls.add(Size(width, height)) }
            }
        TimerCallbackHandler(camera, producer).onSurfaceRequested(request)
        // The producer is sized to the request's 640 by 480 resolution after the callback is set.
        assertEquals(listOf(request, Size(640, 480)), calls)
        assertSame(producer.surface, request.surface)
    }

    @Test
    fun imageAvailableCountsAndHandsOnOrClosesAStrayImage() {
        val reader = CountingImageReader()
        val source = ImageSource { null }
        TimerCallbackHandler(4, reader).onImageAvailable(source)
        assertEquals(1, reader.availableCount)
        assertSame(source, reader.ready.single())
        val stray = AnalyzedFrame(ImageInfo(0), FrameDelegate(null))
        // With no reader, the acquired frame is closed, and a throwing source does not escape;
        // stray ends up closed exactly once.
        TimerCallbackHandler(0, null).onImageAvailable { stray }
        TimerCallbackHandler(0, null).onImageAvailable { throw IllegalStateException() }
        assertEquals(1, stray.closeCount)
    }
}
