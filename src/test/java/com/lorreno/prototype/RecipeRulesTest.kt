/*
 * Checks the rules behind presets and custom recipes. It covers the preset that each preset's
 * settings name, the editor keeping a preset selected until a setting other than the profile
 * changes, snapping values to a control's step, the FFT and STRESS profile defaults, and the text
 * form of a recipe. The catalogues are loaded from the test app's context, and the editor keeps
 * its custom recipe in that context's shared preferences.
 */
package com.lorreno.prototype

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecipeRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val controls = ControlCatalog.load(context)
    private val presets = PresetCatalog.load(context, controls)

    @Test
    fun eachPresetNamesItselfAndPixelateSetsItsSize() {
        presets.forEach { assertEquals(it.id, it.settings.preset) }
        // Among the presets, only PIXELATE is checked for a pixel size, which must be 8.
        assertEquals(8, presets.first { it.id == PresetId.PIXELATE }.settings.pixelSize)
    }

    @Test
    fun aPresetStaysSelectedUntilASettingChanges() {
        // The editor's custom recipe store is backed by the shared preferences named
        // CustomRecipeStore.PREFERENCES.
        val editor = PhotoEditorController(
            context, controls, presets,
            CustomRecipeStore(context.getSharedPreferences(CustomRecipeStore.PREFERENCES, Context.MODE_PRIVATE), SavedRecipeCodec(controls)),
        )
        editor.actions.onPreset(PresetId.VHS)
        // Changing only the profile keeps VHS selected and does not mark the recipe as
        // custom-edited.
        editor.actions.onSettings(editor.settings.copy(profile = EffectProfile.FFT))
        assertEquals(PresetId.VHS, editor.settings.preset)
        assertFalse(editor.customEdited)

        val edited = editor.settings.copy(wander = 0.02f)
        // Changing wander clears the preset and marks the recipe as edited; the stored settings
        // equal the edit with its preset set to null.
        editor.actions.onSettings(edited)

        assertNull(editor.settings.preset)
        assertEquals(edited.copy(preset = null), editor.settings)
        assertTrue(editor.customEdited)
    }

    @Test
    fun aValueSnapsToItsControlsOwnStep() {
        val chroma = controls.first { it.id == ControlId.CHROMA_SMEAR }
        // Uses chroma smear's own step from the catalogue, which must take .237 to .24.
        assertEquals(.24f, chroma.snapped(.237f))
        // With a step of .5 from 0, 3.2 is 6.4 steps, which rounds to 6 steps, giving 3.0.
        assertEquals(3f, chroma.copy(minimum = 0f, maximum = 10f, step = .5f).snapped(3.2f))
    }

    @Test
    fun theFftProfileSetsGainAndSplitAndCombinedAddsStripes() {
        val fft = ProcessingSettings.forProfile(EffectProfile.FFT)
        val combined = ProcessingSettings.forProfile(EffectProfile.STRESS)

        assertEquals(.65f, fft.spectral.spectralGain)
        assertEquals(.3f, fft.spectral.rgbSplit)
        assertTrue(fft.spectral.hasEffect)
        // STRESS must equal FFT's settings with only the profile changed and stripes set to .65.
        assertEquals(fft.copy(profile = EffectProfile.STRESS, stripes = .65f), combined)
    }

    @Test
    fun theRecipeTextListsEveryControlOnceWithoutNegativeZero() {
        val chroma = controls.first { it.id == ControlId.CHROMA_SMEAR }
        // Puts negative zero into chroma smear, which must be printed as 0.00 rather than -0.00.
        val settings = chroma.id.applying(ProcessingSettings(), -0f)

        val lines = RecipeSnapshot(settings, controls).text.lines()

        assertTrue("chromaSmear=0.00" in lines)
        // Counts the lines that begin with some control's key and "=", which must match the number
        // of controls.
        assertEquals(controls.size, lines.count { line -> controls.any { line.startsWith(it.id.key + "=") } })
        assertTrue(lines.indexOf("LORRENO SIGNAL v4") > lines.indexOf("codecQuality=1.00"))
    }
}
