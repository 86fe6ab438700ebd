// Stand-in for Flutter's JNI bridge: a() hands a message to the engine's log.
package io.flutter.embedding.engine

import android.util.Log

class FlutterJNI {
    companion object {
        @JvmStatic
        fun a(message: String) {
            Log.i("flutter", message)
        }
    }
}
