package com.lorreno.prototype

data class AppPreset(
    val id: PresetId,
    val title: String,
    val settings: ProcessingSettings,
) {
    // Keeps the current axis; pixel size is only carried over for the pixelate preset (falling back to 8).
    fun applying(current: ProcessingSettings): ProcessingSettings {
        val axis = current.axis
        // A non-positive current size falls back to 8; every non-pixelate preset gets 0.
        val pixelSize = if (id == PresetId.PIXELATE) current.pixelSize.takeIf { it > 0 } ?: 8 else 0
        return settings.copy(axis = axis, pixelSize = pixelSize)
    }
}
