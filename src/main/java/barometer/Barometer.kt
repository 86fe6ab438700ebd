package barometer

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.HandlerThread
import app.messaging.background.BackgroundMessagingHelper
import common.UsbBarometerHandler
import replies.PlatformResult

/** One USB barometer: its own handler thread does the USB work; [bridge] sends the CH341's I2C commands. */
class BarometerConnection(val barometer: UsbBarometerHandler) {
    val thread = HandlerThread("usb-barometer").apply { start() }
    val handler = Handler(thread.looper)
    var usbConnection: UsbDeviceConnection? = null
    var usbInterface: UsbInterface? = null
    var bridge: BackgroundMessagingHelper? = null

    /** Opens [device], claims its interface and builds the bridge over its bulk OUT and IN endpoints. */
    fun open(device: UsbDevice): Boolean {
        val opened = (barometer.usbManager as UsbManager).openDevice(device) ?: return false
        usbConnection = opened
        val claimed = device.getInterface(0)
        usbInterface = claimed
        if (!opened.claimInterface(claimed, true)) return false
        val bulk =
            (0 until claimed.endpointCount).map(claimed::getEndpoint).filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
        val out = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: return false
        val input = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_IN } ?: return false
        bridge = BackgroundMessagingHelper(opened, null, out, input)
        return true
    }

    /** Releases the interface and closes the device on the connection's thread, then ends the thread. */
    fun close() {
        handler.post {
            usbInterface?.let { usbConnection?.releaseInterface(it) }
            usbConnection?.close()
        }
        thread.quitSafely()
    }
}

/** Answers a connect with "connected", or with "open_failed" after dropping the connection that failed. */
class ConnectResultCallback(
    val barometer: UsbBarometerHandler,
    val connection: BarometerConnection,
    val result: PlatformResult,
    val kind: Int,
) {
    fun invoke(connected: Boolean) {
        if (!connected) {
            connection.close()
            if (barometer.connection === connection) barometer.connection = null
        }
        result.success(if (connected) "connected" else "open_failed")
    }
}
