package com.lorreno.prototype

import kotlin.math.max

/**
 * Pausable clock whose elapsed time advances at a clamped speed and never
 * runs backwards when the supplied time is earlier than the anchor.
 */
internal class FlowClock(time: Double, speed: Double = 3.5) {
    var speed = clamped(speed)
        private set

    private var offset = 0.0
    private var anchor: Double? = time

    /**
     * Paused (null anchor) returns offset alone. Example: offset 1, anchor 10, time 12, speed 2
     * gives 5.
     */
    fun elapsed(time: Double) = offset + (anchor?.let { max(0.0, time - it) * speed } ?: 0.0)

    fun setRunning(running: Boolean, time: Double) {
        if (running) {
            if (anchor == null) anchor = time
        } else {
            // Fold the running span into offset before dropping the anchor, so elapsed is
            // unchanged across a pause.
            offset = elapsed(time)
            anchor = null
        }
    }

    fun setSpeed(value: Double, time: Double) {
        // Bank time at the old speed and re-anchor, so the new speed only applies from now.
        offset = elapsed(time)
        if (anchor != null) anchor = time
        speed = clamped(value)
    }

    companion object {
        /**
         * Non-finite input falls back to 1.0; other values are held within 0.25..4.0.
         */
        fun clamped(value: Double) = if (value.isFinite()) value.coerceIn(0.25, 4.0) else 1.0
    }
}
