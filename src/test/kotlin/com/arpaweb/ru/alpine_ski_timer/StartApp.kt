package com.arpaweb.ru.alpine_ski_timer

import android.content.pm.PackageManager
import io.flutter.plugin.common.StandardMethodCodec
import java.io.File
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The start (README): launches MainActivity with the deep link in -Dlink and sends, as the Dart side, each line
 * of the file in -Dcalls ("channel method {json arguments}"), printing each reply. Left out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        if (System.getProperty("usb") == "true") attachCh341(true)
        val activity = launch(System.getProperty("link")?.ifEmpty { null })
        if (System.getProperty("grant") == "true") {
            val info = activity.packageManager.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS)
            shadowOf(activity.application).grantPermissions(*info.requestedPermissions!!)
        }
        val tone = DataSource.toDataSource("android.resource://${activity.packageName}/2131689473")
        ShadowMediaPlayer.addMediaInfo(tone, ShadowMediaPlayer.MediaInfo())
        println("started MainActivity, initial link ${activity.initialLink}")
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            val parts = line.split(Regex("\\s+"), limit = 3)
            val arguments = parts.getOrNull(2)?.let { StandardMethodCodec.fromJson(JSONTokener(it).nextValue()) }
            println("${parts[0]} ${parts[1]} -> ${activity.call(parts[0], parts[1], arguments)}")
        }
    }
}
