/*
 * Describes one adjustable parameter for the custom editor: labels, slider range and step, and how
 * to read, format, snap and write its value in ProcessingSettings. Range fields come from the
 * optional ControlDescriptor, with built-in fallbacks when it is null. Variation and PixelSize are
 * handled here. Ingredient keys mostly delegate to their ControlId and descriptor. Pixel size is
 * kept in slider-index space, so value converts from stored size and applying converts back.
 */
package com.lorreno.prototype

class CustomParameter(
    val key: CustomParameterKey,
    private val control: ControlDescriptor?,
) {
    val minimum: Float = control?.minimum ?: 0f
    /**
     * With no descriptor, any key other than Variation, including an Ingredient, gets the pixel
     * slider's index range.
     */
    val maximum: Float = control?.maximum ?: if (key == CustomParameterKey.Variation) 0.10f else PixelatePolicy.MAXIMUM_SLIDER_INDEX.toFloat()
    val step: Float = control?.step ?: if (key == CustomParameterKey.Variation) 0.001f else 1f
    val defaultValue: Float = control?.defaultValue ?: 0f

    val title: String
        get() = when (key) {
            CustomParameterKey.Variation -> "Variation"
            CustomParameterKey.PixelSize -> "Pixel size"
            is CustomParameterKey.Ingredient -> when (key.id) {
                ControlId.MELT -> "Melt strength"
                else -> checkNotNull(control).title
            }
        }

    // Short label for the selected parameter; falls back to the full title.
    val selectionTitle: String
        get() = when (key) {
            CustomParameterKey.Variation -> "Amount"
            CustomParameterKey.PixelSize -> "Size"
            else -> when (control?.id) {
                ControlId.HEAD_SWITCH -> "Head switch"
                ControlId.CHROMA_SMEAR -> "Smear"
                ControlId.CHROMA_LOSS -> "Loss / Boost"
                ControlId.INTERFERENCE_FREQUENCY -> "Frequency"
                ControlId.INTERFERENCE_ANGLE -> "Angle"
                ControlId.SIGNAL_NOISE -> "Noise"
                ControlId.CRT_BEAM -> "Beam"
                ControlId.CRT_MASK -> "Mask"
                ControlId.CRT_GLOW -> "Glow"
                ControlId.RAINBOW_RADIUS -> "Radius"
                ControlId.RAINBOW_SPREAD -> "Spread"
                ControlId.CODEC_QUALITY -> "Quality"
                ControlId.BEND_SHAPE -> "Shape"
                ControlId.COMB_SPACING -> "Spacing"
                ControlId.SCATTER_DETAIL -> "Detail"
                ControlId.SPECTRAL_GAIN -> "Gain"
                ControlId.ORIGINAL_BLEND -> "Original mix"
                ControlId.SIGNAL_CONTRAST -> "Contrast"
                ControlId.SIGNAL_SOFTNESS -> "Softness"
                ControlId.STRIPE_DENSITY -> "Density"
                ControlId.TEAR -> "Amount"
                ControlId.TEAR_RAINBOW -> "Color"
                ControlId.TEAR_POSITION -> "Position"
                ControlId.TEAR_SPREAD -> "Width"
                ControlId.TEAR_DRIFT -> "Drift"
                ControlId.MELT -> "Strength"
                else -> title
            }
        }

    fun value(settings: ProcessingSettings): Float = when (key) {
        CustomParameterKey.Variation -> settings.wander
        // Returns a slider index rather than the stored pixel size, so the whole slider range and
        // quantizing work in index units.
        CustomParameterKey.PixelSize -> PixelatePolicy.index(settings.pixelSize)
        is CustomParameterKey.Ingredient -> key.id.value(settings)
    }

    fun display(value: Float): String = when (key) {
        CustomParameterKey.Variation -> "±${recipeDecimal(value * 100f, 1)}%"
        // A size of 0 means pixelation is off and shows as "Off" instead of "0 px".
        CustomParameterKey.PixelSize -> PixelatePolicy.size(value)
            .takeIf { it != 0 }
            ?.let { "$it px" }
            ?: "Off"

        is CustomParameterKey.Ingredient -> recipeDecimal(value, 2, true)
    }

    /**
     * Is false only when a descriptor exists and reports disabled; a null control always counts as
     * enabled.
     */
    fun enabled(settings: ProcessingSettings, catalog: List<ControlDescriptor>): Boolean =
        control?.enabled(settings, catalog) != false

    fun hint(settings: ProcessingSettings, catalog: List<ControlDescriptor>): String = when (key) {
        CustomParameterKey.Variation -> "Slow drift around the current mix. Zero holds it still."
        CustomParameterKey.PixelSize -> "Off or 4–48 px, before the glitch effects."
        is CustomParameterKey.Ingredient -> checkNotNull(control).explanation(settings, catalog)
    }

    fun quantized(value: Float): Float {
        // NaN and infinities return defaultValue before clamping, because coerceIn would let NaN
        // through.
        if (!value.isFinite()) return defaultValue
        val clamped = value.coerceIn(minimum, maximum)
        return when (key) {
            // Counts steps, then divides by 1000, which is 1/step for the default 0.001 step. For
            // 0.0456 that is 45.6 steps, and if roundAway yields 46 the result is 0.046.
            CustomParameterKey.Variation -> (roundAway(clamped / step) / 1_000.0).toFloat()

            CustomParameterKey.PixelSize -> roundAway(clamped).toFloat()
            is CustomParameterKey.Ingredient -> checkNotNull(control).snapped(clamped)
        }
    }

    fun applying(settings: ProcessingSettings, value: Float): ProcessingSettings {
        // Snaps first, so settings only ever receive values on the parameter's grid.
        val next = quantized(value)
        return when (key) {
            CustomParameterKey.Variation -> settings.copy(wander = next)
            // Turns the snapped index back into a pixel size, the reverse of value.
            CustomParameterKey.PixelSize -> settings.copy(pixelSize = PixelatePolicy.size(next))
            is CustomParameterKey.Ingredient -> key.id.applying(settings, next)
        }
    }

    fun isAdjusted(settings: ProcessingSettings): Boolean =
        kotlin.math.abs(value(settings) - defaultValue) > step / 3f
}
