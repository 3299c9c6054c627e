/*
 * Keeps a zoom ratio inside its minimum and maximum. Construction and copy are private, so every
 * instance passes through from's validation; scaled and at derive new ratios within the same
 * bounds.
 */
package com.lorreno.prototype

@ConsistentCopyVisibility
data class CameraZoomSnapshot private constructor(val ratio: Float, val minimum: Float, val maximum: Float) {
    /**
     * A ratio of 2 with change 1.5 and maximum 5 gives 3. A change of 4 gives 8, clamped to 5. A
     * zero, negative or NaN change returns the current ratio.
     */
    fun scaled(change: Float): Float = if (change.isFinite() && change > 0f) {
        (ratio.toDouble() * change).coerceIn(minimum.toDouble(), maximum.toDouble()).toFloat()
    } else ratio
    fun at(value: Float): CameraZoomSnapshot = from(value, minimum, maximum)
    companion object {
        // Equal bounds of 1 leave scaled and at no room to move from 1x.
        val UNAVAILABLE = CameraZoomSnapshot(1f, 1f, 1f)
        // Invalid bounds yield UNAVAILABLE; a non-finite ratio falls back to 1x.
        fun from(ratio: Float, minimum: Float, maximum: Float): CameraZoomSnapshot {
            if (!minimum.isFinite() || !maximum.isFinite() || minimum <= 0f || maximum < minimum) return UNAVAILABLE
            return CameraZoomSnapshot(
                (if (ratio.isFinite()) ratio else 1f).coerceIn(minimum, maximum), minimum, maximum
            )
        }
    }
}
