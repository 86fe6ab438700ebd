// Stand-in for Flutter's TaskQueue: handlers set with it run on its executor instead of the caller's thread.
package b4

import java.util.concurrent.Executor
import java.util.concurrent.Executors

class e_2(
    val executor: Executor = Executors.newSingleThreadExecutor(),
)
