/*
 * Builds a frame overlay once per draw size. A blurred white rounded rectangle is rasterized, its
 * alpha is inverted, and the result is tinted with CameraStyle.background, so the overlay is
 * opaque outside the shape, clear inside it and soft along its edge.
 */
package com.lorreno.prototype

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb

/** Paints the camera background outside a softly blurred rounded rectangle, framing what lies beneath. */
@androidx.compose.runtime.Composable
fun CameraFrameEdge(modifier: Modifier = Modifier) {
    androidx.compose.foundation.Canvas(modifier.drawWithCache {
        // Each side is at least one pixel, because Bitmap.createBitmap rejects a zero size.
        val width = size.width.toInt().coerceAtLeast(1)
        val height = size.height.toInt().coerceAtLeast(1); val radius = 27f * density
        val source = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.WHITE
            maskFilter = android.graphics.BlurMaskFilter(2.5f * density, android.graphics.BlurMaskFilter.Blur.NORMAL)
        }
        android.graphics.Canvas(source).drawRoundRect(
            android.graphics.RectF(density, density, width - density, height - density), radius, radius, paint)
        val pixels = IntArray(width * height); source.getPixels(pixels, 0, width, 0, 0, width, height); source.recycle()
        val rgb = CameraStyle.background.toArgb() and 0x00FFFFFF
        for (index in pixels.indices) {
            // A pixel fully covered by the shape (alpha 255) gets alpha 0, and an untouched pixel
            // gets alpha 255.
            val coverage = 255 - (pixels[index] ushr 24)
            pixels[index] = (coverage shl 24) or rgb
        }
        val image = android.graphics.Bitmap.createBitmap(pixels, width, height, android.graphics.Bitmap.Config.ARGB_8888).asImageBitmap()
        // drawWithCache reruns its block only when the size or the state it reads changes, so the
        // pixel loop does not run on every frame.
        onDrawBehind { drawImage(image) }
    }) {}
}
