// Stand-in for CameraX's future utilities.
package futureutils

import futureadapter.Completer
import futures.ListenableResult
import java.util.concurrent.Executor

object ImmediateFuture {
    @JvmField val DONE: ListenableResult = ListenableResult().apply { complete(null) }
}

object FutureChains {
    /** Completes [completer] with [source]'s outcome; cancelling the completer's future reaches [source] only if [propagateCancel]. */
    fun propagate(propagateCancel: Boolean, source: ListenableResult, completer: Completer<Any?>, executor: Executor) {
        source.addListener({
            try {
                completer.set(source.get())
            } catch (e: java.util.concurrent.ExecutionException) {
                completer.setException(e.cause ?: e)
            } catch (e: java.util.concurrent.CancellationException) {
                completer.future.cancel(false)
            }
        }, executor)
        if (propagateCancel) completer.future.whenComplete { _, _ -> if (completer.future.isCancelled) source.cancel(false) }
    }
}
