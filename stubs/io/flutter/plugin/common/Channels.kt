// Stand-in for Flutter's channel plumbing: the method call handler and its result (MethodChannel), the method
// codec (MethodCodec, with the JSON codec StandardMethodCodec.INSTANCE), the binary messenger with its task queue,
// and the reply decoder (IncomingResultHandler).
package io.flutter.plugin.common

import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class MethodChannel private constructor() {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(code: String, message: String?, details: Any?)

        fun notImplemented()
    }
}

interface BinaryMessenger {
    /** Sends [message] to the handler on [channel] at the other end; [reply] hears its answer. */
    fun send(channel: String, message: ByteArray?, reply: IncomingResultHandler?)

    fun setMessageHandler(channel: String, handler: MethodCall?)

    fun setMessageHandler(channel: String, handler: MethodCall?, taskQueue: TaskQueue)

    /** Handlers set with a task queue run on its executor instead of the caller's thread. */
    class TaskQueue(
        val executor: Executor = Executors.newSingleThreadExecutor(),
    )
}

interface MethodCodec {
    fun encodeMethodCall(call: MethodCall): ByteArray

    fun decodeMethodCall(bytes: ByteArray): MethodCall

    fun encodeSuccessEnvelope(result: Any?): ByteArray

    fun encodeErrorEnvelope(code: String, message: String?, details: Any?): ByteArray

    fun decodeEnvelope(bytes: ByteArray, result: MethodChannel.Result)
}

/** A method codec over JSON text: a call is {"method", "args"}, a reply [result] or [code, message, details]. */
class StandardMethodCodec : MethodCodec {
    companion object {
        @JvmField val INSTANCE: MethodCodec = StandardMethodCodec()

        fun toJson(value: Any?): Any = JSONObject.wrap(value) ?: JSONObject.NULL

        fun fromJson(value: Any?): Any? =
            when (value) {
                JSONObject.NULL, null -> null
                is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
                is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
                else -> value
            }
    }

    override fun encodeMethodCall(call: MethodCall): ByteArray =
        JSONObject().put("method", call.method).put("args", toJson(call.arguments)).toString().toByteArray()

    override fun decodeMethodCall(bytes: ByteArray): MethodCall {
        val json = JSONObject(String(bytes))
        return MethodCall(json.getString("method"), fromJson(json.opt("args")), 13, false)
    }

    override fun encodeSuccessEnvelope(result: Any?): ByteArray = JSONArray().put(toJson(result)).toString().toByteArray()

    override fun encodeErrorEnvelope(code: String, message: String?, details: Any?): ByteArray =
        JSONArray().put(code).put(message ?: JSONObject.NULL).put(toJson(details)).toString().toByteArray()

    override fun decodeEnvelope(bytes: ByteArray, result: MethodChannel.Result) {
        val json = JSONArray(String(bytes))
        if (json.length() == 1) {
            result.success(fromJson(json.get(0)))
        } else {
            result.error(json.getString(0), json.opt(1) as? String, fromJson(json.opt(2)))
        }
    }
}

/** Kind 1: decodes a reply sent on [channel] (a BackgroundMessagingHelper) into [result]; no reply is notImplemented. */
class IncomingResultHandler(
    val kind: Int,
    val channel: Any?,
    val result: Any?,
) {
    fun reply(bytes: ByteArray?) {
        val target = result as MethodChannel.Result
        if (bytes == null) {
            target.notImplemented()
        } else {
            ((channel as app.messaging.background.BackgroundMessagingHelper).third as MethodCodec).decodeEnvelope(bytes, target)
        }
    }
}
