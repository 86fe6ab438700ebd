/*
 * Holds at most one barometer connection and one pending permission callback. disconnect closes
 * the current connection and forgets it, and does nothing when none is open.
 */
package common

import android.content.Context
import barometer.BarometerConnection
import permissioncallbacks.PermissionResultCallback

class UsbBarometerHandler(val context: Context) {
    val usbManager: Any? = context.getSystemService(Context.USB_SERVICE)
    var connection: BarometerConnection? = null
    var permissionCallback: PermissionResultCallback? = null

    fun disconnect() {
        connection?.close()
        connection = null
    }
}
