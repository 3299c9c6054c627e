/*
 * Runs the camera side of the preview. start picks a rear or front camera from the native
 * inventory plus model-specific extra IDs and wraps it in a capture object whose images arrive on
 * one analysis thread. process converts each image, samples the effect recipe, renders into a
 * pooled buffer and passes a ProcessedFrame to onFrame. The consumer returns each frame with
 * releaseFrame, which also announces readiness once a frame of the current stream has been
 * presented. Main-thread setters swap an immutable request that each frame reads once. An epoch
 * from CaptureBinding tags every callback and frame, so binding and readiness are matched to the
 * start that created them.
 */
package com.lorreno.prototype

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor

/**
 * Turns camera images into processed frames. Controls run on the main thread, and onError, onZoom
 * and onCamera are called there. Frames are converted and rendered on one analysis thread into
 * FramePool buffers and handed to onFrame on that thread; each frame goes back to the pool once,
 * through releaseFrame or its own release.
 */
class CameraPipeline(context: Context, private val owner: LifecycleOwner) {
    /**
     * Only the application context is kept, so the long-lived pipeline holds no reference to the
     * caller's context.
     */
    private val context = context.applicationContext
    /**
     * checkNotNull fails construction at once if the service is missing, rather than on first use.
     */
    private val manager = checkNotNull(context.getSystemService(CameraManager::class.java))
    /**
     * Start proceeds only when requestStart hands out an epoch. Bind, failure and suspend are all
     * reported to it by epoch.
     */
    private val binding = CaptureBinding()
    /**
     * acquire returns null when every buffer is out, and process treats that as a dropped image.
     */
    private val pool = FramePool()
    private val recipes = CameraRecipes(ControlCatalog.load(context))
    /**
     * NativeCameraFrame and NativeEngine are used only here, and the front camera runs here too.
     * Work posted after close fails, so DirectCameraCapture closes the image it held.
     */
    private val analysisThread = HandlerThread("LorrenoAnalysis").apply { start() }
    private val analysis = Handler(analysisThread.looper)
    /**
     * Handler.post returns false once the looper is quitting. check turns that into an
     * IllegalStateException with this message, thrown to whoever calls execute.
     */
    private val analysisExecutor = Executor { check(analysis.post(it)) { "Camera analysis has stopped" } }
    private val converter = NativeCameraFrame()
    /**
     * The engine renders at the fixed CapturePolicy size, whatever size the sensor images are.
     */
    private val engine = NativeEngine(context, CapturePolicy.WIDTH, CapturePolicy.HEIGHT)
    /** Written on the main thread and read by every frame. */
    @Volatile private var request = CameraRenderRequest()
    /**
     * Checked at the top of process, so a pause takes effect on the next image that arrives.
     */
    @Volatile private var paused = false
    /**
     * Written from each processed image on the analysis thread and read on the main thread by
     * focus. It is null until an image has been processed.
     */
    @Volatile private var focusGeometry: CameraFocusGeometry? = null
    /**
     * Volatile because it is replaced on the main thread and called on the analysis thread.
     */
    @Volatile private var onFrame: (ProcessedFrame) -> Unit = {}
    /**
     * Unlike onFrame, these three are not volatile. Their setters and, per the class doc, their
     * calls both happen on the main thread.
     */
    private var onError: (String) -> Unit = {}
    private var onZoom: (CameraZoomSnapshot) -> Unit = {}
    private var onCamera: (Boolean) -> Unit = {}
    private val main = Handler(Looper.getMainLooper())
    /** The bound camera's stream and flash, until its first frame is presented. */
    @Volatile private var pendingReady: Pair<Long, Boolean>? = null
    /**
     * Holds either a DirectCameraCapture or a FrontCapture. torch, zoom and focus cast it, so they
     * do nothing while the front camera is active.
     */
    private var capture: AutoCloseable? = null
    /**
     * The epoch of the latest start. stopRandom and recipeSnapshot pass it to recipes as the
     * stream id.
     */
    private var stream = 0L
    /**
     * Only incremented on the analysis thread, so each rendered frame gets the next number. Paused
     * or dropped images take no number.
     */
    private var sequence = 0L

    /**
     * Decides which capture start builds. Only switchCamera flips it.
     */
    var front = false
        private set

    /**
     * Each callback starts as a no-op and can be replaced at any time.
     */
    fun setOnFrame(callback: (ProcessedFrame) -> Unit) {
        onFrame = callback
    }

    fun setOnError(callback: (String) -> Unit) {
        onError = callback
    }

    fun setOnZoom(callback: (CameraZoomSnapshot) -> Unit) {
        onZoom = callback
    }

    fun setOnCamera(callback: (Boolean) -> Unit) {
        onCamera = callback
    }

    /** Does nothing unless stopped, so repeated calls keep the running camera. */
    fun start() {
        // The epoch returned here identifies this start, and every callback created below carries
        // it.
        val epoch = binding.requestStart() ?: return
        stream = epoch
        // A failed capture never reopens, so it is replaced.
        capture?.close()
        // capture is null after a synchronous failure, so the next start has nothing to close and
        // builds afresh.
        capture = try {
            // distinct drops IDs reported by both the native inventory and the compatibility list,
            // so no camera is probed twice.
            val ids = (NativeCameraInventory.cameraIds().toList() +
                CameraCompatibility.additionalCameraIds(Build.MANUFACTURER, Build.MODEL)).distinct()
            if (front) frontCapture(epoch, ids) else rearCapture(epoch, ids)
        } catch (error: Exception) {
            failed(epoch, error)
            null
        }
    }

    private fun rearCapture(epoch: Long, ids: List<String>): DirectCameraCapture {
        // Each rear camera becomes a candidate with its physical camera count and zoom range, and
        // logicalRear chooses from these.
        val candidates = ids.filter { facing(it) == CameraCharacteristics.LENS_FACING_BACK }.map { id ->
            val characteristics = manager.getCameraCharacteristics(id)
            // CONTROL_ZOOM_RATIO_RANGE needs API 30. On older devices every candidate gets
            // UNAVAILABLE zoom.
            val range = if (Build.VERSION.SDK_INT >= 30) {
                characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)
            } else {
                null
            }
            CameraZoomCandidate(
                id,
                characteristics.physicalCameraIds.size,
                range?.let { CameraZoomSnapshot.from(1f, it.lower, it.upper) } ?: CameraZoomSnapshot.UNAVAILABLE,
            )
        }
        // Without a multi-camera the first rear camera is used.
        val camera = CameraSelectionPolicy.logicalRear(candidates) ?: candidates.firstOrNull() ?: error("No rear camera")
        // Images and failures arrive through analysisExecutor. The second onReady argument is
        // ignored.
        return DirectCameraCapture(
            context,
            owner,
            camera.cameraId,
            analysisExecutor,
            onImage = { image, rotation -> process(image, rotation, epoch, mirrored = false) },
            onReady = { hasFlash, _ -> bound(epoch, hasFlash) },
            onZoom = { value -> onZoom(value) },
            onFailure = { error -> failed(epoch, error) },
        ).also { it.start() }
    }

    private fun frontCapture(epoch: Long, ids: List<String>): FrontCapture {
        // The first front-facing ID, in inventory order, is chosen.
        val id = ids.firstOrNull { facing(it) == CameraCharacteristics.LENS_FACING_FRONT } ?: error("No front camera")
        // FrontCapture is given the analysis handler itself rather than the executor, so its
        // images also run on the analysis thread.
        return FrontCapture(
            manager,
            owner,
            id,
            analysis,
            onImage = { image, rotation -> process(image, rotation, epoch, mirrored = true) },
            onReady = {
                // The front camera has no torch and no zoom.
                onZoom(CameraZoomSnapshot.UNAVAILABLE)
                bound(epoch, false)
            },
            onFailure = { error -> failed(epoch, error) },
        ).also { it.start() }
    }

    /**
     * LENS_FACING can be null, which matches neither facing, so such IDs are skipped by both
     * selectors.
     */
    private fun facing(id: String) = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)

    /** The camera counts as ready once its first frame is on screen, so the shutter has a picture to save. */
    private fun bound(epoch: Long, hasFlash: Boolean) {
        // The binding moves to bound here, before any frame exists, while the UI is told only
        // later, from releaseFrame.
        binding.didBind(epoch)
        // A later bind overwrites this, so only the most recently bound stream can be announced.
        pendingReady = epoch to hasFlash
    }

    private fun failed(epoch: Long, error: Exception) {
        // The failure is recorded for this epoch in binding before the message reaches the UI.
        binding.failed(epoch)
        // A capture that fails after binding never reopens either, so the next start replaces it.
        if (binding.phase == CaptureBinding.Phase.BOUND) binding.suspend()
        // A failure with no message is reported with the generic text.
        onError(error.message ?: "Camera failed")
    }

    /**
     * Analysis thread. Camera2 images are never mirrored, so the front camera's mirror is left to
     * the frame geometry, which the preview applies last.
     */
    private fun process(image: Image, rotation: Int, stream: Long, mirrored: Boolean) {
        if (paused) return
        val receivedNs = System.nanoTime()
        // With all buffers out the frame is dropped before any native work.
        val buffer = pool.acquire() ?: return
        val frame = try {
            // Read once, so a swap by the main thread in the middle of the frame cannot mix two
            // requests.
            val request = request
            // rgba gives four bytes per pixel, so the row stride is width * 4. For example, a
            // 1280x960 image has a stride of 5120.
            engine.normalizeFrame(
                CaptureInput(converter.rgba(image), image.width, image.height, image.width * 4, 4, rotation, mirrored = false),
            )
            // The timestamp between the two native steps splits the cost into a normalize time and
            // a render time.
            val normalizedNs = System.nanoTime()
            // Refreshed every frame, so focus maps taps against the latest image size and
            // rotation.
            focusGeometry = CameraFocusGeometry(image.width, image.height, rotation)
            val time = now()
            // Sampling takes the current settings, the clock in seconds and the stream epoch. The
            // returned recipe, not request.settings, is what gets rendered.
            val sample = recipes.sample(request.settings, time, stream)
            val geometry = FrameGeometry(request.orientation, mirrored)
            engine.render(
                buffer,
                sample.recipe.settings,
                sample.recipe.artisticPhase,
                FrameComposition(request.labels, geometry, request.exposure, time, MeltMode.CAMERA),
            )
            // Both durations are in milliseconds. Received at 0 ns, normalized at 4,000,000 ns and
            // done at 9,500,000 ns gives 4.0 and 5.5. The trailing lambda returns the buffer to
            // the pool.
            ProcessedFrame(
                buffer,
                ++sequence,
                image.timestamp,
                receivedNs,
                (normalizedNs - receivedNs) / 1_000_000.0,
                (System.nanoTime() - normalizedNs) / 1_000_000.0,
                EffectFrameState(sample.recipe.settings, time, stream, geometry),
                request.settings,
                sample.flowId,
            ) { pool.release(buffer) }
        } catch (error: Exception) {
            // Releasing here keeps the pool from losing a buffer when a native step throws. The
            // error then leaves process.
            pool.release(buffer)
            throw error
        }
        // Runs on the analysis thread. From here the consumer owns the frame until releaseFrame.
        onFrame(frame)
    }

    /** Called once per presented frame. */
    fun releaseFrame(frame: ProcessedFrame) {
        // recipes learns which frame was shown before its buffer goes back to the pool.
        recipes.didPresent(frame)
        frame.release()
        val ready = pendingReady
        // Only a frame from the pending stream announces readiness, so frames still in flight from
        // an earlier camera cannot.
        if (ready != null && ready.first == frame.effects.streamId) {
            pendingReady = null
            // Posted so that onCamera runs on the main thread, once per bind, with that camera's
            // flash flag.
            main.post { onCamera(ready.second) }
        }
    }

    fun update(settings: ProcessingSettings, orientation: CameraOrientation) {
        // copy keeps the labels and exposure, and the next processed frame picks up the new
        // values.
        request = request.copy(settings = settings, orientation = orientation)
    }

    fun updateTape(labels: List<TapeLabel>) {
        request = request.copy(labels = labels)
    }

    /** Applied to the pixels, since the camera's own exposure compensation stays at 0. */
    fun updateExposure(value: Float) {
        request = request.copy(exposure = value)
    }

    // The front camera takes no torch, zoom or focus.
    fun torch(enabled: Boolean) {
        (capture as? DirectCameraCapture)?.torch(enabled)
    }

    /**
     * Ignored for the front camera, which reports UNAVAILABLE zoom when it becomes ready.
     */
    fun zoom(ratio: Float) {
        (capture as? DirectCameraCapture)?.zoom(ratio)
    }

    /** x and y are normalized over the preview; nothing happens before the first frame. */
    fun focus(x: Float, y: Float) {
        // front is passed so the mapping knows which camera the preview point belongs to.
        val point = focusGeometry?.point(x, y, front) ?: return
        (capture as? DirectCameraCapture)?.focus(point)
    }

    fun switchCamera() {
        // front is flipped before start so that start builds the other capture. Suspending first
        // frees the binding so it accepts the new start.
        front = !front
        suspendCapture()
        start()
    }

    /** Paused frames are dropped and the random flow's clock stops. */
    fun setPaused(paused: Boolean) {
        // The flag is set first, so process begins dropping images before the recipe clock pauses.
        this.paused = paused
        recipes.setRunning(!paused, now())
    }

    fun startRandom() {
        recipes.start(request.settings, now())
    }

    /**
     * The stopped recipe's settings become the request, so the next frame renders the last random
     * mix as fixed settings.
     */
    fun stopRandom(): ProcessingSettings = recipes.stop(request.settings, now(), stream).also { request = request.copy(settings = it) }

    /**
     * Reads the recipe at this instant without changing the request.
     */
    fun recipeSnapshot(): ProcessingSettings = recipes.snapshot(request.settings, now(), stream)

    /** Closes the camera until the next start. */
    fun suspendCapture() {
        // binding is reset before the capture closes, so a following start is accepted.
        binding.suspend()
        capture?.close()
        capture = null
    }

    fun close() {
        binding.close()
        capture?.close()
        capture = null
        // The engine is closed on its own thread after the work already queued there.
        analysis.post { engine.close() }
        // quitSafely still runs the queued engine.close before the looper stops. Posts made after
        // this are refused.
        analysisThread.quitSafely()
    }

    /**
     * Monotonic time in seconds. For example, 2,500,000,000 ns becomes 2.5.
     */
    private fun now() = System.nanoTime() / 1_000_000_000.0
}

/**
 * The front camera on plain Camera2, since DirectCameraCapture takes only a rear one. It streams
 * while the owner is started. Camera callbacks and images run on handler, and each image is closed
 * after onImage returns. onReady and onFailure run on the main thread, never after close; a failure
 * closes the capture.
 */
private class FrontCapture(
    private val manager: CameraManager,
    private val owner: LifecycleOwner,
    private val cameraId: String,
    private val handler: Handler,
    private val onImage: (Image, Int) -> Unit,
    private val onReady: () -> Unit,
    private val onFailure: (Exception) -> Unit,
) : DefaultLifecycleObserver, AutoCloseable {
    /**
     * onReady and onFailure are posted here so they never run on handler's thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val characteristics = manager.getCameraCharacteristics(cameraId)
    /**
     * The sensor rotation is read once and passed with every image. It is 0 when the camera does
     * not report one.
     */
    private val rotation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
    /**
     * Set only by close. The main posts check it so that nothing is reported after close.
     */
    private var closed = false
    private var device: CameraDevice? = null
    private var reader: ImageReader? = null

    /**
     * addObserver delivers the catch-up onStart at once if the owner is already started, so the
     * camera opens without waiting for the next start.
     */
    fun start() = owner.lifecycle.addObserver(this)

    override fun onStart(owner: LifecycleOwner) {
        // open runs on handler, and any exception it throws is turned into a failure.
        handler.post { attempt(::open) }
    }

    override fun onStop(owner: LifecycleOwner) {
        // Stopping releases the device and reader but keeps the observer, so the next onStart
        // opens the camera again.
        handler.post(::release)
    }

    override fun close() {
        // closed is set before the release is posted, so ready or failure posts still pending on
        // main are dropped.
        closed = true
        owner.lifecycle.removeObserver(this)
        handler.post(::release)
    }

    private fun open() {
        // Sorted by area, so the search below finds the smallest matching size first.
        val sizes = checkNotNull(characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP))
            .getOutputSizes(ImageFormat.YUV_420_888)
            .sortedBy { it.width * it.height }
        // The smallest 4:3 size covering 960x720, as for the rear camera, else the largest.
        val size = sizes.firstOrNull { it.width * 3 == it.height * 4 && it.width >= 960 } ?: sizes.last()
        // Three buffers let acquireLatestImage skip ahead to the newest image while another is
        // still held.
        val reader = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 3)
        this.reader = reader
        reader.setOnImageAvailableListener({
            // use closes the image once onImage returns, so onImage must not keep it.
            attempt { it.acquireLatestImage()?.use { image -> onImage(image, rotation) } }
        }, handler)
        // The reader is stored before the camera opens, so onOpened can compare it to detect a
        // release in between.
        manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) = attempt {
                // Released meanwhile.
                if (this@FrontCapture.reader !== reader) return@attempt camera.close()
                device = camera
                // The List<Surface> overload of createCaptureSession is deprecated from API 30 but
                // still available.
                @Suppress("DEPRECATION")
                camera.createCaptureSession(listOf(reader.surface), object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) = attempt {
                        // A session whose device has been replaced or released since it was
                        // requested is closed instead of streamed.
                        if (device !== camera) return@attempt session.close()
                        val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                        request.addTarget(reader.surface)
                        // No capture callback is needed, because frames arrive through the
                        // reader's listener.
                        session.setRepeatingRequest(request.build(), null, handler)
                        // Posted to main, and closed is checked when the post runs, not when it is
                        // queued.
                        main.post { if (!closed) onReady() }
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) =
                        fail(IllegalStateException("Camera $cameraId rejected the session"))
                }, handler)
            }

            override fun onDisconnected(camera: CameraDevice) {
                // The reporting device is closed first. fail then releases the stored device and
                // reader.
                camera.close()
                fail(IllegalStateException("Camera $cameraId disconnected"))
            }

            override fun onError(camera: CameraDevice, error: Int) {
                camera.close()
                fail(IllegalStateException("Camera $cameraId reported error $error"))
            }
        }, handler)
    }

    /** Closing the device closes its session. */
    private fun release() {
        device?.close()
        device = null
        reader?.close()
        reader = null
    }

    /**
     * Wraps every handler-thread step, so an exception becomes a fail call instead of escaping the
     * callback.
     */
    private fun attempt(action: () -> Unit) = try {
        action()
    } catch (error: Exception) {
        fail(error)
    }

    private fun fail(error: Exception) {
        // Resources are freed on the calling thread at once, while close and the callback wait for
        // main.
        release()
        main.post {
            // Only the first failure is reported, because close sets closed before onFailure runs.
            if (!closed) {
                close()
                onFailure(error)
            }
        }
    }
}
