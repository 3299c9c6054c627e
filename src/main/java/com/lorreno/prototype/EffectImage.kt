/*
 * Lists 25 image kinds whose ordinals follow declaration order, from RAW at 0 to HISTORY_2 at 24.
 */
package com.lorreno.prototype

internal enum class EffectImage {
    RAW, SOURCE, SPATIAL, MASK, HALO_HORIZONTAL, HALO, STRIPE_LUMA, STRIPES, UPRIGHT, PRESENTATION, MIRRORED,
    SIGNAL_SMALL, DECODED, GRADED, DAMAGED, SOFTENED, RASTER, LIGHT, SMALL, GLOW_HORIZONTAL, GLOW, CURVED,
    HISTORY_0, HISTORY_1, HISTORY_2
}
