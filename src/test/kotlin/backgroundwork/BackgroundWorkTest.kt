/*
 * Robolectric tests of the background-work channel through a launched MainActivity. They cover the
 * status keys, the rule that only a complete session is remembered and its first start kept, the
 * one-time kill report and its classification, and the fallback order of the open call. kill seeds
 * a recording start of 1000 ms and one exit record, then asks for the report.
 */
package backgroundwork

import android.app.ActivityManager
import android.app.ApplicationExitInfo.REASON_CRASH
import android.app.ApplicationExitInfo.REASON_LOW_MEMORY
import android.app.ApplicationExitInfo.REASON_OTHER
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import com.arpaweb.ru.alpine_ski_timer.MainActivity
import com.arpaweb.ru.alpine_ski_timer.call
import com.arpaweb.ru.alpine_ski_timer.launch
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class BackgroundWorkTest {
    /**
     * killConsumed is static, so each test starts with it cleared.
     */
    private val activity = launch().also { BackgroundWorkHandler.killConsumed = false }
    private val prefs = activity.getSharedPreferences("background_work", 0)
    private val session = mapOf("training_id" to 7, "clock_offset_ms" to -5)

    private fun call(method: String, args: Any? = null) = activity.call(MainActivity.BACKGROUND_WORK, method, args).value

    private fun kill(at: Long, reason: Int, description: String = ""): Map<*, *>? {
        BackgroundWorkHandler.killConsumed = false
        // A fixed start of 1000 ms lets each exit timestamp below fall before or after the
        // recording on purpose.
        prefs.edit().putLong("recording_since_ms", 1000).commit()
        call("rememberRecording", session)
        shadowOf(activity.getSystemService(ActivityManager::class.java))
            .addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setTimestamp(at).setReason(reason).setDescription(description).build())
        return call("consumeRecordingKill") as Map<*, *>?
    }

    @Test
    fun status() {
        val keys = (call("status") as Map<*, *>).keys
        assertEquals(setOf("battery_optimization_supported", "ignoring_battery_optimizations", "background_restricted", "manufacturer", "brand"), keys)
    }

    @Test
    fun rememberRecordingKeepsFirstStart() {
        call("rememberRecording", session - "training_id")
        call("rememberRecording", session - "clock_offset_ms")
        // A session missing training_id or clock_offset_ms stores nothing at all.
        assertTrue(prefs.all.isEmpty())
        call("rememberRecording", session)
        val since = prefs.getLong("recording_since_ms", 0)
        Thread.sleep(5)
        call("rememberRecording", session)
        // After the sleep, a rewrite would change the time; the unchanged value shows the first
        // start is kept.
        assertEquals(since, prefs.getLong("recording_since_ms", 0))
    }

    @Test
    fun consumeRecordingKillReportsOnce() {
        assertNull(call("consumeRecordingKill"))
        // The report is the session plus since_ms, the offset, the reason, the description and an
        // ISO UTC kill time; 1000 ms is one second past the epoch in killed_at.
        val report = session + mapOf("since_ms" to 1000, "utc_offset_minutes" to 0, "system_kill" to true, "reason" to REASON_LOW_MEMORY,
            "description" to "lmk", "killed_at" to "1970-01-01T00:00:01.000Z", "classification" to "system_kill")
        assertEquals(report, kill(1000, REASON_LOW_MEMORY, "lmk"))
        // A second consume right after returns null, because the report is handed out once.
        assertNull(call("consumeRecordingKill"))
        // An exit at 999 ms comes before the 1000 ms start, so it gives null.
        assertNull(kill(999, REASON_CRASH))
        // REASON_OTHER is in the system set, yet the "Remove task" description makes it
        // user_action.
        assertEquals("user_action", kill(2000, REASON_OTHER, "Remove task")!!["classification"])
        // A crash reason with no keyword is classified as crash.
        assertEquals("crash", kill(2000, REASON_CRASH)!!["classification"])
    }

    @Test
    fun openFallsThrough() {
        // checkActivities(true) makes starting an intent that nothing resolves fail, so open must
        // move on to the next candidate.
        val app = shadowOf(activity.application).apply { checkActivities(true) }
        val huawei = BackgroundWorkHandler.huaweiComponents[1]
        val battery = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName))
        shadowOf(activity.packageManager).apply {
            addActivityIfNotPresent(huawei)
            for (intent in listOf(battery, details)) addResolveInfoForIntent(intent, ResolveInfo())
        }
        // Each target lands on its first resolvable intent. The first target gets the second
        // listed component. The second falls back to the general battery-settings screen, and the
        // third to the app details screen because its own component is not installed.
        for ((target, intent) in listOf("huawei_app_launch" to Intent().setComponent(huawei), "realme_battery" to battery, "xiaomi_autostart" to details)) {
            call("open", mapOf("target" to target))
            assertTrue(intent.filterEquals(app.nextStartedActivity))
        }
    }
}
