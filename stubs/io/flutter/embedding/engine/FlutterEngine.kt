// Stand-in for the Flutter engine, a host that can't be had here: two connected binary messengers, one for the
// platform (dartExecutor) and one played by whoever drives the engine as the Dart side (dart).
package io.flutter.embedding.engine

import android.content.Context
import app.messaging.background.BackgroundMessagingHelper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.IncomingResultHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executor

class FlutterEngine(
    val context: Context?,
) {
    val dartExecutor = DartMessenger()
    val dart = DartMessenger()

    init {
        dartExecutor.peer = dart
        dart.peer = dartExecutor
    }

    /** As the Dart side: sends a call on [channel]; [result] hears the platform's reply. */
    fun send(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) =
        BackgroundMessagingHelper(dart, channel).invokeMethod(method, arguments, result)

    /** As the Dart side: answers the calls that the platform sends on [channel]. */
    fun answer(channel: String, handler: MethodChannel.MethodCallHandler?) =
        BackgroundMessagingHelper(dart, channel).setMethodCallHandler(handler)
}

/** One end of the engine's message pipe; messages sent here are handled by the peer's handlers. */
class DartMessenger : BinaryMessenger {
    lateinit var peer: DartMessenger
    private val handlers = HashMap<String, Pair<MethodCall, Executor?>>()

    override fun send(channel: String, message: ByteArray?, reply: IncomingResultHandler?) {
        val entry = synchronized(peer.handlers) { peer.handlers[channel] }
        if (entry == null) {
            reply?.reply(null)
            return
        }
        val (handler, executor) = entry
        val run = Runnable { handler.onMessage(message) { reply?.reply(it) } }
        if (executor == null) run.run() else executor.execute(run)
    }

    override fun setMessageHandler(channel: String, handler: MethodCall?) = register(channel, handler, null)

    override fun setMessageHandler(channel: String, handler: MethodCall?, taskQueue: BinaryMessenger.TaskQueue) =
        register(channel, handler, taskQueue.executor)

    private fun register(channel: String, handler: MethodCall?, executor: Executor?) {
        synchronized(handlers) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler to executor
        }
    }
}
