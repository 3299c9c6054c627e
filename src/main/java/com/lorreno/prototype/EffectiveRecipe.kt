/*
 * Immutable pairing of processing settings with an artistic phase value.
 */
package com.lorreno.prototype

data class EffectiveRecipe(
    val settings: ProcessingSettings,
    val artisticPhase: Double,
)
