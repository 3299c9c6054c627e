/*
 * Sorts custom parameter keys into titled categories that each carry an icon resource, and maps
 * any key back to the category that lists it. The control ids given to each entry become
 * Ingredient keys. VARIATION and PIXEL instead each expose one dedicated key. parameters pairs
 * each key with its catalog descriptor, and the companion builds the reverse lookup from key to
 * category.
 */
package com.lorreno.prototype

enum class CustomCategory(
    val title: String,
    val icon: Int,
    vararg ids: ControlId,
) {
    /**
     * VARIATION and PIXEL pass no control ids, so their keys come from the branches in the keys
     * getter.
     */
    VARIATION("Variation", R.drawable.ic_sliders_horizontal),
    PIXEL("Pixel", R.drawable.ic_blocks),
    TAPE(
        "Tape", R.drawable.ic_videotape,
        ControlId.TRACKING, ControlId.SYNC_LOSS, ControlId.HEAD_SWITCH, ControlId.LINE_JITTER,
    ),
    TEAR("Tear", R.drawable.ic_zap,
        ControlId.TEAR, ControlId.TEAR_RAINBOW, ControlId.TEAR_POSITION,
        ControlId.TEAR_SPREAD, ControlId.TEAR_DRIFT,
    ),
    COLOR("Color", R.drawable.ic_custom_palette,
        ControlId.CHROMA_SMEAR, ControlId.CHROMA_LOSS, ControlId.CROSS_COLOR,
        ControlId.COLOR_DRIVE, ControlId.PHASE_WARP, ControlId.COLOR_PHASE, ControlId.COLOR_LEAK,
    ),
    NOISE("Noise", R.drawable.ic_activity,
        ControlId.INTERFERENCE, ControlId.INTERFERENCE_FREQUENCY, ControlId.INTERFERENCE_ANGLE,
        ControlId.SIGNAL_NOISE, ControlId.COLOR_STREAKS,
    ),
    CRT("CRT", R.drawable.ic_tv,
        ControlId.CRT_BEAM, ControlId.CRT_MASK, ControlId.CRT_GLOW,
        ControlId.PERSISTENCE, ControlId.BARREL,
    ),
    TONE("Tone", R.drawable.ic_custom_tone,
        ControlId.BLACK_POINT, ControlId.SIGNAL_CONTRAST, ControlId.SIGNAL_SOFTNESS,
    ),
    PRISM("Prism", R.drawable.ic_rainbow,
        ControlId.RADIAL_RGB, ControlId.RAINBOW, ControlId.RAINBOW_RADIUS,
        ControlId.RAINBOW_SPREAD, ControlId.DISPERSION,
    ),
    CODEC("Codec", R.drawable.ic_custom_compress, ControlId.CODEC_QUALITY),
    BEND("Bend", R.drawable.ic_custom_bend,
        ControlId.DISPLACEMENT, ControlId.BEND_SHAPE, ControlId.SCATTER, ControlId.SCATTER_DETAIL,
    ),
    ECHO("Echo", R.drawable.ic_layers,
        ControlId.COMB, ControlId.COMB_SPACING, ControlId.ECHO_TRAIN,
    ),
    STRIPES("Stripes", R.drawable.ic_custom_stripes,
        ControlId.STRIPES, ControlId.STRIPE_DENSITY,
    ),
    MELT("Melt", R.drawable.ic_custom_drop, ControlId.MELT),
    FFT("FFT", R.drawable.ic_custom_spectrum,
        ControlId.SPECTRAL_GAIN, ControlId.FREQUENCY,
        ControlId.BANDWIDTH, ControlId.ORIGINAL_BLEND,
    );

    /**
     * Built once for each entry when the enum initializes; it is empty for VARIATION and PIXEL.
     */
    private val ingredientKeys = ids.map { CustomParameterKey.Ingredient(it) }
    /**
     * A new list is made on each access for VARIATION and PIXEL; other entries return the shared
     * ingredient list.
     */
    val keys: List<CustomParameterKey>
        get() = when (this) {
            VARIATION -> listOf(CustomParameterKey.Variation)
            PIXEL -> listOf(CustomParameterKey.PixelSize)
            else -> ingredientKeys
        }

    /**
     * Non-ingredient keys get a null control. Each ingredient takes the first descriptor whose id
     * matches, and first throws NoSuchElementException if the catalog has none. For example, CODEC
     * yields one CustomParameter, for CODEC_QUALITY.
     */
    fun parameters(catalog: List<ControlDescriptor>): List<CustomParameter> = keys.map { key ->
        CustomParameter(
            key = key,
            control = (key as? CustomParameterKey.Ingredient)?.let { ingredient ->
                catalog.first { it.id == ingredient.id }
            },
        )
    }

    companion object {
        /**
         * toMap keeps the last pair for a repeated key, so a key listed in two categories would
         * map to the later one.
         */
        private val categoryByKey = entries
            .flatMap { category -> category.keys.map { key -> key to category } }
            .toMap()
        /**
         * getValue throws NoSuchElementException for a key that no category lists.
         */
        fun containing(key: CustomParameterKey): CustomCategory = categoryByKey.getValue(key)
    }
}
