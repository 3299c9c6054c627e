/*
 * Turns base settings into an EffectiveRecipe each frame. ParameterWander applies wander for the
 * time since wander started, while a phase builds up from a speed derived from the wander amount.
 * sample is meant to be called once per frame with rising times, because it carries the previous
 * time, speed and stream over to the next call.
 */
package com.lorreno.prototype

/** Owns the wander clock and keeps its phase continuous when the speed changes. */
class RecipeClock(controls: List<ControlDescriptor>) {
    private val wander = ParameterWander(controls)
    private var previous: Double? = null
    private var started: Double? = null
    private var phase = 0.0
    private var speed = 0.0
    private var streamId: Long? = null
    private var wanderEnabled = false

    fun sample(
        base: ProcessingSettings,
        time: Double,
        stream: Long
    ): EffectiveRecipe {
        // The first call has no previous time, so the infinite gap keeps the phase from advancing.
        val frameDt = previous?.let { time - it } ?: Double.POSITIVE_INFINITY
        // The negated comparison makes a NaN wander count as off. Elapsed wander time restarts
        // from zero when wander switches on or the stream changes.
        if (!(base.wander > 0f)) {
            started = null
        } else if (!wanderEnabled || streamId != stream) {
            started = time
        }
        // These are updated only after the check above, which needs the previous frame's values.
        streamId = stream
        wanderEnabled = base.wander > 0f

        val now = wander.applying(
            base,
            time - (started ?: time)
        )
        val damageOverride = now.signal.tracking != 0f ||
            now.signal.syncLoss != 0f ||
            now.signal.headSwitch != 0f ||
            now.signal.interference != 0f ||
            now.signal.crossColor != 0f ||
            now.signal.hasDamage
        // Any signal damage stops the phase. Otherwise wander 0.05 gives speed 0.5, and wander 0.1
        // or more gives 1.
        val next = if (damageOverride) 0.0 else
            (now.wander / 0.1f).coerceIn(0f, 1f).toDouble()
        // A changed wander value continues from its current phase angle.
        if (frameDt in 0.0..0.25) phase += frameDt * (speed + next) * .5 * 3.0
        speed = next
        previous = time
        return EffectiveRecipe(now, phase)
    }
}
