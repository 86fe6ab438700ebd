package com.arpaweb.ru.alpine_ski_timer

import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the Dart side heard back: a value, an error code, or "notImplemented". */
class Reply : io.flutter.plugin.common.MethodChannel.Result {
    var done = false
    var value: Any? = null
    var error: String? = null

    override fun success(result: Any?) = finish(result, null)

    override fun error(code: String, message: String?, details: Any?) = finish(null, "$code: $message")

    override fun notImplemented() = finish(null, "notImplemented")

    private fun finish(result: Any?, failure: String?) {
        value = result
        error = failure
        done = true
    }

    override fun toString() = error ?: value.toString()
}

/** Starts MainActivity as the launcher would, with [link] as its deep link. */
fun launch(link: String? = null): MainActivity {
    val intent = Intent(Intent.ACTION_VIEW).setClassName("com.arpaweb.ru.alpine_ski_timer", MainActivity::class.java.name)
    if (link != null) intent.data = Uri.parse(link)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

/** Sends a call as the Dart side and waits, running the main looper, until the reply arrives (or [timeoutMs]). */
fun MainActivity.call(channel: String, method: String, arguments: Any? = null, timeoutMs: Long = 5000): Reply {
    val reply = Reply()
    engine.send(channel, method, arguments, reply)
    val end = System.currentTimeMillis() + timeoutMs
    while (!reply.done && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (!reply.done) Thread.sleep(5)
    }
    return reply
}
