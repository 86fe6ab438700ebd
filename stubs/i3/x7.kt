// Stand-in for Flutter's MethodCall (method in b) and, as x7(14, channel, handler), the incoming-call handler
// that decodes a message for a channel, calls the handler and encodes its reply.
package i3

import app.messaging.background.BackgroundMessagingHelper
import replies.PlatformResult
import shared.PlatformCall

class x7 : PlatformCall {
    val kind: Int
    private val channel: Any?
    private val handler: Any?

    constructor(method: String, arguments: Any?, kind: Int, flag: Boolean) : super(method, arguments) {
        this.kind = kind
        channel = null
        handler = null
    }

    constructor(kind: Int, channel: Any?, handler: Any?) : super(null, null) {
        this.kind = kind
        this.channel = channel
        this.handler = handler
    }

    val b: Any? get() = method

    fun onMessage(message: ByteArray?, reply: (ByteArray?) -> Unit) {
        val codec = (channel as BackgroundMessagingHelper).third as j5.o_2
        val result =
            object : PlatformResult {
                override fun success(result: Any?) = reply(codec.encodeSuccess(result))

                override fun error(code: String, message: String?, details: Any?) =
                    reply(codec.encodeError(code, message, details))

                override fun notImplemented() = reply(null)
            }
        try {
            (handler as j5.m_2).l(codec.decodeCall(message!!), result)
        } catch (e: RuntimeException) {
            result.error("error", e.message, null)
        }
    }
}
