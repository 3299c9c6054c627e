/*
 * Associates each effect pass constant with an asset name string; constant order sets ordinals and
 * entries order, so reordering changes both.
 */
package com.lorreno.prototype

/** Named effect passes, each with its asset name. */
internal enum class EffectPass(val asset: String) {
    HIGHLIGHTS("highlightMask"),
    HALO("haloBlur"),
    SPATIAL("spatialCompose"),
    LUMA("stripeLumaHorizontal"),
    STRIPES("stripeCompose"),
    GRADE("signalDamageGrade"),
    DAMAGE("signalDamageColor"),
    SOFTNESS("signalDamageSoften"),
    RASTER("crtRaster"),
    REDUCE("crtReduce"),
    BLUR("crtBlur"),
    FINISH("crtFinish"),
    CURVE("crtCurve"),
}
