/*
 * Immutable record of one flow step: settings, cycle, hold state, progress and durations.
 */
package com.lorreno.prototype

internal data class FlowFrame(
    val settings: ProcessingSettings,
    val cycle: Int,
    val holding: Boolean,
    val progress: Double,
    val transitionSeconds: Double,
    val holdSeconds: Double,
)
