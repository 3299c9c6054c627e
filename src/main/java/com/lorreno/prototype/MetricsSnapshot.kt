/*
 * Holds frame rate, stage timings, p95 latency, frame count and a thermal value, all zero by
 * default.
 */
package com.lorreno.prototype

data class MetricsSnapshot(
    val freshFps: Double = 0.0,
    val normalizeMs: Double = 0.0,
    val fftMs: Double = 0.0,
    val gpuSubmitMs: Double = 0.0,
    val appLatencyP95Ms: Double = 0.0,
    val frames: Long = 0,
    val thermal: Int = 0
)
