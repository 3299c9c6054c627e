/*
 * Picks the recipe tab for a camera panel; panels without a fixed tab fall back to flowing state,
 * then to whether a preset exists.
 */
package com.lorreno.prototype

internal enum class RecipeTab {
    RANDOM,
    PRESETS,
    CUSTOM;

    companion object {
        fun selected(panel: CameraPanel, flowing: Boolean, hasPreset: Boolean): RecipeTab = when (panel) {
            CameraPanel.PRESETS -> PRESETS
            CameraPanel.SLOTS,
            CameraPanel.CUSTOM,
            CameraPanel.RECIPE -> CUSTOM
            else -> when {
                flowing -> RANDOM
                hasPreset -> PRESETS
                else -> CUSTOM
            }
        }
    }
}
