/*
 * Renders tape labels into a cached ARGB overlay and alpha-blends it into a four-byte-per-pixel
 * buffer. composite compares a Key against the stored one, redraws through TapeTypography only on
 * a mismatch, and keeps key and overlay between calls.
 */
package com.lorreno.prototype

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import java.nio.ByteBuffer

class TapeCompositor(context: Context) {
    private val typography = TapeTypography(context)
    private var key: Key? = null
    private var overlay = IntArray(0)

    fun composite(pixels: ByteBuffer, width: Int, height: Int, labels: List<TapeLabel>, mirrored: Boolean = false) {
        // Returns before the cache check, so the stored overlay stays but is not applied.
        if (labels.isEmpty()) return
        val requested = Key(labels, width, height, mirrored)
        // The rendered overlay is cached and only rebuilt when labels, size or mirroring change.
        if (key != requested) {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Blank labels are not drawn but still belong to the key.
            labels.filter { it.text.isNotBlank() }.forEach { label ->
                typography.draw(canvas, label, width, height)
            }
            val source = IntArray(width * height)
            bitmap.getPixels(source, 0, width, 0, 0, width, height)
            bitmap.recycle()
            overlay = IntArray(source.size)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    // Horizontal flip: at width 4, output column 0 reads source column 3.
                    val from = if (mirrored) width - 1 - x else x
                    overlay[y * width + x] = source[y * width + from]
                }
            }
            key = requested
        }
        // Alpha-blend the overlay onto the 4-byte pixels, rounding to nearest, and make touched pixels opaque.
        for (index in overlay.indices) {
            val pixel = overlay[index]
            val alpha = pixel ushr 24
            if (alpha == 0) continue
            val inverse = 255 - alpha
            for (channel in 0..2) {
                val base = index * 4 + channel
                // Channel 0 is the int's lowest byte (blue), so buffer bytes run blue, green, red,
                // alpha.
                val src = (pixel ushr (channel * 8)) and 255
                val dst = pixels[base].toInt() and 255
                // Example: src 200, alpha 128, dst 0 gives (25600 + 127) / 255 = 100.
                pixels.put(base, ((src * alpha + dst * inverse + 127) / 255).toByte())
            }
            pixels.put(index * 4 + 3, 0xFF.toByte())
        }
    }

    /**
     * Data-class equality compares the label list element by element.
     */
    private data class Key(
        val labels: List<TapeLabel>,
        val width: Int,
        val height: Int,
        val mirrored: Boolean
    )
}
