package alarm

import android.app.NotificationChannel
import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import trainingnotification.TrainingNotificationArgs

class AlarmChannelHandler(val context: Context) {
    val handler = Handler(Looper.getMainLooper())
    var player: MediaPlayer? = null
    var vibrator: Vibrator? = null
    var autoStop: AutoStopRunnable? = null
    var autoStopDelayMs = 60_000L

    fun stopRinging() {
        TODO("issue 3")
    }
}

class AutoStopRunnable(val kind: Int, val alarm: AlarmChannelHandler) : Runnable {
    override fun run() = TODO("issue 3")
}

object ChannelApi26 {
    fun prepare() {}

    fun createChannel(name: String): NotificationChannel = TODO("issue 3")

    fun applyChannelFlags(channel: NotificationChannel) {}

    fun applyImportanceFlags(channel: NotificationChannel) {}

    fun applyLockscreenFlags(channel: NotificationChannel) {}

    fun waveform(pattern: LongArray): VibrationEffect = TODO("issue 3")
}

object NotificationState {
    var pendingArgs: TrainingNotificationArgs? = null
    var dismissed = false
    val vibrationPattern = longArrayOf(0, 500, 500)

    fun stop(context: Context) {
        TODO("issue 3")
    }
}
