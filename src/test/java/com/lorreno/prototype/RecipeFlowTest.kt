/*
 * Checks the random recipe flow that CameraRecipes and RecipeFlow produce. The camera test samples
 * a live flow, reports one sample as presented and expects stop to freeze exactly that mix, not a
 * later sample. The RecipeFlow tests sample 300 times on fixed seeds. They check that a seed fixes
 * the sequence whatever the call order, that values stay within each control's range and change
 * only the random ingredients, and that snapping is stable.
 */
package com.lorreno.prototype

import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecipeFlowTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val controls = ControlCatalog.load(context)
    private val vhs = PresetCatalog.load(context, controls).first { it.id == PresetId.VHS }.settings
    /**
     * 300 sample times spaced 0.4 s apart, from 0 to 119.6 s.
     */
    private val times = (0 until 300).map { it * 0.4 }

    @Test
    fun cameraRandomFlowsAndCustomFreezesTheMixLastShown() {
        val recipes = CameraRecipes(controls)
        val live = ProcessingSettings()
        recipes.start(live, 0.0, 7uL)
        // At 3.5 flow seconds per second, 40 s of camera time crosses several cycles.
        val shown = (0..40).map { recipes.sample(live, it.toDouble(), 1L) }
        // More than 10 distinct mixes among the 41 samples show that the flow keeps moving across
        // cycles.
        assertTrue(shown.map { it.recipe.settings }.distinct().size > 10)
        val last = shown.last()
        // didPresent gets a frame whose effect state carries the last sample's settings and its
        // flowId; a further sample at 45 s follows, yet stop must still return the presented mix.
        recipes.didPresent(ProcessedFrame(ByteBuffer.allocate(4), 1, 1, 1, 0.0, 0.0, EffectFrameState(last.recipe.settings, 40.0, 1L), live, last.flowId) {})
        recipes.sample(live, 45.0, 1L)

        val frozen = recipes.stop(live, 50.0, 1L)

        assertEquals(last.recipe.settings, frozen)
        // Once frozen, sampling with the frozen settings as the live settings returns them
        // unchanged.
        assertEquals(frozen, recipes.sample(frozen, 60.0, 1L).recipe.settings)
    }

    @Test
    fun aSeedGivesOneSequenceWhateverOrderItIsSampledIn() {
        val forward = RecipeFlow(vhs, 42uL, controls).let { flow -> times.map { flow.sample(it) } }
        // The same times are sampled in reverse on a fresh flow with the same seed, so equality
        // shows that each sample depends only on the seed and the time, not on earlier calls.
        val backward = RecipeFlow(vhs, 42uL, controls).let { flow -> times.reversed().map { flow.sample(it) }.reversed() }

        assertEquals(forward, backward)
        // Seed 43 must give a different sequence from seed 42.
        assertNotEquals(forward, RecipeFlow(vhs, 43uL, controls).let { flow -> times.map { flow.sample(it) } })
    }

    @Test
    fun eachCycleHoldsANewOnStepMixAndLeavesTheRestOfTheBase() {
        val flow = RecipeFlow(vhs, 42uL, controls)
        val frames = times.map { flow.sample(it) }
        val ingredients = RandomIngredient.entries.map { it.control }.toSet()
        for (frame in frames) for (control in controls) {
            val value = control.id.value(frame.settings)
            // Every value stays within its control's minimum and maximum, and any control that is
            // not a random ingredient keeps the VHS preset's value.
            assertTrue(value in control.minimum..control.maximum)
            if (control.id !in ingredients) assertEquals(control.id.value(vhs), value)
        }
        // Keeps one holding frame per cycle: distinctBy keeps the first frame of each cycle.
        val holds = frames.filter { it.holding }.distinctBy { it.cycle }

        assertTrue(holds.size > 5)
        holds.forEach { assertEquals(it.settings, flow.snapped(it.settings)) }
        // Held mixes already sit on their controls' steps, and each held mix differs from the one
        // held in the cycle before it.
        holds.zipWithNext().forEach { (first, second) -> assertNotEquals(first.settings, second.settings) }
    }

    @Test
    fun snappingTwiceChangesNothing() {
        val flow = RecipeFlow(ProcessingSettings(), 5uL, controls)
        // Only frames between holds are tried, since those are the ones that may lie off their
        // controls' steps.
        for (frame in times.map { flow.sample(it) }.filter { !it.holding }) {
            val snapped = flow.snapped(frame.settings)
            assertEquals(snapped, flow.snapped(snapped))
        }
    }
}
