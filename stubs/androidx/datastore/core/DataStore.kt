// Stand-in for androidx.datastore: a store that holds its data (DataStoreImpl), the data (Data) and the run of its
// init tasks under the store's lock (RunInitTasks).
package androidx.datastore.core

import app.messaging.background.BackgroundMessagingHelper
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.Continuation

class Data(val value: Any?)

class DataStoreImpl(var stored: Any?) {
    private val mutex = Mutex()
    val inMemoryCache = DataStoreInMemoryCache()
    val coordinator = InterProcessCoordinator()

    inner class InterProcessCoordinator {
        suspend fun lock(block: RunInitTasks): Any? = mutex.withLock { block.invoke() }
    }

    class DataStoreInMemoryCache {
        var current: Data? = null

        fun tryUpdate(data: Data) {
            current = data
        }
    }

    companion object {
        @JvmStatic
        suspend fun readDataOrHandleCorruption(store: DataStoreImpl, hasWriteFileLock: Boolean): Any? = Data(store.stored)
    }
}

/** Applies each task in the helper's third slot to the store's data, then reads it back. */
class RunInitTasks(val store: DataStoreImpl, val helper: Any?, val continuation: Continuation<*>?) {
    @Suppress("UNCHECKED_CAST")
    suspend fun invoke(): Data {
        for (task in (helper as BackgroundMessagingHelper).third as List<*>) {
            store.stored = (task as suspend (Any?) -> Any?).invoke(store.stored)
        }
        return Data(store.stored)
    }
}
