/*
 * Read-only recipe state: flowing flag, slot selection and edits, per-slot settings, snapshot and
 * orientation.
 */
package com.lorreno.prototype

interface RecipeUiState {
    val flowing: Boolean
    val selectedSlot: CustomSlot?
    val customEdited: Boolean
    val customSlots: Map<CustomSlot, ProcessingSettings>
    val settings: ProcessingSettings
    val recipeSnapshot: RecipeSnapshot?
    val orientation: CameraOrientation
}
