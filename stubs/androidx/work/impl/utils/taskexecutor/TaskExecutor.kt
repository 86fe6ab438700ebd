// Stand-in for WorkManager's task executor type.
package androidx.work.impl.utils.taskexecutor

open class TaskExecutor
