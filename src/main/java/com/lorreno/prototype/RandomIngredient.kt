/*
 * Lists the controls that random recipes can draw on. Each control has three integer ranges that
 * rise in value and overlap at their edges, plus a fixed list of partner ingredients.
 */
package com.lorreno.prototype

enum class RandomIngredient(val control: ControlId, val ranges: List<IntRange>) {
    DISPLACEMENT(ControlId.DISPLACEMENT, listOf(8..20, 16..40, 40..65)),
    GAIN(ControlId.SPECTRAL_GAIN, listOf(18..40, 35..70, 65..95)),
    COMB(ControlId.COMB, listOf(8..22, 18..40, 40..65)),
    SCATTER(ControlId.SCATTER, listOf(3..10, 10..26, 26..46)),
    RADIAL(ControlId.RADIAL_RGB, listOf(4..14, 14..35, 35..65)),
    DISPERSION(ControlId.DISPERSION, listOf(10..25, 20..50, 45..80)),
    RAINBOW(ControlId.RAINBOW, listOf(16..35, 35..65, 65..90));

    /**
     * Each ingredient has four partners and is never its own partner. RADIAL and DISPERSION share
     * one list, and the list is built anew on every read.
     */
    val partners: List<RandomIngredient> get() = when (this) {
        DISPLACEMENT -> listOf(RADIAL, SCATTER, GAIN, DISPERSION)
        GAIN -> listOf(COMB, RADIAL, SCATTER, RAINBOW)
        COMB -> listOf(DISPERSION, SCATTER, RADIAL, GAIN)
        SCATTER -> listOf(RAINBOW, DISPERSION, RADIAL, DISPLACEMENT)
        RADIAL, DISPERSION -> listOf(RAINBOW, SCATTER, COMB, GAIN)
        RAINBOW -> listOf(RADIAL, SCATTER, GAIN, DISPLACEMENT)
    }
}
