/*
 * Drives MainActivity's photo editor through its Compose UI under Robolectric: opening a photo
 * from the picker or a share, presets, custom, random and original, and saving a PNG to
 * MediaStore. start builds the activity and pick answers the picker request. until polls a
 * condition while pump advances Compose and the main looper. frame grabs the screen and crops out
 * the fitted photo, and shown, changedFrom and rendered wait on it until the picture settles,
 * changes or can be saved. Tests must call start or pick before any helper that touches activity.
 */
package com.lorreno.prototype

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.zip.CRC32
import kotlin.math.abs
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PhotoEditorTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val application = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var activity: MainActivity
    private lateinit var controller: ActivityController<MainActivity>

    @Test
    fun photoFromTheSystemPickerOpensInTheEditor() {
        pick(photo())
        until { frame() != null }
        // The photo's size appears as text once it has loaded.
        compose.onNodeWithText("320 × 240", substring = true).assertExists()
    }

    @Test
    fun sharedPhotoOpensInTheEditor() {
        start(
            Intent(Intent.ACTION_SEND).setClass(application, MainActivity::class.java)
                .setType("image/png").putExtra(Intent.EXTRA_STREAM, photo()),
        )
        until { frame() != null }
        compose.onNodeWithText("320 × 240", substring = true).assertExists()
        compose.onNodeWithContentDescription("Close photo editor").assertExists()
    }

    @Test
    fun abandonedFirstPickClosesTheEditor() {
        pick(null)
        // Cancelling the first pick leaves no preview and brings back the Edit button.
        compose.onNodeWithTag("editor-preview-frame").assertDoesNotExist()
        compose.onNode(hasText("Edit", substring = true) and hasClickAction()).assertExists()
    }

    @Test
    fun closeUnderPhotosClosesTheEditorWhileThePickerIsOpen() {
        start()
        compose.onNode(hasText("Edit", substring = true) and hasClickAction()).performClick()
        pump()
        // Close is pressed while the picker request is still open, with no result delivered.
        compose.onNodeWithText("Close").performClick()
        pump()
        compose.onNode(hasText("Edit", substring = true) and hasClickAction()).assertExists()
    }

    @Test
    fun presetsChangeTheDisplayedFrame() {
        pick(photo())
        val iridescence = preset("Iridescence")
        val echo = preset("Echo Chamber")
        // Each preset call waits until the new frame can be saved before capturing it.
        assertFalse(iridescence.sameAs(echo))
    }

    @Test
    fun customChangesTheDisplayedFrame() {
        pick(photo())
        preset("Iridescence")
        compose.onNodeWithText("Custom").performScrollTo().performClick()
        val before = shown()
        val slider = compose.onNodeWithTag("custom-active-slider")
        val range = slider.fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo]
        // Moves the slider to its top unless it is already there, else to its bottom, so the value
        // always changes; with range 0..1 and current 1 the target is 0.
        val target = if (range.current < range.range.endInclusive) range.range.endInclusive else range.range.start
        slider.performSemanticsAction(SemanticsActions.SetProgress) { it(target) }
        changedFrom(before)
    }

    @Test
    fun randomChangesTheDisplayedFrame() {
        pick(photo())
        val still = preset("Iridescence")
        compose.onNodeWithText("Random").performClick()
        // The frame must move away from the preset's, then change once more from that new frame.
        changedFrom(changedFrom(still))
    }

    @Test
    fun originalShowsThePhotoAsChosen() {
        pick(photo())
        val edited = preset("Iridescence")
        compose.onNodeWithText("Original").performClick()
        val original = shown()
        assertFalse(original.sameAs(edited))
        // Away from the frame's soft edge and the lines between the quadrants, every pixel is the
        // photo's own colour.
        val (width, height) = original.width to original.height
        // Six pixels are skipped at each border and two around the centre lines.
        for (y in 6 until height - 6) for (x in 6 until width - 6) {
            if (abs(x - width / 2) > 2 && abs(y - height / 2) > 2) {
                // x * 2 / width and y * 2 / height are each 0 or 1; on a 640×480 frame, (500, 100)
                // gives 1 + 0, green.
                assertEquals(QUADRANTS[x * 2 / width + 2 * (y * 2 / height)], original.getPixel(x, y))
            }
        }
    }

    @Test
    fun savedPngInPicturesLorrenoCarriesTheTextAndBothChunks() {
        pick(photo())
        preset("Iridescence")
        val plain = save()
        compose.onNodeWithText("Aa").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("HELLO")
        compose.onNodeWithText("Apply").performClick()
        // Passing the first save's id makes save accept only a newer MediaStore row.
        val labelled = save(plain.second)

        for ((bytes, _) in listOf(plain, labelled)) {
            val chunks = pngChunks(bytes)
            assertEquals(listOf("IHDR", "tEXt", "iTXt"), chunks.take(3).map { it.first })
            assertEquals("IEND", chunks.last().first)
            // tEXt is Latin-1 and iTXt is UTF-8; each begins with its keyword and a NUL separator.
            assertTrue(String(chunks[1].second, Charsets.ISO_8859_1).startsWith("Software\u0000"))
            assertTrue(String(chunks[2].second, Charsets.UTF_8).startsWith("Description\u0000"))
        }
        val without = BitmapFactory.decodeByteArray(plain.first, 0, plain.first.size)
        val with = BitmapFactory.decodeByteArray(labelled.first, 0, labelled.first.size)
        assertEquals(320, with.width)
        // The label is drawn in the middle; the effects spread it along its rows only.
        val changed = (0 until 240).flatMap { y -> (0 until 320).filter { x -> without.getPixel(x, y) != with.getPixel(x, y) }.map { x -> x to y } }
        // Some change must fall in the 80×30 box around the centre (160, 120), while no change may
        // reach rows above 40 or from 200 down.
        assertTrue(changed.any { (x, y) -> x in 120 until 200 && y in 105 until 135 })
        assertTrue(changed.all { (_, y) -> y in 40 until 200 })
    }

    @Test
    fun anEditWhileAPhotoOpensKeepsThatPhoto() {
        pick(photo())
        preset("Iridescence")
        compose.onNodeWithText("Presets").performClick()
        // A second photo is shared while the panel is open; its read waits until the edit is made.
        val file = File(application.cacheDir, "second.png")
        file.outputStream().use { Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        Robolectric.setupContentProvider(SlowPhotos::class.java, "slow.photos")
        SlowPhotos.file = file
        // The shared photo's read blocks in SlowPhotos.openFile until the latch is counted down,
        // after Echo Chamber is picked.
        controller.newIntent(
            Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://slow.photos/second.png")),
        )
        compose.onNodeWithText("Echo Chamber").performClick()
        SlowPhotos.opened.countDown()
        // The second photo must still arrive, and the opening notice must be gone.
        until { compose.onAllNodes(hasText("160 × 120", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Opening photo…").assertDoesNotExist()
    }

    /** Photos whose file opens only once the test lets it. */
    class SlowPhotos : ContentProvider() {
        companion object {
            /**
             * One count shared by every instance; once counted down, later opens do not wait.
             */
            val opened = CountDownLatch(1)
            lateinit var file: File
        }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // Blocks the thread that opens the file until the test counts the latch down.
            opened.await()
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, arguments: Array<String>?, order: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, arguments: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, arguments: Array<String>?) = 0
    }

    private fun start(intent: Intent = Intent(application, MainActivity::class.java)) {
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        // setup runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
        pump()
    }

    /** Opens the editor from the camera screen and answers the system picker with [uri], or cancels it. */
    private fun pick(uri: Uri?) {
        start()
        compose.onNode(hasText("Edit", substring = true) and hasClickAction()).performClick()
        pump()
        // Pressing Edit must have started an activity for result; its intent is answered below.
        val request = checkNotNull(shadowOf(activity).nextStartedActivityForResult)
        shadowOf(activity).receiveResult(
            request.intent,
            if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            uri?.let { Intent().setData(it) },
        )
        pump()
    }

    /** A 320×240 PNG of four solid quadrants, put in MediaStore as any gallery photo. */
    private fun photo(): Uri {
        val bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)
        // x / 160 + 2 * (y / 120) maps the four quadrants to red top-left, green top-right, blue
        // bottom-left and yellow bottom-right.
        for (y in 0 until 240) for (x in 0 until 320) bitmap.setPixel(x, y, QUADRANTS[x / 160 + 2 * (y / 120)])
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "quadrants.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        }
        // The row goes into Robolectric's MediaStore, where the picker's answer and later queries
        // find it.
        val uri = checkNotNull(application.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values))
        application.contentResolver.openOutputStream(uri)!!.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return uri
    }

    private fun preset(title: String): Bitmap {
        // Presets is usable only once a frame shows and the button is enabled.
        until { frame() != null && compose.onAllNodes(hasText("Presets") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Presets").performClick()
        compose.onNodeWithText(title).performClick()
        return rendered()
    }

    /** Presses Save to gallery and returns the new PNG in Pictures/Lorreno with its MediaStore id. */
    private fun save(after: Long = -1): Pair<ByteArray, Long> {
        // Waits for Save to be enabled, so the current recipe has been shown before saving.
        rendered()
        compose.onNodeWithText("Save to gallery").performClick()
        until { compose.onAllNodes(hasText("Saved to gallery")).fetchSemanticsNodes().isNotEmpty() }
        val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.RELATIVE_PATH, MediaStore.Images.Media.MIME_TYPE)
        application.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null)!!.use {
            while (it.moveToNext()) {
                val id = it.getLong(0)
                // Returns the first row the cursor yields with an id above after and a relative
                // path of Pictures/Lorreno, trailing slash ignored.
                if (id > after && it.getString(1).trimEnd('/') == "Pictures/Lorreno") {
                    assertEquals("image/png", it.getString(2))
                    val uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toString())
                    return application.contentResolver.openInputStream(uri)!!.use { stream -> stream.readBytes() } to id
                }
            }
        }
        throw AssertionError("No PNG in Pictures/Lorreno")
    }

    /** The chunks of a PNG as type and data; checks the signature and every CRC. */
    private fun pngChunks(bytes: ByteArray): List<Pair<String, ByteArray>> {
        val buffer = ByteBuffer.wrap(bytes)
        // ByteBuffer reads big-endian by default, so these two ints are the eight-byte PNG
        // signature in order.
        assertEquals(0x89504E47.toInt(), buffer.getInt())
        assertEquals(0x0D0A1A0A, buffer.getInt())
        val chunks = mutableListOf<Pair<String, ByteArray>>()
        while (buffer.hasRemaining()) {
            // Each chunk is a length, a four-byte type, the data and a CRC over type and data; a
            // truncated file throws from the buffer reads.
            val data = ByteArray(buffer.getInt())
            val type = ByteArray(4).also { buffer.get(it) }
            buffer.get(data)
            val crc = CRC32().apply { update(type); update(data) }
            // CRC32.value is a Long; toInt keeps its low 32 bits to compare with the signed int
            // read.
            assertEquals(crc.value.toInt(), buffer.getInt())
            chunks += String(type, Charsets.US_ASCII) to data
        }
        return chunks
    }

    /** The picture once it has settled: two screens in a row show the same. */
    private fun shown(): Bitmap {
        var previous: Bitmap? = null
        var current: Bitmap? = null
        // On the first pass previous is null, so at least two captures are always taken and
        // compared.
        until {
            previous = current
            current = frame()
            previous?.sameAs(current) == true
        }
        return checkNotNull(current)
    }

    private fun changedFrom(before: Bitmap): Bitmap {
        var current = before
        // A missing frame counts as unchanged, so the wait goes on.
        until { current = frame() ?: before; !current.sameAs(before) }
        return current
    }

    /** The frame of the current recipe, once the editor has shown it and so offers to save it. */
    private fun rendered(): Bitmap {
        var current: Bitmap? = null
        // Captures a frame on every pass and returns the one taken when Save became enabled.
        until { current = frame(); compose.onAllNodes(hasText("Save to gallery") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        return checkNotNull(current)
    }

    /** The photo as the screen shows it (fitted in the preview), or null while there is no picture to show. */
    private fun frame(): Bitmap? {
        // Exactly one node whose description contains photograph must exist; none or several give
        // null.
        val image = compose.onAllNodes(hasContentDescription("photograph", substring = true)).fetchSemanticsNodes()
            .singleOrNull()?.boundsInWindow ?: return null
        val root = activity.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        // Fits 320×240 inside the image bounds; for 960×960 bounds, scale = min(3, 4) = 3, a
        // 960×720 crop starting (960 - 720) / 2 = 120 below the top.
        val scale = minOf(image.width / 320, image.height / 240)
        return Bitmap.createBitmap(
            screen,
            (image.left + (image.width - 320 * scale) / 2).roundToInt(),
            (image.top + (image.height - 240 * scale) / 2).roundToInt(),
            (320 * scale).toInt(),
            (240 * scale).toInt(),
        )
    }

    private fun until(condition: () -> Boolean) {
        // Any wait gives up after 60 seconds, failing with timed out.
        val end = System.nanoTime() + 60_000_000_000L
        while (!condition()) {
            assertTrue("timed out", System.nanoTime() < end)
            pump()
            // The real sleep gives decoders and renderers on other threads time to progress
            // between looper steps.
            Thread.sleep(30)
        }
    }

    private fun pump() {
        compose.waitForIdle()
        // Compose settles first, then the main looper advances 40 ms of posted work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
    }

    private companion object {
        val QUADRANTS = intArrayOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW)
    }
}
