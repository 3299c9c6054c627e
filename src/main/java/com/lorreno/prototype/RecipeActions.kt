/*
 * Declares the callbacks a recipe screen calls for profile, settings, preset and panel changes,
 * random recipes, copying a snapshot, and applying, saving or deleting a custom slot.
 */
package com.lorreno.prototype

interface RecipeActions {
    val onProfile: (EffectProfile) -> Unit
    val onSettings: (ProcessingSettings) -> Unit
    val onPreset: (PresetId) -> Unit
    val onPanel: (CameraPanel) -> Unit
    val onRandom: () -> Unit
    val onCopyRecipe: (RecipeSnapshot) -> Unit
    val onApplySlot: (CustomSlot) -> Unit
    val onSaveSlot: (CustomSlot) -> Unit
    val onDeleteSlot: (CustomSlot) -> Unit
}
