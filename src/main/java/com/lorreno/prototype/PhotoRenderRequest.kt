package com.lorreno.prototype

/**
 * One tagged render request: the source photo, its pipeline settings, the animation time, the
 * generation it belongs to, and the tape labels to stamp.
 */
data class PhotoRenderRequest(
    val source: EditorPhoto,
    val settings: ProcessingSettings,
    val time: Double,
    val generation: Long,
    val labels: List<TapeLabel>
)
