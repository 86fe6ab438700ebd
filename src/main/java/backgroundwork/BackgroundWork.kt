package backgroundwork

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ComponentName
import android.content.Intent

class BackgroundWorkHandler(val activity: Activity) {
    fun batteryOptimizationIntents(): List<Intent> = TODO("issue 4")

    companion object {
        @JvmStatic var killConsumed = false
        val huaweiComponents: List<ComponentName> = emptyList()
        val xiaomiAutostart = ComponentName("", "")
        val realmeAutostart: List<ComponentName> = emptyList()
        val realmeBattery: List<ComponentName> = emptyList()

        fun componentIntent(component: ComponentName): Intent = TODO("issue 4")
    }
}

object ExitInfoApi30 {
    fun historicalExitReasons(manager: ActivityManager, packageName: String): List<ApplicationExitInfo> = TODO("issue 4")
}

object KillClassifier {
    val userActionKeywords: List<String> = emptyList()
    val systemKillReasons: Set<Int> = emptySet()
}

enum class KillKind {
    USER_ACTION,
    SYSTEM_KILL,
    CRASH,
    ;

    fun label(): String = TODO("issue 4")
}

class RecordingSession(val sinceMs: Long, val trainingId: Int?, val clockOffsetMs: Long?, val utcOffsetMinutes: Int)
