// Stand-in for Flutter's channel plumbing: the method call handler (m_2), the reply callback (n_2), the method
// codec (o_2, with the JSON codec u_2.b), the binary messenger (f_2) and the reply decoder (a_2).
package j5

import i3.x7
import org.json.JSONArray
import org.json.JSONObject

interface m_2 {
    fun l(call: x7, o: i5.o_2)
}

interface n_2 {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)

    fun notImplemented()
}

interface f_2 {
    /** Sends [message] to the handler on [channel] at the other end; [reply] hears its answer. */
    fun k(channel: String, message: ByteArray?, reply: a_2?)

    fun g(channel: String, handler: x7?)

    fun q(channel: String, handler: x7?, taskQueue: b4.e_2)
}

interface o_2 {
    fun c(call: x7): ByteArray

    fun decodeCall(bytes: ByteArray): x7

    fun encodeSuccess(result: Any?): ByteArray

    fun encodeError(code: String, message: String?, details: Any?): ByteArray

    fun decodeEnvelope(bytes: ByteArray, result: n_2)
}

/** A method codec over JSON text: a call is {"method", "args"}, a reply [result] or [code, message, details]. */
class u_2 : o_2 {
    companion object {
        @JvmField val b: o_2 = u_2()

        fun toJson(value: Any?): Any = JSONObject.wrap(value) ?: JSONObject.NULL

        fun fromJson(value: Any?): Any? =
            when (value) {
                JSONObject.NULL, null -> null
                is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
                is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
                else -> value
            }
    }

    override fun c(call: x7): ByteArray =
        JSONObject().put("method", call.method).put("args", toJson(call.arguments)).toString().toByteArray()

    override fun decodeCall(bytes: ByteArray): x7 {
        val json = JSONObject(String(bytes))
        return x7(json.getString("method"), fromJson(json.opt("args")), 13, false)
    }

    override fun encodeSuccess(result: Any?): ByteArray = JSONArray().put(toJson(result)).toString().toByteArray()

    override fun encodeError(code: String, message: String?, details: Any?): ByteArray =
        JSONArray().put(code).put(message ?: JSONObject.NULL).put(toJson(details)).toString().toByteArray()

    override fun decodeEnvelope(bytes: ByteArray, result: n_2) {
        val json = JSONArray(String(bytes))
        if (json.length() == 1) {
            result.success(fromJson(json.get(0)))
        } else {
            result.error(json.getString(0), json.opt(1) as? String, fromJson(json.opt(2)))
        }
    }
}

/** Kind 1: decodes a reply sent on [channel] (a BackgroundMessagingHelper) into [result]; no reply is notImplemented. */
class a_2(
    val kind: Int,
    val channel: Any?,
    val result: Any?,
) {
    fun reply(bytes: ByteArray?) {
        val target = result as n_2
        if (bytes == null) {
            target.notImplemented()
        } else {
            ((channel as app.messaging.background.BackgroundMessagingHelper).third as o_2).decodeEnvelope(bytes, target)
        }
    }
}
