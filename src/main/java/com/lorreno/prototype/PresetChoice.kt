/*
 * A user's preset pick is either a factory preset or a saved custom slot.
 */
package com.lorreno.prototype

/** One selectable explicit preset. */
internal sealed interface PresetChoice {
    data class Factory(val preset: AppPreset) : PresetChoice
    data class Saved(val slot: CustomSlot) : PresetChoice
}
