/*
 * Runs once per USB permission answer.
 */
package permissioncallbacks

import barometer.BarometerConnection
import barometer.ConnectResultCallback
import camerainternal.TaggedTask
import receivers.UsbPermissionReceiver
import replies.PlatformResult

/** Unregisters the receiver, then continues the connect when granted, else answers "permission_denied". */
class PermissionResultCallback(val kind: Int, val receiver: UsbPermissionReceiver, val result: PlatformResult) {
    fun invoke(granted: Boolean) {
        val barometer = receiver.barometer
        // Unregistering here means the receiver handles one answer only. Clearing
        // permissionCallback lets a later connect install its own.
        barometer.context.unregisterReceiver(receiver)
        barometer.permissionCallback = null
        if (!granted) {
            result.success("permission_denied")
            return
        }
        val transport = BarometerConnection(barometer)
        // Stored before the open runs, so ConnectResultCallback can compare by identity and clear
        // the field only if no newer connection replaced it.
        barometer.connection = transport
        // Posting to the connection's own handler thread keeps the USB open off the receiver's
        // thread; 8 is the task's code.
        transport.handler.post(TaggedTask(transport, receiver.device, ConnectResultCallback(barometer, transport, result, 0), 8))
    }
}
