// Stand-in for androidx.datastore: a store that holds its data (A_2), the data (d) and its init run (j_2).
package T0

import app.messaging.background.BackgroundMessagingHelper
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.Continuation

class d(val value: Any?)

class A_2(var stored: Any?) {
    private val mutex = Mutex()
    val h = Cache()

    fun g() = Lock()

    inner class Lock {
        suspend fun b(run: j_2): Any? = mutex.withLock { run.invoke() }
    }

    class Cache {
        var current: d? = null

        fun x(data: d) {
            current = data
        }
    }

    companion object {
        @JvmStatic
        suspend fun f(store: A_2, locked: Boolean): Any? = d(store.stored)
    }
}

/** The init run: applies each task in the helper's third slot to the store's data, then reads it back. */
class j_2(val store: A_2, val helper: Any?, val continuation: Continuation<*>?) {
    @Suppress("UNCHECKED_CAST")
    suspend fun invoke(): d {
        for (task in (helper as BackgroundMessagingHelper).third as List<*>) {
            store.stored = (task as suspend (Any?) -> Any?).invoke(store.stored)
        }
        return d(store.stored)
    }
}
