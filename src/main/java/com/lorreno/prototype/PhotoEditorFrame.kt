/*
 * Holds one rendered bitmap with the settings, time, source id and generation that produced it.
 */
package com.lorreno.prototype

import android.graphics.Bitmap

data class PhotoEditorFrame(
    val bitmap: Bitmap,
    val settings: ProcessingSettings,
    val time: Double,
    val sourceId: String,
    val generation: Long,
)
