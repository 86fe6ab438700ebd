// Stand-in for the Flutter engine, a host that can't be had here: two connected binary messengers, one for the
// platform (dartExecutor) and one played by whoever drives the engine as the Dart side (dart).
package io.flutter.embedding.engine

import android.content.Context
import app.messaging.background.BackgroundMessagingHelper
import i3.x7
import j5.a_2
import j5.f_2
import java.util.concurrent.Executor

class FlutterEngine(
    val context: Context?,
) {
    val dartExecutor = BinaryMessenger()
    val dart = BinaryMessenger()

    init {
        dartExecutor.peer = dart
        dart.peer = dartExecutor
    }

    /** As the Dart side: sends a call on [channel]; [result] hears the platform's reply. */
    fun send(channel: String, method: String, arguments: Any?, result: j5.n_2) =
        BackgroundMessagingHelper(dart, channel).invokeMethod(method, arguments, result)

    /** As the Dart side: answers the calls that the platform sends on [channel]. */
    fun answer(channel: String, handler: j5.m_2?) = BackgroundMessagingHelper(dart, channel).setMethodCallHandler(handler)
}

/** One end of the engine's message pipe; messages sent here are handled by the peer's handlers. */
class BinaryMessenger : f_2 {
    lateinit var peer: BinaryMessenger
    private val handlers = HashMap<String, Pair<x7, Executor?>>()

    override fun k(channel: String, message: ByteArray?, reply: a_2?) {
        val entry = synchronized(peer.handlers) { peer.handlers[channel] }
        if (entry == null) {
            reply?.reply(null)
            return
        }
        val (handler, executor) = entry
        val run = Runnable { handler.onMessage(message) { reply?.reply(it) } }
        if (executor == null) run.run() else executor.execute(run)
    }

    override fun g(channel: String, handler: x7?) = register(channel, handler, null)

    override fun q(channel: String, handler: x7?, taskQueue: b4.e_2) = register(channel, handler, taskQueue.executor)

    private fun register(channel: String, handler: x7?, executor: Executor?) {
        synchronized(handlers) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler to executor
        }
    }
}
