/*
 * Turns a tap on the camera preview into a focus request when focusing is allowed. The tap is
 * divided by the pointer area size and clamped to 0..1, stored as the focus point, and passed to
 * the current actions.
 */
package com.lorreno.prototype

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class CameraFocusTapHandler(
    private val canFocus: Boolean,
    private val focusPoint: MutableState<Offset>,
    private val focusEpoch: MutableIntState,
    private val currentActions: State<CameraActions>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { offset ->
            if (!canFocus) return@detectTapGestures
            // Tap position normalized to the 0..1 range of the preview size.
            val x = (offset.x / size.width).coerceIn(0f, 1f)
            // A tap at (540, 960) on a 1080 by 1920 area gives (0.5, 0.5); a tap past an edge is
            // clamped to 0 or 1.
            val y = (offset.y / size.height).coerceIn(0f, 1f)
            focusPoint.value = Offset(x, y)
            // The counter changes on every tap, even a second tap on the same point, so anything
            // watching it sees a new value.
            focusEpoch.intValue += 1
            currentActions.value.onFocus(x, y)
        }
    }
}
