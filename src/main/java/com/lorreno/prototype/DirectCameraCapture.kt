/*
 * Runs one rear camera through Camera2 for frame analysis, opening it on each lifecycle start and
 * closing it on each stop. Public controls run on the main thread and post to one private handler
 * thread, which runs every camera callback, timeout and state change, so the per-capture state
 * needs no locks. Each start opens the device, configures a session whose only output is a YUV
 * ImageReader, and streams a repeating preview request. Frames go to the analysis executor one at
 * a time, while readiness, zoom and failure reports return to the main executor. A generation
 * counter and a per-capture phase let stale callbacks be dropped, and closing waits for both the
 * device and the reader before the next open, a busy-camera retry or the final thread shutdown.
 */
package com.lorreno.prototype

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.Range
import android.util.Size

import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * onImage gets each analysed frame and the sensor rotation on the analysis executor, and the image
 * is closed as soon as it returns, so it must not be kept. onReady, onZoom and onFailure run on
 * the main executor and are dropped if a stop, close or failure lands first.
 */
class DirectCameraCapture(
    context: Context,
    private val owner: LifecycleOwner,
    private val cameraId: String,
    private val analysisExecutor: Executor,
    private val onImage: (Image, Int) -> Unit,
    private val onReady: (Boolean, CameraZoomSnapshot) -> Unit,
    private val onZoom: (CameraZoomSnapshot) -> Unit,
    private val onFailure: (Exception) -> Unit,
) : DefaultLifecycleObserver, AutoCloseable {
    private val applicationContext = context.applicationContext
    private val manager = checkNotNull(applicationContext.getSystemService(CameraManager::class.java))
    private val mainExecutor = ContextCompat.getMainExecutor(applicationContext)
    /**
     * A single looper thread owns all camera work. It is quit only once the object is closed and
     * no capture remains, and it is never restarted.
     */
    private val thread = HandlerThread("LorrenoDirectCamera").apply { start() }
    private val handler = Handler(thread.looper)
    /**
     * Bumped by every start, stop and close; accepts refuses work tagged with an older value, so a
     * quick stop then start cancels whatever the first start queued.
     */
    private val generation = AtomicLong()
    private val closed = AtomicBoolean(false)
    private val lifecycleStarted = AtomicBoolean(false)
    /**
     * Sticky: nothing clears it, so after a permanent failure resume only reports the error and
     * never reopens the camera.
     */
    private val failed = AtomicBoolean(false)
    /**
     * Ensures onFailure runs at most once for the life of this object.
     */
    private val failureDelivered = AtomicBoolean(false)
    /**
     * Shared across captures, so at most one frame sits in the analysis executor at any time;
     * frames arriving while it is set are closed at once.
     */
    private val analysisBusy = AtomicBoolean(false)
    /**
     * Read and written only on the main thread, by start and close.
     */
    private var observing = false
    /**
     * The capture being opened, streamed or closed; at most one exists at a time, and only
     * finishClosing clears it.
     */
    private var active: ActiveCapture? = null
    /**
     * Kept after a capture ends, so zoom requests made while no capture is active are still passed
     * through the last known zoom snapshot.
     */
    private var rememberedSetup: CameraSetup? = null
    private var failure: Exception? = null
    /**
     * Requested zoom and torch outlive a single capture; configure and onConfigured reapply them
     * to each new one.
     */
    private var requestedZoom = 1f
    private var requestedTorch = false
    /**
     * While a busy camera is being retried, these hold the last in-use error and the
     * elapsed-realtime deadline after which it becomes permanent; a deadline of zero means none
     * has been set yet.
     */
    private var busyRetryCause: Exception? = null
    private var busyRetryDeadline = 0L
    /**
     * The generation whose busy-retry window is being tracked; a new start resets the window.
     */
    private var attemptGeneration = -1L

    /**
     * OPENING until the device opens, CONFIGURING until the session is ready, STREAMING while
     * requests repeat, and CLOSING once teardown has begun; the code only ever moves a capture
     * forward through these.
     */
    private enum class Phase { OPENING, CONFIGURING, STREAMING, CLOSING }

    /**
     * Camera limits read by readSetup on each open. coordinateArray is rebased to start at 0,0,
     * and each optional control is null when the camera lists no suitable value.
     */
    private data class CameraSetup(
        val size: Size,
        val rotation: Int,
        val hasFlash: Boolean,
        val zoom: CameraZoomSnapshot,
        val usesZoomRatio: Boolean,
        val coordinateArray: Rect,
        val distortionMode: Int?,
        val fps: Range<Int>?,
        val continuousAf: Int?,
        val tapAf: Int?,
        val supportsAfRegions: Boolean,
    )

    /**
     * Set as the request tag by repeat, so capture results can be matched to the newest repeating
     * request of the current capture.
     */
    private data class RequestSnapshot(
        val generation: Long,
        val revision: Long,
    )

    /**
     * State of one open attempt, from openCamera until the device and reader are both closed;
     * every reopen builds a new one with its own generation.
     */
    private class ActiveCapture(
        val generation: Long,
        val setup: CameraSetup,
        val reader: ImageReader,
    ) {
        /**
         * Volatile because the analysis executor and main-thread posts read it off the handler
         * thread.
         */
        @Volatile var phase = Phase.OPENING
        /**
         * True while one of this capture's frames is in analysis; the reader stays open until it
         * clears.
         */
        val processing = AtomicBoolean(false)
        /**
         * Lets the handler thread and the analysis thread race to close the reader without closing
         * it twice.
         */
        val readerClosed = AtomicBoolean(false)
        var device: CameraDevice? = null
        var session: CameraCaptureSession? = null
        var builder: CaptureRequest.Builder? = null
        /**
         * True between openCamera and its first device callback; while it is true, closing must
         * wait for onOpened to hand over a device to close.
         */
        var openPending = false
        /**
         * Set by onClosed, or when there is no device to wait for; finishClosing requires it.
         */
        var deviceClosed = false
        /**
         * One slot serves the open, configure and close watchdogs, since only one of these waits
         * is in progress at a time.
         */
        var timeout: Runnable? = null
        var focusReset: Runnable? = null
        /**
         * Incremented on each focus tap, so an older tap's delayed reset sees a different value
         * and does nothing.
         */
        var focusSerial = 0L
        /**
         * Incremented by each repeat; results tagged with any other value are ignored.
         */
        var revision = 0L
        /**
         * AF regions from the preview template, restored when a tap focus expires.
         */
        var defaultAfRegions: Array<MeteringRectangle>? = null
        /**
         * The last zoom sent to onZoom and the last physical camera id logged; both are used to
         * skip repeats.
         */
        var lastReportedZoom: Float? = null
        var lastPhysicalId: String? = null
    }

    override fun onCreate(owner: LifecycleOwner) = Unit

    /**
     * Registers for lifecycle events once. Adding the observer makes the lifecycle replay onStart
     * if the owner is already started, which opens the camera. If the owner is already destroyed,
     * this object is closed instead.
     */
    fun start() {
        checkMainThread()
        if (closed.get() || observing) return
        if (owner.lifecycle.currentState == Lifecycle.State.DESTROYED) {
            close()
            return
        }
        observing = true
        owner.lifecycle.addObserver(this)
    }

    /**
     * Each start takes a fresh generation; resume then opens a camera only if no later stop or
     * start has bumped it.
     */
    override fun onStart(owner: LifecycleOwner) {
        if (closed.get()) return
        lifecycleStarted.set(true)
        val requestedGeneration = generation.incrementAndGet()
        handler.post { resume(requestedGeneration) }
    }

    override fun onPause(owner: LifecycleOwner) = Unit

    override fun onResume(owner: LifecycleOwner) = Unit

    /**
     * Bumping the generation first makes every queued resume, main-thread post and failure report
     * from this start stale. The torch request is cleared so the next start begins with the light
     * off.
     */
    override fun onStop(owner: LifecycleOwner) {
        lifecycleStarted.set(false)
        generation.incrementAndGet()
        handler.post {
            requestedTorch = false
            active?.let(::closeCapture)
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        close()
    }

    /**
     * Stores the ratio for later opens after passing it through the zoom snapshot of the active or
     * remembered setup. If a capture is streaming, the ratio is also applied at once with a new
     * repeating request. Non-finite and non-positive ratios are ignored.
     */
    fun zoom(ratio: Float) {
        checkMainThread()
        if (closed.get() || !ratio.isFinite() || ratio <= 0f) return
        handler.post {
            val setup = active?.setup ?: rememberedSetup
            requestedZoom = setup?.zoom?.at(ratio)?.ratio ?: ratio
            active?.let { capture ->
                if (!isStreaming(capture)) return@post
                try {
                    applyZoom(capture)
                    repeat(capture)
                    reportZoom(capture, requestedZoom)
                } catch (error: Exception) {
                    fail(capture, error)
                }
            }
        }
    }

    /**
     * The request is stored in every case so configure can apply it later. It reaches the camera
     * only while streaming, and only on a camera with a flash.
     */
    fun torch(enabled: Boolean) {
        checkMainThread()
        if (closed.get()) return
        handler.post {
            requestedTorch = enabled
            val capture = active ?: return@post
            if (!isStreaming(capture) || !capture.setup.hasFlash) return@post
            try {
                capture.builder?.set(
                    CaptureRequest.FLASH_MODE,
                    if (enabled) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF,
                )
                repeat(capture)
            } catch (error: Exception) {
                fail(capture, error)
            }
        }
    }

    /**
     * Tap-to-focus at a point in 0..1 output coordinates; focusRegion clamps the point. Runs only
     * while streaming, on a camera that accepts AF regions and offers a tap AF mode.
     */
    fun focus(point: CapturePoint) {
        checkMainThread()
        if (closed.get() || !point.x.isFinite() || !point.y.isFinite()) return
        handler.post {
            val capture = active ?: return@post
            if (!isStreaming(capture) || !capture.setup.supportsAfRegions) return@post
            val afMode = capture.setup.tapAf ?: return@post
            val builder = capture.builder ?: return@post
            val captureSession = capture.session ?: return@post
            try {
                // A newer tap cancels the pending reset of the previous tap.
                capture.focusReset?.let(handler::removeCallbacks)
                val focusGeneration = capture.focusSerial + 1L
                capture.focusSerial = focusGeneration
                // A one-shot cancel stops any AF scan already running before the mode and region
                // change.
                builder.set(
                    CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_CANCEL,
                )
                captureSession.capture(builder.build(), captureCallback(capture), handler)
                builder.set(CaptureRequest.CONTROL_AF_MODE, afMode)
                builder.set(
                    CaptureRequest.CONTROL_AF_REGIONS,
                    arrayOf(focusRegion(capture, point)),
                )
                // The repeating request carries IDLE, so the trigger fires once and not on every
                // frame.
                builder.set(
                    CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_IDLE,
                )
                repeat(capture)
                // START goes out as a single capture after the repeating request already holds the
                // new region.
                builder.set(
                    CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_START,
                )
                captureSession.capture(builder.build(), captureCallback(capture), handler)
                // Back to IDLE, so later builds from this builder, such as the next repeat, do not
                // trigger again.
                builder.set(
                    CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_IDLE,
                )
                // Return to continuous focus unless another tap replaced this one.
                val reset = Runnable {
                    if (isStreaming(capture) && capture.focusSerial == focusGeneration) {
                        restoreContinuousFocus(capture)
                    }
                }
                capture.focusReset = reset
                // After three seconds, restoreContinuousFocus brings back continuous AF and the
                // default regions, unless the capture has stopped streaming.
                handler.postDelayed(reset, 3_000L)
            } catch (error: Exception) {
                fail(capture, error)
            }
        }
    }

    /**
     * Runs once; it marks the object closed, detaches the observer and tears down on the handler
     * thread. With no capture the thread quits at once; otherwise finishClosing quits it after the
     * device and reader are closed.
     */
    override fun close() {
        checkMainThread()
        if (!closed.compareAndSet(false, true)) return
        lifecycleStarted.set(false)
        generation.incrementAndGet()
        if (observing) {
            owner.lifecycle.removeObserver(this)
            observing = false
        }
        handler.post {
            val capture = active
            if (capture == null) {
                thread.quitSafely()
            } else {
                closeCapture(capture)
            }
        }
    }

    /**
     * True only while the object is open, started and still on the given generation; every
     * deferred action is gated on it.
     */
    private fun accepts(requestedGeneration: Long): Boolean =
        !closed.get() &&
            lifecycleStarted.get() &&
            generation.get() == requestedGeneration

    /**
     * A capture is current while it is the active one, its generation is still accepted, nothing
     * has failed permanently and teardown has not begun.
     */
    private fun isCurrent(capture: ActiveCapture): Boolean =
        active === capture &&
            accepts(capture.generation) &&
            !failed.get() &&
            capture.phase != Phase.CLOSING

    private fun isStreaming(capture: ActiveCapture): Boolean =
        isCurrent(capture) && capture.phase == Phase.STREAMING

    /**
     * Opens a camera on the handler thread, after a start or after a previous capture finishes
     * closing. It may instead report a sticky failure, end a busy retry whose deadline has passed,
     * or close a leftover capture from an older generation, whose finishClosing calls back here.
     * Otherwise it reads the setup, builds the reader and calls openCamera under a timeout.
     */
    private fun resume(requestedGeneration: Long) {
        if (!accepts(requestedGeneration)) return
        if (attemptGeneration != requestedGeneration) {
            attemptGeneration = requestedGeneration
            busyRetryDeadline = 0L
            busyRetryCause = null
        }
        if (failed.get()) {
            if (active == null) deliverFailure()
            return
        }
        // Example: an in-use error first seen at 10000 ms sets a deadline of 15000 ms. Retries
        // every 250 ms keep opening until a resume at or after 15000 turns the last error into the
        // permanent failure.
        busyRetryCause?.let { cause ->
            if (SystemClock.elapsedRealtime() >= busyRetryDeadline) {
                failed.set(true)
                failure = cause
                deliverFailure()
                return
            }
        }
        val existing = active
        if (existing != null) {
            // An existing capture with this same generation is still opening or streaming, so it
            // is left alone.
            if (existing.generation != requestedGeneration) closeCapture(existing)
            return
        }

        try {
            val setup = readSetup()
            rememberedSetup = setup
            requestedZoom = setup.zoom.at(requestedZoom).ratio
            // Three buffers; acquireLatestImage drops older frames, so analysis always gets the
            // newest one.
            val reader = ImageReader.newInstance(
                setup.size.width,
                setup.size.height,
                ImageFormat.YUV_420_888,
                3,
            )
            // active is set before openCamera, so every callback and failure finds this capture as
            // current.
            val capture = ActiveCapture(requestedGeneration, setup, reader)
            active = capture
            reader.setOnImageAvailableListener(
                { availableReader -> receiveImage(capture, availableReader) },
                handler,
            )
            capture.openPending = true
            armTimeout(capture, "Camera open timed out")
            try {
                manager.openCamera(cameraId, deviceCallback(capture), handler)
            } catch (error: Exception) {
                capture.openPending = false
                fail(capture, error)
            }
        } catch (error: Exception) {
            failed.set(true)
            failure = error
            active?.let(::closeCapture) ?: deliverFailure()
        }
    }

    /**
     * Each callback records the device so closeCapture can close it. It then continues, fails or
     * closes the capture, depending on whether the capture is still current.
     */
    private fun deviceCallback(
        capture: ActiveCapture,
    ): CameraDevice.StateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            capture.openPending = false
            capture.device = camera
            if (!isCurrent(capture)) {
                closeCapture(capture)
            } else {
                configure(capture, camera)
            }
        }

        override fun onDisconnected(camera: CameraDevice) {
            capture.openPending = false
            capture.device = camera
            if (isCurrent(capture)) {
                fail(
                    capture,
                    CameraAccessException(
                        CameraAccessException.CAMERA_DISCONNECTED,
                        "Camera $cameraId disconnected",
                    ),
                )
            } else {
                closeCapture(capture)
            }
        }

        override fun onError(camera: CameraDevice, error: Int) {
            capture.openPending = false
            capture.device = camera
            if (!isCurrent(capture)) {
                closeCapture(capture)
                return
            }
            // Device error codes are mapped to access-exception reasons, which lets fail tell
            // busy-camera errors, retried while opening, apart from all others.
            val reason = when (error) {
                CameraDevice.StateCallback.ERROR_CAMERA_IN_USE -> CameraAccessException.CAMERA_IN_USE
                CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE -> CameraAccessException.MAX_CAMERAS_IN_USE
                else -> CameraAccessException.CAMERA_ERROR
            }
            fail(
                capture,
                CameraAccessException(reason, "Camera $cameraId reported error $error"),
            )
        }

        // During teardown, onClosed completes finishClosing; outside teardown, on a current
        // capture, it counts as a failure.
        override fun onClosed(camera: CameraDevice) {
            capture.deviceClosed = true
            if (capture.phase != Phase.CLOSING && isCurrent(capture)) {
                fail(capture, IllegalStateException("Camera $cameraId closed unexpectedly"))
            } else {
                finishClosing(capture)
            }
        }
    }

    /**
     * Builds the preview request with auto control, auto exposure, zero compensation and whichever
     * fps, AF, distortion and flash settings the setup found. It then creates a session whose only
     * output is the reader surface, under a new timeout.
     */
    private fun configure(capture: ActiveCapture, camera: CameraDevice) {
        try {
            clearTimeout(capture)
            capture.phase = Phase.CONFIGURING
            val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(capture.reader.surface)
                set(
                    CaptureRequest.CONTROL_MODE,
                    CameraMetadata.CONTROL_MODE_AUTO,
                )
                set(
                    CaptureRequest.CONTROL_AE_MODE,
                    CameraMetadata.CONTROL_AE_MODE_ON,
                )
                set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, 0)
                capture.setup.fps?.let { set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, it) }
                capture.setup.continuousAf?.let {
                    set(CaptureRequest.CONTROL_AF_MODE, it)
                }
                capture.setup.distortionMode?.let {
                    set(CaptureRequest.DISTORTION_CORRECTION_MODE, it)
                }
                if (capture.setup.hasFlash) {
                    set(
                        CaptureRequest.FLASH_MODE,
                        if (requestedTorch) {
                            CaptureRequest.FLASH_MODE_TORCH
                        } else {
                            CaptureRequest.FLASH_MODE_OFF
                        },
                    )
                }
            }
            // Cloned so the saved defaults stay apart from the array later set on the builder.
            capture.defaultAfRegions = builder.get(CaptureRequest.CONTROL_AF_REGIONS)?.clone()
            capture.builder = builder
            applyZoom(capture)
            armTimeout(capture, "Camera session configuration timed out")
            @Suppress("DEPRECATION")
            camera.createCaptureSession(
                listOf(capture.reader.surface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        // A session that arrives after a stop or failure is closed together with
                        // its capture.
                        if (!isCurrent(capture)) {
                            session.close()
                            closeCapture(capture)
                            return
                        }
                        capture.session = session
                        try {
                            clearTimeout(capture)
                            // A configured session ends any busy retry, so a later busy error
                            // starts a fresh deadline.
                            busyRetryCause = null
                            busyRetryDeadline = 0L
                            capture.phase = Phase.STREAMING
                            // Zoom and torch are applied again because calls made while
                            // configuring only updated requestedZoom and requestedTorch.
                            applyZoom(capture)
                            if (capture.setup.hasFlash) {
                                builder.set(
                                    CaptureRequest.FLASH_MODE,
                                    if (requestedTorch) {
                                        CaptureRequest.FLASH_MODE_TORCH
                                    } else {
                                        CaptureRequest.FLASH_MODE_OFF
                                    },
                                )
                            }
                            repeat(capture)
                            val snapshot = capture.setup.zoom.at(requestedZoom)
                            // onReady and the first onZoom run only if the capture is still
                            // streaming when the main thread gets to them.
                            postMain(capture) {
                                onReady(capture.setup.hasFlash, snapshot)
                            }
                            reportZoom(capture, requestedZoom)
                            Log.i(
                                "LorrenoCamera",
                                "Bound direct logical camera $cameraId, zoom " +
                                    "${snapshot.minimum}..${snapshot.maximum}",
                            )
                        } catch (error: Exception) {
                            fail(capture, error)
                        }
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        session.close()
                        if (isCurrent(capture)) {
                            fail(
                                capture,
                                IllegalStateException(
                                    "Camera $cameraId rejected the analysis session",
                                ),
                            )
                        } else {
                            closeCapture(capture)
                        }
                    }
                },
                handler,
            )
        } catch (error: Exception) {
            fail(capture, error)
        }
    }

    /**
     * Needs both a builder and a session, so it is only called while streaming or during focus
     * handling; each call replaces the repeating request.
     */
    private fun repeat(capture: ActiveCapture) {
        val builder = checkNotNull(capture.builder)
        val requestGeneration = capture.generation
        val revision = ++capture.revision
        // Tag the request so completed results from older requests can be ignored.
        builder.setTag(RequestSnapshot(requestGeneration, revision))
        checkNotNull(capture.session).setRepeatingRequest(
            builder.build(),
            captureCallback(capture),
            handler,
        )
    }

    /**
     * Skips results from a capture that is no longer streaming, from untagged requests, and from
     * any repeating request older than the newest revision. One-shot focus captures carry whatever
     * tag the builder last had.
     */
    private fun captureCallback(capture: ActiveCapture) = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(
            session: CameraCaptureSession,
            request: CaptureRequest,
            result: TotalCaptureResult,
        ) {
            if (!isStreaming(capture)) return
            val snapshot = request.tag as? RequestSnapshot ?: return
            if (snapshot.generation != capture.generation ||
                snapshot.revision != capture.revision
            ) {
                return
            }
            // On API 30 and above with ratio zoom, the ratio the camera reports is used; otherwise
            // the requested ratio is assumed.
            val appliedZoom = if (Build.VERSION.SDK_INT >= 30 && capture.setup.usesZoomRatio) {
                result.get(CaptureResult.CONTROL_ZOOM_RATIO) ?: requestedZoom
            } else {
                requestedZoom
            }
            reportZoom(capture, appliedZoom)
            val physicalId = result.get(CaptureResult.LOGICAL_MULTI_CAMERA_ACTIVE_PHYSICAL_ID)
            // Logs only when the logical camera switches to another physical camera.
            if (physicalId != null && physicalId != capture.lastPhysicalId) {
                capture.lastPhysicalId = physicalId
                Log.i(
                    "LorrenoCamera",
                    "Direct camera $cameraId active physical $physicalId, zoom $appliedZoom, focal " +
                        "${result.get(CaptureResult.LENS_FOCAL_LENGTH)}",
                )
            }
        }
    }

    /**
     * Skips a report within 0.0001 of the last one, so steady results do not flood onZoom.
     */
    private fun reportZoom(capture: ActiveCapture, ratio: Float) {
        val snapshot = capture.setup.zoom.at(ratio)
        if (capture.lastReportedZoom?.let {
                abs(it - snapshot.ratio) < 0.0001f
            } == true
        ) {
            return
        }
        capture.lastReportedZoom = snapshot.ratio
        postMain(capture) { onZoom(snapshot) }
    }

    /**
     * Passes requestedZoom through the capture's zoom snapshot. It then sets CONTROL_ZOOM_RATIO,
     * or below API 30 or without a ratio range, a centred crop region.
     */
    private fun applyZoom(capture: ActiveCapture) {
        val builder = checkNotNull(capture.builder)
        requestedZoom = capture.setup.zoom.at(requestedZoom).ratio
        if (Build.VERSION.SDK_INT >= 30 && capture.setup.usesZoomRatio) {
            builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, requestedZoom)
        } else {
            builder.set(CaptureRequest.SCALER_CROP_REGION, cropForLegacyZoom(capture.setup))
        }
    }

    /**
     * Runs on the handler thread for each available frame. An acquire error fails the capture only
     * while it is streaming. A frame that arrives while not streaming, or while another frame is
     * in analysis, is closed and dropped.
     */
    private fun receiveImage(capture: ActiveCapture, reader: ImageReader) {
        val image = try {
            reader.acquireLatestImage() ?: return
        } catch (error: Exception) {
            if (isStreaming(capture)) fail(capture, error)
            return
        }
        if (!isStreaming(capture) || !analysisBusy.compareAndSet(false, true)) {
            image.close()
            return
        }
        // Set before the hand-off, so a concurrent closeCapture leaves the reader open until
        // analysis returns.
        capture.processing.set(true)
        try {
            analysisExecutor.execute {
                try {
                    try {
                        if (accepts(capture.generation) &&
                            !failed.get() &&
                            capture.phase == Phase.STREAMING
                        ) {
                            onImage(image, capture.setup.rotation)
                        }
                    } catch (error: Exception) {
                        // Analysis errors go back to the handler thread because fail touches state
                        // owned by that thread.
                        handler.post { if (isCurrent(capture)) fail(capture, error) }
                    }
                } finally {
                    runCatching { image.close() }
                    capture.processing.set(false)
                    analysisBusy.set(false)
                    // post returns false once the handler thread has quit; in that case, if
                    // teardown is under way, the reader is closed here instead.
                    if (!handler.post { finishClosing(capture) } &&
                        capture.phase == Phase.CLOSING
                    ) {
                        closeReaderWhenIdle(capture)
                    }
                }
            }
        } catch (error: Exception) {
            // If the executor rejects the task, the frame and both flags are released here.
            runCatching { image.close() }
            capture.processing.set(false)
            analysisBusy.set(false)
            fail(capture, error)
        }
    }

    /**
     * Mirrors focus: a one-shot cancel, then the continuous AF mode, the default regions and an
     * IDLE trigger in a new repeating request.
     */
    private fun restoreContinuousFocus(capture: ActiveCapture) {
        try {
            val builder = checkNotNull(capture.builder)
            builder.set(
                CaptureRequest.CONTROL_AF_TRIGGER,
                CameraMetadata.CONTROL_AF_TRIGGER_CANCEL,
            )
            checkNotNull(capture.session).capture(
                builder.build(),
                captureCallback(capture),
                handler,
            )
            capture.setup.continuousAf?.let {
                builder.set(CaptureRequest.CONTROL_AF_MODE, it)
            }
            builder.set(CaptureRequest.CONTROL_AF_REGIONS, capture.defaultAfRegions)
            builder.set(
                CaptureRequest.CONTROL_AF_TRIGGER,
                CameraMetadata.CONTROL_AF_TRIGGER_IDLE,
            )
            capture.focusReset = null
            repeat(capture)
        } catch (error: Exception) {
            fail(capture, error)
        }
    }

    /**
     * Maps a 0..1 point to a metering rectangle that is 15% of the visible area, centred on the
     * point and kept inside the array. The visible area is the centred part of the array with the
     * output's aspect. Example: a 4000x2250 array and 960x720 output give a visible area of
     * 3000x2250 starting at x 500. A 450x338 region for point 0.5,0.5 is centred on 2000,1125, so
     * its left is 1775 and its top is 956.
     */
    private fun focusRegion(capture: ActiveCapture, point: CapturePoint): MeteringRectangle {
        val setup = capture.setup
        // With crop-region zoom the rectangle is computed inside the current crop, so the point
        // maps onto the zoomed view.
        val activeArray = if (setup.usesZoomRatio) setup.coordinateArray else cropForLegacyZoom(setup)
        val outputAspect = setup.size.width.toFloat() / setup.size.height
        val activeAspect = activeArray.width().toFloat() / activeArray.height()
        val visibleWidth = if (outputAspect < activeAspect) {
            activeArray.height() * outputAspect
        } else {
            activeArray.width().toFloat()
        }
        val visibleHeight = if (outputAspect > activeAspect) {
            activeArray.width() / outputAspect
        } else {
            activeArray.height().toFloat()
        }
        val left = activeArray.left + (activeArray.width() - visibleWidth) / 2f
        val top = activeArray.top + (activeArray.height() - visibleHeight) / 2f
        val regionWidth = (visibleWidth * 0.15f).roundToInt().coerceIn(1, activeArray.width())
        val regionHeight = (visibleHeight * 0.15f).roundToInt().coerceIn(1, activeArray.height())
        val centerX = left + point.x.coerceIn(0f, 1f) * visibleWidth
        val centerY = top + point.y.coerceIn(0f, 1f) * visibleHeight
        val regionLeft = (centerX - regionWidth / 2f)
            .roundToInt()
            .coerceIn(activeArray.left, activeArray.right - regionWidth)
        val regionTop = (centerY - regionHeight / 2f)
            .roundToInt()
            .coerceIn(activeArray.top, activeArray.bottom - regionHeight)
        return MeteringRectangle(
            regionLeft,
            regionTop,
            regionWidth,
            regionHeight,
            MeteringRectangle.METERING_WEIGHT_MAX,
        )
    }

    /**
     * Centred crop whose size is the array divided by requestedZoom. Example: 4000x3000 at zoom 2
     * gives 2000x1500 starting at 1000,750. A zoom below 1 is capped at the full array.
     */
    private fun cropForLegacyZoom(setup: CameraSetup): Rect {
        val activeArray = setup.coordinateArray
        val width = (activeArray.width() / requestedZoom).roundToInt().coerceIn(1, activeArray.width())
        val height = (activeArray.height() / requestedZoom).roundToInt().coerceIn(1, activeArray.height())
        val left = activeArray.left + (activeArray.width() - width) / 2
        val top = activeArray.top + (activeArray.height() - height) / 2
        return Rect(left, top, left + width, top + height)
    }

    /**
     * Does nothing for a capture that is no longer current, so only the first error per capture
     * counts. A busy-camera error while opening starts or continues a retry window of
     * CAMERA_TIMEOUT_MS. Any other error, or a busy error past the deadline, sets the sticky
     * failure. Both paths close the capture, and finishClosing then retries or reports.
     */
    private fun fail(capture: ActiveCapture, exception: Exception) {
        if (!isCurrent(capture)) return
        val recoverable = exception is CameraAccessException &&
            exception.reason in setOf(
                CameraAccessException.CAMERA_IN_USE,
                CameraAccessException.MAX_CAMERAS_IN_USE,
            )
        // A busy camera while opening is retried until the deadline passes.
        if (capture.phase == Phase.OPENING && recoverable) {
            if (busyRetryDeadline == 0L) {
                busyRetryDeadline = SystemClock.elapsedRealtime() + CAMERA_TIMEOUT_MS
            }
            if (SystemClock.elapsedRealtime() < busyRetryDeadline) {
                busyRetryCause = exception
                closeCapture(capture)
                return
            }
        }
        failed.set(true)
        failure = exception
        closeCapture(capture)
    }

    /**
     * Replaces any earlier watchdog; if it fires while the capture is still current, the message
     * becomes a failure.
     */
    private fun armTimeout(capture: ActiveCapture, message: String) {
        clearTimeout(capture)
        val timeout = Runnable {
            if (isCurrent(capture)) fail(capture, IllegalStateException(message))
        }
        capture.timeout = timeout
        handler.postDelayed(timeout, CAMERA_TIMEOUT_MS)
    }

    private fun clearTimeout(capture: ActiveCapture) {
        capture.timeout?.let(handler::removeCallbacks)
        capture.timeout = null
    }

    /**
     * Starts teardown once: it stops frame callbacks, aborts and closes the session, closes the
     * device, closes the reader when idle, and arms a close watchdog. Called again while closing,
     * it only re-closes the device and rechecks completion; this is how a device that opens after
     * a stop gets closed.
     */
    private fun closeCapture(capture: ActiveCapture) {
        if (capture.phase == Phase.CLOSING) {
            capture.device?.let { runCatching { it.close() } }
            finishClosing(capture)
            return
        }
        capture.phase = Phase.CLOSING
        clearTimeout(capture)
        capture.focusReset?.let(handler::removeCallbacks)
        capture.focusReset = null
        runCatching { capture.reader.setOnImageAvailableListener(null, null) }
        capture.session?.let { session ->
            runCatching { session.stopRepeating() }
            runCatching { session.abortCaptures() }
            runCatching { session.close() }
        }
        capture.session = null
        val device = capture.device
        if (device != null) {
            // If close throws, closing does not wait for onClosed.
            if (runCatching { device.close() }.isFailure) capture.deviceClosed = true
        } else if (!capture.openPending) {
            capture.deviceClosed = true
        }
        closeReaderWhenIdle(capture)
        // Force completion if the device never reports onClosed.
        val timeout = Runnable {
            capture.device?.let { runCatching { it.close() } }
            capture.deviceClosed = true
            finishClosing(capture)
        }
        capture.timeout = timeout
        handler.postDelayed(timeout, CAMERA_TIMEOUT_MS)
        // Completes at once when nothing needs waiting for.
        finishClosing(capture)
    }

    /**
     * The reader is closed only when no frame is in analysis; the analysis thread calls back here
     * when it finishes.
     */
    private fun closeReaderWhenIdle(capture: ActiveCapture) {
        if (capture.processing.get()) return
        if (capture.readerClosed.compareAndSet(false, true)) {
            runCatching { capture.reader.close() }
        }
    }

    /**
     * Completes teardown only when the capture is closing and both its device and reader are
     * closed. It then quits the thread after close, reports a sticky failure, or reopens under the
     * current generation. When a busy camera is being retried, the reopen waits
     * BUSY_RETRY_DELAY_MS. A capture that was stopped without failing simply ends.
     */
    private fun finishClosing(capture: ActiveCapture) {
        if (capture.phase != Phase.CLOSING) return
        closeReaderWhenIdle(capture)
        if (!capture.deviceClosed || !capture.readerClosed.get()) return
        clearTimeout(capture)
        // Later calls for the same capture, for example from the analysis thread, do nothing once
        // active has moved on.
        if (active !== capture) return
        active = null
        if (closed.get()) {
            thread.quitSafely()
        } else if (failed.get()) {
            deliverFailure()
        } else if (lifecycleStarted.get()) {
            val restartGeneration = generation.get()
            if (busyRetryCause != null) {
                handler.postDelayed({ resume(restartGeneration) }, BUSY_RETRY_DELAY_MS)
            } else {
                resume(restartGeneration)
            }
        }
    }

    /**
     * Reported on the main thread only if no stop or close has arrived since, and at most once.
     * After a stop the failure is kept, and the next start reports it through resume.
     */
    private fun deliverFailure() {
        val exception = failure ?: return
        val failureGeneration = generation.get()
        mainExecutor.execute {
            if (accepts(failureGeneration) && failureDelivered.compareAndSet(false, true)) {
                onFailure(exception)
            }
        }
    }

    /**
     * The action runs on the main thread only if the capture is still accepted, nothing has failed
     * and it is still streaming.
     */
    private fun postMain(capture: ActiveCapture, action: () -> Unit) {
        mainExecutor.execute {
            if (accepts(capture.generation) &&
                !failed.get() &&
                capture.phase == Phase.STREAMING
            ) {
                action()
            }
        }
    }

    /**
     * Reads everything a capture needs from the camera characteristics. It rejects cameras that do
     * not face back, that have no YUV output, or that have an empty active array.
     */
    private fun readSetup(): CameraSetup {
        val characteristics = manager.getCameraCharacteristics(cameraId)
        check(
            characteristics.get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_BACK,
        ) { "Direct capture requires a rear camera" }
        val size = chooseSize(
            characteristics
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(ImageFormat.YUV_420_888)
                ?.toList()
                .orEmpty(),
        )
        // The zoom ratio range exists only from API 30; without it, zoom runs from 1 to the
        // maximum digital zoom and uses crop regions.
        val zoomRange = if (Build.VERSION.SDK_INT >= 30) {
            characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)
        } else {
            null
        }
        val zoom = zoomRange?.let {
            CameraZoomSnapshot.from(
                ratio = 1f,
                minimum = it.lower,
                maximum = it.upper,
            )
        } ?: CameraZoomSnapshot.from(
            ratio = 1f,
            minimum = 1f,
            maximum = characteristics
                .get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f,
        )
        val distortionModes =
            characteristics.get(CameraCharacteristics.DISTORTION_CORRECTION_AVAILABLE_MODES)
        // Takes the first of FAST, HIGH_QUALITY and OFF that the camera lists. It is null when the
        // list is absent or holds none of them, and then no mode is set.
        val distortionMode = listOf(
            CameraMetadata.DISTORTION_CORRECTION_MODE_FAST,
            CameraMetadata.DISTORTION_CORRECTION_MODE_HIGH_QUALITY,
            CameraMetadata.DISTORTION_CORRECTION_MODE_OFF,
        ).firstOrNull { distortionModes?.contains(it) == true }
        // Without distortion correction, regions use the pre-correction array.
        val coordinateArray = if (distortionMode == CameraMetadata.DISTORTION_CORRECTION_MODE_OFF) {
            characteristics.get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE)
                ?: characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
        } else {
            characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
        } ?: error("Camera has no active-array coordinates")
        check(coordinateArray.width() > 0 && coordinateArray.height() > 0) {
            "Camera active array is empty"
        }
        val afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)
        // fps keeps only ranges that include CapturePolicy.FPS, preferring the narrowest and then
        // the one whose upper bound is nearest that value. continuousAf prefers the continuous
        // modes before AUTO and OFF, while tapAf prefers AUTO.
        return CameraSetup(
            size = size,
            rotation = (characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0).let {
                // Any sensor orientation that is not a right angle falls back to 0.
                if (it in listOf(0, 90, 180, 270)) it else 0
            },
            hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true,
            zoom = zoom,
            usesZoomRatio = zoomRange != null,
            coordinateArray = Rect(0, 0, coordinateArray.width(), coordinateArray.height()),
            distortionMode = distortionMode,
            fps = characteristics
                .get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                ?.filter { it.contains(CapturePolicy.FPS) }
                ?.minWithOrNull(
                    compareBy<Range<Int>>({ it.upper - it.lower }, { kotlin.math.abs(it.upper - CapturePolicy.FPS) }),
                ),
            continuousAf = listOf(
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
                CameraMetadata.CONTROL_AF_MODE_AUTO,
                CameraMetadata.CONTROL_AF_MODE_OFF,
            ).firstOrNull { afModes?.contains(it) == true },
            tapAf = listOf(
                CameraMetadata.CONTROL_AF_MODE_AUTO,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
            ).firstOrNull { afModes?.contains(it) == true },
            supportsAfRegions =
                (characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) ?: 0) > 0,
        )
    }

    /**
     * Prefers exact 4:3 sizes, or else the sizes whose aspect is nearest 4:3. Among those it takes
     * the smallest size covering 960x720, or failing that the largest. Example: from 1920x1440,
     * 1280x960 and 640x480 it picks 1280x960; from 640x480 and 320x240 it picks 640x480.
     */
    private fun chooseSize(sizes: List<Size>): Size {
        val target = Size(960, 720)
        val valid = sizes.filter { it.width > 0 && it.height > 0 }
        check(valid.isNotEmpty()) { "Camera has no YUV analysis output" }
        val aspect43 = valid.filter { it.width * 3L == it.height * 4L }
        val viewAspect = target.width.toDouble() / target.height
        val candidates = aspect43.ifEmpty {
            val nearest = valid.minOf { abs(it.width.toDouble() / it.height - viewAspect) }
            valid.filter {
                abs(abs(it.width.toDouble() / it.height - viewAspect) - nearest) < 0.0001
            }
        }
        val coveringTarget = candidates.filter {
            it.width >= target.width && it.height >= target.height
        }
        // The !! cannot throw, because candidates always holds at least one size.
        return coveringTarget.minByOrNull { it.width.toLong() * it.height }
            ?: candidates.maxByOrNull { it.width.toLong() * it.height }!!
    }

    private fun checkMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "Camera controls require the main thread"
        }
    }

    private companion object {
        /**
         * CAMERA_TIMEOUT_MS bounds each open, configure and close wait, as well as the busy-retry
         * window.
         */
        const val CAMERA_TIMEOUT_MS = 5_000L
        const val BUSY_RETRY_DELAY_MS = 250L
    }
}
