/*
 * Checks GlEffectPipeline's effects by rendering a 720×960 BGRA scene (grey 40 background, a white
 * disc and a red block) and probing RGB values at chosen points. Each test turns on one setting in
 * ProcessingSettings, and render uploads the bytes, applies the settings at a given time, and
 * reads the result back as RGBA. The fields create OffscreenGl before the pipeline, and close
 * releases them in reverse order. Because input is BGRA and output is RGBA, expectations for an
 * untouched picture use the scene with red and blue swapped.
 */
package com.lorreno.prototype

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlin.math.hypot
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlEffectPipelineTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val gl = OffscreenGl()
    private val pipeline = GlEffectPipeline(context, WIDTH, HEIGHT)

    @After
    fun close() {
        pipeline.close()
        gl.close()
    }

    @Test
    fun neutralSettingsLeaveThePictureAsItWas() {
        // swapRedBlue changes the fresh scene in place, so the neutral pipeline must reproduce
        // every byte, alpha included.
        assertArrayEquals(scene().swapRedBlue(), render(ProcessingSettings()))
    }

    @Test
    fun radialRgbPushesRedOutwardAndRainbowRingsTheHighlight() {
        val split = render(ProcessingSettings(spatial = SpatialSettings(radialRGB = 1f)))
        // The disc lies up and left of the centre: red spills on its far side, blue on its near side.
        assertEquals(listOf(255, 40, 40), split.rgb(170, 266))
        // Both probes lie just outside the disc: (170, 266) is hypot(30, 34) ≈ 45 from its centre
        // on the side away from the picture's centre (360, 480), and (230, 327) is hypot(30, 27) ≈
        // 40.4 away on the side facing it.
        assertEquals(listOf(40, 40, 255), split.rgb(230, 327))
        val rainbow = render(ProcessingSettings(spatial = SpatialSettings(rainbow = 1f)))
        // The hue changes across the ring beside the disc's right edge.
        val ring = (2..20 step 6).map { rainbow.rgb(240 + it, 300) }
        assertTrue(ring.all { it.max() - it.min() > 60 })
        assertTrue(ring.map { it.indexOf(it.max()) }.distinct().size > 2)
        // The far corner is untouched, so the rainbow stays near the highlight.
        assertEquals(listOf(40, 40, 40), rainbow.rgb(50, 900))
    }

    @Test
    fun stripesTurnRowsIntoBrightLinesAcrossTheAxis() {
        val vertical = render(ProcessingSettings(stripes = .65f))
        // Column 100 over rows 480 to 539 must hold both bright and nearly black red values.
        val column = (480 until 540).map { vertical.rgb(100, it)[0] }
        assertTrue(column.max() > 150 && column.min() < 20)
        // Along a row the stripe value never changes, so stripes vary only from row to row.
        assertTrue((0 until 300).all { vertical.rgb(it, 510) == vertical.rgb(0, 510) })
        val horizontal = render(ProcessingSettings(stripes = .65f, axis = GlitchAxis.HORIZONTAL))
        // With the horizontal axis the same stripes run the other way: one column stays constant
        // down those rows.
        assertTrue((480 until 540).all { horizontal.rgb(100, it) == horizontal.rgb(100, 480) })
    }

    @Test
    fun gradeCrushesTheBlackPointAndRaisesContrast() {
        // Black point .5 takes grey 40 to 0, the disc stays white, and the red block (BGRA 20, 40,
        // 230, so RGB 230, 40, 20) becomes pure red.
        val graded = render(ProcessingSettings(signal = SignalSettings(blackPoint = .5f, signalContrast = .5f)))
        assertEquals(listOf(0, 0, 0), graded.rgb(10, 10))
        assertEquals(listOf(255, 255, 255), graded.rgb(200, 300))
        assertEquals(listOf(255, 0, 0), graded.rgb(500, 750))
    }

    @Test
    fun damageTurnsTheHueAndJitterSlidesWholeRows() {
        val turned = render(ProcessingSettings(signal = SignalSettings(colorPhase = .5f))).rgb(500, 750)
        // The phase turn moves the red block so that blue leads, then red, then green.
        assertTrue(turned[2] > turned[0] && turned[0] > turned[1])
        val source = scene().swapRedBlue()
        val jittered = render(ProcessingSettings(signal = SignalSettings(lineJitter = 1f)), time = 1.0)
        // For each row through the disc, this finds the first shift in -15..15 for which the whole
        // row is the source rotated with wrap-around; with shift 3, output x = 0 holds source x =
        // 717. If no shift fits, first throws, so every row must be a pure cyclic slide.
        val shifts = (270 until 330).map { y ->
            (-15..15).first { shift ->
                (0 until WIDTH).all { x -> jittered.rgb(x, y) == source.rgb(Math.floorMod(x - shift, WIDTH), y) }
            }
        }
        // More than five distinct shifts over 60 rows means rows move independently rather than as
        // one block.
        assertTrue(shifts.distinct().size > 5)
    }

    @Test
    fun softnessBlursAlongTheRows() {
        val soft = render(ProcessingSettings(signal = SignalSettings(signalSoftness = 1f)))
        // Across the disc's left edge at x = 160, at least 8 of the 20 pixels must take in-between
        // red values, while the disc's centre keeps full white.
        assertTrue((150 until 170).count { soft.rgb(it, 300)[0] in 60..235 } >= 8)
        assertEquals(listOf(255, 255, 255), soft.rgb(200, 300))
    }

    @Test
    fun crtDrawsScanlinesAMaskAGlowAndPersistence() {
        val beam = render(ProcessingSettings(display = DisplaySettings(crtBeam = 1f)))
        // Eight neighbouring rows give more than three colours (scanlines) while row 500 stays
        // constant across 100 columns.
        assertTrue((500 until 508).map { beam.rgb(100, it) }.distinct().size > 3)
        assertTrue((100 until 200).all { beam.rgb(it, 500) == beam.rgb(100, 500) })
        val mask = render(ProcessingSettings(display = DisplaySettings(crtMask = 1f)))
        // Six neighbouring columns give more than three colours, so the mask varies along x.
        assertTrue((100 until 106).map { mask.rgb(it, 500) }.distinct().size > 3)
        val glow = render(ProcessingSettings(display = DisplaySettings(crtGlow = 1f)))
        // (250, 300) is 50 pixels from the disc's centre, outside it, yet must glow at least 20
        // levels above the far corner.
        assertTrue(glow.rgb(250, 300)[0] - glow.rgb(50, 900)[0] > 20)
        val persistence = ProcessingSettings(display = DisplaySettings(persistence = 1f))
        // The first render fills the persistence history; the second moves the disc to x = 500.
        render(persistence)
        val moved = render(persistence, scene(discX = 500))
        // The old disc position still shows bright in every channel, while (350, 300), bright in
        // neither frame, stays at grey 40.
        assertTrue(moved.rgb(200, 300).all { it > 200 })
        assertEquals(listOf(40, 40, 40), moved.rgb(350, 300))
    }

    @Test
    fun barrelCurvesThePictureIntoBlackCorners() {
        val curved = render(ProcessingSettings(display = DisplaySettings(barrel = 1f)))
        // The corner is pushed outside the curved picture and comes out black, while the centre
        // keeps the scene's grey.
        assertEquals(listOf(0, 0, 0), curved.rgb(0, 0))
        assertEquals(listOf(40, 40, 40), curved.rgb(WIDTH / 2, HEIGHT / 2))
    }

    @Test
    fun pixelateFillsCellsOfTheChosenSize() {
        PixelateProcessor(context).use { pixelate ->
            for (size in listOf(4, 48)) {
                // Each size starts from a fresh copy of the scene in a buffer from
                // GlEffectPipeline.bytes.
                val pixels = GlEffectPipeline.bytes(WIDTH * HEIGHT * 4).put(scene())
                pixelate.process(pixels, size)
                val cells = ByteArray(WIDTH * HEIGHT * 4).also { pixels.get(it) }
                for (y in 0 until HEIGHT) for (x in 0 until WIDTH) {
                    // Every pixel must equal the top-left pixel of its cell; 720 and 960 divide by
                    // both 4 and 48, so no partial cells occur.
                    assertEquals(cells.rgb(x - x % size, y - y % size), cells.rgb(x, y))
                }
                // The red block keeps its colour (bytes in BGRA order), and cells differ across the picture.
                assertEquals(listOf(20, 40, 230), cells.rgb(500, 750))
                assertTrue((0 until WIDTH step size).map { cells.rgb(it, 300) }.distinct().size > 1)
            }
        }
        // Makes the test's OffscreenGl current again after the processor is closed, before the
        // pipeline is used or closed.
        gl.makeCurrent()
    }

    /** Runs the pipeline on BGRA [input] and returns its RGBA output. */
    private fun render(settings: ProcessingSettings, input: ByteArray = scene(), time: Double = 0.0): ByteArray {
        val source = GlEffectPipeline.bytes(input.size).put(input)
        // The uploaded texture is processed with frame state (settings, time, 1L), and read copies
        // the result into a buffer of the same size.
        val output = pipeline.apply(pipeline.uploadBgra(source), EffectFrameState(settings, time, 1L))
        val pixels = GlEffectPipeline.bytes(input.size)
        pipeline.read(output, pixels)
        return ByteArray(input.size).also { pixels.get(it) }
    }

    /** BGRA grey 40 with a white disc of radius 40 at (discX, 300) and a red block. */
    private fun scene(discX: Int = 200) = ByteArray(WIDTH * HEIGHT * 4).also { pixels ->
        for (y in 0 until HEIGHT) for (x in 0 until WIDTH) {
            val color = when {
                // The disc test is strict, so pixels exactly 40 from the centre stay grey.
                hypot((x - discX).toDouble(), (y - 300).toDouble()) < 40 -> intArrayOf(255, 255, 255)
                x in 400 until 600 && y in 700 until 800 -> intArrayOf(20, 40, 230)
                else -> intArrayOf(40, 40, 40)
            }
            val at = (y * WIDTH + x) * 4
            for (i in 0..2) pixels[at + i] = color[i].toByte()
            // -1 is the byte 0xFF, an opaque alpha.
            pixels[at + 3] = -1
        }
    }

    private fun ByteArray.swapRedBlue() = also {
        // The right side reads byte at+2, then writes the old byte at into at+2 before at is
        // assigned, swapping the pair in place and returning the same array.
        for (at in indices step 4) this[at] = this[at + 2].also { this[at + 2] = this[at] }
    }

    /**
     * Reads bytes as unsigned 0..255 and assumes rows WIDTH pixels long with four bytes each.
     */
    private fun ByteArray.rgb(x: Int, y: Int) = (0..2).map { this[(y * WIDTH + x) * 4 + it].toInt() and 0xFF }

    private companion object {
        const val WIDTH = 720
        const val HEIGHT = 960
    }
}
