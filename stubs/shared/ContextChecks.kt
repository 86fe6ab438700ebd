// Stand-in for androidx.core's ContextCompat checks, handing on to the platform.
package shared

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import android.os.Process

object ContextChecks {
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())

    /**
     * Flags go unchecked here, unlike ContextCompat, which throws unless exactly one export flag
     * is set.
     */
    fun registerReceiver(context: Context, receiver: BroadcastReceiver, filter: IntentFilter, permission: String?, flags: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, permission, null, flags)
        } else {
            context.registerReceiver(receiver, filter, permission, null)
        }
    }
}
