/*
 * Holds one immutable set of effect parameters, with stripes, melt, pixel size and wander
 * defaulting to zero and preset to null. forProfile builds the starting set for a profile, and
 * callers can then adjust that set with copy.
 */
package com.lorreno.prototype

data class ProcessingSettings(
    val profile: EffectProfile = EffectProfile.ORIGINAL,
    val spectral: SpectralSettings = SpectralSettings(),
    val stripes: Float = 0f,
    val stripeDensity: Float = 0.5f,
    val melt: Float = 0f,
    val axis: GlitchAxis = GlitchAxis.VERTICAL,
    val pixelSize: Int = 0,
    val spatial: SpatialSettings = SpatialSettings(),
    val signal: SignalSettings = SignalSettings(),
    val display: DisplaySettings = DisplaySettings(),
    val wander: Float = 0f,
    val preset: PresetId? = null
) {
    companion object {
        /**
         * Only spectral, stripes and pixelSize vary by profile. Every other field keeps its
         * constructor default, so preset stays null and wander stays zero.
         */
        fun forProfile(profile: EffectProfile): ProcessingSettings {
            // A profile is nothing more than convenient parameter defaults.
            val spectral = when (profile) {
                EffectProfile.FFT -> SpectralSettings(
                    displacement = .65f,
                    spectralGain = .65f,
                    rgbSplit = .3f
                )
                // STRESS uses exactly the FFT spectral values and adds the .65 stripe amount that
                // STRIPES also gets.
                EffectProfile.STRESS -> SpectralSettings(
                    displacement = .65f,
                    spectralGain = .65f,
                    rgbSplit = .3f
                )
                else -> SpectralSettings()
            }
            val stripes = if (profile == EffectProfile.STRIPES ||
                profile == EffectProfile.STRESS) .65f else 0f
            // Zero leaves pixelation off for every profile except PIXELATE.
            val pixelSize = if (profile == EffectProfile.PIXELATE) PixelatePolicy.DEFAULT_SIZE else 0
            return ProcessingSettings(
                profile = profile,
                spectral = spectral,
                stripes = stripes,
                pixelSize = pixelSize
            )
        }
    }
}
