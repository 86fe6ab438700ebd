// Stand-in for the Firebase messaging plugin's reply callback: counts the latch down on any reply.
package io.flutter.plugins.firebase.messaging

import java.util.concurrent.CountDownLatch

class LatchResult(
    private val latch: CountDownLatch,
) : io.flutter.plugin.common.MethodChannel.Result {
    override fun success(result: Any?) = latch.countDown()

    override fun error(code: String, message: String?, details: Any?) = latch.countDown()

    override fun notImplemented() = latch.countDown()
}
