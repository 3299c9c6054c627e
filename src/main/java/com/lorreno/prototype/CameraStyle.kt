/*
 * Shared colours and sizes for the camera screen; HOLD_MILLIS is the press length that starts
 * recording.
 */
package com.lorreno.prototype

import androidx.compose.ui.graphics.Color

object CameraStyle {
    val background = Color(0xFF0E0F0D)
    val panel = Color(0xF21B1D19)
    val accent = Color(0xFFC7FF47)
    const val CORNER_DP = 28
    const val HOLD_MILLIS = 650L
}
