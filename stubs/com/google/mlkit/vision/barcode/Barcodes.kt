// Stand-in for ML Kit's barcode scanner; decoding is handed to ZXing.
package com.google.mlkit.vision.barcode

import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import tasks.TaskImpl

/**
 * The format is ZXing's format name, while ML Kit's Barcode gives an int constant.
 */
class Barcode(val rawValue: String?, val format: String)

class BarcodeScanner {
    private var closed = false

    /** Finds every barcode in the image; none found is an empty list, any other error fails the task. */
    fun process(image: InputImage): Any {
        // Settled before returning; ML Kit's scanner completes its task asynchronously.
        val task = TaskImpl()
        try {
            check(!closed) { "This detector is already closed" }
            val bitmap = image.bitmap
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val binary = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
            val found =
                try {
                    GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(binary).toList()
                } catch (e: NotFoundException) {
                    emptyList()
                }
            task.setResult(found.map { Barcode(it.text, it.barcodeFormat.name) })
        } catch (e: Exception) {
            task.setException(e)
        }
        return task
    }

    fun close() {
        closed = true
    }
}

class ZoomSuggestionOptions {
    interface ZoomCallback {
        fun setZoom(zoomRatio: Float): Boolean
    }
}
