// Stand-in for Play services' Task: a result set once, with listeners run on their executors when it is done.
package tasks

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

interface SuccessListener<T> {
    fun onSuccess(result: T)
}

interface FailureListener {
    fun onFailure(e: Exception)
}

interface CompleteListener<T> {
    fun onComplete(task: PendingTask<T>)
}

abstract class PendingTask<T> {
    abstract val isComplete: Boolean
    /**
     * Reading this never throws here. It gives null before completion or on failure, whereas Play
     * services' getResult throws in both cases.
     */
    abstract val result: T?
    abstract val exception: Exception?
}

class TaskImpl : PendingTask<Any?>() {
    private val pending = ArrayList<Runnable>()
    override var isComplete = false
        private set
    override var result: Any? = null
        private set
    override var exception: Exception? = null
        private set

    fun setResult(value: Any?) = finish(value, null)

    fun setException(error: Exception) = finish(null, error)

    private fun finish(value: Any?, error: Exception?) {
        val listeners =
            synchronized(this) {
                check(!isComplete) { "Task is already complete" }
                result = value
                exception = error
                isComplete = true
                ArrayList(pending).also { pending.clear() }
            }
        listeners.forEach { it.run() }
    }

    private fun listen(executor: Executor, action: () -> Unit): TaskImpl {
        val run = Runnable { executor.execute(action) }
        val now = synchronized(this) { isComplete.also { if (!it) pending.add(run) } }
        if (now) run.run()
        return this
    }

    fun addOnSuccessListener(executor: Executor, listener: SuccessListener<Any?>) =
        listen(executor) { if (exception == null) listener.onSuccess(result) }

    fun addOnFailureListener(executor: Executor, listener: FailureListener) =
        listen(executor) { exception?.let { listener.onFailure(it) } }

    fun addOnCompleteListener(executor: Executor, listener: CompleteListener<Any?>) =
        listen(executor) { listener.onComplete(this) }
}

object TaskThreads {
    @JvmField val main: Executor = Executor { Handler(Looper.getMainLooper()).post(it) }
}
