package trainingnotification

import android.content.Context
import shared.PlatformCall

/** The content of the training notification, as the Dart side sends it. */
data class TrainingNotificationArgs(val title: String, val text: String)

class TrainingNotificationHandler(val context: Context) {
    companion object {
        fun parseArgs(call: PlatformCall): TrainingNotificationArgs =
            TrainingNotificationArgs(call.argument("title") ?: "", call.argument("text") ?: "")
    }
}
