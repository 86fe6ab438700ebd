/*
 * Exercises the USB barometer channel against a faked CH341. attachCh341 registers the device with
 * the shadow UsbManager. ShadowCh341Connection, installed for every UsbDeviceConnection, records
 * writes and closes and feeds reads from a settable buffer. The tests reach the live handler
 * through reflection to inspect its connection and bridge.
 */
package com.arpaweb.ru.alpine_ski_timer

import android.content.Intent
import android.hardware.usb.*
import android.os.Looper
import app.alpine.ski.TimerCallbackHandler
import barometer.BarometerConnection
import common.UsbBarometerHandler
import java.io.IOException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers.getField
import receivers.UsbPermissionReceiver

private const val USB = MainActivity.USB_BAROMETER

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCh341Connection::class])
class UsbBarometerTest {
    private val activity by lazy { launch() }

    private val barometer by lazy {
        // Reads the private handlers map of the engine's DartExecutor and takes the first of the
        // pair registered for the USB channel. It then reads that object's handler field, whose
        // target is cast to UsbBarometerHandler.
        getField<TimerCallbackHandler>(getField<Map<String, Pair<*, *>>>(activity.engine.dartExecutor, "handlers")[USB]!!.first, "handler")
            .target as UsbBarometerHandler
    }

    private fun connect() = activity.call(USB, "connect").value

    /**
     * Defaults to the handler's current connection and throws if there is none.
     */
    private fun device(connection: BarometerConnection = barometer.connection!!) =
        Shadow.extract<ShadowCh341Connection>(connection.usbConnection)

    @Test
    fun connectReplacesThenDisconnectCloses() {
        attachCh341(true)
        assertEquals("connected", connect())
        val first = barometer.connection!!
        assertEquals("connected", connect())
        val second = barometer.connection!!
        // Waits for the replaced connection's thread to end before its closed flag is checked.
        first.thread.join()
        assertTrue(device(first).closed && !device(second).closed)
        activity.call(USB, "disconnect")
        second.thread.join()
        assertTrue(device(second).closed && barometer.connection == null)
    }

    @Test
    fun connectFailures() {
        assertEquals("not_found", connect())
        attachCh341(true, bulk = false)
        assertEquals("open_failed", connect())
        assertNull(barometer.connection)
    }

    @Test
    fun i2cCommandsOnTheBridge() {
        attachCh341(true)
        connect()
        val bridge = barometer.connection!!.bridge!!
        val device = device()
        // Takes the next count bytes the bridge wrote to the OUT endpoint, as unsigned values from
        // 0 to 255.
        fun sent(count: Int) = ByteArray(count).also(device::readOutgoingData).map { it.toInt() and 255 }
        bridge.i2cWrite(0x76, 0xF4, 300)
        // 0xEC is 0x76 shifted left by one, and 44 is the low byte of 300 (300 - 256).
        assertEquals(listOf(170, 116, 131, 0xEC, 0xF4, 44, 117, 0), sent(8))
        device.incoming = byteArrayOf(1, 2, 3, 4)
        assertArrayEquals(device.incoming, bridge.i2cRead(0x76, 0xF4, 4))
        // The read frame carries 0xEC and then 0xED, the same address with its low bit set.
        assertEquals(listOf(170, 116, 130, 0xEC, 0xF4, 116, 129, 0xED, 195, 192, 117, 0), sent(12))
        // Counts 0 and 33 are rejected, and nothing reaches the device for them.
        for (count in listOf(0, 33)) assertThrows(IllegalArgumentException::class.java) { bridge.i2cRead(0x76, 0xF4, count) }
        assertEquals(0, device.outgoingDataStream.available())
        device.incoming = byteArrayOf(1)
        // Only one of the four wanted bytes arrives, so the read fails with IOException.
        assertThrows(IOException::class.java) { bridge.i2cRead(0x76, 0xF4, 4) }
    }

    @Test
    fun permissionGrantedContinuesConnect() = assertEquals("connected", permissionReply(true))

    @Test
    fun permissionDeniedAnswers() = assertEquals("permission_denied", permissionReply(false))

    private fun permissionReply(granted: Boolean): Any? {
        fun heard() = shadowOf(activity.application).registeredReceivers.any { it.broadcastReceiver is UsbPermissionReceiver }
        attachCh341(false)
        // A timeoutMs of 0 returns at once instead of waiting for the reply.
        val reply = activity.call(USB, "connect", timeoutMs = 0)
        val intent = Intent("com.arpaweb.ru.alpine_ski_timer.USB_BAROMETER_PERMISSION")
        activity.sendBroadcast(intent.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        // Robolectric delivers the broadcast when the main looper runs, so at this point the reply
        // is still pending and the permission receiver is still registered.
        assertTrue(!reply.done && heard())
        while (!reply.done) shadowOf(Looper.getMainLooper()).idle()
        assertFalse(heard())
        return reply.value
    }
}

/** Attaches a CH341 with one interface holding a bulk OUT and IN endpoint (none unless [bulk]). */
fun attachCh341(permission: Boolean, bulk: Boolean = true): UsbDevice {
    // Class 255 is vendor-specific. Endpoint 2 is bulk OUT and 0x82, with bit 7 set, is bulk IN,
    // each with 32-byte packets.
    val usbInterface = UsbInterface(0, 0, null, 255, 0, 0)
    usbInterface.setEndpoints(if (bulk) arrayOf(UsbEndpoint(2, 2, 32, 0), UsbEndpoint(0x82, 2, 32, 0)) else arrayOf())
    val configuration = UsbConfiguration(1, null, 0, 0).apply { setInterfaces(arrayOf(usbInterface)) }
    val device =
        UsbDevice.Builder("ch341", 0x1A86, 0x5512, 255, 0, 0, null, null, "1", arrayOf(configuration), null, false, false, false, false, false)
            .build(IUsbSerialReader.Default())
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, permission)
    return device
}

/** Stands for the CH341 on an open connection: bulk IN reads give up to all of [incoming]; close is recorded. */
@Implements(UsbDeviceConnection::class)
class ShadowCh341Connection : ShadowUsbDeviceConnection() {
    var incoming = ByteArray(0)
    var closed = false

    @Implementation
    fun close() { closed = true }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) return super.bulkTransfer(endpoint, buffer, length, timeout)
        // incoming is never consumed: each IN read copies from its start. For example, one byte
        // held and 4 asked gives 1.
        val count = minOf(length, incoming.size)
        incoming.copyInto(buffer, 0, 0, count)
        return count
    }
}
