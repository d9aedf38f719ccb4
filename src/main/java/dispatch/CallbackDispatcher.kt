/*
 * Routes many unrelated callbacks through one class. An integer kind picks the branch, and target
 * supplies the object that branch casts and uses. One instance can act as a success listener, a
 * caption buffer consumer, a time-to-index mapper, a listener event for player and stats
 * listeners, or a Flutter method-call handler. Each of those entry points switches on kind on its
 * own. Because every branch casts target (and often the argument) to a fixed type, kind and target
 * must be paired correctly at construction, or the cast fails only when the callback fires.
 * commitContent ignores kind and always treats target as an editor view.
 */
package dispatch

import action.ValueAction
import analytics.EventContext
import analytics.PlaybackStatsTracker
import android.content.ClipData
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import callback.ValueHandler
import camera.CameraMethodHandler
import camera.FocusAction
import camera.FormatNames
import camera.ZoomAction
import caption.CaptionOutputs
import compat.PlatformContentInfoBuilder
import credentials.ResponseHandler
import credentials.ResultHandler
import credentials.SuccessHandler
import event.ListenerEvent
import extractor.IndexMapper
import extractor.SeiReader
import extractor.StreamInfo
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import ir.miritix.demo.store.MainActivity
import java.io.IOException
import load.LoadTask
import app.platform.MulticastLockHandler
import app.platform.ReminderBootReceiver
import player.AudioAttrs
import player.PlaybackParams
import player.PlayerListener
import player.TimedMetadata
import player.TrackMetadata
import scheduling.GuardedTask
import sensors.SensorChannels
import source.LoadInfo
import tasks.SuccessListener
import text.CueList
import util.BufferConsumer
import util.ByteReader
import util.MathUtil
import viewcontent.ContentInfoBuilder
import viewcontent.ContentReceiving
import viewcontent.LegacyContentInfoBuilder
import widget.EditorView
import work.TorchTask

/**
 * Shared callback implementation: [kind] selects the behaviour and [target] holds the captured object.
 */
class CallbackDispatcher(
    @JvmField val kind: Int,
    @JvmField val target: Any?
) : BufferConsumer, ListenerEvent, MethodChannel.MethodCallHandler, SuccessListener, IndexMapper {

    /**
     * Always builds kind 9 with the load info as target, so invoke later copies its format onto a
     * stats tracker; the context, task, error and flag arguments are discarded.
     */
    constructor(context: EventContext, task: LoadTask, loadInfo: LoadInfo, error: IOException, flag: Boolean) : this(9, loadInfo)

    /**
     * Only reorders the arguments; the event context is not kept.
     */
    constructor(context: EventContext, target: Any?, kind: Int) : this(kind, target)

    /**
     * Fixes kind 10; the context and timestamp are not stored.
     */
    constructor(context: EventContext, target: Any?, timeUs: Long) : this(10, target)

    /**
     * Kinds 21 to 23 pass the result, with target cast to the matching credential handler type, to
     * static helpers on the credential provider. Kinds 24 and 25 invoke a ValueHandler directly,
     * and every other kind treats target as a ValueAction.
     */
    override fun onSuccess(result: Any?) {
        when (kind) {
            21 -> CredentialProviderPlayServicesImpl.`$r8$lambda$wNyRQU4FRR3qZkFIXqBcIQRWXcc`(target as SuccessHandler, result)
            22 -> CredentialProviderPlayServicesImpl.`$r8$lambda$wBiSTxUbOhG0ep8ucfM6ivfiSz8`(target as ResultHandler, result)
            23 -> CredentialProviderPlayServicesImpl.`$r8$lambda$NQbSk4pvJcM237tlhW3qXRMIF0Y`(target as ResponseHandler, result)
            24 -> (target as ValueHandler).invoke(result)
            25 -> (target as ValueHandler).invoke(result)
            else -> (target as ValueAction).invoke(result)
        }
    }

    /**
     * Kind 12 uses SeiReader.consume and any other kind uses consumeAll; both write into the
     * caption outputs held by target.
     */
    override fun consume(timeUs: Long, buffer: ByteReader) {
        when (kind) {
            12 -> SeiReader.consume(timeUs, buffer, (target as CaptionOutputs).outputs)
            else -> SeiReader.consumeAll(timeUs, buffer, (target as CaptionOutputs).outputs)
        }
    }

    /**
     * Forwards content committed by an input method to the editor held in target, and returns true
     * only when performReceiveContent returns null.
     */
    fun commitContent(content: ContentCommit, flags: Int, opts: Bundle?): Boolean {
        var opts: Bundle? = opts
        val contentReceiver = target as EditorView
        val sdkInt = Build.VERSION.SDK_INT
        // On API 25 and later, when the input method asks for a read grant, permission is
        // requested first; a failure returns false before anything reaches the editor.
        if (sdkInt >= Build.VERSION_CODES.N_MR1 &&
            (flags and android.view.inputmethod.InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                content.info.requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat",
                "Can't insert content from IME; requestPermission() failed", e)
                return false
            }

            // The wrapped content info goes into a copy of the options bundle, so the caller's
            // bundle is left unchanged; a null bundle becomes a new empty one.
            val contentInfo = content.info.unwrap() as Parcelable
            opts = if (opts == null) Bundle() else Bundle(opts)
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", contentInfo)
        }

        val clip = ClipData(content.info.getDescription(), ClipData.Item(content.info.getContentUri()))

        val builder: ContentInfoBuilder
        // API 31 and later use the platform builder and older levels the legacy builder; both get
        // the same single-item clip and source value 2.
        if (sdkInt >= Build.VERSION_CODES.S) {
            builder = PlatformContentInfoBuilder(clip, 2)
        } else {
            builder = LegacyContentInfoBuilder().apply {
                this.clip = clip
                this.source = 2
            }
        }

        // Link URI and extras are set after the builder is chosen, so both paths get them. Extras
        // stay null when no grant was needed and no bundle was passed.
        builder.setLinkUri(content.info.getLinkUri())
        builder.setExtras(opts)
        return ContentReceiving.performReceiveContent(contentReceiver, builder.build()) == null
    }

    /**
     * Multiplies by the sample rate before dividing by one million, then clamps to
     * 0..totalSamples-1. Example: 1,500,000 µs at 44,100 Hz gives 66,150,000,000 / 1,000,000 =
     * 66,150.
     */
    override fun timeUsToIndex(timeUs: Long): Long {
        val info = target as StreamInfo
        val index = timeUs * info.sampleRate
        return MathUtil.constrain(index / 1000000L, 0L, info.totalSamples - 1L)
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(listener: Any?) {
        when (kind) {
            0 -> (listener as PlayerListener).onMediaMetadataChanged(target as TrackMetadata)
            1 -> (listener as PlayerListener).onAudioAttributesChanged(target as AudioAttrs)
            2 -> (listener as PlayerListener).onCues(target as CueList)
            3 -> (listener as PlayerListener).onMediaMetadataChanged((target as PlayerState).snapshot.mediaMetadata)
            4 -> (listener as PlayerListener).onMetadata(target as TimedMetadata)
            // The unchecked cast only changes the static type; the list's elements are not checked
            // here.
            5 -> (listener as PlayerListener).onCues(target as List<Nothing>)
            7 -> (listener as PlaybackStatsTracker).playbackParams = target as PlaybackParams
            // Adds to running totals, so repeated events accumulate. Deltas of (2, 100) and then
            // (3, 50) raise totalCount by 5 and totalAmount by 150.
            8 -> {
                val delta = target as CountDelta
                val tracker = listener as PlaybackStatsTracker
                tracker.totalCount += delta.count
                tracker.totalAmount += delta.amount
            }
            9 -> {
                val loadInfo = target as LoadInfo
                val tracker = listener as PlaybackStatsTracker
                // Only the format is copied, overwriting any earlier value.
                tracker.format = loadInfo.format
            }
            else -> listener as PlaybackStatsTracker
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Kind 14 serves multicast lock calls, 15 reminder schedules, 18 the device info query and
        // 19 camera control; any other kind handles the sensor sampling calls.
        when (kind) {
            14 -> handleMulticastCall(call, result)
            15 -> handleReminderCall(call, result)
            18 -> handleInfoCall(call, result)
            19 -> handleCameraCall(call, result)
            else -> handleSensorCall(call, result)
        }
    }

    private fun handleReminderCall(call: MethodCall, result: MethodChannel.Result) {
        val activity = target as MainActivity
        // Calls that lock the same class object cannot interleave their load, modify and save
        // steps. Any exception becomes a reminder_recovery error instead of escaping to the
        // channel.
        synchronized(ReminderBootReceiver::class.java) {
            try {
                when (call.method) {
                    "checkpoint" -> {
                        val existing = ReminderBootReceiver.loadSchedules(activity, "miritix_reminder_schedules_v2")
                        // Merges the older schedule store into the current one. putAll lets older
                        // entries replace current entries with the same key, and then everything
                        // is rescheduled.
                        existing.putAll(ReminderBootReceiver.loadSchedules(activity, "scheduled_notifications"))
                        ReminderBootReceiver.saveSchedules(activity, "miritix_reminder_schedules_v2", existing)
                        ReminderBootReceiver.rescheduleAll(activity)
                        result.success(null)
                    }
                    "recover" -> {
                        ReminderBootReceiver.rescheduleAll(activity)
                        result.success(null)
                    }
                    "remove" -> {
                        val existing = ReminderBootReceiver.loadSchedules(activity, "miritix_reminder_schedules_v2")
                        // The argument must be numeric, or the cast throws and is reported by the
                        // catch below. Removing an absent id still saves the unchanged map.
                        existing.remove((call.arguments as Number).toInt())
                        ReminderBootReceiver.saveSchedules(activity, "miritix_reminder_schedules_v2", existing)
                        result.success(null)
                    }
                    "clear" -> {
                        // Clearing writes an empty map to the current store and does not call
                        // rescheduleAll.
                        ReminderBootReceiver.saveSchedules(activity, "miritix_reminder_schedules_v2", LinkedHashMap())
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            } catch (error: Exception) {
                result.error("reminder_recovery", error.toString(), null)
            }
        }
    }

    /**
     * Every handled method except restart falls through to the single success(null) at the end.
     * This holds even when the action was skipped because the camera is absent or the argument had
     * the wrong type.
     */
    private fun handleCameraCall(call: MethodCall, result: MethodChannel.Result) {
        val handler = target as CameraMethodHandler
        val arguments = call.arguments
        when (call.method) {
            "resume" -> {
                val manager = handler.controller
                // resumePending is set only when the controller was paused; paused is cleared
                // either way.
                if (manager.paused) {
                    manager.resumePending = true
                }
                manager.paused = false
            }
            "formats" -> handler.controller.formats = CameraMethodHandler.parseFormats(arguments)
            "zoom" -> {
                if (arguments is Number) {
                    val manager = handler.controller
                    val zoomLevel = arguments.toFloat()
                    val zoomAction = ZoomAction(manager, zoomLevel)
                    // The current generation is read before posting and travels with the task to
                    // the camera handler.
                    val generation = manager.generation
                    if (manager.camera != null) {
                        manager.handler.post(GuardedTask(generation, manager, zoomAction))
                    }
                }
            }
            "focus" -> {
                val fx = call.argument<Number>("x")
                val fy = call.argument<Number>("y")
                if (fx != null && fy != null) {
                    val x = fx.toFloat()
                    val y = fy.toFloat()
                    // Focus is dropped when either coordinate is missing or the preview size is
                    // unknown.
                    val size = handler.previewSize
                    if (size != null) {
                        // mapPoint converts the tap using the preview size, and results such as
                        // 1.3 or -0.2 clamp to 1.0 and 0.0 below.
                        val xy = handler.mapPoint(x, y, size.width, size.height)
                        val manager = handler.controller
                        // Focus coordinates are normalised to the 0..1 range
                        val clampedX = Math.max(0.0f, Math.min(1.0f, xy[0]))
                        val clampedY = Math.max(0.0f, Math.min(1.0f, xy[1]))
                        val generation = manager.generation
                        val cameraHandler = manager.handler
                        // Unlike zoom and torch, focus also checks that the camera handler is
                        // non-null before posting.
                        if (cameraHandler != null && manager.camera != null) {
                            cameraHandler.post(FocusAction(manager, generation, clampedX, clampedY))
                        }
                    }
                }
            }
            "pause" -> {
                val manager = handler.controller
                manager.paused = true
            }
            "torch" -> {
                val manager = handler.controller
                // Only the boolean true turns the torch on; null, numbers and strings all give
                // false.
                val torchAction = TorchTask(manager, arguments == true)
                val generation = manager.generation
                if (manager.camera != null) {
                    manager.handler.post(GuardedTask(generation, manager, torchAction))
                }
            }
            "restart" -> {
                // Restart replies itself and returns to skip the shared success call.
                handler.restart()
                result.success(null)
                return
            }
            else -> {
                result.notImplemented()
                return
            }
        }
        result.success(null)
    }

    private fun handleMulticastCall(call: MethodCall, result: MethodChannel.Result) {
        val handler = target as MulticastLockHandler
        when (call.method) {
            "acquire" -> {
                try {
                    // Acquire answers true on success and turns any exception into a
                    // multicast_unavailable error.
                    handler.acquireMulticastLock()
                    result.success(true)
                } catch (e: Exception) {
                    result.error("multicast_unavailable", e.toString(), null)
                }
            }
            "release" -> {
                // Release does nothing when no lock exists or it is not held, yet still answers
                // true.
                handler.multicastLock?.takeIf { it.isHeld }?.release()
                result.success(true)
            }
            else -> {
                result.notImplemented()
                return
            }
        }
    }

    private fun handleInfoCall(call: MethodCall, result: MethodChannel.Result) {
        val context = target as Context
        // Only the info method is answered; every other name gets notImplemented.
        if ("info" == call.method) {
            val map = HashMap<String, Any>()
            val formats = ArrayList<Any?>()
            // Walks the eleven powers of two from 1 to 1024 and records the name for each, so list
            // position i matches format bit 1 shl i.
            var i = 1
            while (i <= 1024) {
                formats.add(FormatNames.nameOf(i))
                i = i shl 1
            }
            map["version"] = 1
            map["formats"] = formats
            // True when the device reports any camera feature.
            map["camera"] = context.packageManager.hasSystemFeature("android.hardware.camera.any")
            result.success(map)
            return
        }
        result.notImplemented()
    }

    private fun handleSensorCall(call: MethodCall, result: MethodChannel.Result) {
        val plugin = target as SensorChannels
        // Each sampling method maps to one stream handler on the plugin, and unknown names get
        // notImplemented.
        val handler = when (call.method) {
            "setAccelerationSamplingPeriod" -> plugin.accelerometerStreamHandler
            "setMagnetometerSamplingPeriod" -> plugin.magnetometerStreamHandler
            "setUserAccelerometerSamplingPeriod" -> plugin.userAccelStreamHandler
            "setGyroscopeSamplingPeriod" -> plugin.gyroscopeStreamHandler
            "setBarometerSamplingPeriod" -> plugin.barometerStreamHandler
            else -> null
        }
        if (handler != null) {
            // The argument is cast straight to Int, so a missing or non-integer value throws out
            // of this handler.
            handler.samplingPeriod = call.arguments as Int
            val sensorManager = handler.sensorManager
            val eventListener = handler.listener
            // Re-register so the new sampling period takes effect
            if (eventListener != null) {
                sensorManager.unregisterListener(eventListener)
                sensorManager.registerListener(handler.listener, handler.sensor, handler.samplingPeriod)
            }
            result.success(null)
        } else {
            result.notImplemented()
        }
    }
}
