package camerainternal

import android.hardware.usb.UsbDevice
import android.os.Handler
import android.os.Looper
import barometer.BarometerConnection
import barometer.ConnectResultCallback

/** Code 8: connects the barometer on its connection's thread and hands the outcome to the main thread. */
class TaggedTask(
    val connection: BarometerConnection,
    val device: UsbDevice,
    val callback: ConnectResultCallback,
    val kind: Int,
) : Runnable {
    override fun run() {
        val connected = connection.open(device)
        Handler(Looper.getMainLooper()).post { callback.invoke(connected) }
    }
}
