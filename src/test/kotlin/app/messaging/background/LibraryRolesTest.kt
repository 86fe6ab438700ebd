/*
 * Robolectric tests of BackgroundMessagingHelper in each role its constructor arguments select.
 * The roles are a fragment store (0), a dependency graph (11), a datastore initializer, a
 * provider-backed factory, a tracker singleton and a native library loader (9). Each test builds
 * one helper and checks that role's behaviour through its methods and the first to fourth slots.
 */
package app.messaging.background

import android.content.ContextWrapper
import android.os.Bundle
import androidx.collection.SimpleArrayMap
import androidx.datastore.core.DataStoreImpl
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManagerViewModel
import androidx.fragment.app.FragmentStateManager
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.utils.taskexecutor.TaskExecutor
import com.getkeepsafe.relinker.ReLinker
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import java.util.Collections
import java.util.Locale
import javax.inject.Provider
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LibraryRolesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun addedFragmentsAndSavedState() {
        val store = BackgroundMessagingHelper(0)
        // With nothing added, getFragments returns the shared EMPTY_LIST itself, not a new list.
        assertSame(Collections.EMPTY_LIST, store.getFragments())
        val a = Fragment("a")
        store.addFragment(a)
        // added is a snapshot, so adding b afterwards leaves it as [a].
        val added = store.getFragments()
        store.addFragment(Fragment("b"))
        assertEquals(listOf(a), added)
        // Adding a fragment that is already in the list throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { store.addFragment(a) }
        val one = Bundle()
        // setSavedState returns the previous bundle for the key: null the first time, then one. A
        // null bundle still returns the old entry.
        assertNull(store.setSavedState("a", one))
        assertSame(one, store.setSavedState("a", Bundle()))
        assertNotNull(store.setSavedState("a", null))
    }

    @Test
    fun activeFragmentsByWho() {
        val store = BackgroundMessagingHelper(0)
        // fourth holds the view model that collects retained fragments.
        store.fourth = FragmentManagerViewModel()
        val a = Fragment("a")
        val first = FragmentStateManager(a)
        store.makeActive(first)
        store.makeActive(FragmentStateManager(a))
        // Active managers are keyed by who. A second makeActive for a is ignored, and makeInactive
        // with another manager for the same who leaves first in place.
        store.makeInactive(FragmentStateManager(a))
        assertSame(first, store.getActiveFragmentStateManagers().single())
        a.mRetainInstance = true
        // Once a is retained, making first inactive leaves a null slot under its who and hands a
        // to the view model's retained list.
        store.makeInactive(first)
        assertEquals(listOf(null), store.getActiveFragments())
        assertEquals(listOf(a), (store.fourth as FragmentManagerViewModel).retained)
        val parent = Fragment("p")
        val child = Fragment("c")
        parent.mChildFragmentManager.mFragmentStore.makeActive(FragmentStateManager(child))
        store.makeActive(FragmentStateManager(parent))
        // findFragmentByWho also searches the child fragment managers of active fragments.
        assertSame(child, store.findFragmentByWho("c"))
    }

    @Test
    fun visitSortsDependenciesFirst() {
        val graph = BackgroundMessagingHelper(11)
        // second holds the adjacency map: each node maps to the nodes it depends on.
        val edges = graph.second as SimpleArrayMap<Any?, ArrayList<Any?>?>
        val sort = { node: Any? -> ArrayList<Any?>().also { graph.visit(node, it, HashSet()) } }
        edges.put("A", arrayListOf("B", "D"))
        edges.put("B", arrayListOf("C"))
        edges.put("D", arrayListOf("C"))
        // The visit appends a node only after its dependencies. C is shared by B and D but appears
        // once, giving C, B, D, A.
        assertEquals(listOf("C", "B", "D", "A"), sort("A"))
        edges.put("C", arrayListOf("A"))
        // The edge from C to A closes a cycle, and the visit throws instead of looping.
        assertThrows(RuntimeException::class.java) { sort("A") }
    }

    @Test
    fun datastoreInitRunsOnceUnlessItThrew() = runBlocking {
        var runs = 0
        // The task fails on its first run; after that it adds one to the value it is given.
        val task: suspend (Any?) -> Any? = { if (++runs == 1) error("") else it as Int + 1 }
        val store = DataStoreImpl(1)
        val init = BackgroundMessagingHelper(Mutex(), CompletableDeferred<Unit>(), listOf(task), store)
        // The first run throws and leaves the initializer incomplete, so the next call runs the
        // task again. The third call runs nothing, so runs stays 2 and the cache holds 1 + 1 = 2.
        runCatching { init.runIfNeeded() }
        init.runIfNeeded()
        init.runIfNeeded()
        assertEquals(listOf(2, 2), listOf(runs, store.inMemoryCache.current!!.value))
        init.second = CompletableDeferred<Unit>()
        init.third = null
        store.stored = 7
        // With a fresh second and a null third, this call runs no task; it only reads the stored 7
        // into the cache, and runs stays 2.
        init.runIfNeeded()
        assertEquals(listOf(2, 7), listOf(runs, store.inMemoryCache.current!!.value))
    }

    @Test
    fun factoryResolvesProvidersOnEveryCall() {
        var calls = 0
        // get builds a new WorkInitializer from fresh provider results on every call.
        val factory = BackgroundMessagingHelper(
            Provider { calls++; java.util.concurrent.Executor { } },
            Provider { EventStore() },
            Provider { WorkScheduler() },
            Provider { SynchronizationGuard() },
        )
        val one = factory.get() as WorkInitializer
        assertNotSame(one.store, (factory.get() as WorkInitializer).store)
        // The two get calls invoked the executor provider twice, and the built WorkInitializer
        // carries kind 14.
        assertEquals(listOf(2, 14), listOf(calls, one.kind))
    }

    @Test
    fun getInstanceKeepsFirstTrackers() {
        // instance is static, so the test clears it before checking the first-call rule.
        BackgroundMessagingHelper.instance = null
        val one = BackgroundMessagingHelper.getInstance(ContextWrapper(app), TaskExecutor())
        // A second getInstance returns the first instance, even with a different context and
        // executor.
        assertSame(one, BackgroundMessagingHelper.getInstance(app, TaskExecutor()))
        val slots = listOf(one.first, one.second, one.third, one.fourth)
        // All four trackers hold the application itself, although the first call passed a wrapper.
        assertTrue(slots.all { (it as ConstraintTracker).context === app })
    }

    @Test
    fun loaderFileAndUsFormattedLog() {
        val loader = BackgroundMessagingHelper(9)
        // The library file is libflutter.so in the app's private lib directory.
        assertEquals(java.io.File(app.getDir("lib", 0), "libflutter.so"), loader.getLibraryFile(app))
        Locale.setDefault(Locale.GERMANY)
        // With no logger in fourth, this call logs nothing.
        loader.logFormatted("%.1f", 1.5)
        loader.fourth = object : ReLinker.Logger {}
        loader.logFormatted("%.1f", 2.5)
        // With a logger set, the message is formatted in Locale.US, so the output is "2.5" even
        // under the German default locale.
        assertEquals("2.5", ShadowLog.getLogsForTag("flutter").single().msg)
    }
}
