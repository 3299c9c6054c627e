package com.lorreno.prototype

/**
 * Owns the discrete brightness range and focus-feedback timeout.
 */
object CameraExposurePolicy {
    /**
     * Bounds applied before snapping to tenths, so 3.7 becomes 3.0 and -5 becomes -3.0.
     */
    const val MINIMUM = -3f
    const val MAXIMUM = 3f

    /** Focus feedback expires after three seconds. */
    const val FOCUS_VISIBLE_MS = 3_000L

    /** Background time after which brightness returns to zero. */
    const val BACKGROUND_RESET_MS = 60_000L

    const val SUN_TRAVEL_DP = 86f
    const val SUN_WIDTH_DP = 44f
    const val SUN_HEIGHT_DP = 122f

    /** Clamps to the range and snaps to one decimal place; non-finite input gives zero. */
    fun snapped(value: Float): Float =
        if (value.isFinite()) (roundAway(value.coerceIn(MINIMUM, MAXIMUM) * 10f) / 10.0).toFloat() else 0f
}
