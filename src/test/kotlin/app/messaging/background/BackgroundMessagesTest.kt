/*
 * Robolectric tests of the background messaging service. A message handled before the Dart side
 * reports initialized waits in messagingQueue. The initialized call flushes the queue with the
 * stored callback handle, and later messages go out at once. BackgroundMessagingHelper(13) plays
 * the background executor, and a handler answered on its engine stands in for the Dart code,
 * recording each call in heard.
 */
package app.messaging.background

import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.util.Log
import com.arpaweb.ru.alpine_ski_timer.Reply
import com.google.firebase.messaging.RemoteMessage
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService as Service
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BackgroundMessagesTest {
    private val heard = ArrayList<Any?>()
    private val service = run {
        // The queue is static, so clearing it keeps one test's leftovers out of the next.
        Service.messagingQueue.clear()
        // The executor field is static too. It is set before the service is created and read back
        // below for its engine.
        Service.flutterBackgroundExecutor = BackgroundMessagingHelper(13)
        Robolectric.setupService(Service::class.java)
    }
    /**
     * fourth holds the executor's engine; the handler on CHANNEL records every call and replies
     * with success.
     */
    private val engine = (Service.flutterBackgroundExecutor.fourth as FlutterEngine).apply {
        answer(Service.CHANNEL, object : MethodChannel.MethodCallHandler {
            override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                heard.add(listOf(call.method, call.arguments))
                result.success(null)
            }
        })
    }

    private fun message(): Intent {
        val bundle = Bundle()
        bundle.putString("messageId", "m1")
        bundle.putBundle("data", Bundle().apply { putString("k", "v") })
        val p = Parcel.obtain()
        RemoteMessage(bundle).writeToParcel(p, 0)
        return Intent().putExtra("notification", p.marshall())
    }

    @Test
    fun messageQueuedUntilInitializedThenDeliveredAtOnce() {
        // The stored handle 42 is what later appears as userCallbackHandle in the delivered call.
        service.getSharedPreferences(BackgroundMessagingHelper.SHARED_PREFERENCES_KEY, 0).edit()
            .putLong(BackgroundMessagingHelper.CALLBACK_HANDLE_KEY, 42L).commit()
        service.onHandleWork(message())
        // Before initialization the message is queued and nothing reaches the channel: queue size
        // 1, heard 0.
        assertEquals(listOf(1, 0), listOf(Service.messagingQueue.size, heard.size))

        val ready = Reply()
        // The initialized call gets true back, empties the queue and delivers the queued message
        // once.
        engine.send(Service.CHANNEL, "MessagingBackground#initialized", null, ready)
        val delivered = listOf(
            "MessagingBackground#onMessage",
            mapOf("userCallbackHandle" to 42, "message" to mapOf("messageId" to "m1", "data" to mapOf("k" to "v"))),
        )
        assertEquals(listOf(true, 0, listOf(delivered)), listOf(ready.value, Service.messagingQueue.size, heard))

        // Returns only once the Dart side's reply has counted the latch down.
        service.onHandleWork(message())
        // The second message skips the queue, so heard now holds the same call twice.
        assertEquals(listOf(delivered, delivered), heard)

        val other = Reply()
        engine.send(Service.CHANNEL, "other", null, other)
        // Any other method on the channel is answered with notImplemented.
        assertEquals("notImplemented", other.error)
    }

    @Test
    fun noEngineOrNoBytesSendsNothing() {
        val latch = CountDownLatch(1)
        BackgroundMessagingHelper(13).handleBackgroundMessage(message(), latch)
        Service.flutterBackgroundExecutor.handleBackgroundMessage(Intent(), latch)
        // The latch stays at 1 for both calls. The call with no engine logs at INFO, and the
        // intent with no message bytes logs an error.
        assertEquals(listOf<Any>(1L, 0), listOf(latch.count, heard.size))
        assertEquals(
            listOf(Log.INFO, Log.ERROR),
            ShadowLog.getLogsForTag("FLTFireBGExecutor").map { it.type },
        )
    }
}
