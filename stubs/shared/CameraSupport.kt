// Stand-in for the camera libraries' shared helpers: logging, thread checks, executors, futures and bitmaps.
package shared

import android.graphics.Bitmap
import android.os.Looper
import android.util.Log
import cameracore.AnalyzedFrame
import futureadapter.Completer
import futureadapter.CompleterResolver
import futures.ListenableResult
import java.util.concurrent.Executor

object CameraLog {
    fun debug(tag: String, message: String) = Log.d(tag, message)

    fun warn(tag: String, message: String) = Log.w(tag, message)
}

object ThreadChecks {
    fun checkMainThread() = check(Looper.myLooper() == Looper.getMainLooper()) { "Not in application's main thread" }
}

object DirectExecutors {
    private val direct = Executor { it.run() }

    fun get(): Executor = direct
}

object FutureAdapter {
    /** Makes a future and hands its completer to [resolver]. */
    fun getFuture(resolver: CompleterResolver<Any?>): ListenableResult {
        val future = ListenableResult()
        // The tag this returns is dropped, and a throw escapes the call. CallbackToFutureAdapter
        // keeps the tag and fails the future with the exception instead.
        resolver.attachCompleter(Completer(future))
        return future
    }
}

object FrameBitmaps {
    fun toBitmap(frame: AnalyzedFrame): Bitmap = (frame.delegate.image as Bitmap).copy(Bitmap.Config.ARGB_8888, true)
}

object BitmapInverter {
    fun invert(bitmap: Bitmap): Bitmap {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return Bitmap.createBitmap(pixels.map { it xor 0xFFFFFF }.toIntArray(), bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
    }
}
