/*
 * Records frames drawn with OpenGL into an H.264 MP4 that is saved through MediaStore. start()
 * creates a pending MediaStore entry, a muxer on its file descriptor and an AVC encoder whose
 * input surface is wrapped in an EGL window surface; it then runs drain() on a single worker
 * thread. The GL thread calls frame() once per frame to draw into that surface, and stop() ends
 * the input stream. drain() moves encoded output into the muxer, publishes the entry or deletes
 * it, releases everything, returns phase to IDLE and reports through onFinished.
 */
package com.lorreno.prototype

import android.content.ContentValues
import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.Surface
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class ProcessedRecorder(private val context: Context) {
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Set by stop() on the GL thread and read by the drain loop to start its finalize timeout.
     */
    private val ending = AtomicBoolean(false)
    private var codec: MediaCodec? = null
    private var input: Surface? = null
    private var encoderSurface: EGLSurface? = null
    /**
     * A value of 0 means no frame has arrived yet, so the next frame becomes time zero.
     */
    private var firstTimestamp = 0L
    /**
     * Starts at -1 so a first frame with target 0 passes the `target <= lastTimestamp` check.
     */
    private var lastTimestamp = -1L
    var onFinished: (Result<Uri>) -> Unit = {}
    /**
     * Volatile because drain() writes it on the worker thread while frame() reads it on the GL
     * thread.
     */
    @Volatile var phase = RecordingPhase.IDLE
        private set

    fun start(width: Int, height: Int) {
        // This check runs outside the try, so a call made while not IDLE throws without calling
        // onFinished.
        check(phase == RecordingPhase.IDLE)
        // Destroys an encoder surface left by an earlier recording while this thread's EGL display
        // is current.
        cleanupSurface()
        var uri: Uri? = null
        var fd: ParcelFileDescriptor? = null
        var muxer: MediaMuxer? = null
        var encoder: MediaCodec? = null
        try {
            val details = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "Lorreno-${System.currentTimeMillis()}.mp4")
                put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/Lorreno")
                // IS_PENDING 1 hides the entry from other apps until drain() clears it on success.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            uri = checkNotNull(context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, details))
            fd = checkNotNull(context.contentResolver.openFileDescriptor(uri, "w"))
            muxer = MediaMuxer(fd.fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
            format.setInteger(MediaFormat.KEY_BIT_RATE, 12_000_000)
            format.setInteger(MediaFormat.KEY_FRAME_RATE, CapturePolicy.FPS)
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            format.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT709)
            format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO)
            format.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED)
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            // MediaCodec needs the input surface to be created after configure() and before
            // start().
            input = encoder.createInputSurface()
            // The encoder surface uses the same EGL config as the current context
            val display = EGL14.eglGetCurrentDisplay()
            // Looks up the current context's config ID, then selects exactly that config, so
            // eglMakeCurrent in frame() can pair the context with this surface.
            val configId = IntArray(1)
            check(EGL14.eglQueryContext(display, EGL14.eglGetCurrentContext(), EGL14.EGL_CONFIG_ID, configId, 0))
            val configs = arrayOfNulls<EGLConfig>(1)
            val count = IntArray(1)
            check(EGL14.eglChooseConfig(display, intArrayOf(EGL14.EGL_CONFIG_ID, configId[0], EGL14.EGL_NONE), 0, configs, 0, 1, count, 0))
            encoderSurface = EGL14.eglCreateWindowSurface(display, configs[0], input, intArrayOf(EGL14.EGL_NONE), 0)
            check(encoderSurface != EGL14.EGL_NO_SURFACE) { "Cannot create encoder EGL surface" }
            encoder.start()
            codec = encoder
            // Per-recording state is reset and phase becomes RECORDING before the worker starts,
            // so frame() can draw at once.
            firstTimestamp = 0L
            lastTimestamp = -1L
            ending.set(false)
            phase = RecordingPhase.RECORDING
            // Copying into vals gives the lambda fixed, non-null references instead of the mutable
            // locals.
            val localEncoder = encoder
            val localMuxer = muxer
            val localFd = fd
            val localUri = uri
            worker.execute { drain(localEncoder, localMuxer, localFd, localUri) }
        } catch (failure: Exception) {
            // Undoes whatever was created, deletes the pending entry, and reports the failure on
            // the calling thread.
            encoderSurface?.let { EGL14.eglDestroySurface(EGL14.eglGetCurrentDisplay(), it) }
            encoderSurface = null
            input?.release(); input = null
            runCatching { encoder?.release() }
            runCatching { muxer?.release() }
            fd?.close()
            uri?.let { context.contentResolver.delete(it, null, null) }
            phase = RecordingPhase.IDLE
            onFinished(Result.failure(failure))
        }
    }

    fun frame(timestampNs: Long, draw: () -> Unit) {
        // If drain() returned to IDLE before stop() (for example after an encoder error), the
        // leftover EGL surface is destroyed here on the GL thread.
        if (phase == RecordingPhase.IDLE) cleanupSurface()
        if (phase != RecordingPhase.RECORDING) return
        // Example: timestamps 5_000_000_000 then 5_033_333_333 give targets 0 and 33_333_333; a
        // repeated or earlier timestamp is dropped.
        if (firstTimestamp == 0L) firstTimestamp = timestampNs
        val target = timestampNs - firstTimestamp
        if (target <= lastTimestamp) return
        // Draw into the encoder surface, then restore the caller's surfaces
        val display = EGL14.eglGetCurrentDisplay()
        val drawContext = EGL14.eglGetCurrentContext()
        val drawSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW)
        val readSurface = EGL14.eglGetCurrentSurface(EGL14.EGL_READ)
        try {
            // The caller's context must be current here; the same context is bound to the encoder
            // surface.
            check(EGL14.eglMakeCurrent(display, encoderSurface, encoderSurface, drawContext))
            draw()
            // Stamps the frame with its time in nanoseconds since the first frame, which the
            // encoder uses for the output sample.
            check(EGLExt.eglPresentationTimeANDROID(display, encoderSurface, target))
            check(EGL14.eglSwapBuffers(display, encoderSurface))
            lastTimestamp = target
        } finally {
            // Runs even if draw() throws, so the caller's surfaces are bound again.
            check(EGL14.eglMakeCurrent(display, drawSurface, readSurface, drawContext))
        }
    }

    fun stop() {
        if (phase != RecordingPhase.RECORDING) return
        // phase leaves RECORDING first so frame() stops drawing before the surface is destroyed
        // below.
        phase = RecordingPhase.FINISHING
        ending.set(true)
        // Makes the encoder emit a buffer flagged END_OF_STREAM, which is the only way drain()
        // reaches success.
        codec?.signalEndOfInputStream()
        encoderSurface?.let { EGL14.eglDestroySurface(EGL14.eglGetCurrentDisplay(), it) }
        encoderSurface = null
    }

    fun close() {
        // Only stops new tasks; a running drain() still completes and calls onFinished.
        worker.shutdown()
    }

    private fun cleanupSurface() {
        encoderSurface?.let { EGL14.eglDestroySurface(EGL14.eglGetCurrentDisplay(), it) }
        encoderSurface = null
    }

    private fun drain(encoder: MediaCodec, muxer: MediaMuxer, fd: ParcelFileDescriptor, uri: Uri) {
        val info = MediaCodec.BufferInfo()
        var track = -1
        var started = false
        var samples = 0
        var deadline = 0L
        var result: Result<Uri>? = null
        var rethrow: Throwable? = null
        try {
            while (true) {
                // Give up if end-of-stream has not arrived 10 s after stop()
                if (ending.get() && deadline == 0L) deadline = System.nanoTime()
                // 10_000_000_000 ns is 10 seconds, counted from the first loop pass that saw
                // ending set.
                if (deadline != 0L && System.nanoTime() - deadline >= 10_000_000_000L) {
                    throw IllegalStateException("Encoder did not finalize")
                }
                // The timeout is 10_000 µs (10 ms), so the loop rechecks the deadline often while
                // output is idle.
                when (val index = encoder.dequeueOutputBuffer(info, 10_000L)) {
                    MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                    // The muxer track has to be added and the muxer started before any sample is
                    // written, and this happens only once.
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        check(!started)
                        track = muxer.addTrack(encoder.outputFormat)
                        muxer.start()
                        started = true
                    }
                    in 0..Int.MAX_VALUE -> {
                        try {
                            // Codec config buffers are skipped because the muxer takes that data
                            // from the output format.
                            if (info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                                check(started)
                                val output = checkNotNull(encoder.getOutputBuffer(index))
                                output.position(info.offset)
                                output.limit(info.offset + info.size)
                                muxer.writeSampleData(track, output, info)
                                samples++
                            }
                        } finally {
                            // The buffer goes back to the encoder even if the write throws.
                            encoder.releaseOutputBuffer(index, false)
                        }
                        if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            // An end of stream with no written sample counts as a failure, and the
                            // entry is deleted.
                            check(started && samples > 0) { "No video frames were recorded" }
                            muxer.stop()
                            context.contentResolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                            result = Result.success(uri)
                            break
                        }
                    }
                }
            }
        } catch (failure: Exception) {
            // If deleting the entry also fails, that error is rethrown in place of reporting the
            // first one.
            try {
                context.contentResolver.delete(uri, null, null)
                result = Result.failure(failure)
            } catch (deleteFailure: Throwable) {
                rethrow = deleteFailure
            }
        } catch (failure: Throwable) {
            // Non-Exception throwables skip the delete and are rethrown after cleanup.
            rethrow = failure
        }
        // Cleanup runs on every path; on success muxer.stop() was already called, so the second
        // call below is wrapped.
        runCatching { encoder.stop() }
        encoder.release()
        if (started) runCatching { muxer.stop() }
        muxer.release()
        fd.close()
        input?.release(); input = null
        codec = null
        phase = RecordingPhase.IDLE
        // A rethrown error ends the worker task without calling onFinished.
        rethrow?.let { throw it }
        // result is non-null here: the loop only exits by break after success, or by throwing into
        // a catch that sets result or rethrow.
        onFinished(result!!)
    }
}
