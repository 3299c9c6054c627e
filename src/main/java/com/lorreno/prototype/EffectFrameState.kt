/*
 * Immutable value grouping processing settings, a time in seconds, a stream id and frame geometry.
 */
package com.lorreno.prototype

data class EffectFrameState(
    val settings: ProcessingSettings,
    val timeSeconds: Double,
    val streamId: Long,
    val geometry: FrameGeometry = FrameGeometry()
)
