/*
 * Exercises built-in presets, Random, the Custom rulers, variation, saved slots and recipe copying
 * by comparing processed frames rather than reading internal state. Frames are judged with the
 * base helpers: a difference above 1.0 means a visible change, and below 0.3 means the same
 * picture. stillPicture and changedFrom wait until the screen settles or moves. Custom carousels
 * are reached through choose, which scrolls a strip found by its test tag. Rulers are set by
 * touching a fraction of their travel, and saved slots are also checked in the shared preferences
 * file the app writes.
 */
package com.lorreno.prototype

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.click
import androidx.compose.ui.unit.dp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Presets, Custom, Random and My presets, as the About panel describes them. */
@RunWith(RobolectricTestRunner::class)
class CameraScreenRecipesTest : CameraScreenTest() {
    @Test
    fun eachPresetGivesThePictureItsLook() {
        // stills collects the plain picture and every preset picture that holds still, so each new
        // still preset is compared with all of them.
        val stills = mutableListOf(plainPicture())
        var last = stills[0]
        tap("Presets")
        assertTrue(shows("Mixes you save from Custom will appear here."))
        // Some presets move by themselves, so each one is told from the one before by what it does.
        for ((title, still) in listOf("VHS" to false, "Iridescence" to true, "Old TV" to false, "Echo Chamber" to true, "Broken Air" to false, "Pixelate" to true)) {
            // Picking a preset closes the list (asserted below), so the list is reopened whenever
            // Iridescence is not on screen.
            if (!shows("Iridescence")) tap("Presets")
            tap(title)
            assertFalse(title, shows("Iridescence"))
            // A moving preset only has to differ from the previous picture; a still one is waited
            // on until it settles.
            val next = if (still) stillPicture() else changedFrom(last)
            // Each still preset must differ by more than 1.0 from the plain picture and from every
            // earlier still preset.
            if (still) stills.forEach { assertTrue(title, difference(it, next) > 1.0) }
            if (still) stills += next
            last = next
        }
    }

    @Test
    fun randomFlowsUntilCustomFreezesItAndRandomStartsItAgain() {
        // Random runs from the start, so the picture changes without any input.
        val flowing = changedFrom(waitForPicture())
        // A flowing mix never holds still for a second; a frozen one does, in Custom and after it.
        tap("Custom")
        stillPicture()
        tap("Close Custom")
        val kept = stillPicture()
        tap("Random")
        changedFrom(kept)
        // The frozen mix is the one that was flowing on the screen, not the camera's plain picture.
        assertTrue(difference(kept, flowing) < difference(kept, plainPicture()) / 2)
    }

    @Test
    fun eachParametersRulerSetsItsValueAndResetAllClearsThem() {
        val plain = plainPicture()
        tap("Custom")
        // The catalog supplies each parameter's title, range and step, so expected values follow
        // the app's own definitions.
        val catalog = ControlCatalog.load(activity)
        for (category in CustomCategory.entries) {
            choose("custom-category-strip", category.title)
            for (parameter in category.parameters(catalog)) {
                choose("custom-parameter-strip", parameter.title)
                val ruler = ruler()
                // The ruler's content description names the active parameter, which shows the
                // choice took effect.
                assertEquals(parameter.title, ruler.config[SemanticsProperties.ContentDescription].single())
                touchRuler(0.25f)
                val value = ruler().config[SemanticsProperties.ProgressBarRangeInfo].current
                // A parameter from 0 to 2 should read near 0.5; the tolerance of two steps absorbs
                // the value landing on a nearby step.
                val expected = parameter.minimum + (parameter.maximum - parameter.minimum) / 4
                assertEquals(parameter.title, expected, value, parameter.step * 2)
            }
        }
        tap("Close Custom")
        // Every parameter now sits near a quarter of its range, so the closed picture must move
        // away from plain.
        val mixed = changedFrom(plain)
        tap("Custom")
        tap("Reset all effects")
        tap("Close Custom")
        // After Reset all, the settled picture matches plain again, while the mixed frame stays
        // more than 1.0 away from it.
        assertTrue(difference(stillPicture(), plain) < 0.3)
        assertTrue(difference(mixed, plain) > 1.0)
    }

    @Test
    fun variationMovesAStillMixAroundItsValues() {
        tap("Presets")
        // Echo Chamber settles into a still picture, so movement after this comes from variation.
        tap("Echo Chamber")
        tap("Custom")
        val still = stillPicture()
        choose("custom-category-strip", "Variation")
        touchRuler(1f)
        // Touching the far end sets variation to its top, shown as ±10.0%.
        assertEquals("±10.0%", ruler().config[SemanticsProperties.StateDescription])
        // A non-zero variation keeps the picture moving: it changes once from the still frame and
        // then again from that next frame.
        changedFrom(still)
        val moving = picture()!!
        changedFrom(moving)
    }

    @Test
    fun aMixSavedAsC1IsListedInPresetsAndAppliedFromThere() {
        tap("Presets")
        tap("Echo Chamber")
        val echo = stillPicture()
        tap("Custom")
        tap("My presets")
        tap("Save as C1")
        assertTrue(shows("Saved as C1"))
        // The saved slot must appear as its key in the app's recipes preferences file.
        assertTrue(File(activity.dataDir, "shared_prefs/lorreno-recipes.xml").readText().contains("lorreno.slot.v1.1"))
        tap("Close Custom")
        tap("Presets")
        // VHS moves the picture away from Echo Chamber, so getting back to it proves that C1 was
        // applied.
        tap("VHS")
        changedFrom(echo)
        tap("Presets")
        tap("C1")
        assertTrue(difference(stillPicture(), echo) < 0.3)
    }

    @Test
    fun aSavedMixIsReplacedAppliedAndDeletedInMyPresets_andAnEmptySlotOffersNoMenu() {
        tap("Presets")
        tap("Echo Chamber")
        tap("Custom")
        tap("My presets")
        tap("Save as C1")
        // Only a filled slot offers a Manage entry, so the empty C2 shows none.
        assertFalse(shows("Manage C2"))
        tap("Close Custom")
        tap("Presets")
        tap("Iridescence")
        val iridescence = stillPicture()
        tap("Custom")
        tap("My presets")
        tap("Manage C1")
        tap("Replace with current mix")
        // Replacing asks for confirmation, and this second Replace confirms it.
        tap("Replace")
        assertTrue(shows("Saved as C1"))
        tap("Close Custom")
        tap("Presets")
        tap("VHS")
        changedFrom(iridescence)
        tap("Custom")
        tap("My presets")
        // A saved slot can also be applied straight from My presets.
        tap("C1")
        tap("Close Custom")
        assertTrue(difference(stillPicture(), iridescence) < 0.3)

        tap("Custom")
        tap("My presets")
        tap("Manage C1")
        tap("Delete C1")
        // Deleting also needs confirmation; afterwards C1 is empty, offering Save and no Manage.
        tap("Delete")
        assertTrue(shows("C1 deleted"))
        assertTrue(shows("Save as C1"))
        assertFalse(shows("Manage C1"))
    }

    @Test
    fun copyCurrentRecipePutsTheExactValuesOnTheClipboardAndHoldingShowsThem() {
        waitForPicture()
        tap("Custom")
        // Resetting first leaves tracking as the only value that differs from its default.
        tap("Reset all effects")
        choose("custom-category-strip", "Tape")
        choose("custom-parameter-strip", "Tracking")
        touchRuler(0.25f)
        tap("My presets")
        tap("Copy current recipe")
        assertTrue(shows("Copied"))
        val recipe = checkNotNull(clipboard).lines()
        // The first three lines are the header, the quality and the direction; values carry two
        // decimals, as in tracking=0.25 and syncLoss=0.00.
        assertEquals(listOf("LORRENO MIX v6", "quality=720p", "direction=Vertical"), recipe.take(3))
        assertTrue(recipe.contains("tracking=0.25"))
        assertTrue(recipe.contains("syncLoss=0.00"))

        // Holding the Copied notice shows the recipe in a readable form, and its button must copy
        // exactly the same text again.
        node("Copied").performTouchInput { longClick() }
        assertTrue(shows("LORRENO · MIX v6"))
        assertTrue(shows("0.25"))
        tap("Copy exact recipe values")
        assertEquals(recipe, clipboard!!.lines())
    }

    /** Brings a carousel item into view and taps it, as a user picks a category or parameter. */
    private fun choose(strip: String, title: String) {
        // hasAnyAncestor limits both matchers to the strip with that tag, so a matching title
        // elsewhere on screen is never picked.
        val item = hasContentDescription(title) and hasAnyAncestor(hasTestTag(strip))
        // Scrolls the strip's scrollable container until the item is composed, so an item off
        // screen in a lazy list exists to be clicked.
        compose.onNode(hasScrollToIndexAction() and hasAnyAncestor(hasTestTag(strip))).performScrollToNode(item)
        compose.onNode(item).performClick()
    }

    /**
     * Semantics of the active ruler: its description, range info and state text.
     */
    private fun ruler() = compose.onNodeWithTag("custom-active-slider").fetchSemanticsNode()

    /** Touches the ruler at [fraction] of its travel, which starts and ends 16 dp in from its ends. */
    private fun touchRuler(fraction: Float) = compose.onNodeWithTag("custom-active-slider").performTouchInput {
        // If 16 dp were 40 px on a 400 px ruler, 0.25 would land at 40 + 0.25 × 320 = 120 px.
        val inset = 16.dp.toPx()
        click(Offset(inset + fraction * (width - 2 * inset), height / 2f))
    }
}
