// Stand-in for datatransport's work initializer, built by the provider factory.
package com.google.android.datatransport.runtime.scheduling.jobscheduling

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import java.util.concurrent.Executor

class WorkInitializer(
    val executor: Executor,
    val store: EventStore,
    val scheduler: WorkScheduler,
    val guard: SynchronizationGuard,
    val kind: Int,
)
