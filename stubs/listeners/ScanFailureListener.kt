// Stand-in for the mobile-scanner plugin's failure listener: releases the frame, then reports the error.
package listeners

import android.graphics.Bitmap
import cameracore.AnalyzedFrame
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import scanner.BarcodeCamera
import tasks.FailureListener

class ScanFailureListener(
    val camera: BarcodeCamera,
    val closed: AtomicBoolean,
    val bitmapRef: Ref.ObjectRef<Bitmap?>,
    val frame: AnalyzedFrame,
    val kind: Int,
) : FailureListener {
    override fun onFailure(e: Exception) {
        BarcodeCamera.releaseFrame(closed, bitmapRef, frame)
        camera.onError(e.localizedMessage ?: e.toString())
    }
}
