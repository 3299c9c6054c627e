/*
 * Presents camera frames through a GLSurfaceView that is its own renderer. setTexture may be
 * called from any thread: it parks the frame in pending and requests a render, so onDrawFrame
 * takes it on the GL thread. There the effects run once, the result is drawn to the screen and the
 * recording, and it is kept for capture and startRecording. Only after that are metrics and
 * onPresented told. onPause queues the GL teardown before pausing, onSurfaceCreated resets and
 * rebuilds, and close frees the pending frame, recorder, photo thread and metrics.
 */
package com.lorreno.prototype

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.opengl.EGLExt
import android.opengl.GLES31
import android.opengl.GLSurfaceView
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * Draws each camera frame once through the effects, presents it in the screen's orientation,
 * records and photographs that same output, and hands the frame back. GL work runs on the view's
 * GL thread; objects of a lost context are rebuilt in onSurfaceCreated.
 */
class ProcessedPreview(context: Context, private val frameMetrics: FrameMetrics) :
    GLSurfaceView(context), GLSurfaceView.Renderer {
    val recorder = ProcessedRecorder(context)
    /**
     * A single thread, so photos are converted and saved one at a time, in request order, off the
     * GL thread.
     */
    private val photos = Executors.newSingleThreadExecutor()
    /** At most one frame waits for the GL thread; a newer one releases it unpresented. */
    private val pending = AtomicReference<ProcessedFrame?>()
    /**
     * The three callbacks default to doing nothing. onPresented and onError run on the GL thread;
     * onPhoto runs on the GL thread or the photo thread.
     */
    private var onPresented: (ProcessedFrame) -> Unit = {}
    private var onError: (String) -> Unit = {}
    private var onPhoto: (Result<Uri>) -> Unit = {}
    // GL thread only.
    private var effects: GlEffectPipeline? = null
    /**
     * Zero means no program is linked; releaseGl deletes only a non-zero one.
     */
    private var program = 0
    private var viewWidth = 0
    private var viewHeight = 0
    /**
     * The last rendered image, before rotation for the screen; capture reads it back.
     */
    private var output: GlImage? = null
    /**
     * The last screen-oriented image, redrawn when a render comes without a new frame.
     */
    private var shown: GlImage? = null
    /**
     * This is the geometry of the last frame drawn in full. It stays null until then, so
     * startRecording returns null.
     */
    private var geometry: FrameGeometry? = null

    init {
        setEGLContextClientVersion(3)
        // Recordable, since ProcessedRecorder builds the encoder surface from this context's config.
        setEGLConfigChooser { egl, display ->
            val configs = arrayOfNulls<EGLConfig>(1)
            val count = IntArray(1)
            val attributes = intArrayOf(
                EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL10.EGL_NONE,
            )
            // Throws IllegalStateException when no config matches, including one that cannot be
            // recorded.
            check(egl.eglChooseConfig(display, attributes, configs, 1, count) && count[0] > 0)
            configs[0]
        }
        setRenderer(this)
        // Draws only when requestRender is called, so each setTexture yields at most one draw.
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    fun setTexture(frame: ProcessedFrame) {
        // A frame the GL thread never took is released, so its buffer goes back instead of piling
        // up.
        pending.getAndSet(frame)?.release()
        requestRender()
    }

    fun setOnPresented(callback: (ProcessedFrame) -> Unit) {
        onPresented = callback
    }

    fun setOnError(callback: (String) -> Unit) {
        onError = callback
    }

    fun setOnPhoto(callback: (Result<Uri>) -> Unit) {
        onPhoto = callback
    }

    /** Saves the frame shown as a JPEG to Pictures/Lorreno; onPhoto reports the result. */
    fun capture() = queueEvent {
        try {
            // Throws until a frame has been drawn in the current context; the catch below turns
            // that into a failed photo.
            val image = checkNotNull(output) { "Wait for the first camera frame" }
            // RGBA uses four bytes per pixel; a 100x50 image needs 20,000 bytes.
            val rgba = GlEffectPipeline.bytes(image.width * image.height * 4)
            // The read-back needs the GL context, so it happens here; only the conversion and the
            // save move to the photo thread.
            checkNotNull(effects).read(image, rgba)
            photos.execute {
                // runCatching turns any save failure into Result.failure, so onPhoto is called in
                // every case.
                onPhoto(runCatching { PhotoExport.save(context, bitmap(rgba, image.width, image.height), PhotoFormat.JPEG) })
            }
        } catch (failure: Exception) {
            // Failures before the hand-off are reported at once, on the GL thread.
            onPhoto(Result.failure(failure))
        }
    }

    /** GL thread. The orientation to hold while recording, or null before the first frame or if start failed. */
    fun startRecording(): CameraOrientation? {
        val current = geometry ?: return null
        // Starts at the last frame's size, not the view's, so the recording has the engine's
        // orientation.
        recorder.start(current.width, current.height)
        // Returns null when start left the recorder in any phase but RECORDING.
        return current.orientation.takeIf { recorder.phase == RecordingPhase.RECORDING }
    }

    fun discardPending() {
        // Used when frames must not reach the screen; the parked frame is released without being
        // presented.
        pending.getAndSet(null)?.release()
    }

    override fun onPause() {
        // Queued before the pause so the GL objects go while the context is still current.
        queueEvent(::releaseGl)
        super.onPause()
    }

    fun close() {
        // Releases the parked frame first, so it goes back before the recorder and metrics close.
        discardPending()
        recorder.close()
        photos.shutdown()
        frameMetrics.close()
    }

    override fun onSurfaceCreated(unused: GL10?, config: EGLConfig?) {
        // GL objects of an earlier context went with it; only the native side is left to free.
        effects?.abandon()
        effects = null
        output = null
        shown = null
        geometry = null
        try {
            // If linking or the pipeline fails, effects stays null and onDrawFrame only releases
            // frames and clears.
            program = link(GlShaders.vertex, GlShaders.fragment)
            effects = GlEffectPipeline(context, CapturePolicy.WIDTH, CapturePolicy.HEIGHT)
        } catch (failure: Exception) {
            // A failure with no message is reported as "Preview failed".
            onError(failure.message ?: "Preview failed")
        }
    }

    override fun onSurfaceChanged(unused: GL10?, width: Int, height: Int) {
        // Remembered for screen draws; recording draws use the frame's own size.
        viewWidth = width
        viewHeight = height
    }

    override fun onDrawFrame(unused: GL10?) {
        // Takes and clears the slot in one step, so a frame set during drawing waits for the next
        // render.
        val frame = pending.getAndSet(null)
        val pipeline = effects
        // With no pipeline, a frame is released unshown. With no frame, the last picture is
        // redrawn, or the screen cleared if there is none.
        if (frame == null || pipeline == null) {
            frame?.release()
            shown?.let { draw(it, viewWidth, viewHeight) } ?: GLES31.glClear(GLES31.GL_COLOR_BUFFER_BIT)
            return
        }
        // Start time in nanoseconds for the processing time passed to metrics.
        val started = System.nanoTime()
        try {
            // apply is temporal, so it runs once; the screen, the recording and photos share its output.
            val rendered = pipeline.apply(pipeline.uploadBgra(frame.pixels), frame.effects)
            val frameGeometry = frame.effects.geometry
            // This rotates by the inverse of the frame's orientation for the screen. It is kept in
            // shown so later renders can redraw it.
            shown = pipeline.presentation(rendered, frameGeometry.orientation.inverse).also { draw(it, viewWidth, viewHeight) }
            // The recorder gets the unrotated image at the frame's own size, stamped with the
            // capture time.
            recorder.frame(frame.captureTimestampNs) { draw(rendered, frameGeometry.width, frameGeometry.height) }
            // output and geometry are set only after every step succeeded, so capture never reads
            // a half-drawn frame.
            output = rendered
            geometry = frameGeometry
        } catch (failure: Exception) {
            // On failure the frame is released here and onPresented is skipped, so it is never
            // handed back twice.
            frame.release()
            onError(failure.message ?: "Preview failed")
            return
        }
        // Nanoseconds to milliseconds: 12,500,000 ns becomes 12.5.
        frameMetrics.presented(frame, (System.nanoTime() - started) / 1_000_000.0, recorder.phase == RecordingPhase.RECORDING)
        // After this the callback owns the frame and must give it back.
        onPresented(frame)
    }

    private fun draw(image: GlImage, width: Int, height: Int) {
        // Draws four vertices as a strip, with the texture on unit 0 bound to the sampler uniform
        // "picture".
        GLES31.glViewport(0, 0, width, height)
        GLES31.glUseProgram(program)
        GLES31.glActiveTexture(GLES31.GL_TEXTURE0)
        GLES31.glBindTexture(GLES31.GL_TEXTURE_2D, image.id)
        GLES31.glUniform1i(GLES31.glGetUniformLocation(program, "picture"), 0)
        GLES31.glUniform1i(GLES31.glGetUniformLocation(program, "turns"), 0)
        GLES31.glDrawArrays(GLES31.GL_TRIANGLE_STRIP, 0, 4)
    }

    private fun releaseGl() {
        effects?.close()
        effects = null
        // Guards against deleting program 0 when linking never happened.
        if (program != 0) GLES31.glDeleteProgram(program)
        program = 0
        output = null
        shown = null
        geometry = null
    }

    /**
     * A shader that fails to compile shows up as a link failure. check then throws with the
     * program's info log as its message.
     */
    private fun link(vertex: String, fragment: String): Int {
        val result = GLES31.glCreateProgram()
        for ((type, source) in listOf(GLES31.GL_VERTEX_SHADER to vertex, GLES31.GL_FRAGMENT_SHADER to fragment)) {
            val shader = GLES31.glCreateShader(type)
            GLES31.glShaderSource(shader, source)
            GLES31.glCompileShader(shader)
            GLES31.glAttachShader(result, shader)
            // Deleting after attaching only flags the shader; GL frees it when the program no
            // longer holds it.
            GLES31.glDeleteShader(shader)
        }
        GLES31.glLinkProgram(result)
        val ok = IntArray(1)
        GLES31.glGetProgramiv(result, GLES31.GL_LINK_STATUS, ok, 0)
        check(ok[0] == GLES31.GL_TRUE) { GLES31.glGetProgramInfoLog(result) }
        return result
    }

    /** Opaque ARGB from the RGBA read-back, packed as the photo editor packs it. */
    private fun bitmap(rgba: ByteBuffer, width: Int, height: Int): Bitmap {
        // Per pixel, the R, G and B bytes go to bits 16–23, 8–15 and 0–7, and alpha is forced
        // opaque. Bytes 0x10, 0x20, 0x30 give 0xff102030; the fourth byte is ignored.
        val pixels = IntArray(width * height) { index ->
            val at = index * 4
            (0xff shl 24) or ((rgba.get(at).toInt() and 0xff) shl 16) or
                ((rgba.get(at + 1).toInt() and 0xff) shl 8) or (rgba.get(at + 2).toInt() and 0xff)
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
