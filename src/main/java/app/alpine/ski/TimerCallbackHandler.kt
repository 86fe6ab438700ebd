/*
 * Routes many unrelated callbacks through one object: each interface method either always does one
 * thing or switches on handlerType, and in every branch it casts target to the type that branch
 * expects, so a type/target pair that does not match throws ClassCastException on first use. Most
 * of the work is in onMethodCall, which answers platform channel calls for the training
 * notification, background-work settings, a USB barometer, the alarm channel and the launch link;
 * every branch replies exactly once through the PlatformResult, either directly or from a later
 * callback. analyze runs camera frames through inversion or conversion into the barcode scanner
 * and attaches listeners that release the frame, while attachCompleter links futures to the camera
 * shutdown sequence. Some branches create further handlers of this class with other types (11 for
 * the registry deinit completer, 17 for scan success), so a call can pass through more than one
 * instance.
 */
package app.alpine.ski

import alarm.AlarmChannelHandler
import alarm.AutoStopRunnable
import alarm.ChannelApi26
import alarm.NotificationState
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.usb.UsbManager
import android.location.LocationManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.os.PowerManager
import android.os.Vibrator
import android.provider.Settings
import android.util.Log
import android.view.ContentInfo
import android.view.inputmethod.InputConnection
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import backgroundwork.BackgroundWorkHandler
import backgroundwork.ExitInfoApi30
import backgroundwork.KillClassifier
import backgroundwork.KillKind
import backgroundwork.RecordingSession
import barometer.BarometerConnection
import barometer.ConnectResultCallback
import cameracore.AnalyzedFrame
import cameracore.CameraRuntime
import cameracore.CountingImageReader
import cameracore.RotationTracker
import cameracore.SurfaceRequestHandle
import cameracore.SurfaceRequestListener
import camerainternal.CameraControlsImpl
import camerainternal.CameraRegistry
import camerainternal.ImageAvailableListener
import camerainternal.ImageSource
import camerainternal.TaggedTask
import com.arpaweb.ru.alpine_ski_timer.MainActivity
import com.arpaweb.ru.alpine_ski_timer.R
import com.arpaweb.ru.alpine_ski_timer.notification.TrainingRecordingService
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions
import com.google.mlkit.vision.common.InputImage
import com.vk.push.core.feature.FeatureManagerImpl
import com.vk.push.core.remote.config.omicron.Data
import com.vk.push.core.remote.config.omicron.Omicron
import com.vk.push.core.remote.config.omicron.deviceid.DeviceIdProvider
import com.vk.push.core.remote.config.omicron.segment.SegmentsProvider
import common.TaggedRunnable
import common.UsbBarometerHandler
import compat.ContentInfoBuilder
import compat.ContentInfoBuilder31
import compat.ContentInfoBuilderLegacy
import compat.ContextServices
import compat.ViewContent
import completion.CompletionListener
import components.InstanceContainer
import components.InstanceFactory
import consumers.TaggedConsumer
import deferred.DeferredRunnable
import futureadapter.Completer
import futureadapter.CompleterResolver
import futures.ListenableResult
import futureutils.FutureChains
import futureutils.ImmediateFuture
import handlers.PlatformCallHandler
import holders.TaggedHolder
import inputcontent.InputContentHolder
import io.appmetrica.analytics.coreapi.internal.backport.FunctionWithThrowable
import io.appmetrica.analytics.location.impl.LastKnownLocationReader
import io.flutter.view.TextureRegistry
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import listeners.CredentialResultCallback
import listeners.CredentialTaskCallback
import listeners.ScanFailureListener
import permissioncallbacks.PermissionResultCallback
import receivers.UsbPermissionReceiver
import replies.PlatformResult
import scanner.BarcodeCamera
import scanner.FrameReleaseListener
import scanner.NoCameraException
import scanner.ScanResultCallback
import scanner.ScanSuccessHandler
import scanner.ScannerPlugin
import scanoptions.DetectionSpeed
import shared.BitmapInverter
import shared.CameraLog
import shared.ContextChecks
import shared.DirectExecutors
import shared.FrameBitmaps
import shared.FutureAdapter
import shared.PlatformCall
import shared.ThreadChecks
import taskactions.SuccessAction
import taskcallbacks.SuccessForwarder
import tasks.CompleteListener
import tasks.PendingTask
import tasks.SuccessListener
import tasks.TaskImpl
import tasks.TaskThreads
import trainingnotification.TrainingNotificationHandler
import widgets.ContentEditText

// One object serves many small callbacks: handlerType selects the behaviour, target holds the captured object.
@Suppress("ktlint", "detekt")
class TimerCallbackHandler(
    val handlerType: Int,
    val target: Any?,
) : DeviceIdProvider,
    CompleterResolver<Any?>,
    ImageAvailableListener,
    CompletionListener,
    SuccessListener<Any?>,
    SegmentsProvider,
    InstanceFactory<Any?>,
    SurfaceRequestListener,
    CompleteListener<Any?>,
    ZoomSuggestionOptions.ZoomCallback,
    FunctionWithThrowable<Any?, Any?>,
    PlatformCallHandler {

    /**
     * Builds type 16 with the texture producer as target, which is the object onSurfaceRequested
     * casts target back to; the scanner argument is not stored.
     */
    constructor(scanner: BarcodeCamera, producer: TextureRegistry.SurfaceProducer) : this(16, producer)

    /**
     * The producer is resized to the requested resolution before its surface is handed over, so
     * the buffer matches the camera output. The result callback, which releases the surface, runs
     * directly on the thread that reports the result.
     */
    override fun onSurfaceRequested(request: SurfaceRequestHandle) {
        val producer = target as TextureRegistry.SurfaceProducer
        // The producer's callback is set to a holder wrapping this request before the size and
        // surface are touched, so it is already in place when the surface is provided.
        producer.setCallback(TaggedHolder(7, request))
        val resolution = request.resolution
        producer.setSize(resolution.width, resolution.height)
        val surface = producer.surface
        // The surface is read after setSize so it reflects the new buffer size; the consumer built
        // with tag 2 receives the same surface reference that is handed to the request.
        request.provideSurface(surface, DirectExecutors.get(), TaggedConsumer(2, surface))
    }

    /**
     * Works as a function from a LocationManager to whatever the reader returns for it; any other
     * input type throws ClassCastException at the cast.
     */
    override fun apply(input: Any?): Any? =
        LastKnownLocationReader.getLastKnownLocation(target as LastKnownLocationReader, input as LocationManager)

    override fun onImageAvailable(reader: ImageSource) {
        when (handlerType) {
            4 -> {
                // Type 4 raises the reader's available count under its lock, so callbacks that
                // arrive at the same moment cannot lose an increment, and only then tells the
                // reader an image is ready, outside the lock.
                val imageReader = target as CountingImageReader
                synchronized(imageReader.lock) {
                    imageReader.availableCount++
                }
                imageReader.onImageReady(reader)
            }
            else -> {
                // Every other type has no request waiting for an image, so at most one image is
                // acquired, logged and closed at once, which keeps it from holding one of the
                // reader's buffers.
                try {
                    val image = reader.acquireLatestImage()
                    CameraLog.debug(
                        "CaptureNode",
                        "OnImageAvailableListener: mCurrentRequest ID = null, image.isNull = " + (image == null),
                    )
                    if (image != null) {
                        ThreadChecks.checkMainThread()
                        CameraLog.warn("CaptureNode", "Discarding ImageProxy which was inadvertently acquired: $image")
                        image.close()
                    }
                } catch (e: IllegalStateException) {
                    // The reader may already be closed.
                }
            }
        }
    }

    /**
     * Type 3 hands the frame to the handler held in target; every other type runs the barcode
     * pipeline, in which each exit path must either close the frame or pass it to a release helper
     * or listener.
     */
    fun analyze(frame: AnalyzedFrame) {
        when (handlerType) {
            3 -> (target as TimerCallbackHandler).analyze(frame)
            else -> {
                val imageInfo = frame.imageInfo
                val camera = target as BarcodeCamera
                val image = frame.delegate.image
                // A frame without a media image cannot be converted, so it is closed and nothing
                // is scanned or reported.
                if (image == null) {
                    frame.close()
                    return
                }
                val speed = camera.detectionSpeed
                val onError = camera.onError
                // Only NORMAL speed is throttled: while detectionPaused is set every frame is
                // closed unscanned, and the first frame that gets through sets the flag and posts
                // a deferred task for the camera after detectionTimeoutMs; other speeds skip both
                // steps and scan every frame.
                if (speed == DetectionSpeed.NORMAL && camera.detectionPaused) {
                    frame.close()
                    return
                }
                if (speed == DetectionSpeed.NORMAL) {
                    camera.detectionPaused = true
                    Handler(Looper.getMainLooper()).postDelayed(DeferredRunnable(17, camera), camera.detectionTimeoutMs)
                }
                // The bitmap holder and the closed flag are shared by every release path below and
                // by the three task listeners, so all of them see the same inverted bitmap and the
                // same closed state for this frame.
                val bitmapRef = Ref.ObjectRef<Bitmap?>()
                val closed = AtomicBoolean(false)
                val inputImage: InputImage
                try {
                    // The inverted path builds a new bitmap from the frame and recycles the
                    // intermediate copy in the finally block even when inversion throws; the
                    // inverted bitmap stays in bitmapRef so the release helpers can free it later.
                    if (camera.invertImage) {
                        val bitmap = FrameBitmaps.toBitmap(frame)
                        try {
                            bitmapRef.element = BitmapInverter.invert(bitmap)
                        } finally {
                            bitmap.recycle()
                        }
                        inputImage = InputImage.fromBitmap(bitmapRef.element as Bitmap, imageInfo.rotationDegrees)
                    } else {
                        // Without inversion, the camera's converter builds the input image
                        // straight from the media image with the frame's rotation, and no bitmap
                        // is created, so bitmapRef stays null.
                        inputImage = camera.imageConverter.invoke(image, imageInfo.rotationDegrees) as InputImage
                    }
                } catch (e: Exception) {
                    BarcodeCamera.releaseFrame(closed, bitmapRef, frame)
                    onError.invoke(e.localizedMessage ?: e.toString())
                    return
                }
                val scanner = camera.scanner
                // With no scanner the frame is released quietly: no error goes to onError.
                if (scanner == null) {
                    BarcodeCamera.releaseFrame(closed, bitmapRef, frame)
                } else {
                    try {
                        // All three listeners run on the main task executor; success goes through
                        // a type-17 handler into ScanSuccessHandler, failure and completion get
                        // the same frame, flag and bitmap holder, and any exception here,
                        // including a failed TaskImpl cast, releases the frame and reports it.
                        val task = scanner.process(inputImage)
                        val onScanned = ScanSuccessHandler(camera, frame, inputImage, closed, bitmapRef)
                        val successListener = TimerCallbackHandler(17, onScanned)
                        val taskImpl = task as TaskImpl
                        val mainExecutor = TaskThreads.main
                        taskImpl.addOnSuccessListener(mainExecutor, successListener)
                        taskImpl.addOnFailureListener(mainExecutor, ScanFailureListener(camera, closed, bitmapRef, frame, 1))
                        taskImpl.addOnCompleteListener(mainExecutor, FrameReleaseListener(closed, bitmapRef, frame, 0))
                    } catch (e: Exception) {
                        BarcodeCamera.releaseFrame(closed, bitmapRef, frame)
                        onError.invoke(e.localizedMessage ?: e.toString())
                    }
                }
            }
        }
    }

    /**
     * The factory returns the target object itself, so every instance it creates is that same
     * object.
     */
    override fun create(container: InstanceContainer): Any? = target

    /**
     * Returns true only when the receive call returns null for the built content; requesting URI
     * permission and copying the extras come first because both feed into that content.
     */
    fun onCommitContent(inputContent: TaggedHolder, flags: Int, opts: Bundle?): Boolean {
        val editText = target as ContentEditText
        val sdk = Build.VERSION.SDK_INT
        var extras: Bundle? = opts
        // On API 25 and above with the read-grant flag, permission is requested before anything
        // else; if the request throws, the content is refused with false and nothing reaches the
        // view.
        if (sdk >= Build.VERSION_CODES.N_MR1 && (flags and InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                (inputContent.value as InputContentHolder).requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            val contentInfo = (inputContent.value as InputContentHolder).unwrap() as Parcelable
            // The extras are copied into a new bundle, or created when none were passed, so the
            // content info is added without writing into the caller's bundle.
            extras = if (extras == null) Bundle() else Bundle(extras)
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", contentInfo)
        }
        val content = inputContent.value as InputContentHolder
        // The clip holds a single item, the content URI, and is labelled with the content's
        // description.
        val clip = ClipData(content.description, ClipData.Item(content.getContentUri()))
        val builder: ContentInfoBuilder
        // Both builders use the input-method source. API 31 and above uses the platform-backed builder.
        if (sdk >= Build.VERSION_CODES.S) {
            builder = ContentInfoBuilder31(clip, ContentInfo.SOURCE_INPUT_METHOD)
        } else {
            val legacy = ContentInfoBuilderLegacy()
            builder = legacy
            legacy.clip = clip
            legacy.source = ContentInfo.SOURCE_INPUT_METHOD
        }
        // The link URI and the extras, possibly the copied bundle with the content info, are set
        // on whichever builder was chosen, so both API paths carry the same data.
        builder.setLinkUri(content.getLinkUri())
        builder.setExtras(extras)
        return ViewContent.performReceiveContent(editText, builder.build()) == null
    }

    /**
     * Each branch stores or links the completer and returns a label describing the future; the
     * completer itself is completed later by the object it was handed to.
     */
    override fun attachCompleter(completer: Completer<Any?>): Any? {
        when (handlerType) {
            // Type 2 shuts the runtime down: it stops the state monitor, then resets the rotation
            // tracker only if the lazy holder already built it, so shutdown never creates a
            // tracker just to disable it; rotation -1 is the value the tracker is left with.
            2 -> {
                val runtime = target as CameraRuntime
                runtime.stateMonitor.stop()
                if (runtime.rotationTrackerLazy.isInitialized()) {
                    val tracker = runtime.rotationTrackerLazy.value as RotationTracker
                    synchronized(tracker.lock) {
                        tracker.orientationListener.disable()
                        tracker.listeners.clear()
                        tracker.rotation = -1
                    }
                }
                val registry = runtime.cameraRegistry
                val deinit: ListenableResult =
                    synchronized(registry.lock) {
                        if (registry.cameras.isEmpty()) {
                            registry.deinitFuture ?: ImmediateFuture.DONE
                        } else {
                            var pending = registry.deinitFuture
                            if (pending == null) {
                                // The deinit future is created only once; building it runs
                                // attachCompleter on a type-11 handler, which stores the completer
                                // in the registry, and a second shutdown while it is pending gets
                                // the same future back.
                                pending = FutureAdapter.getFuture(TimerCallbackHandler(11, registry))
                                registry.deinitFuture = pending
                            }
                            registry.releasingCameras.addAll(registry.cameras.values)
                            for (camera in registry.cameras.values) {
                                // Each release listener carries both the registry and its camera,
                                // and runs on the direct executor on the thread that finishes the
                                // release.
                                camera.release().addListener(TaggedRunnable(19, registry, camera), DirectExecutors.get())
                            }
                            registry.cameras.clear()
                            pending
                        }
                    }
                // The runtime's completer is passed on only after the registry deinit future
                // finishes, through a task posted on the runtime's executor.
                deinit.addListener(TaggedRunnable(4, runtime, completer), runtime.executor)
                return "CameraX shutdownInternal"
            }
            // Type 11 is the completer side of the registry deinit future; it stores the completer
            // under the same lock used during shutdown.
            11 -> {
                val registry = target as CameraRegistry
                synchronized(registry.lock) {
                    registry.deinitCompleter = completer
                }
                return "CameraRepository-deinit"
            }
            14 -> {
                val future = target as ListenableResult
                // The wrapped future and the completer are linked through FutureChains on the
                // direct executor with false as the first argument, and the label names the
                // wrapped future.
                FutureChains.propagate(false, future, completer, DirectExecutors.get())
                return "nonCancellationPropagating[$future]"
            }
            22 -> {
                // Type 22 keeps the completer on the settable result; the label includes that
                // result's hash code.
                val settable = target as surfaces.SettableResult
                settable.completer = completer
                return "SettableFuture hashCode: " + settable.hashCode()
            }
            else -> {
                (target as surfaces.SurfaceOutput).closeCompleter = completer
                return "SurfaceOutputImpl close future complete"
            }
        }
    }

    /**
     * Reads the device id through a blocking call, so this method can wait for as long as that
     * lookup takes.
     */
    override fun getDeviceId(): String = (target as FeatureManagerImpl).deviceIdSource.getDeviceIdBlocking()

    /**
     * Throws IllegalStateException while the Omicron state holds no data, which is the case until
     * init has run.
     */
    override fun getSegments(): Map<String, String> {
        val data: Data =
            (target as Omicron).state.data
                ?: throw IllegalStateException("init() must be called before any access to logic")
        return data.segments
    }

    /**
     * Handler types 25 to 28 each serve one channel and dispatch on the method name; any other
     * type serves only initialLink. Unknown method names reply notImplemented.
     */
    override fun onMethodCall(
        call: PlatformCall,
        result: PlatformResult,
    ) {
        when (handlerType) {
            25 -> {
                val handler = target as TrainingNotificationHandler
                when (call.method as String) {
                    "start" -> {
                        val args = TrainingNotificationHandler.parseArgs(call)
                        // Either fine or coarse location is enough; without both, start replies
                        // false and leaves the notification state untouched.
                        val permissions =
                            listOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")
                        val hasPermission =
                            permissions.any {
                                ContextChecks.checkSelfPermission(handler.context, it) == PackageManager.PERMISSION_GRANTED
                            }
                        val started =
                            if (!hasPermission) {
                                false
                            } else {
                                // The arguments are stored and the dismissed flag is cleared
                                // before anything is started, so this state is set whether the
                                // running service is updated or a new one is started.
                                NotificationState.pendingArgs = args
                                NotificationState.dismissed = false
                                val running = TrainingRecordingService.instance
                                // An active running service is updated in place and no new start
                                // is attempted; on API 26 and above a new service is started as a
                                // foreground service.
                                if (running != null && running.active) {
                                    running.update(args)
                                    true
                                } else {
                                    try {
                                        val context = handler.context
                                        val intent =
                                            Intent(
                                                handler.context,
                                                TrainingRecordingService::class.java,
                                            )
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            ContextServices.startForegroundService(context, intent)
                                        } else {
                                            context.startService(intent)
                                        }
                                        true
                                    } catch (e: Exception) {
                                        // If the start throws, the pending arguments are cleared
                                        // again and the call replies false.
                                        Log.w("TrainingNotification", "startForegroundService failed", e)
                                        NotificationState.pendingArgs = null
                                        false
                                    }
                                }
                            }
                        result.success(started)
                    }
                    "stop" -> {
                        NotificationState.stop(handler.context)
                        result.success(null)
                    }
                    "update" -> {
                        // Update always stores the arguments, even with no service running; only
                        // an active instance receives them right away.
                        val args = TrainingNotificationHandler.parseArgs(call)
                        NotificationState.pendingArgs = args
                        TrainingRecordingService.instance?.takeIf { it.active }?.update(args)
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
            26 -> {
                val handler = target as BackgroundWorkHandler
                when (call.method as String) {
                    "status" -> {
                        // Background restriction can only be queried from API 28, so older devices
                        // report false; battery_optimization_supported is always true, and a null
                        // manufacturer or brand becomes an empty string.
                        val sdk = Build.VERSION.SDK_INT
                        val activity = handler.activity
                        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                        val ignoringOptimizations = powerManager.isIgnoringBatteryOptimizations(activity.packageName)
                        val backgroundRestricted =
                            if (sdk < Build.VERSION_CODES.P) {
                                false
                            } else {
                                (handler.activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                                    .isBackgroundRestricted
                            }
                        val status =
                            mapOf(
                                "battery_optimization_supported" to true,
                                "ignoring_battery_optimizations" to ignoringOptimizations,
                                "background_restricted" to backgroundRestricted,
                                "manufacturer" to (Build.MANUFACTURER ?: ""),
                                "brand" to (Build.BRAND ?: ""),
                            )
                        result.success(status)
                    }
                    "consumeRecordingKill" -> {
                        // Replies null unless a stored session exists and no service is running;
                        // on API 30 and above the latest exit must also not be older than the
                        // session start.
                        var report: Map<String, Any?>? = null
                        if (!BackgroundWorkHandler.killConsumed) {
                            // The flag is set before any check, so the first call consumes the
                            // kill report even when it finds no session, and later calls reply
                            // null while the flag stays set.
                            BackgroundWorkHandler.killConsumed = true
                            if (TrainingRecordingService.instance == null) {
                                val context: Context = handler.activity
                                val preferences = context.getSharedPreferences("background_work", Context.MODE_PRIVATE)
                                val session: RecordingSession? =
                                    if (!preferences.contains("recording_since_ms")) {
                                        null
                                    } else {
                                        // The recording_since_ms key decides whether a session
                                        // exists; the other values fall back to 0 when their keys
                                        // are missing.
                                        val sinceMs = preferences.getLong("recording_since_ms", 0L)
                                        val trainingId = preferences.getInt("recording_training_id", 0)
                                        val clockOffsetMs = preferences.getLong("recording_clock_offset_ms", 0L)
                                        val utcOffsetMinutes = preferences.getInt("recording_utc_offset_minutes", 0)
                                        // A stored training id of 0 or less becomes null,
                                        // because 0 is also what the getter returns for a missing
                                        // key. The clock offset may be negative, so its key's
                                        // presence decides.
                                        val stored =
                                            RecordingSession(
                                                sinceMs,
                                                if (trainingId > 0) trainingId else null,
                                                if (preferences.contains("recording_clock_offset_ms")) clockOffsetMs else null,
                                                utcOffsetMinutes,
                                            )
                                        // All session keys and the four interrupted-notice keys
                                        // are removed with a synchronous commit, so the stored
                                        // session is reported at most once.
                                        context.getSharedPreferences("background_work", Context.MODE_PRIVATE).edit()
                                            .remove("recording_since_ms").remove("recording_training_id")
                                            .remove("recording_clock_offset_ms")
                                            .remove("recording_utc_offset_minutes")
                                            .remove("interrupted_notice_title")
                                            .remove("interrupted_notice_text")
                                            .remove("interrupted_notice_channel")
                                            .remove("interrupted_notice_color").commit()
                                        stored
                                    }
                                if (session != null) {
                                    val base =
                                        mapOf(
                                            "since_ms" to session.sinceMs,
                                            "training_id" to session.trainingId,
                                            "clock_offset_ms" to session.clockOffsetMs,
                                            "utc_offset_minutes" to session.utcOffsetMinutes,
                                        )
                                    report =
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                            val activityManager =
                                                handler.activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                                            val exits =
                                                ExitInfoApi30.historicalExitReasons(activityManager, handler.activity.packageName)
                                            // Only the first returned exit record is checked; a
                                            // recording that started at 1000 ms with an exit at
                                            // 900 ms gives null, while an exit at 1500 ms is
                                            // classified.
                                            val info = exits.firstOrNull()
                                            // Only report when the last process exit happened after the recording started.
                                            if (info != null && info.timestamp >= session.sinceMs) {
                                                val reason = info.reason
                                                val description = info.description
                                                val keywords = KillClassifier.userActionKeywords
                                                // Checks run in order: a keyword found in the
                                                // description without regard to case wins first,
                                                // then the user-requested reason, then membership in
                                                // the system kill set; anything else is CRASH, and
                                                // system_kill is true only for SYSTEM_KILL.
                                                val kind =
                                                    if (keywords.any { (description ?: "").contains(it, ignoreCase = true) }) {
                                                        KillKind.USER_ACTION
                                                    } else if (reason == ApplicationExitInfo.REASON_USER_REQUESTED) {
                                                        KillKind.USER_ACTION
                                                    } else if (KillClassifier.systemKillReasons.contains(reason)) {
                                                        KillKind.SYSTEM_KILL
                                                    } else {
                                                        KillKind.CRASH
                                                    }
                                                val systemKill = kind == KillKind.SYSTEM_KILL
                                                // The kill time is formatted in UTC with
                                                // milliseconds and a literal Z; for example
                                                // timestamp 0 becomes 1970-01-01T00:00:00.000Z. A
                                                // new formatter is made on each call.
                                                val format: DateFormat =
                                                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                                                format.timeZone = TimeZone.getTimeZone("UTC")
                                                val killedAt = format.format(Date(info.timestamp))
                                                // On API 30 and above the reply holds the session
                                                // fields plus the five kill fields; below API 30 it
                                                // holds the session fields alone.
                                                base +
                                                    mapOf(
                                                        "system_kill" to systemKill,
                                                        "reason" to info.reason,
                                                        "description" to info.description,
                                                        "killed_at" to killedAt,
                                                        "classification" to kind.label(),
                                                    )
                                            } else {
                                                null
                                            }
                                        } else {
                                            base
                                        }
                                }
                            }
                        }
                        // The reply is a mutable copy of the report, or null when there is no
                        // report.
                        result.success(report?.toMutableMap())
                    }
                    "open" -> {
                        val targetName = call.argument<String>("target")
                        val activity = handler.activity
                        // Named targets map to one or more component intents or to the battery
                        // optimization intents, and one target combines both; a missing or unknown
                        // target gives an empty list, so only the fallback is tried.
                        val candidates: List<Intent> =
                            when (targetName) {
                                "huawei_app_launch" -> {
                                    BackgroundWorkHandler.huaweiComponents.map { BackgroundWorkHandler.componentIntent(it) }
                                }
                                "xiaomi_autostart" -> {
                                    listOf(BackgroundWorkHandler.componentIntent(BackgroundWorkHandler.xiaomiAutostart))
                                }
                                "realme_autostart" -> {
                                    BackgroundWorkHandler.realmeAutostart.map { BackgroundWorkHandler.componentIntent(it) }
                                }
                                "battery_optimization" -> {
                                    handler.batteryOptimizationIntents()
                                }
                                "realme_battery" -> {
                                    BackgroundWorkHandler.realmeBattery.map { BackgroundWorkHandler.componentIntent(it) } +
                                        handler.batteryOptimizationIntents()
                                }
                                else -> {
                                    emptyList()
                                }
                            }
                        // The app details screen is the fallback after every target.
                        val intents =
                            candidates +
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + activity.packageName),
                                )
                        // Intents are tried in order and the loop stops at the first one that
                        // starts without an exception; each failure is logged by component, or by
                        // action when there is none. The call replies success even when every
                        // intent fails.
                        for (intent in intents) {
                            try {
                                activity.startActivity(intent)
                            } catch (e: Exception) {
                                Log.w("BackgroundWork", "Can not open " + (intent.component ?: intent.action), e)
                                continue
                            }
                            break
                        }
                        result.success(null)
                    }
                    "rememberRecording" -> {
                        // Nothing is saved unless training_id and clock_offset_ms are both
                        // numbers; utc_offset_minutes defaults to 0, and the call replies success
                        // either way.
                        val args = call.arguments as? Map<*, *>
                        val trainingId = args?.get("training_id") as? Number
                        if (trainingId != null) {
                            val trainingIdValue = trainingId.toInt()
                            val clockOffsetMs = args?.get("clock_offset_ms") as? Number
                            if (clockOffsetMs != null) {
                                val clockOffsetValue = clockOffsetMs.toLong()
                                val timezoneOffsetMinutes = (args?.get("utc_offset_minutes") as? Number)?.toInt() ?: 0
                                val context: Context = handler.activity
                                val editor =
                                    context.getSharedPreferences("background_work", Context.MODE_PRIVATE).edit()
                                        .putInt("recording_training_id", trainingIdValue)
                                        .putLong("recording_clock_offset_ms", clockOffsetValue)
                                        .putInt("recording_utc_offset_minutes", timezoneOffsetMinutes)
                                // The start time is written only when none is stored, so a second
                                // call at 5000 ms after a first one at 1000 ms keeps 1000 and only
                                // replaces the id and offsets; a training id of 0 or less saved
                                // here reads back as null in consumeRecordingKill.
                                if (!context.getSharedPreferences("background_work", Context.MODE_PRIVATE).contains("recording_since_ms")) {
                                    editor.putLong("recording_since_ms", System.currentTimeMillis())
                                }
                                editor.commit()
                            }
                        }
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
            27 -> {
                val barometer = target as UsbBarometerHandler
                val method = call.method as String
                if (method == "connect") {
                    // Every connect first drops any existing connection, then looks for the first
                    // attached device whose vendor and product ids match the fixed pair; if there
                    // is none, it replies not_found.
                    barometer.disconnect()
                    val usbManager = barometer.usbManager as UsbManager
                    val attached =
                        usbManager.deviceList.values.firstOrNull { it.vendorId == 0x1A86 && it.productId == 0x5512 }
                    if (attached == null) {
                        result.success("not_found")
                        return
                    }
                    // With permission already granted, a new connection is stored and the connect
                    // task is posted to the connection's handler; the reply is sent later by
                    // ConnectResultCallback, not here.
                    if (usbManager.hasPermission(attached)) {
                        val transport = BarometerConnection(barometer)
                        barometer.connection = transport
                        val onConnected = ConnectResultCallback(barometer, transport, result, 0)
                        transport.handler.post(TaggedTask(transport, attached, onConnected, 8))
                        return
                    }
                    // Without permission, the result is parked in a permission callback and a
                    // receiver that is not exported is registered before the request, so the grant
                    // broadcast has a receiver when it arrives.
                    val permissionReceiver = UsbPermissionReceiver(barometer, attached)
                    barometer.permissionCallback = PermissionResultCallback(4, permissionReceiver, result)
                    val context = barometer.context
                    ContextChecks.registerReceiver(
                        context,
                        permissionReceiver,
                        IntentFilter("com.arpaweb.ru.alpine_ski_timer.USB_BAROMETER_PERMISSION"),
                        null,
                        Context.RECEIVER_NOT_EXPORTED,
                    )
                    // The broadcast intent is limited to this package; on API 31 and above it is
                    // mutable, so the system can add the device and grant extras to it.
                    val flags =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            PendingIntent.FLAG_MUTABLE
                        } else {
                            0
                        }
                    val permissionIntent =
                        Intent("com.arpaweb.ru.alpine_ski_timer.USB_BAROMETER_PERMISSION").setPackage(context.packageName)
                    usbManager.requestPermission(attached, PendingIntent.getBroadcast(context, 0, permissionIntent, flags))
                    return
                }
                // Disconnect replies right away; any method other than connect or disconnect
                // replies notImplemented.
                if (method == "disconnect") {
                    barometer.disconnect()
                    result.success(null)
                } else {
                    result.notImplemented()
                }
            }
            28 -> {
                val alarm = target as AlarmChannelHandler
                val pattern = NotificationState.vibrationPattern
                val context = alarm.context
                when (call.method as String) {
                    "ensureChannel" -> {
                        // A missing display_name becomes an empty name; below API 26 no channel is
                        // created, but the call still replies success.
                        var displayName = ""
                        val name = call.argument<String>("display_name")
                        if (name != null) {
                            displayName = name
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val soundUri = Uri.parse("android.resource://" + context.packageName + "/" + R.raw.alarm_tone)
                            val audioAttrs =
                                AudioAttributes
                                    .Builder()
                                    .setUsage(AudioAttributes.USAGE_ALARM)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build()
                            // The channel plays the bundled alarm tone with alarm usage and the
                            // shared vibration pattern; the sound and pattern are set on the
                            // channel before it is registered with the notification manager.
                            ChannelApi26.prepare()
                            val channel = ChannelApi26.createChannel(displayName)
                            channel.setSound(soundUri, audioAttrs)
                            ChannelApi26.applyChannelFlags(channel)
                            channel.vibrationPattern = pattern
                            ChannelApi26.applyImportanceFlags(channel)
                            ChannelApi26.applyLockscreenFlags(channel)
                            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
                        }
                        result.success(null)
                    }
                    "fullScreenIntentStatus" -> {
                        val status =
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                "not_applicable"
                            } else {
                                val manager = context.getSystemService(NotificationManager::class.java)
                                if (manager.canUseFullScreenIntent()) "allowed" else "needs_action"
                            }
                        result.success(status)
                    }
                    "stopRinging" -> {
                        alarm.stopRinging()
                        result.success(null)
                    }
                    "cancelSystemPings" -> {
                        // Only active notifications on the friend_ping channel are cancelled, each
                        // by its id; below API 26 nothing is cancelled.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val manager = context.getSystemService(NotificationManager::class.java)
                            val activeSnapshot = manager.activeNotifications
                            for (sbn in activeSnapshot) {
                                if (sbn.notification.channelId == "friend_ping") {
                                    manager.cancel(sbn.id)
                                }
                            }
                        }
                        result.success(null)
                    }
                    "openFullScreenIntentSettings" -> {
                        // The new-task flag lets the settings screen start from this context;
                        // below API 34 nothing opens, but the call still replies success.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            val intent =
                                Intent(
                                    Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                                    Uri.parse("package:" + context.packageName),
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(intent)
                        }
                        result.success(null)
                    }
                    "startRinging" -> {
                        // Any current ringing is stopped first, so at most one player is started
                        // here; if the tone cannot be created, the call replies success without
                        // ringing.
                        alarm.stopRinging()
                        val mp = MediaPlayer.create(context, R.raw.alarm_tone)
                        if (mp != null) {
                            mp.setAudioAttributes(
                                AudioAttributes
                                    .Builder()
                                    .setUsage(AudioAttributes.USAGE_ALARM)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build(),
                            )
                            // The tone loops until stopped; the player is stored on the alarm only
                            // after start succeeds, and a failed start releases it and replies
                            // without vibrating or scheduling the auto stop.
                            mp.isLooping = true
                            try {
                                mp.start()
                                alarm.player = mp
                            } catch (e: Exception) {
                                mp.release()
                                result.success(null)
                                return
                            }
                            // Vibration runs only on devices with a vibrator; below API 26 the
                            // pattern repeats from index 0, and from API 26 it uses the waveform
                            // built from the same pattern.
                            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                            if (vibrator != null && vibrator.hasVibrator()) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    vibrator.vibrate(ChannelApi26.waveform(pattern))
                                } else {
                                    @Suppress("DEPRECATION")
                                    vibrator.vibrate(pattern, 0)
                                }
                                alarm.vibrator = vibrator
                            }
                            // Stops the ringing automatically after the configured delay.
                            val autoStop = AutoStopRunnable(0, alarm)
                            // The auto-stop runnable is kept on the alarm and posted on the
                            // alarm's handler after autoStopDelayMs.
                            alarm.autoStop = autoStop
                            alarm.handler.postDelayed(autoStop, alarm.autoStopDelayMs)
                        }
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
            else -> {
                val activity = target as MainActivity
                // The launch link is returned once and then cleared, so a second initialLink call
                // replies null.
                if (call.method as String == "initialLink") {
                    result.success(activity.initialLink)
                    activity.initialLink = null
                } else {
                    result.notImplemented()
                }
            }
        }
    }

    /**
     * The latch is counted down whether or not an error is passed, so anything waiting on it is
     * released after a failure as well.
     */
    override fun onComplete(error: Throwable?) {
        (target as CountDownLatch).countDown()
    }

    /**
     * Routes the success value by type; types 10 and 12 both forward to a SuccessForwarder, and
     * every type not listed goes to ScanResultCallback.
     */
    override fun onSuccess(result: Any?) {
        when (handlerType) {
            6 -> CredentialProviderPlayServicesImpl.forwardTaskResult(target as CredentialTaskCallback, result)
            7 -> CredentialProviderPlayServicesImpl.forwardCredentialResult(target as CredentialResultCallback, result)
            10 -> (target as SuccessForwarder).invoke(result)
            12 -> (target as SuccessForwarder).invoke(result)
            13 -> (target as SuccessAction).invoke(result)
            17 -> (target as ScanSuccessHandler).invoke(result)
            else -> (target as ScanResultCallback).invoke(result)
        }
    }

    /**
     * Returns false only when the scanner has no camera; when the camera returns a null control,
     * no zoom is applied but the method still returns true.
     */
    override fun setZoom(zoomRatio: Float): Boolean {
        val plugin = target as ScannerPlugin
        return try {
            val scanner = plugin.scanner!!
            val camera = scanner.camera ?: throw NoCameraException()
            val control = camera.getCameraControl()
            if (control != null) {
                (control as CameraControlsImpl).setZoomRatio(zoomRatio)
            }
            true
        } catch (e: NoCameraException) {
            false
        }
    }

    /**
     * Closes the barcode scanner when the task completes, whether it succeeded or failed.
     */
    override fun onComplete(task: PendingTask<Any?>) {
        (target as BarcodeScanner).close()
    }
}
