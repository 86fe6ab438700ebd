/*
 * Serves several unrelated roles from four untyped slots, first through fourth, whose contents
 * depend on which constructor or factory built the instance. In one role it keeps a fragment
 * registry: an added list in first, a map of active state managers by who-key in second, and saved
 * bundles in third. In another it wraps a named channel: messenger, name, codec and an optional
 * task queue. It also forwards queued background messages to Dart, and drives I2C transfers over
 * two USB bulk endpoints. Each method casts the slots it needs, so calling a method meant for
 * another role throws ClassCastException.
 */
package app.messaging.background

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.os.Bundle
import android.os.Parcel
import android.util.Log
import androidx.collection.SimpleArrayMap
import androidx.core.util.Pools
import androidx.datastore.core.Data
import androidx.datastore.core.DataStoreImpl
import androidx.datastore.core.RunInitTasks
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentManagerViewModel
import androidx.fragment.app.FragmentStateManager
import androidx.work.impl.constraints.trackers.BatteryChargingTracker
import androidx.work.impl.constraints.trackers.BatteryNotLowTracker
import androidx.work.impl.constraints.trackers.NetworkStateTracker
import androidx.work.impl.constraints.trackers.StorageNotLowTracker
import androidx.work.impl.utils.taskexecutor.TaskExecutor
import com.getkeepsafe.relinker.ApkLibraryInstaller
import com.getkeepsafe.relinker.ReLinker
import com.getkeepsafe.relinker.SystemLibraryLoader
import com.google.android.datatransport.runtime.dagger.internal.Factory
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.firebase.messaging.RemoteMessage
import com.tekartik.sqflite.operation.OperationResult
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterJNI
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.IncomingResultHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodCodec
import io.flutter.plugin.common.StandardMethodCodec
import io.flutter.plugins.firebase.messaging.ContextHolder
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingUtils
import io.flutter.plugins.firebase.messaging.LatchResult
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex

class BackgroundMessagingHelper : MethodChannel.MethodCallHandler, OperationResult, Factory<Any> {
    companion object {
        private const val TAG = "FLTFireBGExecutor"

        // Preferences name used to store the user callback handle
        const val SHARED_PREFERENCES_KEY = "io.flutter.firebase.messaging.callback"

        // Key used to store the user callback handle
        const val CALLBACK_HANDLE_KEY = "user_callback_handle"

        /**
         * Set once by getInstance while holding the companion's lock and then returned on every
         * later call, whatever context or task executor those calls pass.
         */
        @JvmField
        var instance: BackgroundMessagingHelper? = null

        /**
         * Returns the shared instance, creating it on first use.
         *
         * @param context The Android context.
         * @return BackgroundMessagingHelper The shared instance.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context, taskExecutor: TaskExecutor): BackgroundMessagingHelper {
            // Slots are built from the application context rather than the caller's context, so
            // the shared instance does not hold on to an activity.
            if (instance == null) {
                val backend = BackgroundMessagingHelper()
                val applicationContext = context.applicationContext
                backend.first = BatteryChargingTracker(applicationContext, taskExecutor)
                backend.second = BatteryNotLowTracker(applicationContext, taskExecutor)
                backend.third = NetworkStateTracker(applicationContext, taskExecutor)
                backend.fourth = StorageNotLowTracker(applicationContext, taskExecutor)
                instance = backend
            }

            return instance!!
        }
    }

    /**
     * Every slot's type depends on the constructor used; each accessor casts it with as, so a slot
     * of the wrong type throws instead of returning null.
     */
    @JvmField
    var first: Any? = null

    @JvmField
    var second: Any? = null

    @JvmField
    var third: Any? = null

    @JvmField
    var fourth: Any? = null

    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?) {
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    /**
     * Kind 9 fills three slots, kind 11 fills all four, and kind 13 fills first and second with
     * two false flags. Any other kind sets up the fragment registry: an empty added list, an
     * active map and a saved-state map.
     */
    constructor(kind: Int) {
        when (kind) {
            9 -> {
                val loader = SystemLibraryLoader(3)
                val installer = ApkLibraryInstaller()
                first = HashSet<Any?>()
                second = loader
                third = installer
            }
            11 -> {
                first = Pools.SimplePool(10)
                second = SimpleArrayMap<Any?, ArrayList<Any?>?>(0)
                third = ArrayList<Any?>()
                fourth = HashSet<Any?>()
            }
            13 -> {
                first = AtomicBoolean(false)
                second = AtomicBoolean(false)
            }
            else -> {
                first = ArrayList<Fragment>()
                second = HashMap<String, FragmentStateManager?>()
                third = HashMap<String, Bundle>()
            }
        }
    }

    /**
     * Delegates with StandardMethodCodec.INSTANCE third and null fourth, so setMethodCallHandler on
     * such an instance always takes the path without a task queue.
     */
    constructor(messenger: BinaryMessenger, name: String) : this(messenger, name, StandardMethodCodec.INSTANCE, null)

    /**
     * Leaves all four slots null; getInstance fills them afterwards.
     */
    constructor()

    fun addFragment(fragment: Fragment) {
        val added = first as ArrayList<Fragment>
        // The duplicate check runs before the lock is taken, and only the add itself is
        // synchronized. After a successful add the fragment's mAdded flag is set.
        if (added.contains(fragment)) {
            throw IllegalStateException("Fragment already added: $fragment")
        }
        synchronized(added) {
            added.add(fragment)
        }
        fragment.mAdded = true
    }

    /**
     * Records the error as three slots: the fixed code "sqlite_error" in second, the message in
     * third and the details in fourth.
     */
    override fun error(details: Any?, message: String?) {
        second = "sqlite_error"
        third = message
        fourth = details
    }

    /** Depth-first visit that appends [node] after all of its dependencies. */
    fun visit(node: Any?, sorted: ArrayList<Any?>, visiting: HashSet<Any?>) {
        // Builds a topological order. Example: if A depends on B and B depends on C, visiting A
        // appends C, then B, then A. Nodes already in sorted are skipped, so shared dependencies
        // appear only once.
        if (sorted.contains(node)) {
            return
        }
        // A node that is still on the current path is reached again only through a cycle, for
        // example A to B to A. Removing it after its dependencies are done keeps diamond-shaped
        // graphs from being reported as cycles.
        if (visiting.contains(node)) {
            throw RuntimeException("This graph contains cyclic dependencies")
        }
        visiting.add(node)
        val dependencies = (second as SimpleArrayMap<Any?, ArrayList<Any?>?>).get(node)
        if (dependencies != null) {
            val size = dependencies.size
            for (index in 0 until size) {
                visit(dependencies[index], sorted, visiting)
            }
        }
        visiting.remove(node)
        sorted.add(node)
    }

    suspend fun doRun() {
        val dataStore = fourth as DataStoreImpl
        val tasks = third as List<*>?
        val initData: Data = if (tasks != null && !tasks.isEmpty()) {
            dataStore.coordinator.lock(RunInitTasks(dataStore, this, null)) as Data
        } else {
            DataStoreImpl.readDataOrHandleCorruption(dataStore, false) as Data
        }
        dataStore.inMemoryCache.tryUpdate(initData)
    }

    fun handleBackgroundMessage(intent: Intent, latch: CountDownLatch?) {
        // Without an engine in fourth, the message is dropped after an info log. No queueing
        // happens here.
        if ((fourth as FlutterEngine?) == null) {
            Log.i(
                TAG,
                "A background message could not be handled in Dart as" +
                        " no onBackgroundMessage handler has been registered."
            )
            return
        }

        // When a latch is given, it is wrapped as the reply callback. Without one, the call is
        // sent with no reply handler.
        val methodChannelResult = if (latch != null) LatchResult(latch) else null

        // Handle the message event in Dart.
        val messageBytes = intent.getByteArrayExtra("notification")
        if (messageBytes != null) {
            val parcel = Parcel.obtain()
            try {
                parcel.unmarshall(messageBytes, 0, messageBytes.size)
                // unmarshall leaves the read position at the end of the data, so it must be
                // rewound before createFromParcel can read it.
                parcel.setDataPosition(0)

                val remoteMessageMap = FlutterFirebaseMessagingUtils.remoteMessageToMap(RemoteMessage.CREATOR.createFromParcel(parcel))
                val backgroundChannel = third as BackgroundMessagingHelper
                val arguments = HashMap<String, Any?>(0)
                // If no handle was ever stored under CALLBACK_HANDLE_KEY, the Dart side receives
                // 0.
                arguments.put(
                    "userCallbackHandle",
                    ContextHolder.applicationContext.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
                        .getLong(CALLBACK_HANDLE_KEY, 0L)
                )
                arguments.put("message", remoteMessageMap)
                backgroundChannel.invokeMethod(
                    "MessagingBackground#onMessage",
                    arguments,
                    methodChannelResult
                )
            } finally {
                // The parcel is recycled even if parsing or dispatch throws.
                parcel.recycle()
            }
            return
        }
        Log.e(TAG, "RemoteMessage byte array not found in Intent.")
    }

    fun findActiveFragment(who: String): Fragment? {
        // Returns null both for an unknown key and for a key that makeInactive has cleared to
        // null.
        val stateManager = (second as HashMap<String, FragmentStateManager?>)[who]
        if (stateManager != null) {
            return stateManager.fragment
        }
        return null
    }

    fun findFragmentByWho(who: String): Fragment? {
        for (stateManager in (second as HashMap<String, FragmentStateManager?>).values) {
            if (stateManager != null) {
                var fragment: Fragment? = stateManager.fragment
                // If this fragment's who-key does not match, the search goes depth-first into the
                // registry of the fragment's child fragment manager, so nested fragments are found too.
                if (who != fragment!!.mWho) {
                    fragment = fragment.mChildFragmentManager.mFragmentStore.findFragmentByWho(who)
                }
                if (fragment != null) {
                    return fragment
                }
            }
        }
        return null
    }

    /**
     * Resolves the four providers on every call and builds a fresh WorkInitializer from them with the
     * constant 14.
     */
    override fun get(): Any {
        val executor = (first as javax.inject.Provider<*>).get() as Executor
        val store = (second as javax.inject.Provider<*>).get() as EventStore
        val scheduler = (third as javax.inject.Provider<*>).get() as WorkScheduler
        val guard = (fourth as javax.inject.Provider<*>).get() as SynchronizationGuard
        return WorkInitializer(executor, store, scheduler, guard, 14)
    }

    fun getActiveFragmentStateManagers(): ArrayList<FragmentStateManager> {
        val list = ArrayList<FragmentStateManager>()
        for (stateManager in (second as HashMap<String, FragmentStateManager?>).values) {
            if (stateManager != null) {
                list.add(stateManager)
            }
        }
        return list
    }

    /**
     * Unlike getActiveFragmentStateManagers, cleared entries are kept as null, so the list has one
     * element per key in the active map.
     */
    fun getActiveFragments(): ArrayList<Fragment?> {
        val list = ArrayList<Fragment?>()
        for (stateManager in (second as HashMap<String, FragmentStateManager?>).values) {
            if (stateManager != null) {
                list.add(stateManager.fragment)
                continue
            }
            list.add(null)
        }
        return list
    }

    fun getFragments(): List<*> {
        val added = first as ArrayList<Fragment>
        // An empty registry returns the shared immutable empty list. Otherwise it returns a copy
        // made under the lock, so later adds do not change a list the caller is iterating.
        if (added.isEmpty()) {
            return Collections.EMPTY_LIST
        }
        synchronized(added) {
            return ArrayList(added)
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if ((call.method as String) == "MessagingBackground#initialized") {
            (first as AtomicBoolean).set(true)
            Log.i("FLTFireMsgService", "FlutterFirebaseMessagingBackgroundService started!")

            // Handle all the messages received before the Dart isolate was
            // initialized, then clear the queue.
            val queue = FlutterFirebaseMessagingBackgroundService.messagingQueue
            synchronized(queue) {
                for (intent in queue) {
                    FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor.handleBackgroundMessage(intent, null)
                }
                FlutterFirebaseMessagingBackgroundService.messagingQueue.clear()
            }

            result.success(true)
            return
        }
        // Any other method name is answered with notImplemented().
        result.notImplemented()
    }

    fun getLibraryFile(context: Context): File {
        // On Android, mapLibraryName turns "flutter" into libflutter.so. getDir creates the
        // private directory if it does not already exist.
        val libraryName = System.mapLibraryName("flutter")
        return File(context.getDir("lib", Context.MODE_PRIVATE), libraryName)
    }

    /**
     * Encodes the call with the codec and sends it on the channel.
     *
     * @param method Dart method name.
     * @param arguments Data to pass to the Dart handler.
     */
    fun invokeMethod(method: String, arguments: Any?, result: MethodChannel.Result?) {
        (first as BinaryMessenger).send(
            second as String,
            (third as MethodCodec).encodeMethodCall(MethodCall(method, arguments, 13, false)),
            if (result == null) null else IncomingResultHandler(1, this, result)
        )
    }

    fun logFormatted(format: String, vararg args: Any?) {
        // Locale.US keeps digits and separators independent of the device's language. The
        // formatted text is forwarded only when fourth is non-null.
        val message = String.format(Locale.US, format, *args)
        if ((fourth as ReLinker.Logger?) != null) {
            FlutterJNI.log(message)
        }
    }

    fun makeActive(stateManager: FragmentStateManager) {
        val fragment = stateManager.fragment
        val who = fragment.mWho
        val active = second as HashMap<String, FragmentStateManager?>
        // A non-null entry for the same who-key makes this a no-op, even if it belongs to a
        // different state manager.
        if (active[who] != null) {
            return
        }
        active[fragment.mWho] = stateManager
        if (FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
            Log.v("FragmentManager", "Added fragment to active set $fragment")
        }
    }

    fun makeInactive(stateManager: FragmentStateManager) {
        val active = second as HashMap<String, FragmentStateManager?>
        val fragment = stateManager.fragment
        // Retained fragments are first removed from the view model held in fourth.
        if (fragment.mRetainInstance) {
            (fourth as FragmentManagerViewModel).removeRetainedFragment(fragment)
        }
        // The entry is cleared only if it is this exact manager, compared by identity. The key
        // stays in the map with a null value rather than being removed.
        if (active[fragment.mWho] === stateManager && active.put(fragment.mWho, null) != null && FragmentManager.isLoggingEnabled(Log.VERBOSE)) {
            Log.v("FragmentManager", "Removed fragment from active set $fragment")
        }
    }

    /** Writes the register address over I2C, then reads [count] bytes back. */
    fun i2cRead(address: Int, register: Int, count: Int): ByteArray {
        // Only counts from 1 to 32 are accepted; for example, 0 or 33 throws before anything is
        // written.
        if (1 > count || count >= 33) {
            throw IllegalArgumentException("count $count is out of 1..32")
        }
        val command = arrayListOf(
            170,
            116,
            130,
            address shl 1,
            register,
            116,
            129,
            (address shl 1) or 1
        )
        // For a multi-byte read, one extra byte is added. For count 4 it is 3 or 0xC0, which is
        // 195, so the command grows from 11 to 12 bytes.
        if (count > 1) {
            command.add(count - 1 or 0xc0)
        }
        command.addAll(listOf(192, 117, 0))
        val values = command.toIntArray()
        val bytes = ByteArray(values.size)
        for (index in values.indices) {
            // toByte keeps the low eight bits, so values above 127 wrap around; for example, 170
            // becomes -86.
            bytes[index] = values[index].toByte()
        }
        bulkWrite(bytes)
        val buffer = ByteArray(count)
        // The read uses the endpoint in fourth, while bulkWrite uses the one in third. Both use a
        // 200 ms timeout, and a short or failed transfer throws.
        val transferred = (first as UsbDeviceConnection).bulkTransfer(fourth as UsbEndpoint, buffer, count, 200)
        if (transferred != count) {
            throw IOException("CH341 read: $transferred of $count bytes")
        }
        return buffer
    }

    suspend fun runIfNeeded() {
        // Uses double-checked locking. The unlocked check skips the lock once the work is done,
        // and the second check inside the lock stops a caller that waited from running doRun
        // again.
        if ((second as CompletableDeferred<*>).isCompleted) {
            return
        }
        val mutex = first as Mutex
        mutex.lock()
        try {
            if ((second as CompletableDeferred<*>).isCompleted) {
                return
            }
            // complete is called only after doRun returns normally, so if doRun throws, the next call
            // tries again. The lock is released in finally either way.
            doRun()
            (second as CompletableDeferred<Any?>).complete(Unit)
        } finally {
            mutex.unlock(null)
        }
    }

    /**
     * Stores the reply in first so the caller can read it afterwards.
     */
    override fun success(result: Any?) {
        first = result
    }

    @Throws(IOException::class)
    fun bulkWrite(bytes: ByteArray) {
        // Writes the whole array to the endpoint in third with a 200 ms timeout. Anything other
        // than the full length, including a failed transfer, raises IOException.
        val transferred = (first as UsbDeviceConnection).bulkTransfer(third as UsbEndpoint, bytes, bytes.size, 200)
        if (transferred != bytes.size) {
            throw IOException("CH341 write: $transferred of ${bytes.size} bytes")
        }
    }

    fun setMethodCallHandler(handler: MethodChannel.MethodCallHandler?) {
        val name = second as String
        val messenger = first as BinaryMessenger
        val taskQueue = fourth as BinaryMessenger.TaskQueue?
        // When a task queue is present in fourth, the handler is registered with it; otherwise
        // it is registered without one. A null handler is passed through as null on both
        // paths.
        if (taskQueue != null) {
            messenger.setMessageHandler(name, if (handler != null) MethodCall(14, this, handler) else null, taskQueue)
            return
        }
        messenger.setMessageHandler(name, if (handler != null) MethodCall(14, this, handler) else null)
    }

    /**
     * A non-null state stores the bundle and returns the one it replaced; a null state removes the
     * entry and returns what was removed.
     */
    fun setSavedState(who: String, state: Bundle?): Bundle? {
        val saved = third as HashMap<String, Bundle>
        if (state != null) {
            return saved.put(who, state)
        }
        return saved.remove(who)
    }

    @Throws(IOException::class)
    fun i2cWrite(address: Int, register: Int, value: Int) {
        // The value is not range-checked; toByte keeps its low eight bits, so 300 is sent as 44.
        val command = intArrayOf(170, 116, 131, address shl 1, register, value, 117, 0)
        val bytes = ByteArray(8)
        for (index in 0 until 8) {
            bytes[index] = command[index].toByte()
        }
        bulkWrite(bytes)
    }
}
