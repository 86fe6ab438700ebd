/*
 * Drives MainActivity's training-notification and alarm channels as the Dart side would, then
 * checks what Robolectric's shadows recorded: notification 1, started and stopped services,
 * notification channels, started activities, media players and the vibrator. Each helper returns
 * only the reply's value, so an error reply shows up as null.
 */
package com.arpaweb.ru.alpine_ski_timer

import alarm.NotificationState
import android.app.*
import android.media.MediaPlayer
import android.os.Vibrator
import com.arpaweb.ru.alpine_ski_timer.notification.TrainingRecordingService
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class TrainingAndAlarmTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own freshly launched
     * activity.
     */
    private val activity = launch()
    private val app = shadowOf(activity.application)
    private val manager = activity.getSystemService(NotificationManager::class.java)
    private val tone = "android.resource://${activity.packageName}/2131689473"

    /**
     * Always sends a map; when no text is given, its "text" entry is null.
     */
    private fun training(method: String, text: String? = null) =
        activity.call(MainActivity.TRAINING_NOTIFICATION, method, mapOf("text" to text)).value

    private fun alarm(method: String, args: Any? = null) = activity.call(MainActivity.ALARM, method, args).value

    private fun text() = shadowOf(manager).getNotification(1).extras.getString("android.text")

    @Test
    fun trainingNotification() {
        assertEquals(false, training("start", "a"))
        // Without the permission, nothing is queued in pendingArgs and no service is started.
        assertNull(NotificationState.pendingArgs ?: app.nextStartedService)
        app.grantPermissions("android.permission.ACCESS_COARSE_LOCATION")
        assertEquals(true, training("start", "a"))
        val intent = app.nextStartedService
        // Robolectric only records started services, so the test builds and starts the service
        // itself from the recorded intent.
        val service = Robolectric.buildService(TrainingRecordingService::class.java, intent).create().startCommand(0, 1)
        assertEquals("a", text())
        training("update", "b")
        assertEquals("b", text())
        // A start while the service is running starts no second one.
        training("start", "c")
        assertNull(app.nextStartedService)
        training("stop")
        assertEquals(intent.component, app.nextStoppedService.component)
        assertNull(NotificationState.pendingArgs)
        service.destroy()
    }

    @Test
    fun alarmChannel() {
        alarm("ensureChannel", mapOf("display_name" to "Pings"))
        val channel = manager.getNotificationChannel("friend_ping")
        assertEquals("Pings $tone", "${channel.name} ${channel.sound}")
        assertArrayEquals(NotificationState.vibrationPattern, channel.vibrationPattern)
        // Calling again without display_name leaves the channel with an empty name.
        alarm("ensureChannel")
        assertEquals("", manager.getNotificationChannel("friend_ping").name)
        manager.notify(1, Notification.Builder(activity, "other").build())
        manager.notify(2, Notification.Builder(activity, "friend_ping").build())
        // Only the notification posted on friend_ping goes; id 1 on the other channel stays.
        alarm("cancelSystemPings")
        assertEquals(listOf(1), manager.activeNotifications.map { it.id })
        assertEquals("needs_action", alarm("fullScreenIntentStatus"))
        alarm("openFullScreenIntentSettings")
        val settings = app.nextStartedActivity
        assertEquals("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", settings.action)
        assertEquals("package:${activity.packageName}", settings.dataString)
    }

    @Test
    fun ringing() {
        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))
        // Gives this URI a duration of 120000 ms and no preparation delay, so the shadow player
        // can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone), ShadowMediaPlayer.MediaInfo(120_000, 0))
        val players = ArrayList<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // Runs twice. The first pass expects ringing to end by itself within one minute of
        // main-looper time, the second ends it through stopRinging. Either way the player must
        // reach END and the vibration must stop.
        for (stop in listOf({ shadowOf(activity.mainLooper).idleFor(Duration.ofMinutes(1)) }, { alarm("stopRinging") })) {
            alarm("startRinging")
            assertTrue(players.last().isLooping && players.last().isPlaying && vibrator.isVibrating)
            stop()
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.last()).state)
            assertFalse(vibrator.isVibrating)
        }
    }
}
