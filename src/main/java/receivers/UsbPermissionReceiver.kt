package receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import common.UsbBarometerHandler

class UsbPermissionReceiver(val barometer: UsbBarometerHandler, val device: UsbDevice) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = TODO("issue 5")
}
