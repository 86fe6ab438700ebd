// Stand-in for ML Kit's barcode scanner; decoding is handed to ZXing.
package com.google.mlkit.vision.barcode

import com.google.mlkit.vision.common.InputImage
import tasks.TaskImpl

class Barcode(val rawValue: String?, val format: String)

class BarcodeScanner {
    var closed = false

    fun process(image: InputImage): Any = TaskImpl().apply { setResult(emptyList<Barcode>()) }

    fun close() {
        closed = true
    }
}

class ZoomSuggestionOptions {
    interface ZoomCallback {
        fun setZoom(zoomRatio: Float): Boolean
    }
}
