/*
 * Bundles the inputs for rendering one camera frame, with defaults for each.
 */
package com.lorreno.prototype

internal data class CameraRenderRequest(
    val settings: ProcessingSettings = ProcessingSettings(),
    val orientation: CameraOrientation = CameraOrientation.PORTRAIT,
    val labels: List<TapeLabel> = emptyList(),
    val exposure: Float = 0f
)
