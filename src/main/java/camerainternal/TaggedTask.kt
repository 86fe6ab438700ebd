package camerainternal

import android.hardware.usb.UsbDevice
import barometer.BarometerConnection
import barometer.ConnectResultCallback

class TaggedTask(
    val connection: BarometerConnection,
    val device: UsbDevice,
    val callback: ConnectResultCallback,
    val kind: Int,
) : Runnable {
    override fun run() = TODO("issue 5")
}
