package com.arpaweb.ru.alpine_ski_timer.notification

import android.app.Service
import android.content.Intent
import android.os.IBinder
import trainingnotification.TrainingNotificationArgs

/** The foreground service that shows the ongoing training notification. */
class TrainingRecordingService : Service() {
    var active = false

    override fun onBind(intent: Intent?): IBinder? = null

    fun update(args: TrainingNotificationArgs?) {
        TODO("issue 3")
    }

    companion object {
        @JvmField var instance: TrainingRecordingService? = null
    }
}
