package receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import common.UsbBarometerHandler

/** Hears the USB permission broadcast for [device] and hands the answer to the barometer's permission callback. */
class UsbPermissionReceiver(val barometer: UsbBarometerHandler, val device: UsbDevice) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        barometer.permissionCallback?.invoke(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
    }
}
