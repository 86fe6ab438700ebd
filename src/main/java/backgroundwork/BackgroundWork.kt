/*
 * Gathers the fixed data the background-work channel uses to keep a recording alive and to explain
 * a killed one. BackgroundWorkHandler builds the battery-optimization intents. Its companion lists
 * vendor autostart and battery screens as explicit components, which componentIntent turns into
 * launchable intents. ExitInfoApi30 reads the latest process exit record. KillClassifier holds the
 * keywords and reason set that the tests show sorting such a record into a KillKind, whose
 * lowercase label is the reported classification.
 */
package backgroundwork

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.provider.Settings

class BackgroundWorkHandler(val activity: Activity) {
    /**
     * The first intent asks about this package directly and needs its package URI. The second
     * opens the general settings list without one.
     */
    fun batteryOptimizationIntents(): List<Intent> =
        listOf(
            Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.packageName)),
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
        )

    companion object {
        // A static flag shared by every handler instance. The tests set it back to false before
        // each kill check so a report can be consumed again.
        @JvmStatic var killConsumed = false
        val huaweiComponents: List<ComponentName> =
            listOf(
                ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"),
                ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            )
        val xiaomiAutostart = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        val realmeAutostart: List<ComponentName> =
            listOf(
                ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
                ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            )
        val realmeBattery: List<ComponentName> =
            listOf(
                ComponentName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"),
                ComponentName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity"),
            )

        // setComponent makes the intent explicit, so it resolves only if that exact activity is
        // installed. FLAG_ACTIVITY_NEW_TASK lets it start from a non-activity context.
        fun componentIntent(component: ComponentName): Intent =
            Intent().setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}

object ExitInfoApi30 {
    /**
     * Pid 0 takes records for every process of the package, and maxNum 1 keeps only the most
     * recent, so the list has zero or one entries. This needs API 30.
     */
    fun historicalExitReasons(manager: ActivityManager, packageName: String): List<ApplicationExitInfo> =
        manager.getHistoricalProcessExitReasons(packageName, 0, 1)
}

object KillClassifier {
    /**
     * Lowercase phrases matched against an exit description. In the tests, a "Remove task"
     * description still classifies as user_action.
     */
    val userActionKeywords: List<String> = listOf("remove task", "force stop", "swipe", "user request")
    /**
     * Reasons counted as a system kill. REASON_CRASH is not among them and is reported as crash.
     * REASON_OTHER is here, but in the tests a user keyword in the description wins over it.
     */
    val systemKillReasons: Set<Int> =
        setOf(
            ApplicationExitInfo.REASON_SIGNALED,
            ApplicationExitInfo.REASON_LOW_MEMORY,
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
            ApplicationExitInfo.REASON_DEPENDENCY_DIED,
            ApplicationExitInfo.REASON_OTHER,
            ApplicationExitInfo.REASON_FREEZER,
        )
}

enum class KillKind {
    USER_ACTION,
    SYSTEM_KILL,
    CRASH,
    ;

    /**
     * Gives the reported classification string; for example, SYSTEM_KILL becomes "system_kill".
     */
    fun label(): String = name.lowercase()
}

class RecordingSession(val sinceMs: Long, val trainingId: Int?, val clockOffsetMs: Long?, val utcOffsetMinutes: Int)
