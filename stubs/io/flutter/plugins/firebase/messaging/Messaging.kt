// Stand-in for the Firebase messaging plugin's context holder and remote-message mapper.
package io.flutter.plugins.firebase.messaging

import android.content.Context
import com.google.firebase.messaging.RemoteMessage

object ContextHolder {
    @JvmStatic lateinit var applicationContext: Context
}

object FlutterFirebaseMessagingUtils {
    /** The message as a map: each key it carries, with a nested bundle as a nested map. */
    @JvmStatic
    fun remoteMessageToMap(message: RemoteMessage): Any? = toMap(message.bundle)

    private fun toMap(bundle: android.os.Bundle): Map<String, Any?> =
        bundle.keySet().associateWith { key ->
            @Suppress("DEPRECATION")
            val value = bundle.get(key)
            if (value is android.os.Bundle) toMap(value) else value
        }
}
