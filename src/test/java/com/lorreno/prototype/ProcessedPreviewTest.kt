/*
 * Drives ProcessedPreview under Robolectric with hand-made grey frames and checks what comes out
 * of it. Each test feeds frames with setTexture and waits for each one on the onPresented callback
 * before going on, so frames are handed over one at a time. The shown screen, the saved JPEG and
 * the recorded MP4 are then all checked for the barrel effect by the same centre-and-corner test.
 * open lays the preview out and idles the main looper before any test runs, and close pauses and
 * closes it after each one. startRecording and recorder.stop are called inside queueEvent, and
 * startRecording's result is sent back to the test thread through a queue.
 */
package com.lorreno.prototype

import android.app.Activity
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.ViewGroup
import com.lorreno.stubs.GlWindows
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.jcodec.api.FrameGrab
import org.jcodec.common.io.NIOUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProcessedPreviewTest {
    private lateinit var activity: Activity
    private lateinit var preview: ProcessedPreview
    /**
     * Tests block on this queue with a 30-second timeout, so a frame that is never presented makes
     * poll return null and fails the next assertEquals rather than hanging the run.
     */
    private val presented = LinkedBlockingQueue<ProcessedFrame>()
    /**
     * Holds the sequence numbers whose release callback has run; frame() appends to it under
     * synchronized(released), and the tests expect it to stay empty.
     */
    private val released = mutableListOf<Long>()
    /** Barrel distortion leaves the corners black, so a plain grey frame shows whether the effect ran. */
    private val settings = ProcessingSettings(display = DisplaySettings(barrel = 1f))

    @Before
    fun open() {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // preview added below joins a live window.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        preview = ProcessedPreview(activity, FrameMetrics(activity))
        preview.setOnPresented { presented.add(it) }
        // Sizes the preview to CapturePolicy.WIDTH by CapturePolicy.HEIGHT, the same size the
        // recording test later expects of the MP4's frames.
        activity.setContentView(preview, ViewGroup.LayoutParams(CapturePolicy.WIDTH, CapturePolicy.HEIGHT))
        // Runs everything already posted to the main looper, so any work that setContentView
        // queued is done before a test feeds its first frame.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun close() {
        // Pauses before closing, the same order the pause-and-resume test uses; JUnit runs this
        // method even after a test has failed.
        preview.onPause()
        preview.close()
    }

    @Test
    fun framesArePresentedThroughTheEffectsAndHandedBackOnce() {
        val frames = (1L..3L).map { frame(it) }
        for (frame in frames) {
            preview.setTexture(frame)
            // Each frame must come back through onPresented before the next one is fed, so a
            // dropped frame or an out-of-order frame fails here.
            assertEquals(frame, presented.poll(30, TimeUnit.SECONDS))
        }

        // None of the three frames has had its release callback run at this point, even though
        // later frames followed the first two.
        assertEquals(emptyList<Long>(), released)
        val screen = checkNotNull(GlWindows.lastFrame(preview.holder))
        // Reads the first of each pixel's four bytes and masks it with 0xff, so that values above
        // 127 are not read as negative numbers.
        assertShowsEffect(screen.width, screen.height) { x, y -> screen.rgba.get((y * screen.width + x) * 4).toInt() and 0xff }
    }

    @Test
    fun framesArePresentedAgainAfterPauseAndResume() {
        preview.setTexture(frame(1))
        // The first frame is only waited for, not checked; this makes sure the preview is already
        // presenting before the pause.
        presented.poll(30, TimeUnit.SECONDS)

        // A pause and resume between two frames must neither stop the next frame from being
        // presented nor release any frame.
        preview.onPause()
        preview.onResume()
        val next = frame(2)
        preview.setTexture(next)

        assertEquals(next, presented.poll(30, TimeUnit.SECONDS))
        assertEquals(emptyList<Long>(), released)
    }

    @Test
    fun captureSavesTheShownFrameAsJpegWithMetadata() {
        val photos = LinkedBlockingQueue<Result<Uri>>()
        preview.setOnPhoto { photos.add(it) }
        preview.setTexture(frame(1))
        presented.poll(30, TimeUnit.SECONDS)

        preview.capture()
        // The save result arrives through onPhoto, and getOrThrow rethrows a failed save as the
        // test's failure.
        val uri = checkNotNull(photos.poll(30, TimeUnit.SECONDS)).getOrThrow()

        assertEquals("Pictures/Lorreno", relativePath(uri))
        val bytes = checkNotNull(activity.contentResolver.openInputStream(uri)).use { it.readBytes() }
        val photo = checkNotNull(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
        // Bitmap.getPixel returns ARGB, so shifting right by 16 and masking with 0xff picks out
        // the red channel.
        assertShowsEffect(photo.width, photo.height) { x, y -> photo.getPixel(x, y) shr 16 and 0xff }
        val exif = ExifInterface(bytes.inputStream())
        // The expected image description is read from the app's about.json asset rather than
        // written out here, so the test follows that file.
        val website = activity.assets.open("about.json").bufferedReader().use { org.json.JSONObject(it.readText()).getString("website") }
        assertEquals(website, exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION))
        assertEquals("4.10.0", exif.getAttribute(ExifInterface.TAG_SOFTWARE))
    }

    @Test
    fun recordingSavesAnMp4OfTheProcessedFrames() {
        val videos = LinkedBlockingQueue<Result<Uri>>()
        preview.recorder.onFinished = { videos.add(it) }
        preview.setTexture(frame(1))
        presented.poll(30, TimeUnit.SECONDS)
        val started = LinkedBlockingQueue<Any>()
        // startRecording runs on the preview's event queue; its result, or the string "not
        // started" when it returns null, comes back through the queue so the test thread can check
        // for PORTRAIT.
        preview.queueEvent { started.add(preview.startRecording() ?: "not started") }
        assertEquals(CameraOrientation.PORTRAIT, started.poll(30, TimeUnit.SECONDS))

        // Eight more frames, sequences 2 to 9, are fed for the recorder; whether each one was
        // presented is not checked.
        for (sequence in 2L..9L) {
            preview.setTexture(frame(sequence))
            presented.poll(30, TimeUnit.SECONDS)
        }
        preview.queueEvent { preview.recorder.stop() }
        // This wait is 60 seconds, twice the per-frame timeout, because the MP4 must be finished
        // and saved before onFinished fires.
        val uri = checkNotNull(videos.poll(60, TimeUnit.SECONDS)).getOrThrow()

        assertEquals("Movies/Lorreno", relativePath(uri))
        val file = File.createTempFile("recording", ".mp4")
        // jcodec reads from a file channel, so the MP4 is first copied out of the content provider
        // into a temporary file.
        checkNotNull(activity.contentResolver.openInputStream(uri)).use { input -> file.outputStream().use { input.copyTo(it) } }
        val picture = FrameGrab.createFrameGrab(NIOUtils.readableChannel(file)).nativeFrame
        assertEquals(CapturePolicy.WIDTH, picture.width)
        assertEquals(CapturePolicy.HEIGHT, picture.height)
        // Luma plane; jcodec keeps 0..255 as -128..127.
        assertShowsEffect(picture.width, picture.height) { x, y -> picture.getPlaneData(0)[y * picture.width + x] + 128 }
    }

    /** A mid-grey engine frame (BGRA), released into [released]. */
    private fun frame(sequence: Long): ProcessedFrame {
        // Fills a direct buffer of CapturePolicy.BYTE_COUNT bytes with 128, so every channel,
        // alpha included, is mid-grey.
        val pixels = ByteBuffer.allocateDirect(CapturePolicy.BYTE_COUNT)
        while (pixels.hasRemaining()) pixels.put(GREY.toByte())
        // The third argument grows by 33,333,333 per sequence, about a thirtieth of a second if
        // read as nanoseconds, and EffectFrameState gets sequence / 30.0 at the same rate: frame 3
        // gives 99,999,999 and 0.1.
        return ProcessedFrame(
            pixels, sequence, sequence * 33_333_333L, System.nanoTime(), 0.0, 0.0,
            EffectFrameState(settings, sequence / 30.0, 1L), settings,
            release = { synchronized(released) { released += sequence } },
        )
    }

    /**
     * level maps a pixel to 0..255. The check passes when the centre lies within 12 of grey, so
     * from 117 to 139, and the pixel at (1, 1) near the corner is below 12.
     */
    private fun assertShowsEffect(width: Int, height: Int, level: (Int, Int) -> Int) {
        assertTrue(Math.abs(level(width / 2, height / 2) - GREY) < 12)
        assertTrue(level(1, 1) < 12)
    }

    /**
     * Reads the MediaStore RELATIVE_PATH column of the saved item.
     */
    private fun relativePath(uri: Uri): String =
        checkNotNull(activity.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.RELATIVE_PATH), null, null, null)).use {
            it.moveToFirst()
            // A device's provider adds a trailing slash.
            it.getString(0).trimEnd('/')
        }

    private companion object {
        const val GREY = 128
    }
}
