// Stand-in for the Firebase messaging plugin's background service: queues message intents (h) until the
// executor (i) reports the Dart side ready, then hands them to it.
package io.flutter.plugins.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.messaging.background.BackgroundMessagingHelper
import java.util.Collections
import java.util.LinkedList

class FlutterFirebaseMessagingBackgroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @JvmField val h: MutableList<Intent> = Collections.synchronizedList(LinkedList())

        @JvmField var i = BackgroundMessagingHelper(13)
    }
}
