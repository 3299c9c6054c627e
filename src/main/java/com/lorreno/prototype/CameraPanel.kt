package com.lorreno.prototype

/** Panel shown on the camera screen, with `NONE` showing no panel. */
enum class CameraPanel {
    /**
     * Reordering these entries changes their ordinals.
     */
    NONE, PRESETS, CUSTOM, ABOUT, SLOTS, RECIPE
}
