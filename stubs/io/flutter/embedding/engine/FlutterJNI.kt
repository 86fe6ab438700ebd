// Stand-in for Flutter's JNI bridge: log() hands a message to the engine's log.
package io.flutter.embedding.engine

import android.util.Log

class FlutterJNI {
    companion object {
        @JvmStatic
        fun log(message: String) {
            Log.i("flutter", message)
        }
    }
}
