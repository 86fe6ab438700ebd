/*
 * Holds the alarm channel's ringing state and the pieces it needs. AlarmChannelHandler keeps a
 * media player, a vibrator and a pending AutoStopRunnable on a main-looper handler, and
 * stopRinging tears all three down. AutoStopRunnable only calls stopRinging, and autoStopDelayMs
 * defaults to 60 seconds. ChannelApi26 builds a high-importance notification channel, sets its
 * flags and makes a looping vibration waveform. NotificationState keeps the training
 * notification's pending arguments, which the recording service reads.
 */
package alarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import com.arpaweb.ru.alpine_ski_timer.notification.TrainingRecordingService
import trainingnotification.TrainingNotificationArgs

class AlarmChannelHandler(val context: Context) {
    val handler = Handler(Looper.getMainLooper())
    var player: MediaPlayer? = null
    var vibrator: Vibrator? = null
    var autoStop: AutoStopRunnable? = null
    var autoStopDelayMs = 60_000L

    fun stopRinging() {
        player?.run {
            stop()
            release()
        }
        player = null
        vibrator?.cancel()
        vibrator = null
        // Removing the callback keeps an auto-stop that is still queued from firing after ringing
        // has already ended.
        autoStop?.let { handler.removeCallbacks(it) }
        autoStop = null
    }
}

class AutoStopRunnable(val kind: Int, val alarm: AlarmChannelHandler) : Runnable {
    override fun run() = alarm.stopRinging()
}

object ChannelApi26 {
    fun prepare() {}

    fun createChannel(name: String) = NotificationChannel("friend_ping", name, NotificationManager.IMPORTANCE_HIGH)

    fun applyChannelFlags(channel: NotificationChannel) = channel.enableVibration(true)

    fun applyImportanceFlags(channel: NotificationChannel) = channel.setBypassDnd(true)

    fun applyLockscreenFlags(channel: NotificationChannel) {
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }

    /**
     * Repeat index 0 loops the whole pattern until the vibrator is cancelled. With
     * NotificationState.vibrationPattern, each cycle is 0 ms off, 500 ms on and 500 ms off.
     */
    fun waveform(pattern: LongArray): VibrationEffect = VibrationEffect.createWaveform(pattern, 0)
}

object NotificationState {
    var pendingArgs: TrainingNotificationArgs? = null
    var dismissed = false
    val vibrationPattern = longArrayOf(0, 500, 500)

    /**
     * Stops the recording service and clears the arguments it would read on its next start.
     */
    fun stop(context: Context) {
        context.stopService(Intent(context, TrainingRecordingService::class.java))
        pendingArgs = null
    }
}
