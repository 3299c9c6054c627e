/*
 * Immutable spectral effect parameters: hasEffect reports whether any strength is active, and
 * values flattens all fourteen fields into one array.
 */
package com.lorreno.prototype

data class SpectralSettings(
    val displacement: Float = 0f,
    val bendShape: Float = 0f,
    val spectralGain: Float = 0f,
    val comb: Float = 0f,
    val combSpacing: Float = 0f,
    val echoTrain: Float = 0f,
    val scatter: Float = 0f,
    val scatterDetail: Float = 0f,
    val rgbSplit: Float = 0f,
    val dispersion: Float = 0f,
    val frequency: Float = 0.5f,
    val bandwidth: Float = 0f,
    val originalBlend: Float = 0f,
    // Codec degradation: 1 means no degradation; anything below 1 counts as an effect.
    val codecQuality: Float = 1f
) {
    /**
     * Shape, spacing, detail, frequency, bandwidth and blend only modify other effects, so with
     * defaults this is false.
     */
    val hasEffect: Boolean get() = displacement != 0f || spectralGain != 0f || comb != 0f || echoTrain != 0f ||
            scatter != 0f || rgbSplit != 0f || dispersion != 0f || codecQuality < 1f

    /**
     * Element positions follow this listing, so inserting or reordering fields shifts every later
     * index.
     */
    fun values(): FloatArray = floatArrayOf(
        displacement, bendShape, spectralGain, comb, combSpacing, echoTrain, scatter, scatterDetail,
        rgbSplit, dispersion, frequency, bandwidth, originalBlend, codecQuality
    )
}
