// Stand-in for Flutter's MethodCall and, as MethodCall(14, channel, handler), the incoming-call handler that
// decodes a message for a channel, calls the handler and encodes its reply.
package io.flutter.plugin.common

import app.messaging.background.BackgroundMessagingHelper
import replies.PlatformResult
import shared.PlatformCall

class MethodCall : PlatformCall {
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

    fun onMessage(message: ByteArray?, reply: (ByteArray?) -> Unit) {
        val codec = (channel as BackgroundMessagingHelper).third as MethodCodec
        val result =
            object : PlatformResult {
                override fun success(result: Any?) = reply(codec.encodeSuccessEnvelope(result))

                override fun error(code: String, message: String?, details: Any?) =
                    reply(codec.encodeErrorEnvelope(code, message, details))

                override fun notImplemented() = reply(null)
            }
        try {
            (handler as MethodChannel.MethodCallHandler).onMethodCall(codec.decodeMethodCall(message!!), result)
        } catch (e: RuntimeException) {
            // Replies with code "error" and the exception's message but, unlike Flutter, sends no
            // stack trace and logs nothing.
            result.error("error", e.message, null)
        }
    }
}
