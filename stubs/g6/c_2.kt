// Stand-in for kotlinx-coroutines' Mutex: c() locks, e(owner) unlocks.
package g6

import kotlinx.coroutines.sync.Mutex

class c_2(private val mutex: Mutex = Mutex()) {
    suspend fun c() = mutex.lock()

    fun e(owner: Any?) = mutex.unlock(owner)
}
