// Stand-in for kotlinx-coroutines' CompletableDeferred: Q() is isCompleted, S(value) completes it.
package X5

import kotlinx.coroutines.CompletableDeferred

class s_2(private val deferred: CompletableDeferred<Any?> = CompletableDeferred()) {
    fun Q(): Boolean = deferred.isCompleted

    fun S(value: Any?): Boolean = deferred.complete(value)
}
