// Stand-in for the mobile-scanner plugin's camera and its scan callbacks.
package scanner

import android.graphics.Bitmap
import cameracore.AnalyzedFrame
import camerainternal.Camera
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import scanoptions.DetectionSpeed
import tasks.CompleteListener
import tasks.PendingTask

class BarcodeCamera(
    val onScan: (List<Map<String, Any?>>) -> Unit,
    val onError: (String) -> Unit,
) {
    var detectionSpeed = DetectionSpeed.NO_DUPLICATES
    var detectionPaused = false
    var detectionTimeoutMs = 250L
    var invertImage = false
    var imageConverter: (Any, Int) -> Any? = { image, rotation -> InputImage.fromBitmap(image as Bitmap, rotation) }
    var scanner: BarcodeScanner? = null
    var camera: Camera? = null

    companion object {
        /** Closes the frame once and recycles the inverted bitmap, whichever path gets here first. */
        @JvmStatic
        fun releaseFrame(closed: AtomicBoolean, bitmapRef: Ref.ObjectRef<Bitmap?>, frame: AnalyzedFrame) {
            if (closed.compareAndSet(false, true)) {
                frame.close()
                bitmapRef.element?.recycle()
                bitmapRef.element = null
            }
        }
    }
}

class FrameReleaseListener(
    val closed: AtomicBoolean,
    val bitmapRef: Ref.ObjectRef<Bitmap?>,
    val frame: AnalyzedFrame,
    val kind: Int,
) : CompleteListener<Any?> {
    override fun onComplete(task: PendingTask<Any?>) = BarcodeCamera.releaseFrame(closed, bitmapRef, frame)
}

class NoCameraException : Exception()

class ScanResultCallback(val onResult: (Any?) -> Unit) {
    fun invoke(result: Any?) = onResult(result)
}

class ScanSuccessHandler(
    val camera: BarcodeCamera,
    val frame: AnalyzedFrame,
    val image: InputImage,
    val closed: AtomicBoolean,
    val bitmapRef: Ref.ObjectRef<Bitmap?>,
) {
    fun invoke(result: Any?) {
        val barcodes = (result as List<*>).map { it as Barcode }
        // Only each barcode's raw value and format reach onScan, unlike the mobile-scanner plugin,
        // whose results carry more of each barcode's fields.
        if (barcodes.isNotEmpty()) camera.onScan(barcodes.map { mapOf("rawValue" to it.rawValue, "format" to it.format) })
    }
}

class ScannerPlugin {
    var scanner: BarcodeCamera? = null
}
