/*
 * Covers text labels drawn into the processed picture: Tape and Plain labels, their colour,
 * clearing, gestures, double-tap editing and refused input. The text and color properties find the
 * editor's fields by their set-text action and label text, so they resolve only while the editor
 * is open. Gestures are made on the preview frame in pixel offsets from its centre. opensEditor
 * double-taps a point to probe whether a label covers it, which checks position, size and rotation
 * without reading label state.
 */
package com.lorreno.prototype

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.lorreno.stubs.GlWindows
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Text on the picture: Tape and Plain labels, added, moved, resized, turned, edited and deleted. */
@RunWith(RobolectricTestRunner::class)
class CameraScreenTextTest : CameraScreenTest() {
    /**
     * Looked up afresh on each access, since the editor comes and goes.
     */
    private val text get() = compose.onNode(hasSetTextAction() and hasText("Text"))
    private val color get() = compose.onNode(hasSetTextAction() and hasText("Color"))

    @Test
    fun tapeAndPlainLabelsInTheChosenColourGoIntoThePicture() {
        val plain = plainPicture()
        tap("Tape text")
        text.performTextInput("hello")
        tap("Apply")
        val taped = changedFrom(plain)

        tapControl("Label")
        tap("Plain")
        text.performTextInput("Hi")
        // Red fills the colour field with its hex value, in uppercase and without a hash.
        tap("Red")
        assertEquals("FF4444", color.fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
        // Lowercase hex that is typed in is shown in uppercase.
        color.performTextReplacement("3a6f00")
        assertEquals("3A6F00", color.fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
        tap("Apply")
        // The picture must gain more than 20 pixels within 40 of 3A6F00, summed over red, green
        // and blue, compared with the frame showing only the tape label.
        waitFor { pixelsNear(picture()!!, 0x3A, 0x6F, 0x00) > pixelsNear(taped, 0x3A, 0x6F, 0x00) + 20 }

        tap("Tape text")
        assertFalse(shows("Erase"))
        assertTrue(shows("Random"))
        // The labels stay in the settled picture after the editor is left.
        assertTrue(difference(stillPicture(), plain) > 1.0)
    }

    @Test
    fun clearTakesTheLabelsOutOfThePicture() {
        val plain = plainPicture()
        tap("Tape text")
        text.performTextInput("hello")
        tap("Apply")
        changedFrom(plain)
        tap("Clear")
        assertTrue(difference(stillPicture(), plain) < 0.3)
    }

    @Test
    fun aLabelIsDraggedResizedTurnedAndDeleted() {
        val plain = plainPicture()
        tap("Tape text")
        text.performTextInput("HI")
        tap("Apply")
        // A label takes touches over its frame, and at least 48 dp around its centre.
        val start = centre()
        // The drag moves the label 80 px straight down.
        val moved = start + Offset(0f, 80f)
        drag(start, moved)
        // After the drag, the old spot no longer opens the editor and the new one does.
        assertFalse(opensEditor(start))
        assertTrue(opensEditor(moved))

        // A point 32 px below the centre is outside the label until a pinch spreads each finger
        // from 15 px to 60 px out.
        assertFalse(opensEditor(moved + Offset(0f, 32f)))
        twoFingers(moved, 15f, 60f, 0f)
        assertTrue(opensEditor(moved + Offset(0f, 32f)))

        // A point 50 px below is outside the label until the fingers, held 40 px out, turn it by
        // 90°.
        assertFalse(opensEditor(moved + Offset(0f, 50f)))
        twoFingers(moved, 40f, 40f, 90f)
        assertTrue(opensEditor(moved + Offset(0f, 50f)))

        tap("Erase")
        assertFalse(opensEditor(moved))
        tap("Tape text")
        // With the label erased, the settled picture matches plain again.
        assertTrue(difference(stillPicture(), plain) < 0.3)
    }

    @Test
    fun doubleTappingALabelEditsItsText() {
        waitForPicture()
        tap("Tape text")
        text.performTextInput("ONE")
        tap("Apply")
        // cancel = false leaves the editor open, so its field can be read.
        assertTrue(opensEditor(centre(), cancel = false))
        assertEquals("ONE", text.fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
        text.performTextReplacement("TWO")
        tap("Apply")
        assertTrue(opensEditor(centre(), cancel = false))
        assertEquals("TWO", text.fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
    }

    @Test
    fun emptyTextAndAnIncompleteOrInvalidHexColourAreRefused() {
        waitForPicture()
        tap("Tape text")
        // Apply stays disabled while the text is empty.
        node("Apply").assertIsNotEnabled()
        text.performTextInput("Hi")
        node("Apply").assertIsEnabled()
        tap("Plain")
        // Three hex digits are incomplete: Apply is disabled and the colour field reports an
        // error.
        color.performTextReplacement("3a6")
        node("Apply").assertIsNotEnabled()
        assertTrue(SemanticsProperties.Error in color.fetchSemanticsNode().config)
        // Non-hex characters are refused, and the field keeps 3A6.
        color.performTextReplacement("zz")
        assertEquals("3A6", color.fetchSemanticsNode().config[SemanticsProperties.EditableText].text)
        // Switching back to Tape enables Apply despite the incomplete colour.
        tap("Tape")
        node("Apply").assertIsEnabled()
    }

    /** The label bar scrolls within the picture, so a control may first need scrolling to. */
    private fun tapControl(label: String) {
        node(label).performScrollTo()
        tap(label)
    }

    /**
     * Centre of the preview frame in its own pixel coordinates, the same space performTouchInput
     * uses.
     */
    private fun centre(): Offset = compose.onNodeWithTag("camera-preview-frame").fetchSemanticsNode().size.let { Offset(it.width / 2f, it.height / 2f) }

    private fun drag(from: Offset, to: Offset) = compose.onNodeWithTag("camera-preview-frame").performTouchInput {
        down(from)
        // Ten equal steps; for the 80 px drag each step moves 8 px.
        for (step in 1..10) moveTo(from + (to - from) * (step / 10f))
        up()
    }

    /** Two fingers on either side of [at], from [from] to [to] pixels out, turning by [degrees]. */
    private fun twoFingers(at: Offset, from: Float, to: Float, degrees: Float) = compose.onNodeWithTag("camera-preview-frame").performTouchInput {
        fun finger(step: Int, side: Int): Offset {
            // The fingers start on a vertical line through at (90°) and turn by a tenth of degrees
            // per step; side 1 and -1 put them opposite each other.
            val angle = Math.toRadians(90.0 + degrees * step / 10.0)
            // Reach grows linearly: from 15 to 60 it is 19.5 px at step 1 and 60 px at step 10.
            val reach = (from + (to - from) * step / 10f) * side
            return at + Offset((cos(angle) * reach).toFloat(), (sin(angle) * reach).toFloat())
        }
        down(0, finger(0, 1))
        down(1, finger(0, -1))
        for (step in 1..10) {
            updatePointerTo(0, finger(step, 1))
            updatePointerTo(1, finger(step, -1))
            move()
        }
        up(0)
        up(1)
    }

    /** Double-taps the picture at [point]; true when that opened a label's editor (then left with Cancel). */
    private fun opensEditor(point: Offset, cancel: Boolean = true): Boolean {
        compose.onNodeWithTag("camera-preview-frame").performTouchInput { doubleClick(point) }
        // The editor's title appearing shows that the double tap hit a label.
        val opened = shows("Tape label")
        if (opened && cancel) tap("Cancel")
        return opened
    }

    private fun pixelsNear(frame: GlWindows.Frame, red: Int, green: Int, blue: Int): Int =
        (0 until frame.width * frame.height).count { index ->
            val at = index * 4
            // A pixel counts as near when its summed distance over red, green and blue is under
            // 40; alpha is ignored.
            Math.abs((frame.rgba.get(at).toInt() and 0xff) - red) + Math.abs((frame.rgba.get(at + 1).toInt() and 0xff) - green) +
                Math.abs((frame.rgba.get(at + 2).toInt() and 0xff) - blue) < 40
        }
}
