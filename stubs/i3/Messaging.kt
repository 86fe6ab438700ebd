// Stand-in for the Firebase messaging plugin's context holder (q6_2) and remote-message mapper (r6).
package i3

import android.content.Context
import j4.x_2

object q6_2 {
    @JvmStatic lateinit var a: Context
}

object r6 {
    /** The message as a map: each key it carries, with a nested bundle as a nested map. */
    @JvmStatic
    fun c(message: x_2): Any? = toMap(message.bundle)

    private fun toMap(bundle: android.os.Bundle): Map<String, Any?> =
        bundle.keySet().associateWith { key ->
            @Suppress("DEPRECATION")
            val value = bundle.get(key)
            if (value is android.os.Bundle) toMap(value) else value
        }
}
