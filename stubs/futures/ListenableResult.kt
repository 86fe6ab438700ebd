// Stand-in for Guava's ListenableFuture as CameraX uses it, backed by CompletableFuture.
package futures

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

open class ListenableResult : CompletableFuture<Any?>() {
    fun addListener(listener: Runnable, executor: Executor) {
        whenCompleteAsync({ _, _ -> listener.run() }, executor)
    }
}
