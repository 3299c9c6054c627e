/*
 * Moves, scales and rotates the selected label from pointer gestures over an editing area of the
 * given pixel size. At each gesture start it works out the selected label's pixel bounds from the
 * typography's fitted position and dimensions. It then feeds pan, zoom and rotation into
 * TapeEditorState.transform until every pointer lifts. Reading the state through a State holder
 * means each gesture sees the current labels and selection.
 */
package com.lorreno.prototype

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

internal class TapeEditorPressHandler(
    private val width: Float,
    private val height: Float,
    private val current: State<TapeEditorState>,
    private val typography: TapeTypography,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // requireUnconsumed is false so the gesture still starts when another handler, such as
            // a label's tap detector, has consumed the down.
            val down = awaitFirstDown(requireUnconsumed = false)
            val selectedLabel = current.value.labels.firstOrNull { it.id == current.value.selected }
            val bounds = selectedLabel?.let {
                val fitted = typography.fitted(it, width, height)
                val (labelWidth, labelHeight) = typography.dimensions(fitted, width, height)
                // Label positions are fractions of the area, so the rect is centred on them: x
                // 0.5, width 1000 and labelWidth 200 give a left edge of 400.
                Rect(
                    Offset(fitted.x * width - labelWidth / 2f, fitted.y * height - labelHeight / 2f),
                    Size(labelWidth, labelHeight)
                )
            }
            val insideSelection = bounds?.contains(down.position) == true
            // Once set, this stays true for the rest of the gesture, so small later movements are
            // applied too.
            var transformed = false

            do {
                val event = awaitPointerEvent()
                val pressed = event.changes.count { it.pressed }
                // A single pointer only moves the label when the gesture started on it.
                if (pressed >= 2 || pressed == 1 && insideSelection) {
                    val pan = event.calculatePan()
                    val scale = event.calculateZoom()
                    val rotation = event.calculateRotation()
                    // These thresholds ignore jitter until real movement starts; zoom is compared
                    // with 1 because it is a factor.
                    if (pan.getDistance() > 0.1f || abs(scale - 1f) > 0.001f || abs(rotation) > 0.01f) {
                        transformed = true
                    }
                    if (transformed && current.value.selected != null) {
                        // Pan is divided by the area size to match the fractional positions;
                        // rotation is passed on in degrees.
                        current.value.transform(pan.x / width, pan.y / height, scale, rotation)
                        // Changes are consumed only once transforming, so plain taps still reach
                        // other handlers.
                        event.changes.forEach { it.consume() }
                    }
                }
            } while (event.changes.any { it.pressed })
        }
    }
}
