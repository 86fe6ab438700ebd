// Stand-in for WorkManager's constraint trackers (battery charging, battery not low, network, storage).
package androidx.work.impl.constraints.trackers

import android.content.Context
import androidx.work.impl.utils.taskexecutor.TaskExecutor

/**
 * Only holds its arguments; WorkManager's tracker also reads and reports constraint state.
 */
open class ConstraintTracker(val context: Context, val taskExecutor: TaskExecutor)

class BatteryChargingTracker(context: Context, taskExecutor: TaskExecutor) : ConstraintTracker(context, taskExecutor)

class BatteryNotLowTracker(context: Context, taskExecutor: TaskExecutor) : ConstraintTracker(context, taskExecutor)

class NetworkStateTracker(context: Context, taskExecutor: TaskExecutor) : ConstraintTracker(context, taskExecutor)

class StorageNotLowTracker(context: Context, taskExecutor: TaskExecutor) : ConstraintTracker(context, taskExecutor)
