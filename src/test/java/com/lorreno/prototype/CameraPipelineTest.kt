/*
 * Drives a real CameraPipeline under Robolectric, with the camera permission granted. Each test
 * reads frames from the queue filled by onFrame; next copies and releases every frame, so the pool
 * never runs dry. Camera switches and zoom are recorded by their callbacks. Any pipeline error
 * fails the test straight away.
 */
package com.lorreno.prototype

import android.Manifest
import android.hardware.camera2.CaptureRequest
import android.os.Looper
import androidx.activity.ComponentActivity
import com.lorreno.stubs.CameraStandIn
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CameraPipelineTest {
    private lateinit var activity: ComponentActivity
    private lateinit var pipeline: CameraPipeline
    /**
     * Filled on the pipeline's thread and drained by the test thread, so it must be a blocking,
     * thread-safe queue.
     */
    private val frames = LinkedBlockingQueue<ProcessedFrame>()
    /**
     * Every value reported to onCamera, in order; the tests compare the whole history.
     */
    private val cameras = mutableListOf<Boolean>()
    private var zoom = CameraZoomSnapshot.UNAVAILABLE

    @Before
    fun open() {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        pipeline = CameraPipeline(activity, activity)
        pipeline.setOnFrame { frames.add(it) }
        pipeline.setOnCamera { cameras += it }
        pipeline.setOnZoom { zoom = it }
        pipeline.setOnError { throw AssertionError(it) }
        // Settings and orientation are given before start, so the first frames are already
        // processed.
        pipeline.update(ProcessingSettings(), CameraOrientation.PORTRAIT)
        pipeline.start()
    }

    @After
    fun close() {
        pipeline.close()
        // Runs main-looper work queued during close, so it doesn't leak into the next test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun sceneFramesArriveProcessedByTheCurrentSettings() {
        val plain = pixels(next())
        // The scene's colour bars darken from top to bottom and differ from left to right.
        assertTrue(plain.luma(360, 40) > plain.luma(360, 920) + 30)
        assertTrue(plain.luma(40, 480) > plain.luma(680, 480) + 60)

        val presets = PresetCatalog.load(activity, ControlCatalog.load(activity))
        // The bars run down the frame, so the glitch is set to run across them.
        val echo = presets.first { it.id == PresetId.ECHO_CHAMBER }.applying(ProcessingSettings(axis = GlitchAxis.HORIZONTAL))
        pipeline.update(echo, CameraOrientation.PORTRAIT)
        // Frames still carrying the old settings are released and skipped until one matches echo.
        val processed = pixels(next { it.baseSettings == echo })

        // Mean absolute difference per byte, alpha included, over the whole frame.
        assertTrue(plain.difference(processed) > 8.0)
    }

    @Test
    fun switchingCamerasGivesMirroredFrontFramesAndBack() {
        next { !it.effects.geometry.mirrored }
        // The first report comes after the first frame, so it waits rather than checking at once.
        waitFor { cameras == listOf(true) }

        pipeline.switchCamera()
        val front = pixels(next { it.effects.geometry.mirrored })
        waitFor { cameras == listOf(true, false) }

        assertTrue(pipeline.front)
        // Zoom is reported as unavailable once the front camera is in use.
        assertEquals(CameraZoomSnapshot.UNAVAILABLE, zoom)
        // The front sensor turns the other way, yet the engine frame shows the scene upright and
        // unmirrored; the frame's geometry has the preview mirror it.
        assertTrue(front.luma(360, 40) > front.luma(360, 920) + 30)
        assertTrue(front.luma(40, 480) > front.luma(680, 480) + 60)

        pipeline.switchCamera()
        next { !it.effects.geometry.mirrored }
        waitFor { cameras == listOf(true, false, true) }
        assertFalse(pipeline.front)
    }

    @Test
    fun torchZoomAndFocusReachTheCamera() {
        next()
        waitFor { cameras == listOf(true) }
        pipeline.torch(true)
        pipeline.zoom(2f)
        pipeline.focus(0.25f, 0.75f)

        // All four request fields and the zoom callback must agree. The requests are applied on
        // another thread, so the test polls.
        waitFor {
            val request = CameraStandIn.lastRequest(CameraStandIn.REAR)
            request?.get(CaptureRequest.FLASH_MODE) == CaptureRequest.FLASH_MODE_TORCH &&
                request.get(CaptureRequest.CONTROL_ZOOM_RATIO) == 2f &&
                request.get(CaptureRequest.CONTROL_AF_MODE) == CaptureRequest.CONTROL_AF_MODE_AUTO &&
                request.get(CaptureRequest.CONTROL_AF_REGIONS) != null && zoom.ratio == 2f
        }
        // The rear sensor is turned 90 degrees: the preview's lower left is its lower right.
        val region = CameraStandIn.lastRequest(CameraStandIn.REAR)!!.get(CaptureRequest.CONTROL_AF_REGIONS)!!.single()
        assertTrue(region.x > 2000 && region.y > 1500)
    }

    @Test
    fun pausingAndSuspendingStopFramesUntilStartedAgain() {
        next()
        pipeline.setPaused(true)
        // Paused, no new frame arrives once those in flight are drained.
        assertNull(quiet())
        pipeline.setPaused(false)
        next()

        pipeline.suspendCapture()
        assertNull(quiet())
        pipeline.start()
        // More frames than the pool holds pass, so each was handed back.
        repeat(CapturePolicy.POOL_SIZE + 2) { next() }
    }

    /** The next frame that matches, released like every frame before it. */
    private fun next(matches: (ProcessedFrame) -> Boolean = { true }): ProcessedFrame {
        // Sixty seconds of real time before the test gives up.
        val end = System.nanoTime() + 60_000_000_000L
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val frame = frames.poll(20, TimeUnit.MILLISECONDS) ?: continue
            // Copies the pixels into a new buffer before release, since a released buffer returns
            // to the pool and may be overwritten. duplicate reads from 0 without moving the
            // original's position.
            val copy = frame.copy(pixels = ByteBuffer.allocateDirect(frame.pixels.capacity()).put(frame.pixels.duplicate().apply { position(0) }))
            pipeline.releaseFrame(frame)
            if (matches(copy)) return copy
        }
        throw AssertionError("No matching frame")
    }

    /** A frame still arriving after those in flight have passed, or null. */
    private fun quiet(): ProcessedFrame? {
        Thread.sleep(300)
        // Drains and releases whatever was already queued, so only later frames count.
        while (true) pipeline.releaseFrame(frames.poll() ?: break)
        return frames.poll(500, TimeUnit.MILLISECONDS)
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.nanoTime() + 30_000_000_000L
        while (!condition()) {
            // Fails with "Timed out" after 30 s; the main looper runs between checks.
            check(System.nanoTime() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * An absolute get copies exactly BYTE_COUNT bytes from index 0 and leaves the buffer's
     * position alone.
     */
    private fun pixels(frame: ProcessedFrame) = Pixels(ByteArray(CapturePolicy.BYTE_COUNT).also { frame.pixels.get(0, it) })

    /** A 720x960 BGRA engine frame. */
    private class Pixels(val bytes: ByteArray) {
        fun luma(x: Int, y: Int): Int {
            // Rows are WIDTH pixels of four bytes, so (40, 480) starts at (480·720+40)·4 =
            // 1,382,560.
            val index = (y * CapturePolicy.WIDTH + x) * 4
            // Blue, green and red are weighted 29, 150 and 77, which sum to 256, so shr 8 keeps
            // white at 255.
            return (29 * (bytes[index].toInt() and 255) + 150 * (bytes[index + 1].toInt() and 255) + 77 * (bytes[index + 2].toInt() and 255)) shr 8
        }

        fun difference(other: Pixels): Double =
            bytes.indices.sumOf { Math.abs((bytes[it].toInt() and 255) - (other.bytes[it].toInt() and 255)).toLong() }.toDouble() / bytes.size
    }
}
