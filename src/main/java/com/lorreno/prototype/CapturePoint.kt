package com.lorreno.prototype

/**
 * A point in camera sensor space, both coordinates normalized to 0..1.
 */
data class CapturePoint(val x: Float, val y: Float)
