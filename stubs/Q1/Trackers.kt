// Stand-in for WorkManager's constraint trackers (battery charging, battery not low, network, storage).
package Q1

import android.content.Context

open class Tracker(val context: Context, val taskExecutor: A0.n_2)

class a_2(context: Context, taskExecutor: A0.n_2) : Tracker(context, taskExecutor)

class b_2(context: Context, taskExecutor: A0.n_2) : Tracker(context, taskExecutor)

class g_2(context: Context, taskExecutor: A0.n_2) : Tracker(context, taskExecutor)

class h(context: Context, taskExecutor: A0.n_2) : Tracker(context, taskExecutor)
