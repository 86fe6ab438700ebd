/*
 * Runs the training recording as a foreground service with a low-importance notification. onCreate
 * makes the channel on Android 8 and later. onStartCommand publishes the service in the static
 * instance and goes foreground with the arguments NotificationState holds. update reposts the same
 * notification id with new arguments, and onDestroy clears instance. Callers reach the running
 * service only through instance, so it is null before the first start command and after
 * destruction.
 */
package com.arpaweb.ru.alpine_ski_timer.notification

import alarm.NotificationState
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import com.arpaweb.ru.alpine_ski_timer.R
import trainingnotification.TrainingNotificationArgs

/** The foreground service that shows the ongoing training notification. */
class TrainingRecordingService : Service() {
    var active = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from API 26; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(CHANNEL_ID, getString(R.string.training_channel), NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        instance = this
        active = true
        // pendingArgs may be null, which gives a notification with no title or text.
        startForeground(NOTIFICATION_ID, build(NotificationState.pendingArgs))
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service on
        // its own.
        return START_NOT_STICKY
    }

    /**
     * Reusing NOTIFICATION_ID replaces the foreground notification in place instead of adding a
     * second one.
     */
    fun update(args: TrainingNotificationArgs?) {
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, build(args))
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    /**
     * Both builder paths get the same icon and text. setOngoing marks the notification as ongoing
     * so it stays while the recording runs.
     */
    private fun build(args: TrainingNotificationArgs?): Notification {
        val builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(this, CHANNEL_ID)
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(this)
            }
        return builder
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(args?.title)
            .setContentText(args?.text)
            .setOngoing(true)
            .build()
    }

    companion object {
        /**
         * Set in onStartCommand rather than onCreate, so it stays null until the service has
         * actually been started.
         */
        @JvmField var instance: TrainingRecordingService? = null
        const val CHANNEL_ID = "training_recording"
        const val NOTIFICATION_ID = 1
    }
}
