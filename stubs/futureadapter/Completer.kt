// Stand-in for androidx.concurrent's CallbackToFutureAdapter: a completer and the resolver that attaches it.
package futureadapter

import futures.ListenableResult

class Completer<T>(val future: ListenableResult) {
    fun set(value: T): Boolean = future.complete(value)

    fun setException(error: Throwable): Boolean = future.completeExceptionally(error)
}

interface CompleterResolver<T> {
    fun attachCompleter(completer: Completer<T>): Any?
}
