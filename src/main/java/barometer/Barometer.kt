package barometer

import android.os.Handler
import android.os.HandlerThread
import common.UsbBarometerHandler
import replies.PlatformResult

class BarometerConnection(val barometer: UsbBarometerHandler) {
    val thread = HandlerThread("usb-barometer").apply { start() }
    val handler = Handler(thread.looper)
}

class ConnectResultCallback(
    val barometer: UsbBarometerHandler,
    val connection: BarometerConnection,
    val result: PlatformResult,
    val kind: Int,
)
