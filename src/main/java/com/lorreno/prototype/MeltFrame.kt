/*
 * Carries one melt amount with geometry, seconds and mode, defaulting to STILL.
 */
package com.lorreno.prototype

data class MeltFrame(
    val amount: Float,
    val geometry: FrameGeometry = FrameGeometry(),
    val timeSeconds: Double = 0.0,
    val mode: MeltMode = MeltMode.STILL
)
