/*
 * Entry activity whose onCreate keeps the launching intent's data URI as initialLink, then builds
 * the Flutter engine that every channel attaches to.
 */
package com.arpaweb.ru.alpine_ski_timer

import alarm.AlarmChannelHandler
import android.app.Activity
import android.os.Bundle
import app.alpine.ski.TimerCallbackHandler
import app.messaging.background.BackgroundMessagingHelper
import backgroundwork.BackgroundWorkHandler
import common.UsbBarometerHandler
import io.flutter.embedding.engine.FlutterEngine
import trainingnotification.TrainingNotificationHandler

/** Starts the engine and registers one channel per role, each answered by its TimerCallbackHandler. */
class MainActivity : Activity() {
    var initialLink: String? = null
    lateinit var engine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when the launching intent carries no data URI.
        initialLink = intent?.data?.toString()
        engine = FlutterEngine(this)
        // Each TimerCallbackHandler gets its own code: 25 to 28 for the four feature handlers, and
        // 0 for the deep-link entry, which wraps this activity itself.
        val handlers =
            mapOf(
                TRAINING_NOTIFICATION to TimerCallbackHandler(25, TrainingNotificationHandler(this)),
                BACKGROUND_WORK to TimerCallbackHandler(26, BackgroundWorkHandler(this)),
                USB_BAROMETER to TimerCallbackHandler(27, UsbBarometerHandler(this)),
                ALARM to TimerCallbackHandler(28, AlarmChannelHandler(this)),
                DEEP_LINK to TimerCallbackHandler(0, this),
            )
        // The engine must be assigned before this loop, because each channel binds to its
        // dartExecutor; reading the lateinit engine earlier would throw.
        for ((name, handler) in handlers) {
            BackgroundMessagingHelper(engine.dartExecutor, name).setMethodCallHandler(handler)
        }
    }

    companion object {
        /**
         * Each name must match the Dart side's channel name exactly, or calls on it find no
         * handler.
         */
        const val TRAINING_NOTIFICATION = "alpine_ski_timer/training_notification"
        const val BACKGROUND_WORK = "alpine_ski_timer/background_work"
        const val USB_BAROMETER = "alpine_ski_timer/usb_barometer"
        const val ALARM = "alpine_ski_timer/alarm"
        const val DEEP_LINK = "alpine_ski_timer/deep_link"
    }
}
