/*
 * Maps a tap, given as fractions of the visible frame, to normalized camera coordinates. The tap
 * is first placed inside the largest centered box with CapturePolicy's WIDTH to HEIGHT proportions
 * that fits the display, then rotated back into camera axes.
 */
package com.lorreno.prototype

/**
 * Converts the normalized UI point through the centered 3:4 frame and the rotation.
 */
data class CameraFocusGeometry(
    val width: Int,
    val height: Int,
    val rotation: Int,
) {
    /** Returns null for invalid input, missing dimensions, or invalid rotation. */
    fun point(x: Float, y: Float, mirrored: Boolean): CapturePoint? {
        // Only quarter-turn rotations are handled; any other rotation, or a NaN or infinite tap,
        // yields null.
        if (!x.isFinite() || !y.isFinite() || width < 1 || height < 1 || rotation !in setOf(0, 90, 180, 270)) return null
        // At 90 and 270 the camera image is shown sideways, so display width and height swap.
        val vertical = rotation == 90 || rotation == 270
        val displayWidth = if (vertical) height.toFloat() else width.toFloat()
        val displayHeight = if (vertical) width.toFloat() else height.toFloat()
        val scale = minOf(displayWidth / CapturePolicy.WIDTH, displayHeight / CapturePolicy.HEIGHT)
        val sourceX = if (mirrored) 1f - x.coerceIn(0f, 1f) else x.coerceIn(0f, 1f)
        val displayX = (displayWidth - CapturePolicy.WIDTH * scale) / 2f + sourceX * CapturePolicy.WIDTH * scale
        val displayY = (displayHeight - CapturePolicy.HEIGHT * scale) / 2f + y.coerceIn(0f, 1f) * CapturePolicy.HEIGHT * scale
        val cameraPoint = when (rotation) {
            // Example: width 4, height 3, rotation 90; display point (0, 0) becomes camera point
            // (0, 1).
            90 -> CapturePoint(displayY / width, (height - displayX) / height)
            180 -> CapturePoint((width - displayX) / width, (height - displayY) / height)
            270 -> CapturePoint((width - displayY) / width, displayX / height)
            else -> CapturePoint(displayX / width, displayY / height)
        }
        return CapturePoint(
            x = cameraPoint.x.coerceIn(0f, 1f),
            y = cameraPoint.y.coerceIn(0f, 1f),
        )
    }
}
