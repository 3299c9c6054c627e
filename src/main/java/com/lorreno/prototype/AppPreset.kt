package com.lorreno.prototype

data class AppPreset(
    val id: PresetId,
    val title: String,
    val settings: ProcessingSettings,
) {
    // Keeps the current axis; pixel size is only carried over for the pixelate preset (falling back to 8).
    fun applying(current: ProcessingSettings): ProcessingSettings {
        // A non-positive current size falls back to 8; every non-pixelate preset gets 0.
        val pixelSize = if (id == PresetId.PIXELATE) current.pixelSize.takeIf { it > 0 } ?: PixelatePolicy.DEFAULT_SIZE else 0
        return settings.copy(axis = current.axis, pixelSize = pixelSize)
    }
}
