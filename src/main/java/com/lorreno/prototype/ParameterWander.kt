package com.lorreno.prototype

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sqrt

/**
 * Produces temporary, deterministic parameter excursions from an explicit
 * base preset. Time-based smoothed noise gives coherent motion instead of
 * frame-by-frame jitter.
 */
class ParameterWander(
    private val controls: List<ControlDescriptor>,
    private val seed: ULong = 0x474C_4549_545A_5343uL
) {
    /**
     * Non-finite or non-positive wander or elapsed returns the preset exactly.
     */
    fun applying(base: ProcessingSettings, elapsed: Double): ProcessingSettings {
        if (!base.wander.isFinite() || base.wander <= 0f || !elapsed.isFinite() || elapsed <= 0.0) return base
        val strength = minOf(base.wander, 0.10f).toDouble()
        // Ramps in over 2 s. At 0.5 s: 0.25 → 0.15625. From 2 s on: 1.
        val ease = (elapsed / 2.0).coerceAtMost(1.0).smooth()
        var current = base
        // Each control is its own noise channel, so reordering controls changes its motion.
        controls.forEachIndexed { index, descriptor ->
            val center = descriptor.id.value(base).toDouble()
            if (
                !descriptor.enabled(base, controls) ||
                !center.isFinite() ||
                when (descriptor.id) {
                        // Controls at their neutral value stay off.
                        ControlId.CODEC_QUALITY -> center == 1.0
                        else -> center == 0.0
                    }
            ) return@forEachIndexed
            var minimum = descriptor.minimum.toDouble()
            var maximum = descriptor.maximum.toDouble()
            // For ranges spanning zero, the excursion stays on the center's side. A negative
            // center gets maximum 0.
            if (minimum < 0.0) {
                if (center > 0.0) minimum = 0.0 else maximum = 0.0
            }
            // Example: strength 0.1, sensitivity 0.5, ease 1 → at most ±0.05.
            var value = center + noise(elapsed, index.toULong()) *
                strength * descriptor.id.sensitivity * ease
            // Reflection avoids pinning at the boundary.
            if (value < minimum) value = minimum + (minimum - value)
            if (value > maximum) value = maximum - (value - maximum)
            // Catches anything still past the opposite bound after one reflection.
            current = descriptor.id.applying(current, value.coerceIn(minimum, maximum).toFloat())
        }
        return current
    }

    // Per-control scale applied to the wander excursion.
    private val ControlId.sensitivity: Double
        get() = when (this) {
            ControlId.FREQUENCY -> 0.2
            ControlId.BANDWIDTH -> 0.25
            ControlId.SCATTER_DETAIL, ControlId.BEND_SHAPE,
            ControlId.RAINBOW_RADIUS, ControlId.RAINBOW_SPREAD,
            ControlId.COMB_SPACING, ControlId.INTERFERENCE_FREQUENCY,
            ControlId.INTERFERENCE_ANGLE, ControlId.STRIPE_DENSITY -> 0.5
            else -> 1.0
        }

    private fun noise(time: Double, channel: ULong): Double {
        // Bound the multiply before converting to integer space: otherwise a
        // large finite Double overflows the UInt64 conversions below.
        val clampedTime = minOf(time, 1.0e12)
        // Period per lattice step: 12/5 = 2.4 s on channel 0, 14.3/5 = 2.86 s on channel 10, so
        // channels drift apart.
        val cycles = clampedTime * 5.0 / (12.0 + channel.toDouble() * 0.23)
        val lower = floor(cycles).toULong()
        // Smoothstep gives zero slope at lattice points, avoiding kinks.
        val mix = (cycles - lower.toDouble()).smooth()
        val first = gaussian(lower, channel)
        val second = gaussian(lower + 1u, channel)
        // Interpolates two values in [-1, 1], so the result stays in [-1, 1].
        return first + (second - first) * mix
    }

    // Seed -> normal: Box-Muller over hashed uniform samples, rejecting values
    // beyond three sigma and scaling the rest into [-1, 1].
    private fun gaussian(index: ULong, channel: ULong): Double {
        var attempt = 0uL
        while (true) {
            // Stride 2 because each attempt consumes two samples.
            val base = index * 131u + attempt * 2u
            // Prevent underflow to zero: Box-Muller's radius needs ln(u), and
            // a zero first sample would make the logarithm -infinity.
            val first = maxOf(1.0e-12, (sample(base, channel) + 1.0) * 0.5)
            val second = (sample(base + 1u, channel) + 1.0) * 0.5
            val value = sqrt(-2.0 * ln(first)) * cos(2.0 * PI * second)
            // About 0.3 % of draws exceed three sigma, so retries are rare.
            if (abs(value) <= 3.0) return value / 3.0
            attempt += 1u
        }
    }

    private fun sample(index: ULong, channel: ULong): Double {
        // ULong arithmetic wraps mod 2^64 by design.
        var z = seed + index * 0x9E37_79B9_7F4A_7C15uL +
            channel * 0xD1B5_4A32_D192_ED03uL
        z = (z xor (z shr 30)) * 0xBF58_476D_1CE4_E5B9uL
        z = (z xor (z shr 27)) * 0x94D0_49BB_1331_11EBuL
        z = z xor (z shr 31)
        // The top 53 bits divided by 2^53 give [0, 1).
        val normalized = (z shr 11).toDouble() / 9_007_199_254_740_992.0
        return normalized * 2.0 - 1.0
    }

    /**
     * Smoothstep for inputs in [0, 1]: 0 → 0, 0.5 → 0.5, 1 → 1.
     */
    private fun Double.smooth(): Double = this * this * (3.0 - 2.0 * this)

}
