/*
 * Derives output dimensions and content orientation from a camera orientation and a mirror flag.
 */
package com.lorreno.prototype

/** Output stays 4:3; landscape orientations swap width and height. */
data class FrameGeometry(
    val orientation: CameraOrientation = CameraOrientation.PORTRAIT,
    val mirrored: Boolean = false,
) {
    /**
     * Content orientation differs from orientation only when mirrored, where it becomes the
     * inverse.
     */
    val contentOrientation: CameraOrientation
        get() = if (mirrored) orientation.inverse else orientation

    val width: Int get() = if (orientation.isLandscape) CapturePolicy.HEIGHT else CapturePolicy.WIDTH
    val height: Int get() = if (orientation.isLandscape) CapturePolicy.WIDTH else CapturePolicy.HEIGHT
}
