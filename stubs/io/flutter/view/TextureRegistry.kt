// Stand-in for Flutter's texture registry: the surface producer a camera preview draws into.
package io.flutter.view

import android.view.Surface

interface TextureRegistry {
    interface SurfaceProducer {
        val surface: Surface

        fun setCallback(callback: Callback)

        fun setSize(width: Int, height: Int)

        interface Callback
    }
}
