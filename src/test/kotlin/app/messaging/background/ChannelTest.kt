/*
 * Robolectric tests of BackgroundMessagingHelper built as a method channel on an engine's dart
 * executor. A handler answers calls, a task queue moves handling to another thread, a null handler
 * removes it, and invokeMethod reaches a handler registered on the engine side. The echo handler
 * replies with the method, the arguments and its thread's name, which is how the test tells queued
 * handling from direct handling.
 */
package app.messaging.background

import com.arpaweb.ru.alpine_ski_timer.Reply
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    /**
     * The engine is built without a context; send and answer on it drive both ends of each
     * channel.
     */
    private val engine = FlutterEngine(null)
    private val echo =
        object : MethodChannel.MethodCallHandler {
            override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) =
                result.success(listOf(call.method, call.arguments, Thread.currentThread().name))
        }

    @Test
    fun handlerAnswersWithAndWithoutTaskQueueAndNullRemovesIt() {
        val channel = BackgroundMessagingHelper(engine.dartExecutor, "c")
        channel.setMethodCallHandler(echo)
        val reply = Reply()
        engine.send("c", "m", mapOf("a" to 1), reply)
        // Without a task queue, the handler runs on the sending thread.
        assertEquals(listOf("m", mapOf("a" to 1), Thread.currentThread().name), reply.value)

        // A second helper on the same name replaces the handler, now bound to a task queue.
        BackgroundMessagingHelper(engine.dartExecutor, "c", StandardMethodCodec.INSTANCE, BinaryMessenger.TaskQueue())
            .setMethodCallHandler(echo)
        val queued = Reply()
        engine.send("c", "m", null, queued)
        // Queued replies arrive asynchronously, so the test polls done until the answer lands.
        while (!queued.done) Thread.sleep(5)
        assertNotEquals(Thread.currentThread().name, (queued.value as List<*>)[2])

        // Clearing through the first helper also removes the queued handler, because the
        // registration belongs to the channel name.
        channel.setMethodCallHandler(null)
        val none = Reply()
        engine.send("c", "m", null, none)
        assertEquals("notImplemented", none.error)
    }

    @Test
    fun invokeMethodReachesTheDartSideWithAndWithoutResult() {
        val heard = ArrayList<Any?>()
        engine.answer("d", object : MethodChannel.MethodCallHandler {
            override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                heard.add(call.method)
                result.success("ok")
            }
        })
        val channel = BackgroundMessagingHelper(engine.dartExecutor, "d")
        // A null result is allowed: the call still reaches the handler, and only its answer is
        // dropped.
        channel.invokeMethod("first", null, null)
        val reply = Reply()
        channel.invokeMethod("second", listOf(1), reply)
        assertEquals(listOf("first", "second"), heard)
        assertEquals("ok", reply.value)
    }
}
