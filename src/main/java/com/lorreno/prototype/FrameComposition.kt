/*
 * Bundles a frame's labels, geometry, exposure, time and melt mode; every field has a default.
 */
package com.lorreno.prototype

data class FrameComposition(
    val labels: List<TapeLabel> = emptyList(),
    val geometry: FrameGeometry = FrameGeometry(),
    val exposure: Float = 0f,
    val timeSeconds: Double = 0.0,
    val mode: MeltMode = MeltMode.STILL,
)
