// Stand-in for the Firebase messaging plugin's background service: queues message intents until the background
// executor reports the Dart side ready, then hands them to it.
package io.flutter.plugins.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.messaging.background.BackgroundMessagingHelper
import io.flutter.embedding.engine.FlutterEngine
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

class FlutterFirebaseMessagingBackgroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ContextHolder.applicationContext = applicationContext
        val engine = FlutterEngine(applicationContext)
        val channel = BackgroundMessagingHelper(engine.dartExecutor, CHANNEL)
        channel.setMethodCallHandler(flutterBackgroundExecutor)
        flutterBackgroundExecutor.third = channel
        flutterBackgroundExecutor.fourth = engine
    }

    /** Queues [intent] while the Dart side is not ready, else hands it on and waits until the Dart side replies. */
    fun onHandleWork(intent: Intent) {
        synchronized(messagingQueue) {
            if (!(flutterBackgroundExecutor.first as AtomicBoolean).get()) {
                messagingQueue.add(intent)
                return
            }
        }
        val latch = CountDownLatch(1)
        flutterBackgroundExecutor.handleBackgroundMessage(intent, latch)
        latch.await()
    }

    companion object {
        const val CHANNEL = "plugins.flutter.io/firebase_messaging_background"

        @JvmField val messagingQueue: MutableList<Intent> = Collections.synchronizedList(LinkedList())

        @JvmField var flutterBackgroundExecutor = BackgroundMessagingHelper(13)
    }
}
