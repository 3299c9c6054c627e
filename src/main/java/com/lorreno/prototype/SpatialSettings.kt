/*
 * Immutable spatial effect parameters whose defaults leave hasEffect false.
 */
package com.lorreno.prototype

data class SpatialSettings(
    val radialRGB: Float = 0f,
    val rainbow: Float = 0f,
    val rainbowRadius: Float = 0.4f,
    val rainbowSpread: Float = 0.4f,
    val noise: Float = 0f,
    val interlace: Float = 0f,
    val interlaceSpacing: Float = 0f,
    val interlaceJitter: Float = 0f
) {
    /**
     * Only the four strengths count, so radius, spread, spacing or jitter alone never enable an
     * effect.
     */
    val hasEffect: Boolean get() = radialRGB != 0f || rainbow != 0f || noise != 0f || interlace != 0f
}
