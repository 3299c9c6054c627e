package com.lorreno.prototype

/** Session-lived exposure control with background reset semantics. */
class CameraExposureControl {
    private var backgroundedAt: Long? = null

    /** Current snapped value. */
    var value: Float = 0f
        private set

    /** Applies a finite value, snapped to the policy range. */
    fun set(value: Float) {
        if (value.isFinite()) this.value = CameraExposurePolicy.snapped(value)
    }

    /** Records the first moment the control goes to the background. */
    fun background(now: Long) {
        // Only the first call is kept, so repeated background events never shorten the measured
        // absence.
        if (backgroundedAt == null) backgroundedAt = now
    }

    /** Zeros the value after a background absence of at least sixty seconds and returns it. */
    fun resume(now: Long): Float {
        val pausedAt = backgroundedAt
        if (pausedAt != null && now - pausedAt >= CameraExposurePolicy.BACKGROUND_RESET_MS) {
            value = 0f
        }
        // Cleared even without a reset, so the next absence is timed from its own start.
        backgroundedAt = null
        return value
    }
}
