// Stand-in for the Firebase messaging plugin's background service: queues message intents (h) until the
// executor (i) reports the Dart side ready, then hands them to it.
package io.flutter.plugins.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.messaging.background.BackgroundMessagingHelper
import i3.q6_2
import io.flutter.embedding.engine.FlutterEngine
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

class FlutterFirebaseMessagingBackgroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        q6_2.a = applicationContext
        val engine = FlutterEngine(applicationContext)
        val channel = BackgroundMessagingHelper(engine.dartExecutor, CHANNEL)
        channel.setMethodCallHandler(i)
        i.third = channel
        i.fourth = engine
    }

    /** Queues [intent] while the Dart side is not ready, else hands it on and waits until the Dart side replies. */
    fun onHandleWork(intent: Intent) {
        synchronized(h) {
            if (!(i.first as AtomicBoolean).get()) {
                h.add(intent)
                return
            }
        }
        val latch = CountDownLatch(1)
        i.handleBackgroundMessage(intent, latch)
        latch.await()
    }

    companion object {
        const val CHANNEL = "plugins.flutter.io/firebase_messaging_background"

        @JvmField val h: MutableList<Intent> = Collections.synchronizedList(LinkedList())

        @JvmField var i = BackgroundMessagingHelper(13)
    }
}
