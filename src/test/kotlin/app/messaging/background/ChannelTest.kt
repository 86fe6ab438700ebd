package app.messaging.background

import com.arpaweb.ru.alpine_ski_timer.Reply
import i3.x7
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private val engine = FlutterEngine(null)
    private val echo =
        object : j5.m_2 {
            override fun l(call: x7, o: i5.o_2) = o.success(listOf(call.b, call.arguments, Thread.currentThread().name))
        }

    @Test
    fun handlerAnswersWithAndWithoutTaskQueueAndNullRemovesIt() {
        val channel = BackgroundMessagingHelper(engine.dartExecutor, "c")
        channel.setMethodCallHandler(echo)
        val reply = Reply()
        engine.send("c", "m", mapOf("a" to 1), reply)
        assertEquals(listOf("m", mapOf("a" to 1), Thread.currentThread().name), reply.value)

        BackgroundMessagingHelper(engine.dartExecutor, "c", j5.u_2.b, b4.e_2()).setMethodCallHandler(echo)
        val queued = Reply()
        engine.send("c", "m", null, queued)
        while (!queued.done) Thread.sleep(5)
        assertNotEquals(Thread.currentThread().name, (queued.value as List<*>)[2])

        channel.setMethodCallHandler(null)
        val none = Reply()
        engine.send("c", "m", null, none)
        assertEquals("notImplemented", none.error)
    }

    @Test
    fun invokeMethodReachesTheDartSideWithAndWithoutResult() {
        val heard = ArrayList<Any?>()
        engine.answer("d", object : j5.m_2 {
            override fun l(call: x7, o: i5.o_2) {
                heard.add(call.b)
                o.success("ok")
            }
        })
        val channel = BackgroundMessagingHelper(engine.dartExecutor, "d")
        channel.invokeMethod("first", null, null)
        val reply = Reply()
        channel.invokeMethod("second", listOf(1), reply)
        assertEquals(listOf("first", "second"), heard)
        assertEquals("ok", reply.value)
    }
}
