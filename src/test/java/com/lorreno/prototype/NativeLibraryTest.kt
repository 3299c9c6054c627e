/*
 * Drives the lorreno library through NativeCameraFrame, NativeEngine and NativeSignal on a fixed
 * 64×48 picture. Tests check that neutral settings return the input byte for byte, that effects
 * change it, and that a camera frame normalized and rendered in the matching orientation equals a
 * photo render. YUV conversion is checked on a hand-built 2×2 Image.
 */
package com.lorreno.prototype

import android.media.Image
import androidx.test.core.app.ApplicationProvider
import java.nio.ByteBuffer
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The lorreno library through its Kotlin classes. */
@RunWith(RobolectricTestRunner::class)
class NativeLibraryTest {
    private val width = 64
    private val height = 48
    /**
     * Random(7) makes the colour bytes the same on every run; every fourth byte is -1, an opaque
     * alpha.
     */
    private val picture = ByteBuffer.allocateDirect(width * height * 4).apply {
        val random = Random(7)
        for (i in 0 until capacity()) put(i, if (i % 4 == 3) -1 else random.nextInt(256).toByte())
    }

    /**
     * Copies the whole capacity through a duplicate, so the buffer's own position is left
     * untouched.
     */
    private fun ByteBuffer.bytes() = ByteArray(capacity()).also { duplicate().apply { position(0) }.get(it) }

    @Test
    fun yuvPlanesConvertToKnownPixels() {
        fun plane(stride: Int, vararg values: Int) = object : Image.Plane() {
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            override fun getBuffer() = ByteBuffer.allocateDirect(values.size).apply { values.forEach { put(it.toByte()) }; rewind() }
        }
        val image = object : Image() {
            override fun getFormat() = android.graphics.ImageFormat.YUV_420_888
            override fun getWidth() = 2
            override fun getHeight() = 2
            override fun getTimestamp() = 0L
            // The Y plane is 2×2 with row stride 2, and the U and V planes hold one sample shared
            // by all four pixels.
            override fun getPlanes() = arrayOf(plane(2, 100, 0, 255, 100), plane(1, 128), plane(1, 228))
            override fun close() {}
            override fun getTransform() = 0
            override fun getScalingMode() = 0
        }
        // Full-range BT.601: R = Y + 1.402 V', G = Y - 0.714 V', B = Y; pixels are B, G, R, A in memory.
        val pixels = NativeCameraFrame().rgba(image).bytes().map { it.toInt() and 0xFF }
        // With V' = 228 - 128 = 100, the second pixel (Y = 0) gives R = 140 and G = -71.4, clamped
        // to 0; the third (Y = 255) clamps R to 255 and gets G = 183.6, rounded to 184.
        assertEquals(listOf(100, 29, 240, 255, 0, 0, 140, 255, 255, 184, 255, 255), pixels.take(12))
    }

    @Test
    fun engineGivesNeutralPicturesBackAndChangesThemAsAsked() {
        NativeEngine(ApplicationProvider.getApplicationContext(), width, height).use { engine ->
            val output = ByteBuffer.allocateDirect(picture.capacity())
            engine.renderPhoto(picture, output, ProcessingSettings())
            // Neutral settings must hand the picture back unchanged.
            assertArrayEquals(picture.bytes(), output.bytes())
            for (settings in listOf(
                ProcessingSettings(spectral = SpectralSettings(displacement = .8f)),
                ProcessingSettings(melt = 1f),
            )) {
                engine.renderPhoto(picture, output, settings)
                // Displacement and melt must each change at least one byte.
                assertFalse(picture.bytes().contentEquals(output.bytes()))
            }
        }
    }

    @Test
    fun cameraFramesAndPhotosGlitchAlongTheSameAxis() {
        NativeEngine(ApplicationProvider.getApplicationContext(), width, height).use { engine ->
            val vertical = ProcessingSettings(spectral = SpectralSettings(displacement = .8f))
            val photo = ByteBuffer.allocateDirect(picture.capacity())
            engine.renderPhoto(picture, photo, vertical)
            fun camera(settings: ProcessingSettings, orientation: CameraOrientation) =
                ByteBuffer.allocateDirect(picture.capacity()).also {
                    engine.normalizeFrame(CaptureInput(picture, width, height, width * 4, 4, 0, mirrored = false))
                    engine.render(it, settings, composition = FrameComposition(geometry = FrameGeometry(orientation)))
                }.bytes()
            // The portrait camera path with the vertical axis must match the photo render exactly.
            assertArrayEquals(photo.bytes(), camera(vertical, CameraOrientation.PORTRAIT))
            // Held sideways, the phone's columns are the picture's rows.
            assertArrayEquals(photo.bytes(), camera(vertical.copy(axis = GlitchAxis.HORIZONTAL), CameraOrientation.LANDSCAPE_LEFT))
        }
    }

    @Test
    fun signalGivesNeutralPicturesBackDamagesThemAndUpscales() {
        NativeSignal(width, height).use { signal ->
            val output = ByteBuffer.allocateDirect(picture.capacity())
            // Default SignalSettings at time 1.0 must leave the picture as it was.
            signal.render(picture, output, SignalSettings(), 1.0)
            assertArrayEquals(picture.bytes(), output.bytes())
            signal.render(picture, output, SignalSettings(tracking = 1f), 1.0)
            assertFalse(picture.bytes().contentEquals(output.bytes()))
            // Twice the width and twice the height at four bytes per pixel gives 16 bytes per
            // source pixel.
            val large = ByteBuffer.allocateDirect(width * height * 16)
            signal.expand(picture, large, width * 2, height * 2)
            // The top-left pixel keeps its colour when the picture doubles.
            assertArrayEquals(picture.bytes().copyOf(4), large.bytes().copyOf(4))
        }
    }
}
