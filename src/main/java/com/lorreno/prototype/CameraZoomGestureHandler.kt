/*
 * Turns pinch gestures into zoom changes. The scale factor of each gesture event is applied to the
 * latest zoom snapshot, and the result is sent to the current actions.
 */
package com.lorreno.prototype

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class CameraZoomGestureHandler(
    private val currentActions: State<CameraActions>,
    private val currentZoom: State<CameraZoomSnapshot>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Pan, centroid and rotation are ignored; only zoomChange is used.
        detectTransformGestures { _, _, zoomChange, _ ->
            currentActions.value.onZoom(currentZoom.value.scaled(zoomChange))
        }
    }
}
